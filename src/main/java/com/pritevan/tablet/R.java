package com.pritevan.tablet;

public final class R {

    public static final class integer {

        public static int new_message_max_lines = 2131492989;
        public static int get_messages_max_retrieve = 2131492913;
        public static int mms_show_input_minlines = 2131492967;
        public static int mms_show_input_maxlines = 2131492966;
        public static int mms_hide_input_minlines = 2131492965;
        public static int mms_hide_input_maxlines = 2131492964;

        public static int thin_button_let_space_weight = 2131492994;
        public static int thin_button_weight = 2131492995;

        // Animation durations
        public static int config_activityShortDur = 2131492901;
        public static int config_activityDefaultDur = 2131492900;

        public static int battery_notification_lowest_level = 2131492871;
        public static int battery_notification_delay_in_minutes = 2131492870;

        // Maximum number of lines in contact chips
        public static int chips_max_lines = 2131492877;

        // Card entry field lengths
        public static int card_cvc_maxlength = 2131492874;
        public static int card_month_maxlength = 2131492875;
        public static int card_year_maxlength = 2131492876;

        public static int max_message_length = 2131492963;
        public static int max_application_inactivity_minutes = 2131492960;
        public static int max_attachment_file_size_in_mb = 2131492961;
        public static int max_displayed_notifications = 2131492962;

        public static int preference_fragment_scrollbarStyle = 2131492990;

        public static int server_connect_timeout = 2131492991;
    }

    public static final class interpolator {

        // Decelerator interpolation
        public static int decelerate_quint = 2131558409;
        public static int decelerate_cubic = 2131558408;
    }

    public static final class mipmap {

        public static int ic_launcher_20210204_01 = 2131820544;
        public static int ic_launcher_20210204_01_round = 2131820546;
        public static int ic_launcher_20210204_01_foreground = 2131820545;
    }

    public static final class plurals {
        public static int draftCount = 2131886088;
        public static int new_message = 2131886096;
    }

    public static final class layout {
        public static int thread_list_item = 2131624325;
        public static int thread_list = 2131624324;
        public static int threads_large_screen = 2131624326;
        public static int no_phone_install = 2131624255;
        public static int invalid_account = 2131624183;
        public static int splash_screen = 2131624307;
        public static int select_account = 2131624295;
        public static int select_launch_mode = 2131624299;
        public static int app_load_error = 2131624003;
        public static int tabs = 2131624315;
        public static int tab_indicator = 2131624311;
        public static int main_wrapper = 2131624192;
        public static int actionbar = 2131623965;
        public static int intro = 2131624182;
        public static int contact_list_item = 2131624087;
        public static int contact_list_edit_name = 2131624086;
        public static int contact_list_edit_item = 2131624085;
        public static int user_template_input = 2131624336;
        public static int empty_layout = 2131624118;
        public static int indeterminate_progress = 2131624143;
        public static int loading = 2131624185;
        public static int loading_with_message = 2131624186;
        public static int view_image = 2131624340;
        public static int new_message = 2131624252;
        public static int new_message2 = 2131624253;
        public static int new_message_max_contacts_non_pro = 2131624254;
        public static int chips_recipient_dropdown_item = 2131624009;
        public static int tablet_quick_reply_popup = 2131624314;
        public static int tablet_quick_reply_fragment = 2131624313;
        public static int signature_input = 2131624305;
        public static int spinner_item = 2131624306;
        public static int thread_detail = 2131624319;
        public static int message_actions = 2131624213;
        public static int thread_detail_item_send = 2131624321;
        public static int thread_detail_item_recv = 2131624320;
        public static int contact_auto_complete_item = 2131624084;
        public static int thread_detail_loadmore = 2131624323;
        public static int whitelisting = 2131624341;
        public static int connected = 2131624083;
        public static int more_item = 2131624215;
        public static int preference = 2131624277;
        public static int preference_list_fragment = 2131624281;

