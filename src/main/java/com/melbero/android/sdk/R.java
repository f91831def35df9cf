package com.melbero.android.sdk;

public final class R {
    public static final class attr {
        public static final int ambientEnabled = 2130772149;
        public static final int buttonSize = 2130772170;
        public static final int cameraBearing = 2130772134;
        public static final int cameraTargetLat = 2130772135;
        public static final int cameraTargetLng = 2130772136;
        public static final int cameraTilt = 2130772137;
        public static final int cameraZoom = 2130772138;
        public static final int circleCrop = 2130772132;
        public static final int colorScheme = 2130772171;
        public static final int imageAspectRatio = 2130772131;
        public static final int imageAspectRatioAdjust = 2130772130;
        public static final int liteMode = 2130772139;
        public static final int mapType = 2130772133;
        public static final int scopeUris = 2130772172;
        public static final int uiCompass = 2130772140;
        public static final int uiMapToolbar = 2130772148;
        public static final int uiRotateGestures = 2130772141;
        public static final int uiScrollGestures = 2130772142;
        public static final int uiTiltGestures = 2130772143;
        public static final int uiZoomControls = 2130772144;
        public static final int uiZoomGestures = 2130772145;
        public static final int useViewLifecycle = 2130772146;
        public static final int zOrderOnTop = 2130772147;

        public attr() {
        }
    }

    public static final class array {
        public static final int certificate = 2131427328;

        public array() {
        }
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131492885;
        public static final int common_google_signin_btn_text_dark = 2131492967;
        public static final int common_google_signin_btn_text_dark_default = 2131492886;
        public static final int common_google_signin_btn_text_dark_disabled = 2131492887;
        public static final int common_google_signin_btn_text_dark_focused = 2131492888;
        public static final int common_google_signin_btn_text_dark_pressed = 2131492889;
        public static final int common_google_signin_btn_text_light = 2131492968;
        public static final int common_google_signin_btn_text_light_default = 2131492890;
        public static final int common_google_signin_btn_text_light_disabled = 2131492891;
        public static final int common_google_signin_btn_text_light_focused = 2131492892;
        public static final int common_google_signin_btn_text_light_pressed = 2131492893;
        public static final int common_plus_signin_btn_text_dark = 2131492969;
        public static final int common_plus_signin_btn_text_dark_default = 2131492894;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131492895;
        public static final int common_plus_signin_btn_text_dark_focused = 2131492896;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131492897;
        public static final int common_plus_signin_btn_text_light = 2131492970;
        public static final int common_plus_signin_btn_text_light_default = 2131492898;
        public static final int common_plus_signin_btn_text_light_disabled = 2131492899;
        public static final int common_plus_signin_btn_text_light_focused = 2131492900;
        public static final int common_plus_signin_btn_text_light_pressed = 2131492901;
        public static final int place_autocomplete_prediction_primary_text = 2131492929;
        public static final int place_autocomplete_prediction_primary_text_highlight = 2131492930;
        public static final int place_autocomplete_prediction_secondary_text = 2131492931;
        public static final int place_autocomplete_search_hint = 2131492932;
        public static final int place_autocomplete_search_text = 2131492933;
        public static final int place_autocomplete_separator = 2131492934;

        public color() {
        }
    }

    public static final class dimen {
        public static final int place_autocomplete_button_padding = 2131230807;
        public static final int place_autocomplete_powered_by_google_height = 2131230808;
        public static final int place_autocomplete_powered_by_google_start = 2131230809;
        public static final int place_autocomplete_prediction_height = 2131230810;
        public static final int place_autocomplete_prediction_horizontal_margin = 2131230811;
        public static final int place_autocomplete_prediction_primary_text = 2131230812;
        public static final int place_autocomplete_prediction_secondary_text = 2131230813;
        public static final int place_autocomplete_progress_horizontal_margin = 2131230814;
        public static final int place_autocomplete_progress_size = 2131230815;
        public static final int place_autocomplete_separator_start = 2131230816;

        public dimen() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837617;
        public static final int common_google_signin_btn_icon_dark = 2130837618;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837619;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837620;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837621;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837622;
        public static final int common_google_signin_btn_icon_light = 2130837623;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837624;
        public static final int common_google_signin_btn_icon_light_focused = 2130837625;
        public static final int common_google_signin_btn_icon_light_normal = 2130837626;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837627;
        public static final int common_google_signin_btn_text_dark = 2130837628;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837629;
        public static final int common_google_signin_btn_text_dark_focused = 2130837630;
        public static final int common_google_signin_btn_text_dark_normal = 2130837631;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837632;
        public static final int common_google_signin_btn_text_light = 2130837633;
        public static final int common_google_signin_btn_text_light_disabled = 2130837634;
        public static final int common_google_signin_btn_text_light_focused = 2130837635;
        public static final int common_google_signin_btn_text_light_normal = 2130837636;
        public static final int common_google_signin_btn_text_light_pressed = 2130837637;
        public static final int common_ic_googleplayservices = 2130837638;
        public static final int common_plus_signin_btn_icon_dark = 2130837639;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837640;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837641;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837642;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837643;
        public static final int common_plus_signin_btn_icon_light = 2130837644;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837645;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837646;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837647;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837648;
        public static final int common_plus_signin_btn_text_dark = 2130837649;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837650;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837651;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837652;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837653;
        public static final int common_plus_signin_btn_text_light = 2130837654;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837655;
        public static final int common_plus_signin_btn_text_light_focused = 2130837656;
        public static final int common_plus_signin_btn_text_light_normal = 2130837657;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837658;
        public static final int places_ic_clear = 2130837685;
        public static final int places_ic_search = 2130837686;
        public static final int powered_by_google_dark = 2130837687;
        public static final int powered_by_google_light = 2130837688;

