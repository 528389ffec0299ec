/*
 * Shows a floating text annotation editor: a text view inside a draggable frame, placed around a
 * given center point and kept inside a maximum width and height. Dragging the confirm handle
 * diagonally grows or shrinks the font, and clicks are passed to an OnEventListener as integer
 * event codes. On confirm, the text view is drawn to a bitmap, saved as a PNG in the cache
 * directory, read back and Base64-encoded through the JNI binder, and the frame is hidden after a
 * short delay. Font size, the size limits and the captured origin size are shared across these
 * paths, so setMaxSize should be called before show, because every width limit is derived from
 * mMaxWidth.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.utils.CustomTextView;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Utils.MovedConstraintLayout;
import com.lanlefen.usbfusion.ux.Utils.MovedImageView;
import com.lanlefen.usbfusion.ux.Utils.TextViewLinesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The root view mView is cast to MovedConstraintLayout in setupUiHandlers, so the inflated
 * layout's root must be of that type, and setupUiEvents needs those lookups to have run first.
 */
public class FrmMovedEditTextView extends FrameHelper.AbsFrame implements View.OnClickListener{

    /**
     * Event codes are passed as the first argument of onMovedEditTextEvent;
     * EVENT_GET_TEXT_THUMB_DATA carries Object[]{pngBytes, length}, and every other code carries
     * 0.
     */
    public static final int EVENT_TOGGLE_TEXT_INPUT = 1;
    public static final int EVENT_MOVED_EDITTEXT_CONFIRM = 2;
    public static final int EVENT_MOVED_EDITTEXT_CANCEL = 3;
    public static final int EVENT_GET_TEXT_THUMB_DATA = 4;
    private ImageView mIvCancel;
    private MovedImageView mIvConfirm;
    private RelativeLayout mLayoutEditText;
    private CustomTextView mEditText;
    private OnEventListener mListener;
    /**
     * Limits in pixels; the usable text width is mMaxWidth minus two TextMargins minus 160, e.g.
     * 1000 px with a 12 px margin gives 1000 - 24 - 160 = 816 px.
     */
    private int mMaxWidth;
    private int mMaxHeight;
    private GradientDrawable myGrad;
    private int mStyle;
    private int mTextColor;
    private int mBgColor;
    /**
     * Font size in pixels, always applied with COMPLEX_UNIT_PX; during a drag it is updated only
     * after the trial size passes the width and height checks.
     */
    private float mFontSize;
    /**
     * Container size captured after show; zero in both fields means not yet captured, which lets
     * the delayed runnable in show fill them in.
     */
    private int mOriginWidth;
    private int mOriginHeight;
    /**
     * Applied to all four margins of the text view whenever its layout params are reset.
     */
    private static final int TextMargin = SizeUtils.dp2px(6);

    private MovedConstraintLayout mMovedConstraintLayout;

    /**
     * Base64 text of the last saved snapshot and its length, both set only by a successful
     * saveBitmap.
     */
    private String mImageData;
    private int mImageSize ;

    public FrmMovedEditTextView(Activity activity, ViewGroup parentView) {
        super(activity, parentView);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        mIvCancel = (ImageView) mView.findViewById(R.id.ivFontCancel);
        mIvConfirm = mView.findViewById(R.id.ivFontConfirm);
        mLayoutEditText = mView.findViewById(R.id.layoutEditText);
        mEditText = mView.findViewById(R.id.editText);

        mMovedConstraintLayout = (MovedConstraintLayout) mView;
    }