        public static int media_list = 2131624209;
        public static int media_list_item = 2131624210;
        public static int draft_list = 2131624114;
        public static int account = 2131623964;
        public static int preference_activity2 = 2131624278;
        public static int sync_older_messages_dialog = 2131624309;
        public static int draft_list_wrapper = 2131624117;
        public static int media_list_wrapper = 2131624211;
        public static int tab_indicator_media = 2131624312;
        public static int preference_photos_videos_banner = 2131624282;
        public static int preference_pro = 2131624283;
        public static int preference_category = 2131624279;
        public static int upgrading_to_pro = 2131624335;
        public static int video_upload_dialog = 2131624337;
        public static int video_upload_item = 2131624338;
        public static int photo_upload_item = 2131624273;
        public static int photo_upload_dialog = 2131624272;
        public static int message_image_viewer = 2131624214;
        public static int scheduler_history = 2131624290;
        public static int scheduler_history_item = 2131624291;
        public static int scheduler_list_item = 2131624293;
        public static int scheduler_list = 2131624292;
        public static int scheduler_list_wrapper = 2131624294;
        public static int unknownhost = 2131624334;
        public static int templates_list = 2131624317;
        public static int templates_list_item = 2131624318;
        public static int settings_template_signature = 2131624303;
        public static int contact_list_selector_item = 2131624088;
        public static int activity_wrapper = 2131623990;
        public static int activity_startup = 2131623982;
        public static int attachment_context_menu = 2131624004;
        public static int copy_chip_dialog_layout = 2131624090;
        public static int blocked_number_list_item = 2131624005;

        public static int activity_user_templates = 2131623989;
        public static int fragment_user_template_input = 2131624139;
        public static int activity_user_billing = 2131623988;
        public static int fragment_user_billing = 2131624138;
        public static int premium_features_view = 2131624284;
        public static int payment_method_item = 2131624271;
        public static int activity_template_selector = 2131623985;
        public static int template_options_list_item = 2131624316;
        public static int fragment_signature_selector = 2131624135;
        public static int preference_email_sync_banner = 2131624280;
        public static int fragment_blocked_numbers = 2131624129;
        public static int fragment_template_selector = 2131624136;
        public static int activity_blocked_numbers = 2131623969;
        public static int fragment_usage = 2131624137;
        public static int activity_usage = 2131623987;
        public static int list_items_item_pro = 2131624184;
        public static int activity_card_entry = 2131623970;
        public static int activity_common_web_view = 2131623971;
        public static int fragment_card_entry = 2131624130;
        public static int radio_items_item = 2131624288;
        public static int radio_items_dialog = 2131624287;
        public static int fragment_contact_list = 2131624132;
        public static int activity_toolbar = 2131623986;
        public static int toolbar_actionbar = 2131624330;
        public static int fragment_contact_list_edit = 2131624133;
        public static int   activity_contact_list_edit = 2131623973;
        public static int activity_app_settings = 2131623967;
        public static int fragment_contact_list_selector = 2131624134;
        public static int activity_draft_list = 2131623975;

        public static int activity_contact_list = 2131623972;
        public static int activity_contact_list_selector = 2131623974;
        public static int activity_new_message = 2131623977;
        public static int activity_show_pro_feature = 2131623981;
        public static int activity_template_options = 2131623984;
        public static int android_6_permissions_dialog2 = 2131624002;
        public static int chips_alternate_item = 2131624008;
        public static int custom_time_picker_dialog = 2131624093;
        public static int draft_list_item = 2131624115;
        public static int draft_list_popup_wrapper = 2131624116;
        public static int fragment_common_web_view = 2131624131;
        public static int navdrawer = 2131624248;
        public static int navdrawer_action_item = 2131624249;
        public static int navdrawer_item = 2131624250;
        public static int navdrawer_separator = 2131624251;
        public static int radio_items_item_pro = 2131624289;
        public static int send_as_spinner_dropdown_item = 2131624301;
        public static int send_as_spinner_selected_item = 2131624302;
        public static int sync_older_messages_item = 2131624310;
        public static int thread_detail_item_send_icon = 2131624322;
        public static int video_view = 2131624339;
    }

    public static final class menu {
        public static int new_attachment = 2131755019;

        public static int menu_contact_list = 2131755012;
        public static int menu_drafts = 2131755013;
        public static int menu_app_settings = 2131755010;
        public static int menu_media = 2131755014;
        public static int menu_show_pro_feature = 2131755016;
        public static int menu_messenger = 2131755015;
        public static int messagerow_menu = 2131755018;

        public static int menu_user_billing = 2131755017;

        public static int menu_card_entry = 2131755011;
        public static int media_list_item_menu = 2131755009;

    }


    public static final class style {
        public static int ActionBar_TitleText = 2132082688;
        public static int ActionBarPopupThemeOverlay = 2132082689;
        public static int ActionBarThemeOverlay = 2132082690;
        public static int MyCustomHeaderStyle = 2132083271;

