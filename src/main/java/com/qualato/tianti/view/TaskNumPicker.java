/*
 * A NumberPicker whose TextView children get blue 20 sp text when added. It overrides all five
 * ViewGroup addView overloads, so the style applies whichever one adds the child.
 */
package com.qualato.tianti.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

public class TaskNumPicker extends NumberPicker {

	public TaskNumPicker(Context context) {
		super(context);
	}

	public TaskNumPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TaskNumPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Non-TextView children are left unchanged; setTextSize(20) is in sp.
	 */
	public void styleTextView(View view) {
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			textView.setTextColor(Color.parseColor("#3590E3"));
			textView.setTextSize(20);
		}
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		styleTextView(child);
	}

	@Override
	public void addView(View child, int index) {
		super.addView(child, index);
		styleTextView(child);
	}

	@Override
	public void addView(View child, int width, int height) {
		super.addView(child, width, height);
		styleTextView(child);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		styleTextView(child);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		super.addView(child, params);
		styleTextView(child);
	}

}
