/*
 * Builds one expandable row of the help menu: a root entry titled from the language-selected field
 * of a HelpStringItem, sub entries added by addSubItem, and an embedded web view that shows help
 * pages. Tapping the root runs expand, which toggles each sub entry in or out of the container and
 * tells the OnItemClickListener. Tapping a sub entry, or calling expandSubItem, places the web
 * view right after that entry and loads the language's host joined with the child's relative URL;
 * expandCurrent does the same for the root page at position 1. Placing the web view where it
 * already sits closes it instead.
 */
package com.lanlefen.usbfusion.ux.MainView.Help;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.model.HelpMenuItemBean;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Settings.FrmSettingItem;
import com.lanlefen.usbfusion.ux.Settings.FrmWebView;
import com.lanlefen.usbfusion.ux.Utils.DrawableHelper;

import java.util.ArrayList;
import java.util.List;

public class FrmHelpDocItem extends FrameHelper.AbsFrame implements View.OnClickListener {

    private List<HelpMenuItemBean.HelpStringItem> mDataList;
    private FrmSettingItem mRootItem;
    private ArrayList<FrmSettingItem> mSubItemList = new ArrayList<>();
    private String mTitle;
    private int mIndex;
    /**
     * Divider inset in pixels for the top dividers of the root and sub entries.
     */
    private int margin = mResource.getDimensionPixelSize(R.dimen.spacing_12);
    /**
     * True after expand attached sub entries; unExpand uses it to skip work when the row is
     * already collapsed.
     */
    private boolean isExpand = false;
    private FrmWebView mFrmWebView;
    private LinearLayout mRootLayout;
    private OnItemClickListener mOnItemClickListener;
    private int normalColor;
    private int pressedColor;
    /**
     * Chooses both the title field and the help host.
     */
    private boolean isZh = true;



    public FrmHelpDocItem(Activity activity, List<HelpMenuItemBean.HelpStringItem> dataList,
                          int index, boolean isZh) {
        super(activity);
        mDataList = dataList;
        // index must be valid for dataList; it also decides the root row's corner rounding in
        // initView.
        HelpMenuItemBean.HelpStringItem item = dataList.get(index);
        this.mTitle = isZh ? item.getTitle_Zh() : item.getTitle();
        this.mIndex = index;
        this.isZh = isZh;
        initView();
    }

    public FrmHelpDocItem(Activity activity) {
        super(activity);
    }

    public FrmHelpDocItem(Activity activity, ViewGroup viewGroup) {
        super(activity, viewGroup);
    }

    public FrmHelpDocItem(Activity activity, ViewGroup viewGroup, List<HelpMenuItemBean.HelpStringItem> dataList, int index, boolean isZh) {
        super(activity, viewGroup);
        mDataList = dataList;
        HelpMenuItemBean.HelpStringItem item = dataList.get(index);
        this.mTitle = isZh ? item.getTitle_Zh() : item.getTitle();
        this.mIndex = index;
        this.isZh = isZh;
        initView();
    }