        public static int MyCustomTabLayout = 2132083272;
        public static int MyCustomTabTextAppearance = 2132083273;

        public static int ApplicationDialogTheme = 2132082838;
        public static int ApplicationTheme = 2132082840;
        public static int SplashScreenTheme = 2132083384;
        public static int DefaultSpinnerItem = 2132083178;
        public static int DefaultTextAppearanceSpinnerItem = 2132083181;

        public static int DefaultParticipantList = 2132083172;
        public static int RecipientEditTextView = 2132083306;

        public static int DefaultDateTimePickerTheme = 2132083160;
        public static int DefaultMessagePreference = 2132083167;

        public static int DefaultMessagesTheme = 2132083168;
        public static int DefaultGalleryZoom = 2132083164;
        public static int DefaultSecureDialogTheme = 2132083176;
        public static int DefaultGalleryList = 2132083163;
        public static int DefaultContactListSelectorTheme = 2132083158;
        public static int DefaultContactListTheme = 2132083159;
        public static int DefaultDraftsTheme = 2132083162;
        public static int DefaultBillingTheme = 2132083155;
        public static int DefaultCardEntryTheme = 2132083157;
        public static int DefaultGoProTheme = 2132083165;
        public static int DefaultSchedulerTheme = 2132083175;
        public static int DefaultUsageTheme = 2132083182;
        public static int DefaultTemplatesTheme = 2132083180;
        public static int DarkMessagesTheme = 2132083141;
        public static int DarkGalleryZoom = 2132083137;
        public static int DarkSecureDialogTheme = 2132083149;
        public static int DarkGalleryList = 2132083136;
        public static int DarkContactListSelectorTheme = 2132083131;
        public static int DarkContactListTheme = 2132083132;
        public static int DarkDraftsTheme = 2132083135;
        public static int MessengerTheme = 2132083270;
        public static int DarkBillingTheme = 2132083128;
        public static int DarkCardEntryTheme = 2132083130;
        public static int DarkGoProTheme = 2132083138;
        public static int DarkSchedulerTheme = 2132083148;
        public static int DarkUsageTheme = 2132083153;
        public static int DarkTemplatesTheme = 2132083152;
        public static int DefaultNewTemplate = 2132083170;
        public static int DefaultNewMessage = 2132083169;
        public static int DarkNewTemplate = 2132083143;
        public static int DarkNewMessage = 2132083142;
        public static int DefaultNews = 2132083171;
        public static int DarkNews = 2132083144;
        public static int Theme_SimplyText_Default = 2132083623;
        public static int Theme_SimplyText_Dark = 2132083622;
        public static int Theme_SimplyText_Base_Default = 2132083621;
        public static int Theme_AppCompat_Translucent = 2132083536;
        public static int Theme_SimplyText_Base_Dark = 2132083620;

        public static int DarkQuickComposeDialogTheme = 2132083146;
        public static int DefaultQuickComposeDialogTheme = 2132083173;

        public static int DarkQuickReplyPopup = 2132083147;
        public static int DefaultQuickReplyPopup = 2132083174;

        public static int MediaTheme = 2132083269;

        public static int ChipTitleStyle = 2132083118;
        public static int ChipSubtitleStyle = 2132083117;

        public static int Transparent = 2132083742;

        public static int ConfirmationPopup = 2132083119;
        public static int PopupMenuList = 2132083293;
        public static int PopupMenuListItem = 2132083294;
        public static int PhoneBatteryTextView = 2132083278;

        public static int RadioButtonItem = 2132083305;

        public static int DefaultIndeterminateProgress = 2132083166;
        public static int DarkIndeterminateProgress = 2132083139;

        // Toast and popup window style
        public static int ToastPopupMessage = 2132083736;
        public static int ToastPopupTitle = 2132083737;
        public static int ToastPopup = 2132083735;

        public static int ApplicationTab = 2132082839;
        public static int ListActionItem = 2132083245;

        public static int LoadMoreButton = 2132083246;

        public static int ToolbarShadow = 2132083740;
        public static int ToolbarStyle = 2132083741;

