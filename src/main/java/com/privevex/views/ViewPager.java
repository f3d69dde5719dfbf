package com.privevex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off: while pagingEnabled is false, touches don't move
 * between pages and only setCurrentItem does (the onboarding's permissions and legal pages must be
 * left through their own buttons).
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

	public boolean pagingEnabled = true;

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
