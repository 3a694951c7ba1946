/*
 * Holds integer ids for string resources, which callers pass to Context.getString to load text, as
 * AnalyticsEvents does with sdkUuid. Most ids are constant expressions given inline. A group of
 * blank finals gets its values in the static initializer instead. Because those are not
 * compile-time constants, other classes read them at run time rather than having them inlined, and
 * they cannot appear as switch case labels.
 */
package com.zenvetra.dalsatra_lib;

/**
 * The class is final and all its members are static, so it is used only through the class name and
 * never subclassed.
 */
public final class ResourceIds {
    public static final int allowedNote=                          0x7f110033;
    public static final int app_name =                            0x7f110037;
    public static final int common_google_play_services_notification_channel_name = 0x7f11004d;
    public static final int common_google_play_services_notification_ticker = 0x7f11004e;
    public static final int common_google_play_services_unknown_issue = 0x7f11004f;
    public static final int common_signin_button_text =           0x7f110057;
    public static final int common_signin_button_text_long =      0x7f110058;
    /**
     * This is a blank final, so Java requires exactly one assignment to it in the static block
     * below. Leaving that assignment out or adding a second one is a compile error.
     */
    public static final int field_cal_complete;
    public static final int field_cal_scan_error;
    public static final int field_cal_time_error_1;
    public static final int field_cal_time_error_2;
    public static final int field_cal_sync_error_1;
    public static final int field_cal_sync_error_2;
    public static final int scan_status_empty_mode_error;
    public static final int scan_status_error_ambient_light;
    public static final int scan_status_mode_error;
    public static final int scan_status_next_scan;
    public static final int scan_status_spectral_data_transfer;
    /**
     * Declarations are not ordered by value. Each one is an independent constant, so reordering
     * them changes nothing.
     */
    public static final int common_google_play_services_enable_button = 0x7f110047;
    public static final int common_google_play_services_enable_text = 0x7f110048;
    public static final int common_google_play_services_enable_title = 0x7f110049;
    public static final int common_google_play_services_install_button = 0x7f11004a;
    public static final int common_google_play_services_install_text = 0x7f11004b;
    public static final int common_google_play_services_install_title = 0x7f11004c;
    public static final int common_google_play_services_unsupported_text = 0x7f110050;
    public static final int common_google_play_services_update_button = 0x7f110051;
    public static final int common_google_play_services_update_text = 0x7f110052;
    /**
     * AnalyticsEvents.getUuid reads this id to load the event category string. Its value is
     * assigned in the static block, not here.
     */
    public static final int sdkUuid;
    public static final int search_menu_title =                   0x7f110161;
    public static final int scan_error;
    public static final int common_google_play_services_update_title = 0x7f110053;
    public static final int common_google_play_services_updating_text = 0x7f110054;
    public static final int common_google_play_services_wear_update_text = 0x7f110055;
    public static final int common_open_on_phone =                0x7f110056;
    public static final int scan_status_ambient_ok;


    /**
     * These inline ids are constant expressions, so code in other classes compiled against them
     * holds copies of these values.
     */
    public static final int status_bar_notification_info_overflow = 0x7f110166;
    public static final int abc_action_menu_overflow_description =0x7f110002;
    public static final int abc_action_bar_up_description =      0x7f110001;
    public static final int abc_action_bar_home_description =    0x7f110000;
    public static final int abc_action_mode_done =               0x7f110003;
    public static final int abc_activity_chooser_view_see_all = 0x7f110004;
    public static final int abc_capital_on =                     0x7f110007;
    public static final int abc_capital_off =                    0x7f110006;
    public static final int abc_activitychooserview_choose_application = 0x7f110005;
    public static final int abc_menu_alt_shortcut_label = 		 0x7f110008;
    public static final int abc_menu_ctrl_shortcut_label = 		 0x7f110009;
    public static final int abc_menu_delete_shortcut_label = 	 0x7f11000a;
    public static final int abc_menu_enter_shortcut_label = 	 0x7f11000b;
    public static final int abc_menu_function_shortcut_label = 	 0x7f11000c;
    public static final int abc_menu_meta_shortcut_label = 		 0x7f11000d;
    public static final int abc_menu_shift_shortcut_label = 	 0x7f11000e;
    public static final int abc_menu_space_shortcut_label = 	 0x7f11000f;
    public static final int abc_menu_sym_shortcut_label = 		 0x7f110010;
    public static final int abc_search_hint = 					 0x7f110012;
    public static final int abc_prepend_shortcut_label = 		 0x7f110011;
    public static final int abc_searchview_description_voice = 	 0x7f110017;
    public static final int abc_searchview_description_clear = 	 0x7f110013;
    public static final int abc_searchview_description_submit =  0x7f110016;
    public static final int abc_searchview_description_search =  0x7f110015;
    public static final int abc_searchview_description_query =   0x7f110014;
    public static final int abc_shareactionprovider_share_with_application = 0x7f110019;
    public static final int abc_shareactionprovider_share_with =  0x7f110018;
    public static final int abc_toolbar_collapse_description =   0x7f11001a;

    static {
        // This block runs once, when the class is initialized and before any outside code can read
        // these fields. No assignment reads another field, so their order here does not matter.
        field_cal_complete =                  0x7f110086;
        field_cal_scan_error =                0x7f110087;
        field_cal_sync_error_1 =              0x7f110088;
        field_cal_sync_error_2 =              0x7f110089;
        field_cal_time_error_1 =              0x7f11008a;
        field_cal_time_error_2 =              0x7f11008b;
        scan_error =                          0x7f110156;
        scan_status_ambient_ok =              0x7f110158;
        scan_status_empty_mode_error =        0x7f110159;
        scan_status_error_ambient_light =     0x7f11015a;
        scan_status_mode_error =              0x7f11015b;
        scan_status_next_scan =               0x7f11015c;
        scan_status_spectral_data_transfer =  0x7f11015d;
        // sdkUuid is assigned here along with the other blank finals declared above.
        sdkUuid =                             0x7f110160;
    }

}
