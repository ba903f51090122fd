package com.google.android.gms.measurement;

public final class R {
    public static final class attr {
        public static final int ambientEnabled = 2130772194;
        public static final int buttonSize = 2130772232;
        public static final int cameraBearing = 2130772179;
        public static final int cameraTargetLat = 2130772180;
        public static final int cameraTargetLng = 2130772181;
        public static final int cameraTilt = 2130772182;
        public static final int cameraZoom = 2130772183;
        public static final int circleCrop = 2130772177;
        public static final int colorScheme = 2130772233;
        public static final int imageAspectRatio = 2130772176;
        public static final int imageAspectRatioAdjust = 2130772175;
        public static final int liteMode = 2130772184;
        public static final int mapType = 2130772178;
        public static final int scopeUris = 2130772234;
        public static final int uiCompass = 2130772185;
        public static final int uiMapToolbar = 2130772193;
        public static final int uiRotateGestures = 2130772186;
        public static final int uiScrollGestures = 2130772187;
        public static final int uiTiltGestures = 2130772188;
        public static final int uiZoomControls = 2130772189;
        public static final int uiZoomGestures = 2130772190;
        public static final int useViewLifecycle = 2130772191;
        public static final int zOrderOnTop = 2130772192;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131558456;
        public static final int common_google_signin_btn_text_dark = 2131558626;
        public static final int common_google_signin_btn_text_dark_default = 2131558457;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558458;
        public static final int common_google_signin_btn_text_dark_focused = 2131558459;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558460;
        public static final int common_google_signin_btn_text_light = 2131558627;
        public static final int common_google_signin_btn_text_light_default = 2131558461;
        public static final int common_google_signin_btn_text_light_disabled = 2131558462;
        public static final int common_google_signin_btn_text_light_focused = 2131558463;
        public static final int common_google_signin_btn_text_light_pressed = 2131558464;
        public static final int common_plus_signin_btn_text_dark = 2131558628;
        public static final int common_plus_signin_btn_text_dark_default = 2131558465;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131558466;
        public static final int common_plus_signin_btn_text_dark_focused = 2131558467;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131558468;
        public static final int common_plus_signin_btn_text_light = 2131558629;
        public static final int common_plus_signin_btn_text_light_default = 2131558469;
        public static final int common_plus_signin_btn_text_light_disabled = 2131558470;
        public static final int common_plus_signin_btn_text_light_focused = 2131558471;
        public static final int common_plus_signin_btn_text_light_pressed = 2131558472;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837624;
        public static final int common_google_signin_btn_icon_dark = 2130837625;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837626;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837627;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837628;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837629;
        public static final int common_google_signin_btn_icon_light = 2130837630;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837631;
        public static final int common_google_signin_btn_icon_light_focused = 2130837632;
        public static final int common_google_signin_btn_icon_light_normal = 2130837633;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837634;
        public static final int common_google_signin_btn_text_dark = 2130837635;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837636;
        public static final int common_google_signin_btn_text_dark_focused = 2130837637;
        public static final int common_google_signin_btn_text_dark_normal = 2130837638;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837639;
        public static final int common_google_signin_btn_text_light = 2130837640;
        public static final int common_google_signin_btn_text_light_disabled = 2130837641;
        public static final int common_google_signin_btn_text_light_focused = 2130837642;
        public static final int common_google_signin_btn_text_light_normal = 2130837643;
        public static final int common_google_signin_btn_text_light_pressed = 2130837644;
        public static final int common_ic_googleplayservices = 2130837645;
        public static final int common_plus_signin_btn_icon_dark = 2130837646;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837647;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837648;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837649;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837650;
        public static final int common_plus_signin_btn_icon_light = 2130837651;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837652;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837653;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837654;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837655;
        public static final int common_plus_signin_btn_text_dark = 2130837656;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837657;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837658;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837659;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837660;
        public static final int common_plus_signin_btn_text_light = 2130837661;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837662;
        public static final int common_plus_signin_btn_text_light_focused = 2130837663;
        public static final int common_plus_signin_btn_text_light_normal = 2130837664;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837665;
        public static final int powered_by_google_dark = 2130837743;
        public static final int powered_by_google_light = 2130837744;
    }

    public static final class id {
        public static final int adjust_height = 2131624001;
        public static final int adjust_width = 2131624002;
        public static final int auto = 2131624014;
        public static final int dark = 2131624015;
        public static final int hybrid = 2131624003;
        public static final int icon_only = 2131624011;
        public static final int light = 2131624016;
        public static final int none = 2131623966;
        public static final int normal = 2131623962;
        public static final int satellite = 2131624004;
        public static final int standard = 2131624012;
        public static final int terrain = 2131624005;
        public static final int wide = 2131624013;
        public static final int wrap_content = 2131623976;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427334;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131165693;
        public static final int auth_google_play_services_client_google_display_name = 2131165694;
        public static final int common_android_wear_notification_needs_update_text = 2131165219;
        public static final int common_android_wear_update_text = 2131165220;
        public static final int common_android_wear_update_title = 2131165221;
        public static final int common_google_play_services_api_unavailable_text = 2131165222;
        public static final int common_google_play_services_enable_button = 2131165223;
        public static final int common_google_play_services_enable_text = 2131165224;
        public static final int common_google_play_services_enable_title = 2131165225;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131165226;
        public static final int common_google_play_services_install_button = 2131165227;
        public static final int common_google_play_services_install_text_phone = 2131165228;
        public static final int common_google_play_services_install_text_tablet = 2131165229;
        public static final int common_google_play_services_install_title = 2131165230;
        public static final int common_google_play_services_invalid_account_text = 2131165231;
        public static final int common_google_play_services_invalid_account_title = 2131165232;
        public static final int common_google_play_services_needs_enabling_title = 2131165233;
        public static final int common_google_play_services_network_error_text = 2131165234;
        public static final int common_google_play_services_network_error_title = 2131165235;
        public static final int common_google_play_services_notification_needs_update_title = 2131165236;
        public static final int common_google_play_services_notification_ticker = 2131165237;
        public static final int common_google_play_services_sign_in_failed_text = 2131165238;
        public static final int common_google_play_services_sign_in_failed_title = 2131165239;
        public static final int common_google_play_services_unknown_issue = 2131165240;
        public static final int common_google_play_services_unsupported_text = 2131165241;
        public static final int common_google_play_services_unsupported_title = 2131165242;
        public static final int common_google_play_services_update_button = 2131165243;
        public static final int common_google_play_services_update_text = 2131165244;
        public static final int common_google_play_services_update_title = 2131165245;
        public static final int common_google_play_services_updating_text = 2131165246;
        public static final int common_google_play_services_updating_title = 2131165247;
        public static final int common_open_on_phone = 2131165248;
        public static final int common_signin_button_text = 2131165249;
        public static final int common_signin_button_text_long = 2131165250;
    }

    public static final class style {
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{attr.imageAspectRatioAdjust, attr.imageAspectRatio, attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = new int[]{attr.mapType, attr.cameraBearing, attr.cameraTargetLat, attr.cameraTargetLng, attr.cameraTilt, attr.cameraZoom, attr.liteMode, attr.uiCompass, attr.uiRotateGestures, attr.uiScrollGestures, attr.uiTiltGestures, attr.uiZoomControls, attr.uiZoomGestures, attr.useViewLifecycle, attr.zOrderOnTop, attr.uiMapToolbar, attr.ambientEnabled};
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int[] SignInButton = new int[]{attr.buttonSize, attr.colorScheme, attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
