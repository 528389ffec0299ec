/*
 * A TextView that always reports itself as focused, so a marquee line keeps scrolling without
 * holding real focus.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MarqueeTextView extends AppCompatTextView {
	public MarqueeTextView(Context context) {
		super(context);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	// 重写此方法，返回true，使系统认为控件已经获得焦点，于是就会启动跑马灯效果。
	@Override
	public boolean isFocused() {
		// Only isFocused is overridden; the actual focus state and hasFocus are untouched, so
		// focus handling elsewhere still sees the true state.
		return true;
	}

}