        public static int ApplicationActionBarTabText = 2132082837;
        public static int ChipIconStyle = 2132083116;
        public static int ConfirmationPopupButton = 2132083120;
        public static int ConfirmationPopupButtonsWrapper = 2132083121;
        public static int ConfirmationPopupHorizontalDivider = 2132083122;
        public static int ConfirmationPopupMessage = 2132083123;
        public static int ConfirmationPopupTitle = 2132083124;
        public static int ConfirmationPopupVerticalDivider = 2132083125;
        public static int DarkBlockedNumbersTheme = 2132083129;
        public static int DarkDateTimePickerTheme = 2132083133;
        public static int DarkDraftsPopupTheme = 2132083134;
        public static int DarkMessagePreference = 2132083140;
        public static int DarkParticipantList = 2132083145;
        public static int DarkShareWithList = 2132083150;
        public static int DarkTemplatesSelector = 2132083151;
        public static int DarkViewImage = 2132083154;
        public static int DefaultBlockedNumbersTheme = 2132083156;
        public static int DefaultDraftsPopupTheme = 2132083161;
        public static int DefaultShareWithList = 2132083177;
        public static int DefaultTemplatesSelector = 2132083179;
        public static int DefaultViewImage = 2132083183;
        public static int LoadingTheme = 2132083247;
        public static int MainTheme = 2132083248;
        public static int OverflowMenuList = 2132083276;
        public static int Preference = 2132083295;
        public static int PreferenceActivity = 2132083296;
        public static int PreferenceCategory = 2132083297;
        public static int PreferenceCategorySeparator = 2132083298;
        public static int PreferenceCategoryTitle = 2132083299;
        public static int PreferenceIcon = 2132083300;
        public static int PreferenceSummary = 2132083301;
        public static int PreferenceTextWrapper = 2132083302;
        public static int PreferenceTitle = 2132083303;
        public static int PreferenceWidget = 2132083304;
        public static int SecureDialogTheme = 2132083324;

    }

    public static final class styleable {
        public static int BaseTheme_actionBarIconColor;
        public static int BaseTheme_actionBarInsetStart = 1;
        public static int BaseTheme_photoItemForeground = 2;
        public static int BaseTheme_photoItemForegroundBorderless = 3;
        public static int BaseTheme_popupItemBackground = 4;
        public static int BaseTheme_spinnerBarInsetStart = 5;
        public static int BezelImageView_borderDrawable;
        public static int BezelImageView_desaturateOnPress = 1;
        public static int BezelImageView_maskDrawable = 2;
        public static int RecipientEditTextView_avatarPosition;
        public static int RecipientEditTextView_chipBackground = 1;
        public static int RecipientEditTextView_chipBackgroundPressed = 2;
        public static int RecipientEditTextView_chipDelete = 3;
        public static int RecipientEditTextView_chipFontSize = 4;
        public static int RecipientEditTextView_chipHeight = 5;
        public static int RecipientEditTextView_chipPadding = 6;
        public static int RecipientEditTextView_disableDelete = 7;
        public static int RecipientEditTextView_imageSpanAlignment = 8;
        public static int RecipientEditTextView_invalidChipBackground = 9;
        public static int ScrimInsetsView_scrimInsetForeground;
        public static int ScrimInsetsView_scrim_insetForeground = 1;
        public static int[] BaseTheme = {2130968580, 2130968581, 2130969764, 2130969765, 2130969785, 2130969995};
        public static int[] BezelImageView = {2130968791, 2130969137, 2130969570};
        public static int[] RecipientEditTextView = {2130968744, 2130968884, 2130968886, 2130968888, 2130968890, 2130968892,
                2130968900, 2130969147, 2130969395, 2130969411};
        public static int[] ScrimInsetsView = {2130969890, 2130969892};
    }

    public static final class xml {

        // Settings screen definitions for the different categories
        public static int settings = 2132279301;
        public static int settings_headers_legacy = 2132279313;
        public static int settings_category_display = 2132279303;
        public static int settings_category_logging = 2132279305;
        public static int settings_category_priority_ringer = 2132279308;
        public static int settings_category_notifications = 2132279306;
        public static int settings_category_email_sync = 2132279304;
        public static int settings_category_photos_videos = 2132279307;
        public static int settings_category_storage = 2132279311;
        public static int settings_category_referral = 2132279310;
        public static int settings_category_debug = 2132279302;
        public static int settings_category_test = 2132279312;
        public static int settings_category_quickreply = 2132279309;

        // Paths exposed through the file provider
        public static int file_provider_paths = 2132279298;
    }
}