        public drawable() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131558428;
        public static final int adjust_width = 2131558429;
        public static final int auto = 2131558441;
        public static final int dark = 2131558442;
        public static final int hybrid = 2131558430;
        public static final int icon_only = 2131558438;
        public static final int light = 2131558443;
        public static final int none = 2131558414;
        public static final int normal = 2131558410;
        public static final int place_autocomplete_clear_button = 2131558670;
        public static final int place_autocomplete_powered_by_google = 2131558672;
        public static final int place_autocomplete_prediction_primary_text = 2131558674;
        public static final int place_autocomplete_prediction_secondary_text = 2131558675;
        public static final int place_autocomplete_progress = 2131558673;
        public static final int place_autocomplete_search_button = 2131558668;
        public static final int place_autocomplete_search_input = 2131558669;
        public static final int place_autocomplete_separator = 2131558671;
        public static final int satellite = 2131558431;
        public static final int standard = 2131558439;
        public static final int terrain = 2131558432;
        public static final int wide = 2131558440;

        public id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361796;

        public integer() {
        }
    }

    public static final class layout {
        public static final int place_autocomplete_fragment = 2130903092;
        public static final int place_autocomplete_item_powered_by_google = 2130903093;
        public static final int place_autocomplete_item_prediction = 2130903094;
        public static final int place_autocomplete_progress = 2130903095;

        public layout() {
        }
    }

    public static final class raw {
        public static final int certificatedev = 2131034112;
        public static final int certificateprod = 2131034113;
        public static final int certificateuat = 2131034114;

        public raw() {
        }
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131099895;
        public static final int auth_google_play_services_client_google_display_name = 2131099896;
        public static final int common_google_play_services_api_unavailable_text = 2131099667;
        public static final int common_google_play_services_enable_button = 2131099668;
        public static final int common_google_play_services_enable_text = 2131099669;
        public static final int common_google_play_services_enable_title = 2131099670;
        public static final int common_google_play_services_install_button = 2131099671;
        public static final int common_google_play_services_install_text_phone = 2131099672;
        public static final int common_google_play_services_install_text_tablet = 2131099673;
        public static final int common_google_play_services_install_title = 2131099674;
        public static final int common_google_play_services_invalid_account_text = 2131099675;
        public static final int common_google_play_services_invalid_account_title = 2131099676;
        public static final int common_google_play_services_network_error_text = 2131099677;
        public static final int common_google_play_services_network_error_title = 2131099678;
        public static final int common_google_play_services_notification_ticker = 2131099679;
        public static final int common_google_play_services_restricted_profile_text = 2131099680;
        public static final int common_google_play_services_restricted_profile_title = 2131099681;
        public static final int common_google_play_services_sign_in_failed_text = 2131099682;
        public static final int common_google_play_services_sign_in_failed_title = 2131099683;
        public static final int common_google_play_services_unknown_issue = 2131099684;
        public static final int common_google_play_services_unsupported_text = 2131099685;
        public static final int common_google_play_services_unsupported_title = 2131099686;
        public static final int common_google_play_services_update_button = 2131099687;
        public static final int common_google_play_services_update_text = 2131099688;
        public static final int common_google_play_services_update_title = 2131099689;
        public static final int common_google_play_services_updating_text = 2131099690;
        public static final int common_google_play_services_updating_title = 2131099691;
        public static final int common_google_play_services_wear_update_text = 2131099692;
        public static final int common_open_on_phone = 2131099693;
        public static final int common_signin_button_text = 2131099694;
        public static final int common_signin_button_text_long = 2131099695;
        public static final int place_autocomplete_clear_button = 2131099696;
        public static final int place_autocomplete_search_hint = 2131099697;
        public static final int melbero_network_socket_time_exception = 2131099908;
        public static final int melbero_network_unknown_host_exception = 2131099909;

        public string() {
        }
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{2130772130, 2130772131, 2130772132};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = new int[]{2130772133, 2130772134, 2130772135, 2130772136, 2130772137, 2130772138, 2130772139, 2130772140, 2130772141, 2130772142, 2130772143, 2130772144, 2130772145, 2130772146, 2130772147, 2130772148, 2130772149};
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
        public static final int[] SignInButton = new int[]{2130772170, 2130772171, 2130772172};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        public styleable() {
        }
    }
}
