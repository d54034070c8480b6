/*
 * Supplies resource IDs for the dark color scheme: a style per screen, avatar drawables and chip
 * and refresh colors. Callers get plain int IDs through the shared interface and apply them
 * themselves. The class holds no state, so each call is a fixed lookup that gives the same answer
 * every time.
 */
package com.pritevan.tablet.common.themes;

import android.app.AlertDialog;

import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.util.ThemeUtils;

public class DarkColoredTheme implements ColoredTheme
{
	@Override
	public ThemeUtils.Theme getTheme()
	{
		return ThemeUtils.Theme.DARK;
	}

	@Override
	public int getScreenTheme(ThemeUtils.Screen screen)
	{
		// Each listed screen maps to its dark style; any screen without a case falls through to
		// the app-wide dark theme.
		switch (screen)
		{
			case MESSAGES:
				return R.style.DarkMessagesTheme;
			case DRAFTS:
				return R.style.DarkDraftsTheme;
			case DRAFTS_POPUP:
				return R.style.DarkDraftsPopupTheme;
			case TEMPLATE:
				return R.style.DarkTemplatesTheme;
			case TEMPLATE_SELECTOR_DIALOG:
				return R.style.DarkTemplatesSelector;
			case PARTICIPANT_LIST:
				return R.style.DarkParticipantList;
			case NEW_TEMPLATE:
				return R.style.DarkNewTemplate;
			case SCHEDULER:
				return R.style.DarkSchedulerTheme;
			case SHAREWITH:
				return R.style.DarkShareWithList;
			case NEW_MESSAGE:
				return R.style.DarkNewMessage;
			case QUICK_COMPOSE:
				return R.style.DarkQuickComposeDialogTheme;
			case SNOOZE_OPTIONS:
				return R.style.DarkSecureDialogTheme;
			case QUICK_REPLY:
				return R.style.DarkQuickReplyPopup;
			case INDETERMINATE_PROGRESS:
				return R.style.DarkIndeterminateProgress;
			case MESSAGING_PREFERENCE:
				return R.style.DarkMessagePreference;
			case PHOTOS_VIDEOS:
				return R.style.DarkGalleryList;
			case PHOTOS_VIDEOS_DIALOG:
				return R.style.DarkViewImage;
			case DATETIMEPICKER:
				return R.style.DarkDateTimePickerTheme;
			case GALLERY_ZOOM:
				return R.style.DarkGalleryZoom;
			case BLOCKED_NUMBERS:
				return R.style.DarkBlockedNumbersTheme;
			case BILLING:
				return R.style.DarkBillingTheme;
			case CARDENTRY:
				return R.style.DarkCardEntryTheme;
			case GOPROMODAL:
				return R.style.DarkGoProTheme;
			case CONTACT_LIST:
				return R.style.DarkContactListTheme;
			case CONTACTLIST_SELECTOR:
				return R.style.DarkContactListSelectorTheme;
			case USAGE:
				return R.style.DarkUsageTheme;
			case NEWS:
				return R.style.DarkNews;
			// Returns the platform AlertDialog theme constant rather than an R.style resource.
			case POPUP:
				return AlertDialog.THEME_HOLO_DARK;
			default:
				return R.style.Theme_SimplyText_Dark;
		}
	}

	@Override
	public int getMessageListItemAvatarId()
	{
		return R.drawable.dark_messagelistcontact;
	}

	@Override
	public int getConversationListItemAvatarNormalId(boolean showUnreadIcon)
	{
		// Unread conversations get a separate avatar drawable from read ones.
		if (showUnreadIcon)
			return R.drawable.dark_convounread;

		return R.drawable.dark_convoread;
	}

	@Override
	public int getChipAvatarId()
	{
		// The dark chip avatar reuses the unread conversation drawable by passing true; the
		// default theme passes false.
		return getConversationListItemAvatarNormalId(true);
	}

	@Override
	public int getChipTextColor() {
		return R.color.darkChipTextColor;
	}

	@Override
	public int getSwipeRefreshProgressBackgroundColor() {
		return R.color.darkSwipeRefreshProgressBackground;
	}
}
