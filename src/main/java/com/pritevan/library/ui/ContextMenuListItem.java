/*
 * A LinearLayout row that keeps its label's inflated text size and the screen's scaled density,
 * plus a typeface and text-size scale set by callers. onFinishInflate needs a child with id label.
 * The menu-item accessors hold nothing: the getter returns null and the setter ignores its
 * argument.
 */
package com.pritevan.library.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritevan.library.R;

/**
 * custom view for ContextMenuList items
 */
public class ContextMenuListItem extends LinearLayout {

	private float scaledDensity;
	private Typeface typeface = null;
	/**
	 * Stays -1.0f until setTextSizeScale is called.
	 */
	private float textSizeScale = -1.0f;
	private TextView labelView;
	private float labelViewTextSize;
	
	public ContextMenuListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		labelView = (TextView) findViewById(R.id.label);
		labelViewTextSize = labelView.getTextSize();
	}
	
	public ContextMenuItem getContextMenuItem() {
		return null;
	}
	
	public void setContextMenuItem(ContextMenuItem menuItem) {
		
	}
	
	public Typeface getTypeface() {
		return typeface;
	}
	
	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;		
	}
	
	public float getTextSizeScale() {
		return textSizeScale;
	}
	
	public void setTextSizeScale(float textSizeScale) {
		this.textSizeScale = textSizeScale;		
	}

}