    @Override
    protected void setupUiEvents() {
        mIvCancel.setOnClickListener(this);
        mIvConfirm.setOnClickListener(this);
        // Only a click on the whole frame has an effect here: it asks the listener to toggle text
        // input.
        mMovedConstraintLayout.setOnMovementListener(new MovedConstraintLayout.OnMovementListener() {
            @Override
            public void onMove(int disX, int disY) {

            }

            @Override
            public void onAbort(float disX, float disY) {

            }

            @Override
            public void onClick() {
                if(mListener != null) {
                    mListener.onMovedEditTextEvent(EVENT_TOGGLE_TEXT_INPUT, 0);
                }
            }
        });

        mIvConfirm.setMinMoveStep(100);
        mIvConfirm.setOnMovementListener(new MovedImageView.OnMovementListener() {
            @Override
            public void onMove(float disX, float disY) {
                // Only same-sign offsets resize: down-right grows the font and up-left shrinks it;
                // mixed-sign drags change nothing in size.
                if((disX > 0 && disY > 0) || (disX < 0 &&disY < 0)) {

                    LogUtils.d("debug_drag", "offsetX=" + disX + " offsetY=" + disY + " LayoutParams Width=" + mView.getLayoutParams().width + " width=" + mView.getWidth() + " measureWidth=" + mView.getMeasuredWidth());
                    int width = mLayoutEditText.getWidth();
                    int height = mLayoutEditText.getHeight();
                    float expandX = (width + disX) / (float) mOriginWidth - 1 + 1;
                    // +1 grows and -1 shrinks, multiplied into the step below.
                    int direction = 0;
                    if(disX > 0 && disY > 0) {
                        direction = 1;
                    } else {
                        direction = -1;
                    }
                    // The step is a quarter of the drag distance; disX 30 and disY 40 give a
                    // distance of 50 and a step of 12.5, so a 40 px font becomes 52.5 or 27.5.
                    float sqrt = (float) Math.sqrt(disX*disX + disY*disY)/4;
                    float tempSize = mFontSize + sqrt * direction;
                    // Trial sizes below 30 px are ignored entirely, so 27.5 from the example above
                    // leaves the font at 40, although requestLayout still runs.
                    if (tempSize >= 30) {
                        //最小30
                        LogUtils.d("debug_drag", "mLayoutEditText width=" + mLayoutEditText.getLayoutParams().width +
                                " mView getWidth=" + mView.getWidth() +
                                " mMaxWidth=" + mMaxWidth);
                        RelativeLayout.LayoutParams mContentParams = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
                        mContentParams.setMargins(TextMargin, TextMargin, TextMargin, TextMargin);


                        // The trial size is applied first so that the paint and the line count
                        // measure with it; each rejection below puts mFontSize back.
                        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tempSize);
                        //外边框数宽度
                        TextPaint textPaint = mEditText.getPaint();
                        // Picks the longest line by character count, which is not always the
                        // widest in pixels.
                        float maxLengthWidth = textPaint.measureText(getMaxLengthLine(mEditText.getText().toString()));
                        // More than one line at the usable width means the text wraps or holds
                        // newlines, so its width is taken as the full usable width.
                        int line = TextViewLinesUtil.getTextViewLines(mEditText, mMaxWidth - TextMargin - TextMargin-160);
                        if (line > 1) {
                            maxLengthWidth = mMaxWidth - TextMargin - TextMargin - 160;
                        }

                        // UNSPECIFIED specs let the text view report its natural height at the
                        // trial size for the height check.
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

                        Log.d("debug_layout", "onExpand " +
                                " mLayoutEditText width=" + mEditText.getLayoutParams().width +
                                " offsetX" + disX +
                                " mOriginWidth" + mOriginWidth +
                                " expand=" + expandX +
                                " sqrt=" + sqrt +
                                " mFontSize=" + mFontSize +
                                " measureWidth=" + maxLengthWidth +
                                " line=" + line);

                        //具体测量了

                        if(maxLengthWidth > mMaxWidth - TextMargin - TextMargin - 160) {
                            // Rejects a single-line text wider than the usable width; wrapped text
                            // never lands here, because its width was set equal to the limit, not
                            // above it.
                            mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
                            return;
                        }


                        mEditText.measure(widthSpec, heightSpec);
                        // The height limit mirrors the width rule: mMaxHeight minus both margins
                        // minus 160.
                        if (mEditText.getMeasuredHeight() > mMaxHeight - TextMargin - TextMargin-160) {
                            mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
                            return;
                        }
                        // For wrapped text, the first step turns WRAP_CONTENT into the usable
                        // width and later steps add disX to that width; single-line text takes the
                        // measured line width.
                        if (line > 1) {
                            //存在换行
                            if(mEditText.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                                mEditText.getLayoutParams().width = Math.round(maxLengthWidth);
                            } else {
                                mEditText.getLayoutParams().width += disX * 1.0;
                            }
                        } else {
                            //不存在换行
                            mEditText.getLayoutParams().width = Math.round(maxLengthWidth);
                        }

                        // The font size is committed only here, after both checks, so a rejected
                        // step leaves it unchanged.
                        mFontSize = mFontSize + sqrt * direction;
                    }
                    // Runs for every same-sign drag, including rejected or below-30 steps.
                    mView.requestLayout();
                } else if(disX > 10 && disY > 10) {
                    Log.d("debug_rotation", "setRotation=" + disY / disX + " offsetX=" + disX + " offsetY=" + disY);
                    float min = Math.min(disX, disY);
                    float sqrt = (float) Math.sqrt((disX * disX + disY * disY) / (min*min));
                } else if(disX < -10 && disY < -10) {
                    float min = Math.min(disX, disY);
                    float sqrt = (float) Math.sqrt((disX * disX + disY * disY) / (min*min));
                    Log.d("debug_rotation", "setRotation=" + disY / disX + " offsetX=" + disX + " offsetY=" + disY);
                }
            }

            @Override
            public void onAbort(float disX, float disY) {

            }

            @Override
            public void onClick() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks on the edit area toggle input, while cancel and confirm only forward their
        // events; confirm() itself is left to the listener.
        if(v == mLayoutEditText) {

            if(mListener != null) {
                mListener.onMovedEditTextEvent(EVENT_TOGGLE_TEXT_INPUT, 0);
            }
        } else if(v == mEditText) {
            if(mListener != null) {
                mListener.onMovedEditTextEvent(EVENT_TOGGLE_TEXT_INPUT, 0);
            }
        } else if (v == mIvCancel) {

            if(mListener != null) {
                mListener.onMovedEditTextEvent(EVENT_MOVED_EDITTEXT_CANCEL, 0);
            }
        } else if (v == mIvConfirm) {

            if(mListener != null) {
                mListener.onMovedEditTextEvent(EVENT_MOVED_EDITTEXT_CONFIRM, 0);
            }
        }
    }

    /**
     * Splits on newlines and returns the first line with the most characters, so ties keep the
     * earlier line; null or empty input gives "". Example: "ab\ncde\nfgh" returns "cde".
     */
    private String getMaxLengthLine(String text) {
        if(text == null || TextUtils.isEmpty(text)) {
            return "";
        }
        String[] strings = text.split(String.valueOf('\n'));
        int maxLength = 0;
        String lines = "";
        for (String line : strings) {
            if(line.length() > maxLength) {
                maxLength = line.length();
                lines = line;
            }
        }
        return lines;
    }

    public void setMaxWidth(int maxWidth) {
        this.mMaxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.mMaxHeight = maxHeight;
    }

    /**
     * Unlike the single setters, also passes the limits to the draggable layout.
     */
    public void setMaxSize(int maxWidth, int maxHeight) {
        this.mMaxWidth = maxWidth;
        this.mMaxHeight = maxHeight;
        mMovedConstraintLayout.setMaxSize(maxWidth, maxHeight);
    }

    /**
     * Replaces any earlier listener; null turns off all events.
     */
    public void onEvent(OnEventListener listener) {
        this.mListener = listener;
    }

    public void setText(String text) {
        this.mEditText.setText(text);
    }

    public String getText() {
        return this.mEditText.getText().toString();
    }

    /**
     * The snapshot is taken and saved synchronously, firing EVENT_GET_TEXT_THUMB_DATA, and only
     * then is hiding scheduled 300 ms later.
     */
    public void confirm() {
        getSnapShotBitmap();
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                hidden();
            }
        }, 300);
    }

    public void setFontStyle(int fontStyle) {
        this.mStyle = fontStyle;
        // Compares against the OR of both flags, so bold-italic must match exactly; the typeface
        // is always monospace, italic variants get 3 dp of right padding and the others reset it
        // to zero.
        if(fontStyle == (AnnotationProtocol.ANNOTATION_SHAPE_TEXT_FONT_STYLE_BOLD | AnnotationProtocol.ANNOTATION_SHAPE_TEXT_FONT_STYLE_ITALICS)) {
            mEditText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD_ITALIC);
            mEditText.setPadding(0, 0, SizeUtils.dp2px(3), 0);
        } else if(fontStyle == AnnotationProtocol.ANNOTATION_SHAPE_TEXT_FONT_STYLE_BOLD) {
            mEditText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            mEditText.setPadding(0, 0, 0, 0);
        } else if(fontStyle == AnnotationProtocol.ANNOTATION_SHAPE_TEXT_FONT_STYLE_ITALICS) {
            mEditText.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
            mEditText.setPadding(0, 0, SizeUtils.dp2px(3), 0);
        } else {
            mEditText.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            mEditText.setPadding(0, 0, 0, 0);
        }
    }

    public int getFontStyle() {
        return mStyle;
    }

    /**
     * The new size is always applied to the text view; layout params are reset only while the
     * frame is visible.
     */
    public void setFontSize(int size) {
        Log.d("debug_moved", "setFontSize=" + size);
        this.mFontSize = size;
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
        if(UIHelper.isVisible(mView)) {
            //外边框数宽度
            TextPaint textPaint = mEditText.getPaint();
            float maxLengthWidth = textPaint.measureText(getMaxLengthLine(mEditText.getText().toString()));
            int line = TextViewLinesUtil.getTextViewLines(mEditText, mMaxWidth - TextMargin - TextMargin-160);
            if (line > 1) {
                maxLengthWidth = mMaxWidth - TextMargin - TextMargin-160;
            }

            //具体测量了数值大小

            if(maxLengthWidth > mMaxWidth - TextMargin - TextMargin-160) {
                // mFontSize already holds the new size, so this early return keeps it and skips
                // the layout reset and the origin update.
                mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
                return;
            }

            //设置字体大小之后将layoutParam一些宽高恢复了
            mLayoutEditText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            mLayoutEditText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mLayoutEditText.requestLayout();

            RelativeLayout.LayoutParams mContentParams = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
            mContentParams.setMargins(TextMargin, TextMargin, TextMargin, TextMargin);
            Log.d("debug_layout", "setFontSize " +
                    " mLayoutEditText width=" + mLayoutEditText.getLayoutParams().width +
                    " mLayoutEditText Height=" + mLayoutEditText.getLayoutParams().height +
                    " mOriginWidth=" + mOriginWidth);
            // Both values are read before the requested layout has run, so they reflect the params
            // and the current height, not the new measured size.
            mOriginWidth = mLayoutEditText.getLayoutParams().width;
            mOriginHeight = mLayoutEditText.getHeight();
        }
    }

    public float getFontSize() {
        return mFontSize;
    }

    public void setBackgroundColor(int color) {
        this.mBgColor = color;
        mEditText.setBackground(getColorDrawable(color));
    }

    public int getBgColor() {
        return mBgColor;
    }

    public void setTextColor(int color) {
        this.mTextColor = color;
        mEditText.setTextColor(color);
    }

    public int getTextColor() {
        return mTextColor;
    }

    /**
     * One GradientDrawable is created lazily and recolored on each call, so every
     * setBackgroundColor changes the same instance.
     */
    private GradientDrawable getColorDrawable(int color) {
        if(myGrad == null) {
            myGrad = (GradientDrawable) ContextCompat.getDrawable(mActivity, R.drawable.bg_round_5_custom);
        }
        myGrad.setColor(color);
        return myGrad;
    }

    /**
     * Shrinks the font only when the text is taller than mMaxHeight: it halves while too tall, and
     * once it fits with more than 100 px of slack it tries the midpoint of the current and
     * previous sizes. Example: 80 px measures 700 against a limit of 500, so 40 px measures 350,
     * the slack is 150, and it tries (40 + 80) / 2 = 60.
     */
    public void autoCalcuSize(float x, float y) {
        //一定要先进行测量

        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mEditText.measure(widthSpec, heightSpec);
        int measuredHeight = mEditText.getMeasuredHeight();
        int measuredWidth = mEditText.getMeasuredWidth();
        int line = TextViewLinesUtil.getTextViewLines(mEditText, mMaxWidth - TextMargin - TextMargin-160);

        //只对超出的文本大小进行调整
        if(measuredHeight > mMaxHeight) {
            float lastSize = mFontSize;
            int lastHeight;
            while (true) {
                lastHeight = measuredHeight;
                if(measuredHeight > mMaxHeight || mMaxHeight - measuredHeight > 100) {
                    float temp = measuredHeight > mMaxHeight ? mFontSize : mFontSize + lastSize;
                    temp /= 2;
                    mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, temp);
                    mEditText.measure(widthSpec, heightSpec);
                    measuredHeight = mEditText.getMeasuredHeight();
                    lastSize = mFontSize;
                    mFontSize = temp;
                    // Stops when a resize no longer changes the measured height, which keeps the
                    // loop from spinning at a size where height stops responding.
                    if(lastHeight==measuredHeight){
                        break;
                    }
                    Log.d("debug_moved", "doScaleFontSize height=" + measuredHeight + " mFontSize=" + mFontSize);
                } else {
                    break;
                }
            }
        }
    }
    /**
     * Caps the width, shrinks the font with the same loop as autoCalcuSize, positions the frame
     * around the center, and resets the container size when needed.
     */
    public void show(float centerX, float centerY, boolean isCreate) {
        Log.d("debug_moved", "show FrmMovedEditTextView x=" + centerX + " y=" + centerY);
        mView.setVisibility(View.VISIBLE);
        // The width cap must be set before measuring so that wrapping happens at the usable width.
        mEditText.setMaxWidth(mMaxWidth - TextMargin - TextMargin-160);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mEditText.measure(widthSpec, heightSpec);
        int measuredHeight = mEditText.getMeasuredHeight();
        int measuredWidth = mEditText.getMeasuredWidth();
        int line = TextViewLinesUtil.getTextViewLines(mEditText, mMaxWidth - TextMargin - TextMargin-160);
        // Wrapped text is centered using the full usable width instead of its measured width.
        if(line > 1) {
            measuredWidth = mMaxWidth - TextMargin - TextMargin-160;
        }

        //只对超出的文本大小进行调整
        if(measuredHeight > mMaxHeight) {
            float lastSize = mFontSize;
            int lastHeight = 0;
            while (true) {
                lastHeight = measuredHeight;
                if(measuredHeight > mMaxHeight || mMaxHeight - measuredHeight > 100) {
                    float temp = measuredHeight > mMaxHeight ? mFontSize : mFontSize + lastSize;
                    temp /= 2;
                    mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, temp);
                    mEditText.measure(widthSpec, heightSpec);
                    measuredHeight = mEditText.getMeasuredHeight();
                    lastSize = mFontSize;
                    mFontSize = temp;
                    if(lastHeight==measuredHeight){
                        break;
                    }
                    Log.d("debug_moved", "doScaleFontSize height=" + measuredHeight + " mFontSize=" + mFontSize);
                } else {
                    break;
                }
            }
        }
        // Clamping keeps an oversized text from pushing the frame's top far above the center
        // point.
        measuredHeight = Math.min(mMaxHeight, measuredHeight);
        // Example: centerX 500 and width 200 give 500 - 100 - 80 = 320.
        int newX = Math.round((centerX - measuredWidth / 2f))-80;
        int newY = Math.round((centerY - measuredHeight / 2f))-80;
        Log.d("debug_moved", "measure width=" + measuredWidth + " height=" + measuredHeight + " line=" + line + " x=" + newX + " y=" + newY);
        mView.setX(newX);
        mView.setY(newY);
        // When an origin was captured earlier, or for a new annotation, sizes go back to
        // WRAP_CONTENT, margins are restored and rotation is cleared; zeroing the origin lets the
        // runnable below capture it again.
        if((mOriginWidth != 0 && mOriginHeight != 0) || isCreate) {
                mLayoutEditText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mLayoutEditText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mEditText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mEditText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                RelativeLayout.LayoutParams mContentParams = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
                mContentParams.setMargins(TextMargin, TextMargin, TextMargin, TextMargin);
                mLayoutEditText.requestLayout();
                mLayoutEditText.setRotation(0);
            mOriginWidth = 0;
            mOriginHeight=0;
        }

        // After 100 ms the container has been laid out, so its measured size is recorded as the
        // origin, but only if none was kept.
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mOriginWidth == 0 && mOriginHeight == 0) {
                    mOriginWidth = mLayoutEditText.getMeasuredWidth();
                    mOriginHeight = mLayoutEditText.getMeasuredHeight();
                }
            }
        }, 100);
    }

    public void hidden() {
        mView.setVisibility(View.INVISIBLE);
    }

    /**
     * true selects the black dashed stroke background, false the white one.
     */
    public void reserveColor(boolean bWhiteColor) {
        if(bWhiteColor) {
            mLayoutEditText.setBackgroundResource(R.drawable.bg_round_black_dash_stroke);
        } else {
            mLayoutEditText.setBackgroundResource(R.drawable.bg_round_white_dash_stroke);
        }
    }


    /**
     * 保存当前视图为图片文件
     */
    public Bitmap getSnapShotBitmap() {
        // The drawing cache is enabled only for the capture and disabled right after; the fixed
        // name "1.png" overwrites the previous snapshot on each call.
        mEditText.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(mEditText.getDrawingCache());
        mEditText.setDrawingCacheEnabled(false);
        saveBitmap( "1.png", bitmap, mActivity);
        return bitmap;
    }

    /**
     * If the cache directory is missing, this logs and returns, leaving mImageData unchanged and
     * firing no event.
     */
    private void saveBitmap(String name, Bitmap bmp, Context cxt) {

        Log.d("Save Bitmap","Ready to save picture");
        String filePath = Common.CACHE_PATH;
        Log.d("Save Bitmap", "Save Path="+filePath);
        if (!FileUtils.isFileExists(filePath)){
            Log.d("Save Bitmap","TargetPath isn't exist");
        } else{
            File f = new File(filePath,name);
            FileInputStream inputStream = null;
            try (FileOutputStream fos = new FileOutputStream(f)) {
                // PNG is lossless, so the quality argument has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);//第二个参数是保存图像的质量
                fos.flush();
                fos.close();
                inputStream = new FileInputStream(f);
                // Reads the whole file back using available() as the buffer size, and uses the
                // count actually read for encoding.
                byte[] bytes = new byte[inputStream.available()];
                int read = inputStream.read(bytes);
                Log.d("debug_textThumb", "inputStream read len=" + read);
                // Base64 output needs about 4/3 of the input size, so doubling leaves room: 300
                // bytes get a 600-byte buffer for 400 characters.
                int outLength = read * 2;
                byte[] out = new byte[outLength];
                mImageSize = MainManager.getInstance().getMainworkJNIBinder().JNIJTCEncodeBase64Data(bytes, read,out,outLength);
                Log.d("debug_textThumb", "inputStream read len=" + read + " encode result size=" + mImageSize);
                // The JNI return value is used as the string length, so only the bytes the encoder
                // reports are kept.
                mImageData = new String(out,0,mImageSize);
                if(mListener != null) {
                    // The event carries the raw PNG bytes and their count, not the Base64 text,
                    // which stays available through getImageData.
                    mListener.onMovedEditTextEvent(EVENT_GET_TEXT_THUMB_DATA, new Object[]{bytes, read});
                }
                inputStream.close();
                Log.d("Save Bitmap", "The picture is save to your phone!");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The input stream is closed here even when an IOException skipped the close
                // above; close errors are ignored.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

    }


    /**
     * Returns the text view itself, not a copy, so callers can change it directly.
     */
    public View getTextContent(){
        return mEditText;
    }

    /**
     * Null until the first successful saveBitmap.
     */
    public String getImageData() {
        return mImageData;
    }
    public int getImageSize() {
        return mImageSize;
    }
    /**
     * Delegates to UIHelper on the root view, matching the check setFontSize uses.
     */
    public boolean isVisible(){
        return UIHelper.isVisible(mView);
    }
}
