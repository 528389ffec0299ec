/*
 * Builds a full-screen text entry panel where the user types annotation text, toggles bold and
 * italic, picks one of three sizes and colors either the text or a background box from a row of
 * ten swatches. The FrameHelper.AbsFrame setup hooks inflate the layout, look up the views and
 * wire the listeners, the color callback, the TextWatcher and the keyboard listener. After that,
 * onClick handles every button press. mTextColor and mBgColor hold the chosen colors, and each
 * handler re-applies them to the EditText. A caller shows the panel with show and registers a
 * listener with onEvent. On the complete event it reads the result back through getText,
 * getFontSize, getFontStyle, getTextColor and getBgColor.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.utils.CustomEditText;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.SoftKeyBoardListener;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.ColorChooserAdapter;
import com.lanlefen.usbfusion.ux.Utils.CustomGridLayoutManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FrmTextInputView extends FrameHelper.AbsFrame implements View.OnClickListener {
    /**
     * Codes passed to OnEventListener.onTextInputEvent once Cancel or Complete is tapped.
     */
    public static final int EVENT_CANCEL_INPUT = 0;
    public static final int EVENT_COMPLETE_INPUT = 1;

    /**
     * Limit on the Editable's length in chars, enforced in onTextChanged by cutting the text back
     * to this many.
     */
    private static final int MAX_LENGTH = 1024;

    private TextView mTvCancel;
    private TextView mTvComplete;
    private CustomEditText mEditText;
    private ImageView mIvBold;
    private ImageView mIvItalics;
    private ImageView mIvLarge;
    private ImageView mIvMiddle;
    private ImageView mIvSmall;
    private ImageView mIvBackOrFront;
    private RelativeLayout mLayoutContent;
    private RelativeLayout mLayoutEditText;
    private RecyclerView mRecyclerView;

    /**
     * Both hold ARGB ints. mBgColor 0 is the "no background" state: getColorDrawable(0) paints a
     * fully transparent box.
     */
    private int mTextColor;
    private int mBgColor;
    private int[] mIvFontBgResIds;

    private ArrayList<ColorChooserAdapter.PainterColor> mColors;
    private ColorChooserAdapter mAdapter;

    private OnEventListener mListener;

    private boolean mHasChangeFontSize = false;
    private boolean mHasChangeText = false;
    private boolean mHasChangeFontStyle = false;

    private CustomGridLayoutManager layoutManager;

    /**
     * One drawable shared by every getColorDrawable call, so recoloring it also recolors whatever
     * view already holds it.
     */
    private GradientDrawable myGrad;
    /**
     * Kept only for the caller through setTargetPosition and the getters; nothing here reads them.
     */
    private int mTargetPosX;
    private int mTargetPosY;

    public FrmTextInputView(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.custom_text_input_view, null);
    }

    @Override
    protected void setupUiHandlers() {
        mTvCancel = (TextView) mView.findViewById(R.id.tvCancel);
        mTvComplete = (TextView) mView.findViewById(R.id.tvComplete);
        mEditText = (CustomEditText) mView.findViewById(R.id.editText);
        mIvBold = (ImageView) mView.findViewById(R.id.ivBold);
        mIvItalics = (ImageView) mView.findViewById(R.id.ivItalics);
        mIvLarge = (ImageView) mView.findViewById(R.id.ivLarge);
        mIvMiddle = (ImageView) mView.findViewById(R.id.ivMiddle);
        mIvSmall = (ImageView) mView.findViewById(R.id.ivSmall);
        boolean zh = Common.isZh();
        // Each size button gets one of two drawable sets, chosen by Common.isZh().
        mIvLarge.setImageResource(zh ? R.drawable.selector_btn_big : R.drawable.selector_btn_big_en);

        mIvMiddle.setImageResource(zh ? R.drawable.selector_btn_centre : R.drawable.selector_btn_centre_en);

        mIvSmall.setImageResource(zh ? R.drawable.selector_btn_small : R.drawable.selector_btn_small_en);

        mLayoutContent = (RelativeLayout) mView.findViewById(R.id.layoutContent);
        mLayoutEditText = (RelativeLayout) mView.findViewById(R.id.layoutEditText);
        mIvBackOrFront = (ImageView) mView.findViewById(R.id.BackOrFront);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.colorRecyclerView);
    }

    @Override
    protected void setupUiEvents() {
        mTvCancel.setOnClickListener(this);
        mTvComplete.setOnClickListener(this);
        mIvBold.setOnClickListener(this);
        mIvItalics.setOnClickListener(this);
        mIvLarge.setOnClickListener(this);
        mIvMiddle.setOnClickListener(this);
        mIvSmall.setOnClickListener(this);
        mIvBackOrFront.setOnClickListener(this);
        mLayoutEditText.setOnClickListener(this);
        // The root is clickable, so taps on the empty backdrop are consumed; onClick has no branch
        // for it, so nothing else happens.
        mView.setOnClickListener(this);

        // Stays disabled until the TextWatcher sees non-empty text.
        mTvComplete.setEnabled(false);

        // Index 1 is Color.WHITE, which the default selection below relies on.
        mColors = new ArrayList<>();
        mColors.add(new ColorChooserAdapter.PainterColor(Color.BLACK));
        mColors.add(new ColorChooserAdapter.PainterColor(Color.WHITE));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFF7F7F7F));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFFED1B24));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFFF8644C));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFFFF7F26));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFFFFF200));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFF25B14C));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFF02A2E8));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFF3E48CC));
        mRecyclerView.setHasFixedSize(true);
        layoutManager = new CustomGridLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = (new ColorChooserAdapter(R.layout.item_color_chooser, mColors));
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // In text mode (BackOrFront not selected) the swatch colors the text. In
                // background mode it becomes mBgColor and the text is forced to black on white, or
                // white on anything else. The background is painted only while there is text;
                // otherwise the TextWatcher applies mBgColor when typing starts.
                mAdapter.setSelected(position);
                if (!mIvBackOrFront.isSelected()) {
                    mEditText.setTextColor(mColors.get(position).getColor());
                    mTextColor = mColors.get(position).getColor();
                } else {
                    if (!TextUtils.isEmpty(mEditText.getText())) {
                        mEditText.setBackground(getColorDrawable(mColors.get(position).getColor()));
                    }
                    mBgColor = mColors.get(position).getColor();
                    // 黑白底自动切换
                    if (mBgColor != Color.WHITE) {
                        mTextColor = Color.WHITE;
                        mEditText.setTextColor(Color.WHITE);
                    } else {
                        mTextColor = Color.BLACK;
                        mEditText.setTextColor(Color.BLACK);
                    }
                }
                // Redraws the whole row so the selection mark moves to the tapped swatch.
                mAdapter.notifyDataSetChanged();
            }
        });

        // 默认白色
        mTextColor = Color.WHITE;
        // 0 means no background box at start.
        mBgColor = 0;
        // 默认选中白色
        mAdapter.setSelected(1);
        mRecyclerView.setAdapter(mAdapter);
        // Runs on every edit and keeps width, the Complete button, colors and the length cap in
        // step with the content.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // With text, the field wraps its content so the background box hugs the text. When
                // empty, it goes back to full width so the whole row stays tappable. Focus is
                // re-requested after each width switch.
                if (!TextUtils.isEmpty(mEditText.getText())) {
                    if (mEditText.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        mEditText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        mEditText.requestFocus();
                    }
                    mTvComplete.setEnabled(true);
                    mEditText.setTextColor(mTextColor);
                    // Re-applied on each change because clearText resets the background to 0
                    // without touching mBgColor.
                    mEditText.setBackground(getColorDrawable(mBgColor));
                } else {
                    if (mEditText.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT) {
                        mEditText.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        mEditText.requestFocus();
                    }
                    mTvComplete.setEnabled(false);
                }
                // Set for any change, including clearText and setText from outside.
                mHasChangeText = true;
                // 限制最大输入字符长度
                if (mEditText.getText() != null && mEditText.getText().length() > MAX_LENGTH) {
                    mEditText.setText(mEditText.getText().toString().substring(0, MAX_LENGTH));
                    mEditText.setSelection(mEditText.getText() != null ? mEditText.getText().length() : 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        initFontSize();
    }

    @Override
    protected void setupStrings() {
        // On both keyboard show and hide, the content height is pinned to screen height minus
        // navigation bar height. keyBoardHeight is only logged.
        SoftKeyBoardListener.setListener(mActivity, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int keyBoardHeight) {
                LogUtils.d("debug_popup", "keyBoardShow getNavigationBarHeight keyBoardHeight: " + keyBoardHeight);
                mLayoutContent.getLayoutParams().height = UIHelper.getScreenHeight(mActivity) - UIHelper.getNavigationBarHeight(mActivity);
                mLayoutContent.requestLayout();
            }

            @Override
            public void keyBoardHide(int keyBoardHeight) {
                mLayoutContent.getLayoutParams().height = UIHelper.getScreenHeight(mActivity) - UIHelper.getNavigationBarHeight(mActivity);
                mLayoutContent.requestLayout();
            }
        });
    }

    /**
     * Loads the rounded drawable lazily on first use, then recolors and returns the same instance
     * each time.
     */
    public GradientDrawable getColorDrawable(int bgcolor) {
        if (myGrad == null) {
            myGrad = (GradientDrawable) ContextCompat.getDrawable(mActivity, R.drawable.bg_round_5_custom);
        }
        myGrad.setColor(bgcolor);
        return myGrad;
    }


    @Override
    public void onClick(View view) {
        // Cancel and Complete both hide the keyboard first and post the listener call 100 ms later
        // on the root view.
        if (view == mTvCancel) {
            KeyboardUtils.hideSoftInput(mActivity);
            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onTextInputEvent(EVENT_CANCEL_INPUT);
                    }
                }
            }, 100);
        } else if (view == mTvComplete) {
            if (mTvComplete.isEnabled()) {
                KeyboardUtils.hideSoftInput(mActivity);
                mView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onTextInputEvent(EVENT_COMPLETE_INPUT);
                        }
                    }
                }, 100);
            }
        } else if (view == mIvBold) {
            mIvBold.setSelected(!mIvBold.isSelected());
            setFontStyle();
        } else if (view == mIvItalics) {
            mIvItalics.setSelected(!mIvItalics.isSelected());
            setFontStyle();
        } else if (view == mIvLarge) {
            setFontSize(mIvLarge);
        } else if (view == mIvMiddle) {
            setFontSize(mIvMiddle);
        } else if (view == mIvSmall) {
            setFontSize(mIvSmall);
        } else if (view == mIvBackOrFront) {
            // Switching to background mode reuses the current text color as the background if none
            // is set, then picks black or white text. Switching back turns the background color
            // into the text color and clears the background. Example: default white text, toggle
            // on gives mBgColor white, swatch 1 and black text; toggle off gives white text and
            // mBgColor 0.
            mIvBackOrFront.setSelected(!mIvBackOrFront.isSelected());
            if (mIvBackOrFront.isSelected()) {
                if (mBgColor == 0) {
                    mBgColor = mTextColor;
                }

                // If several swatches match, the last one wins; if none matches, the selection is
                // left unchanged.
                for (ColorChooserAdapter.PainterColor mPainterColor : mAdapter.getData()) {
                    if (mPainterColor.getColor() == mBgColor) {
                        mAdapter.setSelected(mAdapter.getData().indexOf(mPainterColor));
                    }
                }

                if (!TextUtils.isEmpty(mEditText.getText())) {
                    mEditText.setBackground(getColorDrawable(mBgColor));
                }

                // 黑白底自动切换
                if (mBgColor != Color.WHITE) {
                    mTextColor = Color.WHITE;
                    mEditText.setTextColor(Color.WHITE);
                } else {
                    mTextColor = Color.BLACK;
                    mEditText.setTextColor(Color.BLACK);
                }
            } else {
                mTextColor = mBgColor;
                mBgColor = 0;

                for (ColorChooserAdapter.PainterColor mPainterColor : mAdapter.getData()) {
                    if (mPainterColor.getColor() == mTextColor) {
                        mAdapter.setSelected(mAdapter.getData().indexOf(mPainterColor));
                    }
                }
                mEditText.setBackground(getColorDrawable(0));
                mEditText.setTextColor(mTextColor);
            }
            mRecyclerView.requestLayout();
        } else if (view == mLayoutEditText) {
            // Tapping around the field focuses it and opens the keyboard.
            mEditText.requestFocus();
            KeyboardUtils.showSoftInput(mActivity);
        }
    }

    /**
     * The family is always MONOSPACE. Both italic cases get 3 dp right padding and the others
     * none. It always sets mHasChangeFontStyle, even when called from clearText.
     */
    private void setFontStyle() {
        if (mIvBold.isSelected() && mIvItalics.isSelected()) {
            mEditText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD_ITALIC);
            mEditText.setPadding(0, 0, SizeUtils.dp2px(3), 0);
        } else if (mIvBold.isSelected()) {
            mEditText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            mEditText.setPadding(0, 0, 0, 0);
        } else if (mIvItalics.isSelected()) {
            mEditText.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
            mEditText.setPadding(0, 0, SizeUtils.dp2px(3), 0);
        } else {
            mEditText.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            mEditText.setPadding(0, 0, 0, 0);
        }
        mHasChangeFontStyle = true;
    }

    public void setTargetPosition(int x, int y) {
        mTargetPosX = x;
        mTargetPosY = y;
    }

    public int getTargetPosX() {
        return mTargetPosX;
    }

    public int getTargetPosY() {
        return mTargetPosY;
    }

    /**
     * Marks Small as selected without calling setTextSize, so the initial display size comes from
     * the layout.
     */
    private void initFontSize() {
        mIvSmall.setSelected(true);
        mIvMiddle.setSelected(false);
        mIvLarge.setSelected(false);
    }

    /**
     * setText(null) fires the TextWatcher, which widens the field, disables Complete and sets
     * mHasChangeText. mTextColor and mBgColor are kept. If Small is already selected, setFontSize
     * returns early and mHasChangeFontSize is left as it was.
     */
    public void clearText() {
        mEditText.setText(null);
        mEditText.setBackground(getColorDrawable(0));
        mIvBold.setSelected(false);
        mIvItalics.setSelected(false);
        setFontStyle();
        setFontSize(mIvSmall);
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    /**
     * Re-tapping the selected size returns early and leaves the flag untouched. The sizes 30, 35
     * and 40 are in sp, since setTextSize(float) uses sp. These are only display sizes;
     * getFontSize reports Common constants.
     */
    private void setFontSize(View view) {
        if (view.isSelected()) {
            return;
        }
        mIvSmall.setSelected(false);
        mIvMiddle.setSelected(false);
        mIvLarge.setSelected(false);
        view.setSelected(true);
        if (view == mIvSmall) {
            mEditText.setTextSize(30);
        } else if (view == mIvMiddle) {
            mEditText.setTextSize(35);
        } else if (view == mIvLarge) {
            mEditText.setTextSize(40);
        }
        mHasChangeFontSize = true;
    }

    public int getFontSize() {
        // Falls back to TEXT_SIZE_SMALL if no size button is selected.
        int size = Common.TEXT_SIZE_SMALL;
        if (mIvSmall.isSelected()) {
            size = Common.TEXT_SIZE_SMALL;
        } else if (mIvMiddle.isSelected()) {
            size = Common.TEXT_SIZE_NORMAL;
        } else if (mIvLarge.isSelected()) {
            size = Common.TEXT_SIZE_LARGE;
        }
        return size;
    }

    public boolean hasChangeFontSize() {
        return mHasChangeFontSize;
    }

    public boolean hasChangeText() {
        // True if any of size, style or text changed since show reset the flags.
        return mHasChangeFontSize || mHasChangeFontStyle || mHasChangeText;
    }

    public int getFontStyle() {
        int style;
        if (mIvItalics.isSelected() && mIvBold.isSelected()) {
            // Bold and italic are bit flags and are ORed together when both are on.
            style = AnnotationProtocol.ANNOTATION_SHAPE_TEXT_FONT_STYLE_BOLD
                    | AnnotationProtocol.ANNOTATION_SHAPE_TEXT_FONT_STYLE_ITALICS;
        } else if (mIvItalics.isSelected()) {
            style = AnnotationProtocol.ANNOTATION_SHAPE_TEXT_FONT_STYLE_ITALICS;
        } else if (mIvBold.isSelected()) {
            style = AnnotationProtocol.ANNOTATION_SHAPE_TEXT_FONT_STYLE_BOLD;
        } else {
            style = 0;
        }
        return style;
    }

    public int getTextColor() {
        // Both getters return the stored ARGB value after passing it through UIHelper.argb2rgba; a
        // background of 0 is passed through too.
        return UIHelper.argb2rgba(mTextColor);
    }

    public int getBgColor() {
        return UIHelper.argb2rgba(mBgColor);
    }

    /**
     * Returns a new String built by encoding the current content to UTF-8 and decoding it back. It
     * returns null when the Editable is null or the encoding throws.
     */
    public String getText() {
        String text = null;
        if (mEditText.getText() == null) {
            return null;
        }
        try {
            byte[] bytes = mEditText.getText().toString().getBytes("UTF-8");
            text = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Counts bytes of the re-decoded string using the platform default charset. Example: "ab"
     * gives 2, and each CJK character gives 3 under Android's UTF-8 default.
     */
    public int getTextLength() {
        if (mEditText.getText() == null) {
            return 0;
        }
        String text = null;
        try {
            byte[] bytes = mEditText.getText().toString().getBytes("UTF-8");
            text = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text.getBytes().length;
    }

    public void onEvent(OnEventListener listener) {
        // Only one listener is kept; a second call replaces the first.
        mListener = listener;
    }

    public void requestEditTextFocus() {
        // The 50 ms delay lets the focus request and keyboard opening run after the current frame.
        mView.postDelayed(()->{
            mEditText.requestFocus();
            KeyboardUtils.showSoftInput(mActivity);
        }, 50);
    }

    /**
     * Looks up ivBg on every call and shows a copy of the snapshot blurred with radius 25 by
     * UIHelper.blurBitmap.
     */
    public void setBackground(Bitmap blurSnapShotBitmap) {
        LogUtils.d("setBackground blurSnapShotBitmap=" + blurSnapShotBitmap);
        ImageView iv = (ImageView) mView.findViewById(R.id.ivBg);
        Bitmap bitmap = UIHelper.blurBitmap(mActivity, blurSnapShotBitmap, 25.0f);
        iv.setImageBitmap(bitmap);
    }

    /**
     * It does not open the keyboard itself. true clears the change flags, so hasChangeText reports
     * only later edits. false sets them all, so hasChangeText is true straight away.
     */
    public void show(boolean showKeyBoard) {
        if (showKeyBoard) {
            mHasChangeFontSize = false;
            mHasChangeFontStyle = false;
            mHasChangeText = false;
        } else {
            mHasChangeFontSize = true;
            mHasChangeFontStyle = true;
            mHasChangeText = true;
        }
        mView.setVisibility(View.VISIBLE);
    }

    public void hidden() {
        mView.setVisibility(View.GONE);
        // Hiding the panel also hides the navigation bar.
        UIHelper.hideNavigationBar(mActivity);
    }

    public boolean isVisible() {
        return UIHelper.isVisible(mView);
    }

    public void cancelFocus() {
    }

    @Override
    public boolean onBackKeyDown() {
        // The back key is consumed only while the panel is visible, and it just hides it.
        if (isVisible()) {
            hidden();
            return true;
        }
        return false;
    }
}
