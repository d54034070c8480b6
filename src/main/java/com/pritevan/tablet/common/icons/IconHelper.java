/*
 * Builds Iconify icon drawables with a fixed color and dp size, either one at a time or combined
 * into a StateListDrawable that shows a different icon per view state. The convenience methods
 * only choose the color and size passed to getIcon, so every icon is built through that one path.
 */
package com.pritevan.tablet.common.icons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;

public class IconHelper {
	public static final int COLOR_RED = 0xffff0000;
	public static final int COLOR_WHITE = Color.WHITE;
	public static final int COLOR_GRAY = 0xff757575;
	public static final int COLOR_TEAL = 0xff1C758C;

	public static final int SIZE_GENERAL_ACTIONS = 36;

	/**
	 * The color is an ARGB int such as the constants above, and size is in dp, which
	 * IconDrawable.sizeDp converts to pixels for the context's screen.
	 */
	public static IconDrawable getIcon(final Context context, final Icon icon, int color, int size) {
		return new IconDrawable(context, icon).color(color).sizeDp(size);
	}
	
	public static IconDrawable getListItemActionIcon(final Context context, final Icon icon) {
		return getIcon(context, icon, COLOR_TEAL, 24);
	}
	
	public static IconDrawable getGeneralActionIcon(final Context context, final Icon icon) {
		return getIcon(context, icon, COLOR_GRAY, SIZE_GENERAL_ACTIONS);
	}

	/**
	 * The three arrays are parallel: entry i of icon, states and colors together form one state,
	 * so states and colors need at least icon.length entries or an ArrayIndexOutOfBoundsException
	 * is thrown. StateListDrawable picks the first added state that matches, so a specific state
	 * set must be added before a general one such as an empty array.
	 */
	public static StateListDrawable getStateListIcon(final Context context, final Icon [] icon, final int [][] states, final int [] colors, int size) {
		final StateListDrawable stateListDrawable = new StateListDrawable();
		for (int index = 0; index < icon.length; index++) {
			final Icon _icon  = icon[index];
			final int _color = colors[index];
			final int [] _states = states[index];
			stateListDrawable.addState(_states, getIcon(context, _icon, _color, size));
		}
		return stateListDrawable;
	}
}
