/*
 * Builds a full-screen help dialog listing sections read from a bundled JSON menu, each shown as
 * an expandable FrmHelpDocItem with child titles. The setup callbacks load the menu and inflate
 * the list rows; initView then wraps the view in a BaseDialog and attaches per-section behaviour
 * to those rows. Tapping a child builds a local asset path and overlays a shared FrmGeneralWebView
 * on the content area. The back key and the web view's own back action both remove that overlay.
 * Expanding one section collapses all others.
 */
package com.lanlefen.usbfusion.ux.MainView.Help;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.google.gson.reflect.TypeToken;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.model.HelpMenuItemBean;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmSettingHeaderToolbar;
import com.lanlefen.usbfusion.ux.Settings.FrmGeneralWebView;
import com.lanlefen.usbfusion.ux.Settings.FrmWebView;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FrmHelpDocView extends FrameHelper.AbsFrame {

    private ScrollView mScrollView;
    private LinearLayout mLayoutInfos;
    private FrmSettingHeaderToolbar mHeadToolbar;
    private BaseDialog mDialog;
    /**
     * Parsed menu; loaded at most once, because loadData returns early when it is already set.
     */
    private HelpMenuItemBean mHelpMenuItemBean;
    private boolean isZh;
    /**
     * Section controllers in list order, so a position in this list matches the index passed to
     * onExpand.
     */
    private ArrayList<FrmHelpDocItem> mItems = new ArrayList<>();
    private FrmHelpDocItem mHelpDocItem;
    private RelativeLayout mLayoutContent;
    private FrmGeneralWebView mFrmGeneralWebView;

    public FrmHelpDocView(Activity activity) {
        super(activity);
        initView();
    }

    private void loadData() {
        if (mHelpMenuItemBean == null) {
            mHelpMenuItemBean = new HelpMenuItemBean();

            Type mListType = new TypeToken<HelpMenuItemBean>() {
            }.getType();
            try {
                // Re-encoding the text as ISO-8859-1 bytes and decoding them as UTF-8 turns
                // characters that each hold one raw byte back into the real characters, e.g. the
                // two chars 0xC3 0xA9 become "é".
                String json = new String(UIHelper.getSelectJson(mActivity, R.raw.help_menu).getBytes("iso8859-1"), "UTF-8");
                // If decoding fails, the bean keeps the empty instance created above instead of
                // staying null.
                mHelpMenuItemBean = GsonUtils.fromJson(json, mListType);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private String getTitle(HelpMenuItemBean.HelpStringItem helpItem) {
        return isZh ? helpItem.getTitle_Zh() : helpItem.getTitle();
    }

    private String getUrl(HelpMenuItemBean.HelpStringItem helpItem) {
        if (isZh) {
            // Chinese pages sit next to the English ones with a "_zh" suffix, e.g. "intro.html"
            // becomes "intro_zh.html".
            return helpItem.getUrl().replace(".html", "_zh.html");
        } else {
            return helpItem.getUrl();
        }
    }

    private String getDirPath() {
        return isZh ? "file:///android_asset/help document_zh/" : "file:///android_asset/help document_zh/";
    }


    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.capture_help_info_view, null);
    }

    @Override
    public void setupStrings() {

    }

    @Override
    public void setupUiHandlers() {
        // The rows built here use isZh false, whatever initView sets later.
        isZh = false;
        loadData();

        mHeadToolbar = new FrmSettingHeaderToolbar(mActivity, (ViewGroup) mView.findViewById(R.id.layoutHeader));
        mLayoutInfos = (LinearLayout) mView.findViewById(R.id.layoutInfo);
        mScrollView = (ScrollView) findView(R.id.scrollView);

        if (mHelpMenuItemBean.getHelpItemList() != null) {
            for (HelpMenuItemBean.HelpStringItem helpStringItem : mHelpMenuItemBean.getHelpItemList()) {
                // indexOf gives the position of the first equal entry, which FrmHelpDocItem uses
                // to pick its section.
                int i = mHelpMenuItemBean.getHelpItemList().indexOf(helpStringItem);
                LogUtils.d("Title: " + getTitle(helpStringItem));
                LogUtils.d("Url: " + helpStringItem.getUrl());
                LogUtils.d("ChildList: " + helpStringItem.getChildList());
                mHelpDocItem = new FrmHelpDocItem(mActivity, mHelpMenuItemBean.getHelpItemList(), i, isZh);
                mLayoutInfos.addView(mHelpDocItem.getViewGroup());
            }
        }
        // One web view serves every help page; it is only added to mLayoutContent when a child is
        // clicked.
        mFrmGeneralWebView = new FrmGeneralWebView(mActivity);
        mFrmGeneralWebView.convertHelpView();

        mLayoutContent = (RelativeLayout) mView.findViewById(R.id.layoutContent);
    }

    @Override
    public void setupUiEvents() {
        mHeadToolbar.showBackText(false)
                .title(mResource.getString(R.string.strHelp))
                .showNextBtn(true).boldTitle(true);
        mHeadToolbar.showBackBtn(false).showBackText(false);
    }

    @Override
    public boolean onBackKeyDown() {
        // Consumes the back key only while the page overlay is attached and visible, so the dialog
        // stays open and the section list shows again.
        if (mFrmGeneralWebView.getViewGroup().getParent() != null && UIHelper.isVisible(mFrmGeneralWebView.getViewGroup())) {
            mLayoutContent.removeView(mFrmGeneralWebView.getViewGroup());
            return true;
        }
        return false;
    }


    /**
     * Wraps the row already added to mLayoutInfos at this position, so setupUiHandlers must have
     * filled the list first.
     */
    private FrmHelpDocItem getHelpView(int index) {

        FrmHelpDocItem item = new FrmHelpDocItem(mActivity, (ViewGroup) mLayoutInfos.getChildAt(index), mHelpMenuItemBean.getHelpItemList(), index, isZh);
        item.setWebOnTouch(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down or moving on the embedded page, the scroll view is told
                // not to steal the gesture; releasing on ACTION_UP lets the list scroll again.
                // Returning false leaves the event to the web view.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mScrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    mScrollView.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
        item.onLoadOtherUrl(new FrmWebView.OnLoadOtherUrl() {
            @Override
            public boolean handleUrl(String url) {
                LogUtils.d("handleUrl url=" + url);
                if (url.contains("android_asset")) {
                    // Needs at least four sections: it jumps to section index 3 and opens its
                    // second child.
                    if (url.contains("importGoogleDrive")) {
                        item.unExpand();
                        mItems.get(3).expand();
                        mItems.get(3).expandSubItem(1);
                    }
                } else {
                    // Anything before the first "http" is dropped and percent-escapes are decoded,
                    // then the link opens in an outside app through ACTION_VIEW.
                    int index = url.indexOf("http");
                    if (index != -1) {
                        url = url.substring(index);
                        url = URLDecoder.decode(url);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        mActivity.startActivity(intent);
                    }
                }
                return true;
            }

        });
        return item;
    }

    public void setOnCancelListener(View.OnClickListener onNextBtn) {
        mHeadToolbar.setOnNextBtnListener(onNextBtn);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * Runs after the setup callbacks, since it needs mView and mHelpMenuItemBean to be set.
     */
    private void initView() {
        isZh = Common.isZh();
        mDialog = new BaseDialog(mActivity, R.style.DialogTheme);
        mDialog.canceledOnTouchOutside(false)
                .contentView(mView, new ViewGroup.LayoutParams(UIHelper.getScreenWidth(mActivity), UIHelper.getScreenHeight(mActivity)))
                .dimAmount(0).gravity(Gravity.CENTER)
                .animType(BaseDialog.AnimInType.BOTTOM).setDispatchBack(true);

        for (HelpMenuItemBean.HelpStringItem helpStringItem : mHelpMenuItemBean.getHelpItemList()) {
            int i = mHelpMenuItemBean.getHelpItemList().indexOf(helpStringItem);

            FrmHelpDocItem item = getHelpView(i);

            // Each child's title becomes a sub-row; a section with an empty child list gets none.
            for (HelpMenuItemBean.HelpStringItem child : mHelpMenuItemBean.getHelpItemList().get(i).getChildList()) {
                item.addSubItem(getTitle(child));
            }
            item.updateUI();
            item.setOnItemClickListener(new FrmHelpDocItem.OnItemClickListener() {
                @Override
                public void onNoItemClick(int index) {
                    item.expandCurrent();
                }

                @Override
                public void onExpand(int index) {
                    // Collapses every section except the one at index, so only one stays expanded.
                    for (FrmHelpDocItem item : mItems) {
                        if (mItems.indexOf(item) != index)
                            item.unExpand();
                    }
                }

                @Override
                public void onClick(int index, int helpIndex) {
                    if (helpStringItem.getChildList().size() == 0)
                        return;
                    // helpIndex picks the numbered folder and index picks the child page, e.g.
                    // helpIndex 0, title "Basics", child "a.html" gives dir + "01 Basics/a.html".
                    String url = getDirPath() + (new DecimalFormat("00")).format(helpIndex + 1) + " " + helpStringItem.getTitle() + "/" + getUrl(helpStringItem.getChildList().get(index));
                    mFrmGeneralWebView.loadUrl(url);
                    // The back action of the page detaches the overlay, the same way onBackKeyDown
                    // does.
                    mFrmGeneralWebView.onBack(() -> mLayoutContent.removeView(mFrmGeneralWebView.getViewGroup()));
                    mLayoutContent.addView(mFrmGeneralWebView.getViewGroup(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            });

            mItems.add(item);
        }
    }
}