    private void initView() {
        normalColor = Color.WHITE;
        pressedColor = mResource.getColor(R.color.gray_press);
        LogUtils.d("FrmHelpDocItem Title "+mTitle);
        mRootItem.tittle(mTitle)
                .clickable(true)
                .hideNextIcon(false)
                .hideStatus(true)
                .nextIconRes(R.drawable.unfold);
        // The first row gets rounded top corners and no dividers; a one-item list takes this
        // branch, so its only row gets only top rounding. The last row gets rounded bottom corners
        // and an inset top divider. Other rows get square corners with the divider.
        if (mIndex == 0) {
            mRootItem.hideTopDivider(true)
                    .hideBottomDivider(true)
                    .bgDrawable(DrawableHelper.getTopRadiusDrawable(SizeUtils.dp2px(4), normalColor, pressedColor));
        } else if (mIndex == mDataList.size() - 1) {
            mRootItem.hideBottomDivider(true)
                    .topDividerMargin(margin, margin)
                    .bgDrawable(DrawableHelper.getBottomRadiusDrawable(SizeUtils.dp2px(4), normalColor, pressedColor));
        } else {
            mRootItem.hideBottomDivider(true)
                    .topDividerMargin(margin, margin)
                    .bgDrawable(DrawableHelper.getNoRadiusDrawable(SizeUtils.dp2px(4), normalColor, pressedColor));
        }


        // A tap on the root always runs expand, which toggles the entries rather than only opening
        // them.
        mRootItem.getViewGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                expand();
            }
        });

    }

    public void updateUI(){
        // Hides the arrow when the matching data entry has no children.
        mRootItem.hideNextIcon(mDataList.get(mIndex).getChildList().size() == 0);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        // initView reads mRootItem, so this setup must have run before any constructor calls
        // initView.
        mRootItem = new FrmSettingItem(mActivity, (ViewGroup) mView.findViewById(R.id.layoutHelpItem));
        mRootLayout = mView.findViewById(R.id.layoutRoot);
        mFrmWebView = new FrmWebView(mActivity);

    }

    @Override
    protected void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.capture_help_item_detail, null);
    }

    @Override
    protected void setupUiEvents() {

    }

    /**
     * Sub entries are created detached and only enter the view in expand. Their order in
     * mSubItemList is the child index used for the URL, so calls must follow the child list order.
     */
    public void addSubItem(String editText) {

        int topMargin = SizeUtils.dp2px(28);
        FrmSettingItem subItem = new FrmSettingItem(mActivity, 0);
        subItem.tittle(editText)
                .titleMarginStart(28)
                .hideNextIcon(true)
                .hideStatus(true)
                .hideBottomDivider(true)
                .topDividerMargin(topMargin, margin)
                .bgDrawable(DrawableHelper.getNoRadiusDrawable(SizeUtils.dp2px(4), normalColor, pressedColor));
        // All sub entries share this frame's onClick, which finds the tapped entry by view
        // identity.
        subItem.getViewGroup().setOnClickListener(this);
        mSubItemList.add(subItem);
    }


    public void unExpand() {
        if (!isExpand) {
            return;
        }
        // The web view is removed first so it does not stay behind rows that are being taken out.
        mFrmWebView.removeFromParent();
        for (FrmSettingItem item : mSubItemList) {
            ViewParent parent = item.getViewGroup().getParent();
            if (parent != null) {
                mRootItem.nextIconRes(R.drawable.unfold);
                mView.removeView(item.getViewGroup());
            }
        }
        isExpand = false;
    }

    public void expand() {
        // Animates the adds and removals below. It is cleared at the end so later web view inserts
        // happen without animation.
        mView.setLayoutTransition(new LayoutTransition());
        // Each sub entry is toggled on its own: detached entries are appended at 50 dp height and
        // attached ones are removed. isExpand ends up reflecting the last entry handled.
        for (FrmSettingItem item : mSubItemList) {
            ViewParent parent = item.getViewGroup().getParent();
            if (parent == null) {
                mRootItem.nextIconRes(R.drawable.fold);
                mView.addView(item.getViewGroup(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(50)));
                isExpand = true;
            } else {
                mRootItem.nextIconRes(R.drawable.unfold);
                mView.removeView(item.getViewGroup());
                isExpand = false;
                mFrmWebView.removeFromParent();

            }
        }
        // A row without sub entries reports onNoItemClick so the caller can act on the root
        // itself; otherwise it reports onExpand.
        if (mSubItemList.size() == 0) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onNoItemClick(mIndex);
            }
        } else {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onExpand(mIndex);
            }
        }
        mView.setLayoutTransition(null);
    }

    public void expandSubItem(int index) {
        // The toggle key and the insert position are the same value: index 0 gives position 2, and
        // a second call for 0 finds the web view there and only removes it.
        int positon = index + 2;
        if (positon == this.mFrmWebView.getIndex()) {
            mFrmWebView.removeFromParent();
        } else {
            mFrmWebView.removeFromParent();
            mFrmWebView.addToParent(mView, positon, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    SizeUtils.dp2px(400)));
            HelpMenuItemBean.HelpStringItem item = mDataList.get(mIndex);
            // Joins the language's host with the child's relative URL; index must be valid for the
            // child list.
            String url = (isZh? Common.HELP_HOST_CN:Common.HELP_HOST_EN) + item.getChildList().get(index).getUrl();
            mFrmWebView.loadUrl(url);
        }
    }

    public void expandCurrent() {
        // Position 1 holds the root entry's own page, so repeated calls toggle it the same way
        // expandSubItem does.
        if (1 == mFrmWebView.getIndex()) {
            mFrmWebView.removeFromParent();
        } else {
            mFrmWebView.removeFromParent();
            mFrmWebView.addToParent(mView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(400)));
            HelpMenuItemBean.HelpStringItem item = mDataList.get(mIndex);
            String url = (isZh? Common.HELP_HOST_CN:Common.HELP_HOST_EN) +item.getUrl();
            mFrmWebView.loadUrl(url);
        }
        // onExpand is reported both when the page opens and when it closes.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onExpand(mIndex);
        }
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setWebOnTouch(View.OnTouchListener onTouchListener) {
        mFrmWebView.setWebOnTouch(onTouchListener);
    }

    public void onLoadOtherUrl(FrmWebView.OnLoadOtherUrl onLoadOtherUrl) {
        mFrmWebView.onLoadOtherUrl(onLoadOtherUrl);
    }

    @Override
    public void onClick(View v) {
        for (FrmSettingItem item : mSubItemList) {
            // indexOf returns the first match; each FrmSettingItem is a distinct object, so it
            // equals the loop position.
            int index = mSubItemList.indexOf(item);
            if (v == item.getViewGroup()) {
                // Same toggle as expandSubItem: the tapped entry's index plus 2 is where the page
                // is inserted or removed.
                int positon = index + 2;
                if (positon == this.mFrmWebView.getIndex()) {
                    mFrmWebView.removeFromParent();
                } else {
                    mFrmWebView.removeFromParent();
                    mFrmWebView.addToParent(mView, positon, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            SizeUtils.dp2px(400)));
                    HelpMenuItemBean.HelpStringItem mainItem = mDataList.get(mIndex);
                    String url = (isZh? Common.HELP_HOST_CN:Common.HELP_HOST_EN) +mainItem.getChildList().get(index).getUrl();
                    mFrmWebView.loadUrl(url);
                }
            }
        }

    }


    /**
     * Each callback carries this row's index in the help data list.
     */
    public interface OnItemClickListener {

        void onNoItemClick(int index);

        void onExpand(int index);

        void onClick(int index, int subIndex);
    }


}
