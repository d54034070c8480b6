/*
 * Supplies resource IDs for the default light color scheme: a style per screen, avatar drawables
 * and chip and refresh colors. It mirrors the dark scheme case for case, so a screen added to one
 * switch should get a matching case in both. The class holds no state, and callers apply the
 * returned int IDs themselves.
 */
package com.pritevan.tablet.common.themes;

import android.app.AlertDialog;

import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.util.ThemeUtils;

public class DefaultColoredTheme implements ColoredTheme
{
	@Override
	public ThemeUtils.Theme getTheme()
	{
		return ThemeUtils.Theme.DEFAULT;
	}

	@Override
	public int getScreenTheme(ThemeUtils.Screen screen)
	{
		// Each listed screen maps to its default style; any unlisted screen falls through to the
		// app-wide default theme.
		switch (screen)
		{
			case MESSAGES:
				return R.style.DefaultMessagesTheme;
			case DRAFTS:
				return R.style.DefaultDraftsTheme;
			case DRAFTS_POPUP:
				return R.style.DefaultDraftsPopupTheme;
			case TEMPLATE:
				return R.style.DefaultTemplatesTheme;
			case TEMPLATE_SELECTOR_DIALOG:
				return R.style.DefaultTemplatesSelector;
			case PARTICIPANT_LIST:
				return R.style.DefaultParticipantList;
			case NEW_TEMPLATE:
				return R.style.DefaultNewTemplate;
			case SCHEDULER:
				return R.style.DefaultSchedulerTheme;
			case SHAREWITH:
				return R.style.DefaultShareWithList;
			case NEW_MESSAGE:
				return R.style.DefaultNewMessage;
			case QUICK_COMPOSE:
				return R.style.DefaultQuickComposeDialogTheme;
			case SNOOZE_OPTIONS:
				return R.style.DefaultSecureDialogTheme;
			case QUICK_REPLY:
				return R.style.DefaultQuickReplyPopup;
			case INDETERMINATE_PROGRESS:
				return R.style.DefaultIndeterminateProgress;
			case MESSAGING_PREFERENCE:
				return R.style.DefaultMessagePreference;
			case PHOTOS_VIDEOS:
				return R.style.DefaultGalleryList;
			case PHOTOS_VIDEOS_DIALOG:
				return R.style.DefaultViewImage;
			case DATETIMEPICKER:
				return R.style.DefaultDateTimePickerTheme;
			case GALLERY_ZOOM:
				return R.style.DefaultGalleryZoom;
			case BLOCKED_NUMBERS:
				return R.style.DefaultBlockedNumbersTheme;
			case BILLING:
				return R.style.DefaultBillingTheme;
			case CARDENTRY:
				return R.style.DefaultCardEntryTheme;
			case GOPROMODAL:
				return R.style.DefaultGoProTheme;
			case CONTACT_LIST:
				return R.style.DefaultContactListTheme;
			case CONTACTLIST_SELECTOR:
				return R.style.DefaultContactListSelectorTheme;
			case USAGE:
				return R.style.DefaultUsageTheme;
			case NEWS:
				return R.style.DefaultNews;
			// Returns the platform holo light AlertDialog theme constant, not an R.style resource.
			case POPUP:
				return AlertDialog.THEME_HOLO_LIGHT;
			default:
				return R.style.Theme_SimplyText_Default;
		}
	}

	@Override
	public int getMessageListItemAvatarId()
	{
		return R.drawable.messagelistcontact;
	}

	@Override
	public int getConversationListItemAvatarNormalId(boolean showUnreadIcon)
	{
		// True selects the unread conversation avatar, false the read one.
		if (showUnreadIcon)
			return R.drawable.default_convounread;

		return R.drawable.default_convoread;
	}

	@Override
	public int getChipAvatarId()
	{
		// The default chip avatar reuses the read conversation drawable by passing false, unlike
		// the dark theme.
		return getConversationListItemAvatarNormalId(false);
	}

	@Override
	public int getChipTextColor() {
		return R.color.defaultChipTextColor;
	}

	@Override
	public int getSwipeRefreshProgressBackgroundColor() {
		return R.color.defaultSwipeRefreshProgressBackground;
	}
}
