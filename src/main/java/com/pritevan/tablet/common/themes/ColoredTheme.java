/*
 * Contract for a color scheme that maps each screen to a style resource and supplies avatar
 * drawables and chip and refresh color resource IDs.
 */
package com.pritevan.tablet.common.themes;

import com.pritevan.tablet.common.util.ThemeUtils;

public interface ColoredTheme
{
	public ThemeUtils.Theme getTheme();

	public int getScreenTheme(ThemeUtils.Screen screen);

	public int getMessageListItemAvatarId();

	public int getConversationListItemAvatarNormalId(boolean showUnreadIcon);

	public int getChipAvatarId();

	public int getChipTextColor();

	public int getSwipeRefreshProgressBackgroundColor();
}
