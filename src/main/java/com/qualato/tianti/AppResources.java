/*
 * Maps resource names to fixed int identifiers, one nested holder class per kind of resource:
 * layouts, drawables, animations, arrays, strings and view ids. Other code reads a value as
 * AppResources.<Kind>.<name>, and the nested class must be named because several names appear in
 * more than one holder with different numbers. Each holder gives values in two ways: some fields
 * have a literal initializer, and the rest are blank finals assigned in that holder's static
 * block. The two forms look the same where they are used but behave differently in Java.
 * Initializer fields are compile-time constants copied into callers, while blank finals are read
 * at run time and start initialization of their holder. The holders share no state and have no
 * call-order rules beyond Java class initialization.
 */
package com.qualato.tianti;

/**
 * Generated resource identifiers of the app, grouped by resource type.
 */
public final class AppResources {

    /**
     * Layout identifiers, all between 2131427328 and 2131427449; that band overlaps no other
     * holder in this class. Of its fields, 38 are blank finals filled by the static block, and the
     * rest are constants. Code that switches on a layout value can use only the constant fields in
     * case labels. A blank final such as activity_home is not a constant expression, so javac
     * rejects it as a case label or annotation value.
     */
    public static final class LayoutRes {
        /**
         * Lowest layout value, 2131427328. The next 26 fields count up by one to abc_tooltip at
         * 2131427354. Being constants, these values are compiled into every class that reads them.
         * Changing a number here therefore needs those classes recompiled too, or they keep using
         * the old number.
         */
        public final static int abc_action_bar_title_item = 2131427328;
        public final static int abc_action_bar_up_container = 2131427329;
        public final static int abc_action_menu_item_layout = 2131427330;
        public final static int abc_action_menu_layout = 2131427331;
        public final static int abc_action_mode_bar = 2131427332;
        public final static int abc_action_mode_close_item_material = 2131427333;
        public final static int abc_activity_chooser_view = 2131427334;
        public final static int abc_activity_chooser_view_list_item = 2131427335;
        public final static int abc_alert_dialog_button_bar_material = 2131427336;
        public final static int abc_alert_dialog_material = 2131427337;
        public final static int abc_alert_dialog_title_material = 2131427338;
        public final static int abc_dialog_title_material = 2131427339;
        public final static int abc_expanded_menu_layout = 2131427340;
        public final static int abc_list_menu_item_checkbox = 2131427341;
        public final static int abc_list_menu_item_icon = 2131427342;
        public final static int abc_list_menu_item_layout = 2131427343;
        public final static int abc_list_menu_item_radio = 2131427344;
        public final static int abc_popup_menu_header_item_layout = 2131427345;
        public final static int abc_popup_menu_item_layout = 2131427346;
        public final static int abc_screen_content_include = 2131427347;
        public final static int abc_screen_simple = 2131427348;
        public final static int abc_screen_simple_overlay_action_mode = 2131427349;
        public final static int abc_screen_toolbar = 2131427350;
        public final static int abc_search_dropdown_item_icons_2line = 2131427351;
        public final static int abc_search_view = 2131427352;
        public final static int abc_select_dialog_material = 2131427353;
        public final static int abc_tooltip = 2131427354;
        /**
         * First blank final of the layout holder, set to 2131427355 in the static block. It
         * carries on the run of values right after abc_tooltip at 2131427354. Reading it runs a
         * getstatic at run time, and the first such read of any blank final here starts
         * initialization of LayoutRes.
         */
        public final static int activity_about;
        public final static int activity_error_dialog;
        public final static int activity_grade;
        public final static int activity_home;
        public final static int activity_invite;
        /**
         * Set to 2131427360 in the static block, while activity_new_record gets 2131427363, a step
         * of 3 rather than 1. Later steps differ too: activity_search is 2131427370 and
         * activity_setting is 2131427372. A layout id therefore cannot be found by adding to a
         * neighbour's value; each field must be read by name.
         */
        public final static int activity_login;
        public final static int activity_new_record;
        public final static int activity_new_transfer;
        public final static int activity_purchase;
        public final static int activity_qrcode;
        public final static int activity_questions;
        public final static int activity_record;
        public final static int activity_scan;
        public final static int activity_search;
        public final static int activity_setting;
        public final static int activity_splash_new1;
        /**
         * Last of the 17 activity/custom blank finals at the top of the layout list, set to
         * 2131427374. The next field, design_bottom_navigation_item, is a constant with
         * 2131427375. Constants and blank finals take part in one shared numbering even though
         * they are written in two places.
         */
        public final static int custom_pb_layout;
        /**
         * The design_* constants run without a gap from 2131427375 up to
         * design_text_input_password_icon at 2131427388. Each value is one more than the field
         * before it.
         */
        public final static int design_bottom_navigation_item = 2131427375;
        public final static int design_bottom_sheet_dialog = 2131427376;
        public final static int design_layout_snackbar = 2131427377;
        public final static int design_layout_snackbar_include = 2131427378;
        public final static int design_layout_tab_icon = 2131427379;
        public final static int design_layout_tab_text = 2131427380;
        public final static int design_menu_item_action_area = 2131427381;
        public final static int design_navigation_item = 2131427382;
        public final static int design_navigation_item_header = 2131427383;
        public final static int design_navigation_item_separator = 2131427384;
        public final static int design_navigation_item_subheader = 2131427385;
        public final static int design_navigation_menu = 2131427386;
        public final static int design_navigation_menu_item = 2131427387;
        public final static int design_text_input_password_icon = 2131427388;
        /**
         * Set to 2131427389 in the static block, one past design_text_input_password_icon. From
         * here to dialog_universal the holder switches back and forth between blank finals and
         * constants. For example, dialog_guide_view is a constant 2131427392 and sits between
         * dialog_date_picker at 2131427390 and dialog_hint at 2131427393.
         */
        public final static int dialog_change_password;
        public final static int dialog_date_picker;
        /**
         * Constant, so callers get 2131427392 compiled in without loading LayoutRes. Its
         * neighbours dialog_date_picker and dialog_hint, in contrast, force the class to
         * initialize on first read.
         */
        public final static int dialog_guide_view = 2131427392;
        public final static int dialog_hint;
        public final static int dialog_lock_flow;
        /**
         * Constant 2131427395, placed between the blank finals dialog_lock_flow at 2131427394 and
         * dialog_password_input_new at 2131427396. The same applies to dialog_priv_layout at
         * 2131427397 and dialog_vpn_dug_layout at 2131427402, which mark where the run of blank
         * finals breaks.
         */
        public final static int dialog_numpicker = 2131427395;
        public final static int dialog_password_input_new;
        public final static int dialog_priv_layout = 2131427397;
        public final static int dialog_progress;
        public final static int dialog_progress_horizontal;
        public final static int dialog_seekbar;
        public final static int dialog_universal;
        public final static int dialog_vpn_dug_layout = 2131427402;
        /**
         * Starts a run of 11 blank finals, from fragment_dig_layout at 2131427404 to
         * item_search_adapter_layout at 2131427415. There is one skip inside the run:
         * fragment_person_layout is 2131427406 and item_dig_info is 2131427408.
         */
        public final static int fragment_dig_layout;
        public final static int fragment_dig_new;
        public final static int fragment_person_layout;
        public final static int item_dig_info;
        public final static int item_dig_jewel;
        public final static int item_new_record_details;
        public final static int item_record_bottom;
        public final static int item_record_info;
        public final static int item_record_listview;
        public final static int item_record_transaction;
        public final static int item_search_adapter_layout;
        /**
         * Constant 2131427424, nine above item_search_adapter_layout at 2131427415. The
         * notification_* and select_dialog_* constants after it count up by one to
         * support_simple_spinner_dropdown_item at 2131427444.
         */
        public final static int not_connected_layout = 2131427424;
        public final static int notification_action = 2131427425;
        public final static int notification_action_tombstone = 2131427426;
        public final static int notification_layout = 2131427427;
        public final static int notification_media_action = 2131427428;
        public final static int notification_media_cancel_action = 2131427429;
        public final static int notification_template_big_media = 2131427430;
        public final static int notification_template_big_media_custom = 2131427431;
        public final static int notification_template_big_media_narrow = 2131427432;
        public final static int notification_template_big_media_narrow_custom = 2131427433;
        public final static int notification_template_custom_big = 2131427434;
        public final static int notification_template_icon_group = 2131427435;
        public final static int notification_template_lines_media = 2131427436;
        public final static int notification_template_media = 2131427437;
        public final static int notification_template_media_custom = 2131427438;
        public final static int notification_template_part_chronometer = 2131427439;
        public final static int notification_template_part_time = 2131427440;
        public final static int select_dialog_item_material = 2131427441;
        public final static int select_dialog_multichoice_material = 2131427442;
        public final static int select_dialog_singlechoice_material = 2131427443;
        public final static int support_simple_spinner_dropdown_item = 2131427444;
        /**
         * Only blank final in the tail of the layout list, set to 2131427445 in the static block.
         * The toolbar_layout_* constants that follow start at 2131427447, so none of them is
         * toast_universal plus one.
         */
        public final static int toast_universal;
        public final static int toolbar_layout_activity = 2131427447;
        public final static int toolbar_layout_activity_new = 2131427448;
        /**
         * Highest layout value, 2131427449. Every int in this class is positive and below
         * Integer.MAX_VALUE 2147483647. The largest, StringRes.vpn_dig_tips at 2131558728, leaves
         * a margin of 15924919, so none of these values wraps around.
         */
        public final static int toolbar_layout_fragment = 2131427449;

        static {
            // Runs once, the first time a static member of LayoutRes that is not a constant is
            // used. The JVM holds its class-initialization lock until this block finishes, so
            // other threads see the values assigned here. The 38 assignments must match the 38
            // blank finals one to one. If one is left out, the field is not definitely assigned
            // and compilation fails. If one is added twice, a final is assigned twice and
            // compilation also fails.
            activity_about = 2131427355;
            activity_error_dialog = 2131427356;
            activity_grade = 2131427357;
            activity_home = 2131427358;
            activity_invite = 2131427359;
            activity_login = 2131427360;
            activity_new_record = 2131427363;
            activity_new_transfer = 2131427364;
            activity_purchase = 2131427365;
            activity_qrcode = 2131427366;
            activity_questions = 2131427367;
            activity_record = 2131427368;
            activity_scan = 2131427369;
            activity_search = 2131427370;
            activity_setting = 2131427372;
            // Set to 2131427373, one past activity_setting at 2131427372. The name keeps its
            // trailing digit as written, and code must refer to it under that exact name.
            activity_splash_new1 = 2131427373;
            custom_pb_layout = 2131427374;
            dialog_change_password = 2131427389;
            dialog_date_picker = 2131427390;
            dialog_hint = 2131427393;
            dialog_lock_flow = 2131427394;
            dialog_password_input_new = 2131427396;
            dialog_progress = 2131427398;
            dialog_progress_horizontal = 2131427399;
            dialog_seekbar = 2131427400;
            dialog_universal = 2131427401;
            fragment_dig_layout = 2131427404;
            fragment_dig_new = 2131427405;
            fragment_person_layout = 2131427406;
            item_dig_info = 2131427408;
            item_dig_jewel = 2131427409;
            item_new_record_details = 2131427410;
            item_record_bottom = 2131427411;
            item_record_info = 2131427412;
            item_record_listview = 2131427413;
            item_record_transaction = 2131427414;
            item_search_adapter_layout = 2131427415;
            // Last layout assignment. After this line LayoutRes is initialized, and later reads of
            // any of its blank finals return these numbers without running the block again.
            toast_universal = 2131427445;
        }
    }

    /**
     * Drawable identifiers, from 2131230726 up to 2131230974. This band lies below the id, layout
     * and string bands and above the animation and array ones. The static block assigns 26 blank
     * finals, and the other fields are constants.
     */
    public static final class DrawableRes {
        /**
         * Lowest drawable value, 2131230726. The abc_* constants then count up by one to
         * abc_vector_test at 2131230808, and airport_3 follows at 2131230809.
         */
        public final static int abc_ab_share_pack_mtrl_alpha = 2131230726;
        public final static int abc_action_bar_item_background_material = 2131230727;
        public final static int abc_btn_borderless_material = 2131230728;
        public final static int abc_btn_check_material = 2131230729;
        public final static int abc_btn_check_to_on_mtrl_000 = 2131230730;
        public final static int abc_btn_check_to_on_mtrl_015 = 2131230731;
        public final static int abc_btn_colored_material = 2131230732;
        public final static int abc_btn_default_mtrl_shape = 2131230733;
        public final static int abc_btn_radio_material = 2131230734;
        public final static int abc_btn_radio_to_on_mtrl_000 = 2131230735;
        public final static int abc_btn_radio_to_on_mtrl_015 = 2131230736;
        public final static int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
        public final static int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
        public final static int abc_cab_background_internal_bg = 2131230739;
        public final static int abc_cab_background_top_material = 2131230740;
        public final static int abc_cab_background_top_mtrl_alpha = 2131230741;
        public final static int abc_control_background_material = 2131230742;
        public final static int abc_dialog_material_background = 2131230743;
        public final static int abc_edit_text_material = 2131230744;
        public final static int abc_ic_ab_back_material = 2131230745;
        public final static int abc_ic_arrow_drop_right_black_24dp = 2131230746;
        public final static int abc_ic_clear_material = 2131230747;
        public final static int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
        public final static int abc_ic_go_search_api_material = 2131230749;
        public final static int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
        public final static int abc_ic_menu_cut_mtrl_alpha = 2131230751;
        public final static int abc_ic_menu_overflow_material = 2131230752;
        public final static int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
        public final static int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
        public final static int abc_ic_menu_share_mtrl_alpha = 2131230755;
        public final static int abc_ic_search_api_material = 2131230756;
        public final static int abc_ic_star_black_16dp = 2131230757;
        public final static int abc_ic_star_black_36dp = 2131230758;
        public final static int abc_ic_star_black_48dp = 2131230759;
        public final static int abc_ic_star_half_black_16dp = 2131230760;
        public final static int abc_ic_star_half_black_36dp = 2131230761;
        public final static int abc_ic_star_half_black_48dp = 2131230762;
        public final static int abc_ic_voice_search_api_material = 2131230763;
        public final static int abc_item_background_holo_dark = 2131230764;
        public final static int abc_item_background_holo_light = 2131230765;
        public final static int abc_list_divider_mtrl_alpha = 2131230766;
        public final static int abc_list_focused_holo = 2131230767;
        public final static int abc_list_longpressed_holo = 2131230768;
        public final static int abc_list_pressed_holo_dark = 2131230769;
        public final static int abc_list_pressed_holo_light = 2131230770;
        public final static int abc_list_selector_background_transition_holo_dark = 2131230771;
        public final static int abc_list_selector_background_transition_holo_light = 2131230772;
        public final static int abc_list_selector_disabled_holo_dark = 2131230773;
        public final static int abc_list_selector_disabled_holo_light = 2131230774;
        public final static int abc_list_selector_holo_dark = 2131230775;
        public final static int abc_list_selector_holo_light = 2131230776;
        public final static int abc_menu_hardkey_panel_mtrl_mult = 2131230777;
        public final static int abc_popup_background_mtrl_mult = 2131230778;
        public final static int abc_ratingbar_indicator_material = 2131230779;
        public final static int abc_ratingbar_material = 2131230780;
        public final static int abc_ratingbar_small_material = 2131230781;
        public final static int abc_scrubber_control_off_mtrl_alpha = 2131230782;
        public final static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230783;
        public final static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230784;
        public final static int abc_scrubber_primary_mtrl_alpha = 2131230785;
        public final static int abc_scrubber_track_mtrl_alpha = 2131230786;
        public final static int abc_seekbar_thumb_material = 2131230787;
        public final static int abc_seekbar_tick_mark_material = 2131230788;
        public final static int abc_seekbar_track_material = 2131230789;
        public final static int abc_spinner_mtrl_am_alpha = 2131230790;
        public final static int abc_spinner_textfield_background_material = 2131230791;
        public final static int abc_switch_thumb_material = 2131230792;
        public final static int abc_switch_track_mtrl_alpha = 2131230793;
        public final static int abc_tab_indicator_material = 2131230794;
        public final static int abc_tab_indicator_mtrl_alpha = 2131230795;
        public final static int abc_text_cursor_material = 2131230796;
        public final static int abc_text_select_handle_left_mtrl_dark = 2131230797;
        public final static int abc_text_select_handle_left_mtrl_light = 2131230798;
        public final static int abc_text_select_handle_middle_mtrl_dark = 2131230799;
        public final static int abc_text_select_handle_middle_mtrl_light = 2131230800;
        public final static int abc_text_select_handle_right_mtrl_dark = 2131230801;
        public final static int abc_text_select_handle_right_mtrl_light = 2131230802;
        public final static int abc_textfield_activated_mtrl_alpha = 2131230803;
        public final static int abc_textfield_default_mtrl_alpha = 2131230804;
        public final static int abc_textfield_search_activated_mtrl_alpha = 2131230805;
        public final static int abc_textfield_search_default_mtrl_alpha = 2131230806;
        public final static int abc_textfield_search_material = 2131230807;
        public final static int abc_vector_test = 2131230808;
        /**
         * Drawable with the value 2131230809. IdRes also has a field named airport, which is a
         * blank final with 2131296295. The names are close but the fields are unrelated, and each
         * belongs to its own holder and numbering band.
         */
        public final static int airport_3 = 2131230809;
        public final static int avd_hide_password = 2131230810;
        public final static int avd_show_password = 2131230811;
        public final static int background_splash = 2131230812;
        public final static int background_splash_invite = 2131230813;
        public final static int background_splash_leadin = 2131230814;
        public final static int background_stroke_level = 2131230815;
        public final static int bg_bt_radius = 2131230816;
        public final static int bg_dialog_big = 2131230817;
        public final static int bg_dialog_small = 2131230818;
        public final static int bg_dig_invite_text = 2131230819;
        public final static int bg_dig_text = 2131230820;
        public final static int bg_fragment_dig = 2131230821;
        public final static int bg_fragment_dig_item = 2131230822;
        public final static int bg_fragment_mine = 2131230823;
        public final static int bg_fragment_mine_icon = 2131230824;
        public final static int bg_grade = 2131230825;
        public final static int bg_grade_line = 2131230826;
        public final static int bg_grade_line1 = 2131230827;
        public final static int bg_grade_line2 = 2131230828;
        public final static int bg_grade_progress = 2131230829;
        public final static int bg_grade_sign_in = 2131230830;
        /**
         * Set to 2131230831 in the static block. It sits between two constants, bg_grade_sign_in
         * at 2131230830 and bg_grade_text at 2131230832. A read of bg_grade_sign_in compiles to a
         * literal, while a read of this field loads DrawableRes.
         */
        public final static int bg_grade_sign_in_already;
        public final static int bg_grade_text = 2131230832;
        public final static int bg_invite = 2131230833;
        /**
         * With bg_invite_banner_en, takes the adjacent values 2131230834 and 2131230835, both set
         * in the static block. Likewise bg_invite_card_cn and bg_invite_card_en are 2131230837 and
         * 2131230838. Each language variant is a separate field, and nothing here picks between
         * them.
         */
        public final static int bg_invite_banner;
        public final static int bg_invite_banner_en;
        /**
         * Constant 2131230836, placed between the banner pair ending at 2131230835 and the card
         * pair starting at 2131230837. Only the banner and card fields need DrawableRes to be
         * initialized.
         */
        public final static int bg_invite_button = 2131230836;
        public final static int bg_invite_card_cn;
        public final static int bg_invite_card_en;
        public final static int bg_invite_qrcode = 2131230839;
        public final static int bg_invite_save = 2131230840;
        public final static int bg_lock_flow_button = 2131230841;
        public final static int bg_progressbar = 2131230842;
        public final static int bg_qrcode_save = 2131230843;
        public final static int bg_server_bottom_corner = 2131230844;
        public final static int bg_server_top_corner = 2131230845;
        public final static int bg_splash_refresh = 2131230846;
        public final static int bg_universal_toast = 2131230847;
        public final static int btn_about = 2131230848;
        public final static int btn_activity_back = 2131230849;
        public final static int btn_back = 2131230850;
        public final static int btn_back_access = 2131230851;
        public final static int btn_back_mine = 2131230852;
        public final static int btn_back_setupl = 2131230853;
        public final static int btn_bill = 2131230854;
        public final static int btn_blue_normal_1 = 2131230855;
        public final static int btn_blue_normal_2 = 2131230856;
        public final static int btn_blue_select_1 = 2131230857;
        public final static int btn_calendar = 2131230858;
        public final static int btn_confirm_disable = 2131230859;
        public final static int btn_confirm_enable = 2131230860;
        /**
         * Constant 2131230862, while the field before it, btn_confirm_enable, is 2131230860, so
         * the drawable numbers skip 2131230861. The same holds after btn_dig_start at 2131230863,
         * since btn_invite_save is 2131230865.
         */
        public final static int btn_dig_capability = 2131230862;
        public final static int btn_dig_start = 2131230863;
        public final static int btn_invite_save = 2131230865;
        public final static int btn_invite_share = 2131230866;
        public final static int btn_photo = 2131230867;
        public final static int btn_re = 2131230868;
        public final static int btn_refresh = 2131230869;
        /**
         * Constant 2131230873, four above btn_refresh at 2131230869. The fields are listed in name
         * order, but the values do not count up by one between listed neighbours.
         */
        public final static int btn_see = 2131230873;
        public final static int btn_setup = 2131230874;
        public final static int btn_share = 2131230875;
        public final static int btn_task_details = 2131230876;
        public final static int btn_undetermined = 2131230877;
        public final static int btn_unseen = 2131230878;
        public final static int btn_update_vpn = 2131230879;
        public final static int design_bottom_navigation_item_background = 2131230881;
        public final static int design_fab_background = 2131230882;
        public final static int design_ic_visibility = 2131230883;
        public final static int design_ic_visibility_off = 2131230884;
        public final static int design_password_eye = 2131230885;
        public final static int design_snackbar_background = 2131230886;
        public final static int dialog_bg_corners = 2131230887;
        public final static int dialog_bg_top_corner = 2131230889;
        /**
         * Named as it stands, dialog_btn_konw, with value 2131230890; its _en partner follows at
         * 2131230891. Renaming this field would break every class that reads it, and because it is
         * a constant those classes would also need recompiling.
         */
        public final static int dialog_btn_konw = 2131230890;
        public final static int dialog_btn_konw_en = 2131230891;
        public final static int divider_linear_background = 2131230892;
        public final static int divider_linear_background1 = 2131230893;
        public final static int divider_linear_background2 = 2131230894;
        /**
         * guide_fonts and guide_lines each have an _en partner one value above, 2131230895 to
         * 2131230898 in order. All four are constants, so none of them loads DrawableRes.
         */
        public final static int guide_fonts = 2131230895;
        public final static int guide_fonts_en = 2131230896;
        public final static int guide_lines = 2131230897;
        public final static int guide_lines_en = 2131230898;
        public final static int icon_dig_jewel = 2131230901;
        /**
         * Set to 2131230902 in the static block, between the constants icon_dig_jewel at
         * 2131230901 and icon_dig_jewel_small at 2131230903. Three sizes with neighbouring names
         * get two different kinds of field.
         */
        public final static int icon_dig_jewel_big;
        public final static int icon_dig_jewel_small = 2131230903;
        public final static int icon_dig_normal = 2131230904;
        public final static int icon_dig_press = 2131230905;
        /**
         * Starts a run of three blank finals, icon_dig_refresh_failed, icon_dig_refresh_successed
         * and icon_dig_refreshing, with values 2131230906, 2131230907 and 2131230908. Because they
         * are not constants they cannot be used as case labels when switching on a refresh-state
         * icon.
         */
        public final static int icon_dig_refresh_failed;
        public final static int icon_dig_refresh_successed;
        public final static int icon_dig_refreshing;
        public final static int icon_dig_time = 2131230909;
        public final static int icon_flux = 2131230910;
        /**
         * Starts six icon_grade_* blank finals, 2131230911 to 2131230916 in order.
         * icon_home_dig_normal continues the run at 2131230917, and the constant icon_home_normal
         * follows at 2131230918.
         */
        public final static int icon_grade_liveness;
        public final static int icon_grade_lucky;
        public final static int icon_grade_miner;
        public final static int icon_grade_net;
        public final static int icon_grade_phone;
        public final static int icon_grade_sign_success;
        public final static int icon_home_dig_normal;
        public final static int icon_home_normal = 2131230918;
        public final static int icon_home_press = 2131230919;
        public final static int icon_list_return_right = 2131230920;
        /**
         * Blank final 2131230921 beside the constant icon_list_return_right at 2131230920. It
         * opens a run of four blank finals that ends at icon_record_income, 2131230924.
         */
        public final static int icon_nav_return_left;
        public final static int icon_notification_logo;
        public final static int icon_record_expense;
        public final static int icon_record_income;
        public final static int icon_rotation_loading = 2131230925;
        public final static int icon_sign_in;
        public final static int icon_task_item = 2131230927;
        public final static int icon_vpn_dig_normal;
        public final static int icon_vpn_normal = 2131230929;
        public final static int icon_vpn_press = 2131230930;
        public final static int img_wenjian = 2131230931;
        public final static int loading_point = 2131230935;
        public final static int logo = 2131230936;
        /**
         * Set to 2131230937 in the static block, just above the constant logo at 2131230936.
         * logo_invite follows at 2131230938. Of these three, only logo is compiled into callers.
         */
        public final static int logo3;
        public final static int logo_invite;
        public final static int navigation_empty_icon = 2131230940;
        public final static int notification_action_background = 2131230941;
        public final static int notification_bg = 2131230942;
        public final static int notification_bg_low = 2131230943;
        public final static int notification_bg_low_normal = 2131230944;
        public final static int notification_bg_low_pressed = 2131230945;
        public final static int notification_bg_normal = 2131230946;
        public final static int notification_bg_normal_pressed = 2131230947;
        public final static int notification_icon_background = 2131230948;
        public final static int notification_template_icon_bg = 2131230949;
        public final static int notification_template_icon_low_bg = 2131230950;
        public final static int notification_tile_bg = 2131230951;
        public final static int notify_panel_notification_icon_bg = 2131230952;
        public final static int password_show_or_hide = 2131230953;
        public final static int pic_bg_2_1x1 = 2131230954;
        public final static int pic_id = 2131230955;
        public final static int pic_insert = 2131230956;
        public final static int pic_insert_en = 2131230957;
        public final static int pic_token = 2131230958;
        public final static int pic_token_en = 2131230959;
        public final static int process_splash_block_download = 2131230960;
        public final static int progressbar_bg = 2131230961;
        public final static int selecter_btn_confirm = 2131230963;
        public final static int selector_dug_radiobutton = 2131230964;
        /**
         * Blank final 2131230965 between the constants selector_dug_radiobutton at 2131230964 and
         * selector_switch at 2131230966. selector_vpn_radiobutton, at 2131230968, is the only
         * other blank final in this group.
         */
        public final static int selector_person_radiobutton;
        public final static int selector_switch = 2131230966;
        public final static int selector_textcolor_radiobutton = 2131230967;
        public final static int selector_vpn_radiobutton;
        /**
         * Constant 2131230970. The name is the same as the last part of the package name, but the
         * field is an ordinary drawable id with no link to the package.
         */
        public final static int tianti = 2131230970;
        public final static int tooltip_frame_dark = 2131230971;
        public final static int tooltip_frame_light = 2131230972;
        public final static int user_leadin_background = 2131230973;
        /**
         * Highest drawable value, 2131230974, and the last field of the drawable holder.
         */
        public final static int vpn_bg = 2131230974;

        static {
            // Assigns all 26 drawable blank finals, once each, when DrawableRes is first used
            // through a field that is not a constant. The values are written out here in the same
            // order as the fields are declared above.
            bg_grade_sign_in_already = 2131230831;
            bg_invite_banner = 2131230834;
            bg_invite_banner_en = 2131230835;
            bg_invite_card_cn = 2131230837;
            bg_invite_card_en = 2131230838;
            icon_dig_jewel_big = 2131230902;
            icon_dig_refresh_failed = 2131230906;
            icon_dig_refresh_successed = 2131230907;
            icon_dig_refreshing = 2131230908;
            icon_grade_liveness = 2131230911;
            icon_grade_lucky = 2131230912;
            icon_grade_miner = 2131230913;
            icon_grade_net = 2131230914;
            icon_grade_phone = 2131230915;
            icon_grade_sign_success = 2131230916;
            icon_home_dig_normal = 2131230917;
            icon_nav_return_left = 2131230921;
            icon_notification_logo = 2131230922;
            icon_record_expense = 2131230923;
            icon_record_income = 2131230924;
            icon_sign_in = 2131230926;
            icon_vpn_dig_normal = 2131230928;
            logo3 = 2131230937;
            logo_invite = 2131230938;
            selector_person_radiobutton = 2131230965;
            // Last drawable assignment, 2131230968 for selector_vpn_radiobutton. Once this
            // completes, the holder is initialized for the rest of the class loader's life.
            selector_vpn_radiobutton = 2131230968;
        }
    }

    /**
     * Animation identifiers, from 2130771968 to 2130771992. This is the lowest band in the class,
     * below ArrayRes at 2130903040. Only three of its fields are blank finals.
     */
    public static final class AnimRes {
        /**
         * Lowest animation value, 2130771968. The abc_* constants count up by one to
         * abc_tooltip_exit at 2130771979.
         */
        public final static int abc_fade_in = 2130771968;
        public final static int abc_fade_out = 2130771969;
        public final static int abc_grow_fade_in_from_bottom = 2130771970;
        public final static int abc_popup_enter = 2130771971;
        public final static int abc_popup_exit = 2130771972;
        public final static int abc_shrink_fade_out_from_bottom = 2130771973;
        public final static int abc_slide_in_bottom = 2130771974;
        public final static int abc_slide_in_top = 2130771975;
        public final static int abc_slide_out_bottom = 2130771976;
        public final static int abc_slide_out_top = 2130771977;
        public final static int abc_tooltip_enter = 2130771978;
        public final static int abc_tooltip_exit = 2130771979;
        /**
         * Constant 2130771982, three above abc_tooltip_exit at 2130771979. The four design_*
         * animations then run up to 2130771985.
         */
        public final static int design_bottom_sheet_slide_in = 2130771982;
        public final static int design_bottom_sheet_slide_out = 2130771983;
        public final static int design_snackbar_in = 2130771984;
        public final static int design_snackbar_out = 2130771985;
        /**
         * With flow_jewel_alpha and flow_jewel_motion, one of three blank finals valued 2130771986
         * to 2130771988. Reading any of them is the only thing here that starts initialization of
         * AnimRes.
         */
        public final static int dig_refresh_update_block;
        public final static int flow_jewel_alpha;
        public final static int flow_jewel_motion;
        /**
         * Constant 2130771991, three above flow_jewel_motion at 2130771988. push_bottom_out
         * follows at 2130771992, the highest animation value.
         */
        public final static int push_bottom_in = 2130771991;
        public final static int push_bottom_out = 2130771992;

        static {
            // Runs once on the first read of one of the three animation blank finals. No other
            // code is in this block, so it cannot fail or call into another class.
            dig_refresh_update_block = 2130771986;
            flow_jewel_alpha = 2130771987;
            flow_jewel_motion = 2130771988;
        }
    }

    /**
     * Array identifiers. The holder has a single field, a blank final, so every read of it loads
     * ArrayRes and it can never be a case label.
     */
    public static final class ArrayRes {
        public final static int transfer_unit;

        static {
            // The only array value, 2130903040. It sits above every animation value and below
            // every drawable value.
            transfer_unit = 2130903040;
        }
    }

    /**
     * String identifiers, from 2131558400 up to 2131558728, which is the highest band in the
     * class. The static block assigns 182 blank finals, and the other fields are constants. Many
     * names here also appear in IdRes. The two fields then have different numbers, so the holder
     * must always be named when one is read.
     */
    public static final class StringRes {
        /**
         * Lowest string value, 2131558400. The abc_* constants count up by one to
         * abc_toolbar_collapse_description at 2131558428, and about_check_update follows at
         * 2131558429.
         */
        public final static int abc_action_bar_home_description = 2131558400;
        public final static int abc_action_bar_up_description = 2131558401;
        public final static int abc_action_menu_overflow_description = 2131558402;
        public final static int abc_action_mode_done = 2131558403;
        public final static int abc_activity_chooser_view_see_all = 2131558404;
        public final static int abc_activitychooserview_choose_application = 2131558405;
        public final static int abc_capital_off = 2131558406;
        public final static int abc_capital_on = 2131558407;
        public final static int abc_font_family_body_1_material = 2131558408;
        public final static int abc_font_family_body_2_material = 2131558409;
        public final static int abc_font_family_button_material = 2131558410;
        public final static int abc_font_family_caption_material = 2131558411;
        public final static int abc_font_family_display_1_material = 2131558412;
        public final static int abc_font_family_display_2_material = 2131558413;
        public final static int abc_font_family_display_3_material = 2131558414;
        public final static int abc_font_family_display_4_material = 2131558415;
        public final static int abc_font_family_headline_material = 2131558416;
        public final static int abc_font_family_menu_material = 2131558417;
        public final static int abc_font_family_subhead_material = 2131558418;
        public final static int abc_font_family_title_material = 2131558419;
        public final static int abc_search_hint = 2131558420;
        public final static int abc_searchview_description_clear = 2131558421;
        public final static int abc_searchview_description_query = 2131558422;
        public final static int abc_searchview_description_search = 2131558423;
        public final static int abc_searchview_description_submit = 2131558424;
        public final static int abc_searchview_description_voice = 2131558425;
        public final static int abc_shareactionprovider_share_with = 2131558426;
        public final static int abc_shareactionprovider_share_with_application = 2131558427;
        public final static int abc_toolbar_collapse_description = 2131558428;
        public final static int about_check_update = 2131558429;
        /**
         * Set to 2131558430 in the static block. Here the about_* fields switch between the two
         * forms: about_feedback is a constant 2131558431, and about_latest_version is a blank
         * final 2131558432.
         */
        public final static int about_current_version;
        public final static int about_feedback = 2131558431;
        public final static int about_latest_version;
        /**
         * Named as it stands, about_qq_group, with the constant value 2131558433. The field right
         * after it, about_unable_open_qq, is a blank final 2131558434.
         */
        public final static int about_qq_group = 2131558433;
        public final static int about_unable_open_qq;
        public final static int about_upload_log = 2131558435;
        public final static int about_upload_log_error;
        public final static int about_upload_log_file_size;
        public final static int about_upload_log_success;
        public final static int about_uploading_log;
        public final static int about_whether_upload_log;
        /**
         * Starts four blank finals, from app_choose_loading at 2131558441 to
         * app_update_file_damaged at 2131558445, skipping 2131558442 between the first and second.
         */
        public final static int app_choose_loading;
        public final static int app_update_download_failed;
        public final static int app_update_error;
        public final static int app_update_file_damaged;
        /**
         * Constant 2131558446, directly after app_update_file_damaged at 2131558445.
         * bottom_sheet_behavior and character_counter_pattern continue the run at 2131558447 and
         * 2131558448.
         */
        public final static int appbar_scrolling_view_behavior = 2131558446;
        public final static int bottom_sheet_behavior = 2131558447;
        public final static int character_counter_pattern = 2131558448;
        /**
         * Set to 2131558452, four above character_counter_pattern at 2131558448.
         * dialog_access_request_failed follows at 2131558453.
         */
        public final static int dialog_access_request;
        public final static int dialog_access_request_failed;
        public final static int dialog_confirm_password = 2131558455;
        public final static int dialog_current_password = 2131558456;
        public final static int dialog_negative;
        public final static int dialog_negative_not;
        /**
         * Constant 2131558460, after the blank finals dialog_negative at 2131558458 and
         * dialog_negative_not at 2131558459. In this part of the list the two forms alternate
         * nearly field by field.
         */
        public final static int dialog_new_password = 2131558460;
        public final static int dialog_not_transfer_self_positive;
        /**
         * Constant 2131558462. LoginRes does not exist; the similarly named
         * login_password_at_least_six is a separate blank final in this holder with 2131558590,
         * and nothing ties the two fields together.
         */
        public final static int dialog_password_at_least_six = 2131558462;
        public final static int dialog_password_hint = 2131558463;
        public final static int dialog_positive;
        public final static int dialog_positive_ok;
        public final static int dialog_single_lock_positive = 2131558466;
        public final static int dialog_single_positive;
        public final static int dialog_why_frozen = 2131558468;
        /**
         * Starts the dig_* strings, set to 2131558469. Most of them are blank finals, except
         * dig_failure_stop_mining at 2131558471, dig_no_source_select at 2131558479 and
         * dig_not_connected_hit at 2131558485.
         */
        public final static int dig_break_mining;
        public final static int dig_cannot_stop_vpn;
        public final static int dig_failure_stop_mining = 2131558471;
        public final static int dig_flow_format;
        public final static int dig_flow_format_release;
        public final static int dig_index_format;
        public final static int dig_mining;
        public final static int dig_mining_stop;
        public final static int dig_network_error;
        public final static int dig_network_unavailable;
        public final static int dig_no_source_select = 2131558479;
        public final static int dig_not_connect_index_error;
        public final static int dig_not_connect_loading;
        public final static int dig_not_connect_refresh_failed;
        public final static int dig_not_connect_refresh_failed_vpn;
        public final static int dig_not_connect_refresh_success;
        public final static int dig_not_connected_hit = 2131558485;
        public final static int dig_stop_mining;
        /**
         * dig_task_info_hit_format and the four dig_task_info_* fields after it are blank finals
         * with consecutive values 2131558487 to 2131558491. What they stand for is given by the
         * string resources, not by these numbers.
         */
        public final static int dig_task_info_hit_format;
        public final static int dig_task_info_name_format;
        public final static int dig_task_info_node_format;
        public final static int dig_task_info_return_format;
        public final static int dig_task_info_time_format;
        public final static int dig_time_format;
        public final static int dig_vpn_tips_content;
        public final static int dig_wait_block_update;
        public final static int dig_wait_mining_task;
        /**
         * Constant 2131558496. The next field, error_app_error, is 2131558498, so the string
         * numbering skips one here.
         */
        public final static int double_click_exit = 2131558496;
        public final static int error_app_error = 2131558498;
        public final static int error_dialog_feedback;
        public final static int error_dialog_thanks_feedback;
        public final static int error_feedback = 2131558501;
        public final static int error_report_server = 2131558502;
        public final static int fragment_dig_grade = 2131558503;
        /**
         * One of four blank finals from fragment_dig_invite to fragment_mine_about, valued
         * 2131558504 to 2131558507. fragment_dig_grade, just before them, is a constant
         * 2131558503.
         */
        public final static int fragment_dig_invite;
        public final static int fragment_dig_start;
        public final static int fragment_dig_stop;
        public final static int fragment_mine_about;
        public final static int fragment_mine_block_index = 2131558508;
        public final static int fragment_mine_flow_account;
        public final static int fragment_mine_key = 2131558510;
        public final static int fragment_mine_lock_flow = 2131558511;
        public final static int fragment_mine_lock_flow_format;
        public final static int fragment_mine_setting;
        public final static int fragment_mine_share_flow;
        public final static int fragment_mine_title;
        public final static int fragment_mine_usable_flow = 2131558516;
        /**
         * Starts eight grade_* blank finals from 2131558517 to 2131558524. The grade_strategy_*
         * constants after them carry on from 2131558525 to 2131558531.
         */
        public final static int grade_active;
        public final static int grade_first_evaluation;
        public final static int grade_lucky;
        public final static int grade_miner;
        public final static int grade_network;
        public final static int grade_phone;
        public final static int grade_sign_in;
        public final static int grade_sign_in_already;
        public final static int grade_strategy_answer1 = 2131558525;
        public final static int grade_strategy_answer2 = 2131558526;
        public final static int grade_strategy_answer3 = 2131558527;
        public final static int grade_strategy_question1 = 2131558528;
        public final static int grade_strategy_question2 = 2131558529;
        public final static int grade_strategy_question3 = 2131558530;
        public final static int grade_strategy_title = 2131558531;
        public final static int grade_title;
        public final static int grade_today_liveness_format;
        /**
         * Constant 2131558540, seven above grade_today_liveness_format at 2131558533. The three
         * home_page_*_title fields are listed in name order (one, three, two), so their values
         * 2131558540, 2131558541 and 2131558542 follow that order and not the counting order.
         */
        public final static int home_page_one_title = 2131558540;
        public final static int home_page_three_title = 2131558541;
        public final static int home_page_two_title = 2131558542;
        public final static int home_twice_back_exit;
        public final static int invite_bottom_hint = 2131558546;
        public final static int invite_create_code_failure;
        public final static int invite_exclusive_rights = 2131558548;
        public final static int invite_exclusive_rights_content = 2131558549;
        public final static int invite_mining_bonus = 2131558550;
        public final static int invite_qrcode_save = 2131558551;
        public final static int invite_qrcode_title = 2131558552;
        public final static int invite_rule_content_first = 2131558553;
        public final static int invite_rule_content_second = 2131558554;
        public final static int invite_rule_content_third = 2131558555;
        public final static int invite_rule_title = 2131558556;
        public final static int invite_save_code_failure;
        public final static int invite_save_code_succeed;
        public final static int invite_share_code_text;
        /**
         * String value 2131558568. IdRes.login_account is another field with the value 2131296558,
         * so an unqualified login_account cannot compile in code that imports both holders'
         * members.
         */
        public final static int login_account = 2131558568;
        public final static int login_change_password_failure;
        public final static int login_confirm = 2131558570;
        public final static int login_confirm_password = 2131558571;
        public final static int login_create_account;
        public final static int login_create_account_confirm;
        public final static int login_create_account_succeed;
        public final static int login_empty_private_key;
        public final static int login_enter;
        public final static int login_import;
        public final static int login_import_account_failure;
        public final static int login_import_account_succeed;
        /**
         * Constant 2131558580, placed after the blank finals that run from login_create_account at
         * 2131558572 to login_import_account_succeed at 2131558579.
         */
        public final static int login_import_private_key = 2131558580;
        public final static int login_input_password = 2131558581;
        public final static int login_invalid_inviter_account;
        public final static int login_invalid_password;
        public final static int login_inviter = 2131558584;
        public final static int login_inviter_account;
        public final static int login_mismatch_password;
        public final static int login_my_private_key = 2131558587;
        public final static int login_no_password;
        public final static int login_password = 2131558589;
        public final static int login_password_at_least_six;
        public final static int login_scan_failed;
        public final static int login_scan_succeed;
        public final static int login_show_password = 2131558593;
        /**
         * Starts twelve mine_* blank finals, from 2131558594 to mine_previous_hash at 2131558605.
         * notification_dig_flow follows at 2131558608, after a skip of two values.
         */
        public final static int mine_block_file_name;
        public final static int mine_block_hash;
        public final static int mine_block_info;
        public final static int mine_current_block_create_time;
        public final static int mine_current_block_index;
        public final static int mine_current_bonus_count;
        public final static int mine_current_hash;
        public final static int mine_current_task_count;
        public final static int mine_current_transactions_count;
        public final static int mine_failure_connect_server;
        public final static int mine_not_frozen_block;
        public final static int mine_previous_hash;
        public final static int notification_dig_flow;
        public final static int notification_reward_flow;
        /**
         * Constant 2131558610, one above the blank final notification_reward_flow at 2131558609.
         * The password and path_* constants continue by one to path_password_strike_through at
         * 2131558614.
         */
        public final static int password_toggle_content_description = 2131558610;
        public final static int path_password_eye = 2131558611;
        public final static int path_password_eye_mask_strike_through = 2131558612;
        public final static int path_password_eye_mask_visible = 2131558613;
        public final static int path_password_strike_through = 2131558614;
        public final static int qr_code_save = 2131558615;
        public final static int qr_get_account_failure;
        public final static int qr_save_code_path;
        public final static int qr_save_code_succeed;
        /**
         * Holds only the int identifier 2131558619 and no text. Whatever that resource contains is
         * looked up through this number elsewhere.
         */
        public final static int qrcode_download_url;
        public final static int record_dig;
        public final static int record_empty_data;
        public final static int record_income;
        public final static int record_income_expenditure_format;
        public final static int record_pay;
        public final static int record_payment;
        public final static int record_transfer;
        /**
         * Constant 2131558627, right after the seven record_* blank finals that run from
         * 2131558620 to 2131558626.
         */
        public final static int record_unpaid_account = 2131558627;
        public final static int scan_auto_create_account;
        public final static int scan_failure_scan_code;
        public final static int scan_gallery = 2131558630;
        public final static int scan_input_account_tip;
        public final static int scan_open_camera_failed;
        public final static int scan_qr_code;
        /**
         * Constant 2131558634. From here the setting_*_title and toggle-style entries are mostly
         * constants, and the failure and password messages among them are blank finals.
         */
        public final static int search_menu_title = 2131558634;
        public final static int setting_account_title = 2131558635;
        public final static int setting_advanced_title = 2131558636;
        public final static int setting_allow_mobile_dig = 2131558637;
        public final static int setting_backup_failed;
        public final static int setting_backup_key = 2131558639;
        public final static int setting_backup_private_key;
        public final static int setting_change_password;
        public final static int setting_copy_key_clipboard;
        public final static int setting_copy_private_key;
        public final static int setting_developer_model = 2131558644;
        public final static int setting_dig_title = 2131558645;
        public final static int setting_failure_get_private_key;
        public final static int setting_input_password;
        public final static int setting_invalid_old_password;
        public final static int setting_invalid_password;
        public final static int setting_notification = 2131558650;
        public final static int setting_open_develop_mode;
        public final static int setting_password_modify_succeed;
        public final static int setting_password_succeed_change;
        public final static int setting_screen_light = 2131558654;
        public final static int setting_security_code_error;
        public final static int setting_set_miner_count;
        public final static int setting_set_miner_count_content;
        public final static int setting_task_count = 2131558658;
        public final static int setting_voice_remind = 2131558659;
        /**
         * Set to 2131558663, five above setting_voice_remind at 2131558659. The splash_* strings
         * switch between the two forms up to splash_starting_load_remote_data at 2131558684.
         */
        public final static int splash_block_load_finish_rate;
        public final static int splash_create_account = 2131558664;
        public final static int splash_create_time;
        public final static int splash_discovery_proxy;
        public final static int splash_division;
        public final static int splash_last_block_index;
        public final static int splash_layout_error_tip1 = 2131558669;
        public final static int splash_layout_error_tip2 = 2131558670;
        public final static int splash_layout_request_last_block;
        public final static int splash_leadin_account = 2131558672;
        public final static int splash_load_cache_data;
        public final static int splash_load_remote_data;
        public final static int splash_load_routing_table;
        public final static int splash_loading_not_latest_index;
        public final static int splash_network_refresh = 2131558677;
        public final static int splash_permission_1;
        public final static int splash_permission_2;
        public final static int splash_permission_tips;
        public final static int splash_permission_title;
        public final static int splash_search_response;
        public final static int splash_start_search_node;
        public final static int splash_starting_load_remote_data;
        /**
         * Constant 2131558685, directly after splash_starting_load_remote_data at 2131558684.
         */
        public final static int status_bar_notification_info_overflow = 2131558685;
        /**
         * Starts five time_util_* blank finals, from 2131558686 to 2131558690. Because they are
         * not constants, code that switches on one of them must use if/else instead of case
         * labels.
         */
        public final static int time_util_day;
        public final static int time_util_hour;
        public final static int time_util_minute;
        public final static int time_util_second;
        public final static int time_util_unknown;
        /**
         * Constant 2131558694, four above time_util_unknown at 2131558690. The transfer_* fields
         * after it are blank finals, apart from transfer_confirm at 2131558698 and
         * transfer_out_amount at 2131558714.
         */
        public final static int transfer_all_balance = 2131558694;
        public final static int transfer_amount;
        public final static int transfer_can_not_transfer_self;
        public final static int transfer_change_amount;
        public final static int transfer_confirm = 2131558698;
        public final static int transfer_creating_transaction;
        public final static int transfer_failed_create_transaction;
        public final static int transfer_failure_get_account;
        public final static int transfer_failure_get_account_scan_right_code;
        public final static int transfer_forbidden_transaction;
        public final static int transfer_frozen_fund;
        public final static int transfer_id;
        public final static int transfer_input_password;
        public final static int transfer_insufficient_balance;
        public final static int transfer_invalid_address;
        public final static int transfer_invalid_amount;
        public final static int transfer_invalid_target_account;
        public final static int transfer_lock_amount;
        public final static int transfer_network_error;
        public final static int transfer_not_sufficient_funds;
        public final static int transfer_out_amount = 2131558714;
        public final static int transfer_poundage;
        public final static int transfer_server_error;
        public final static int transfer_submit_server;
        public final static int transfer_submitted_succeed;
        public final static int transfer_transaction_failure;
        public final static int transfer_usable_flow_format;
        public final static int transfer_wait_block_update;
        public final static int transfer_wait_block_update_positive;
        public final static int transfer_zero_amount;
        /**
         * Highest string value, 2131558728, five above transfer_zero_amount at 2131558723.
         */
        public final static int vpn_dig_tips;

        static {
            // Assigns all 182 string blank finals on the first read of any of them. A read of a
            // string constant alone, such as abc_search_hint, does not run this block.
            about_current_version = 2131558430;
            about_latest_version = 2131558432;
            about_unable_open_qq = 2131558434;
            about_upload_log_error = 2131558436;
            about_upload_log_file_size = 2131558437;
            about_upload_log_success = 2131558438;
            about_uploading_log = 2131558439;
            about_whether_upload_log = 2131558440;
            app_choose_loading = 2131558441;
            app_update_download_failed = 2131558443;
            app_update_error = 2131558444;
            app_update_file_damaged = 2131558445;
            dialog_access_request = 2131558452;
            dialog_access_request_failed = 2131558453;
            dialog_negative = 2131558458;
            dialog_negative_not = 2131558459;
            dialog_not_transfer_self_positive = 2131558461;
            dialog_positive = 2131558464;
            dialog_positive_ok = 2131558465;
            dialog_single_positive = 2131558467;
            dig_break_mining = 2131558469;
            dig_cannot_stop_vpn = 2131558470;
            dig_flow_format = 2131558472;
            dig_flow_format_release = 2131558473;
            dig_index_format = 2131558474;
            dig_mining = 2131558475;
            dig_mining_stop = 2131558476;
            dig_network_error = 2131558477;
            dig_network_unavailable = 2131558478;
            dig_not_connect_index_error = 2131558480;
            dig_not_connect_loading = 2131558481;
            dig_not_connect_refresh_failed = 2131558482;
            dig_not_connect_refresh_failed_vpn = 2131558483;
            dig_not_connect_refresh_success = 2131558484;
            dig_stop_mining = 2131558486;
            dig_task_info_hit_format = 2131558487;
            dig_task_info_name_format = 2131558488;
            dig_task_info_node_format = 2131558489;
            dig_task_info_return_format = 2131558490;
            dig_task_info_time_format = 2131558491;
            dig_time_format = 2131558492;
            dig_vpn_tips_content = 2131558493;
            dig_wait_block_update = 2131558494;
            dig_wait_mining_task = 2131558495;
            error_dialog_feedback = 2131558499;
            error_dialog_thanks_feedback = 2131558500;
            fragment_dig_invite = 2131558504;
            fragment_dig_start = 2131558505;
            fragment_dig_stop = 2131558506;
            fragment_mine_about = 2131558507;
            fragment_mine_flow_account = 2131558509;
            fragment_mine_lock_flow_format = 2131558512;
            fragment_mine_setting = 2131558513;
            fragment_mine_share_flow = 2131558514;
            fragment_mine_title = 2131558515;
            grade_active = 2131558517;
            grade_first_evaluation = 2131558518;
            grade_lucky = 2131558519;
            grade_miner = 2131558520;
            grade_network = 2131558521;
            grade_phone = 2131558522;
            grade_sign_in = 2131558523;
            grade_sign_in_already = 2131558524;
            grade_title = 2131558532;
            grade_today_liveness_format = 2131558533;
            home_twice_back_exit = 2131558543;
            invite_create_code_failure = 2131558547;
            invite_save_code_failure = 2131558557;
            invite_save_code_succeed = 2131558558;
            invite_share_code_text = 2131558559;
            login_change_password_failure = 2131558569;
            login_create_account = 2131558572;
            login_create_account_confirm = 2131558573;
            login_create_account_succeed = 2131558574;
            login_empty_private_key = 2131558575;
            login_enter = 2131558576;
            login_import = 2131558577;
            login_import_account_failure = 2131558578;
            login_import_account_succeed = 2131558579;
            login_invalid_inviter_account = 2131558582;
            login_invalid_password = 2131558583;
            login_inviter_account = 2131558585;
            login_mismatch_password = 2131558586;
            login_no_password = 2131558588;
            login_password_at_least_six = 2131558590;
            login_scan_failed = 2131558591;
            login_scan_succeed = 2131558592;
            mine_block_file_name = 2131558594;
            mine_block_hash = 2131558595;
            mine_block_info = 2131558596;
            mine_current_block_create_time = 2131558597;
            mine_current_block_index = 2131558598;
            mine_current_bonus_count = 2131558599;
            mine_current_hash = 2131558600;
            mine_current_task_count = 2131558601;
            mine_current_transactions_count = 2131558602;
            mine_failure_connect_server = 2131558603;
            mine_not_frozen_block = 2131558604;
            mine_previous_hash = 2131558605;
            notification_dig_flow = 2131558608;
            notification_reward_flow = 2131558609;
            qr_get_account_failure = 2131558616;
            qr_save_code_path = 2131558617;
            qr_save_code_succeed = 2131558618;
            qrcode_download_url = 2131558619;
            record_dig = 2131558620;
            record_empty_data = 2131558621;
            record_income = 2131558622;
            record_income_expenditure_format = 2131558623;
            record_pay = 2131558624;
            record_payment = 2131558625;
            record_transfer = 2131558626;
            scan_auto_create_account = 2131558628;
            scan_failure_scan_code = 2131558629;
            scan_input_account_tip = 2131558631;
            scan_open_camera_failed = 2131558632;
            scan_qr_code = 2131558633;
            setting_backup_failed = 2131558638;
            setting_backup_private_key = 2131558640;
            setting_change_password = 2131558641;
            setting_copy_key_clipboard = 2131558642;
            setting_copy_private_key = 2131558643;
            setting_failure_get_private_key = 2131558646;
            setting_input_password = 2131558647;
            setting_invalid_old_password = 2131558648;
            setting_invalid_password = 2131558649;
            setting_open_develop_mode = 2131558651;
            setting_password_modify_succeed = 2131558652;
            setting_password_succeed_change = 2131558653;
            setting_security_code_error = 2131558655;
            setting_set_miner_count = 2131558656;
            setting_set_miner_count_content = 2131558657;
            splash_block_load_finish_rate = 2131558663;
            splash_create_time = 2131558665;
            splash_discovery_proxy = 2131558666;
            splash_division = 2131558667;
            splash_last_block_index = 2131558668;
            splash_layout_request_last_block = 2131558671;
            splash_load_cache_data = 2131558673;
            splash_load_remote_data = 2131558674;
            splash_load_routing_table = 2131558675;
            splash_loading_not_latest_index = 2131558676;
            splash_permission_1 = 2131558678;
            splash_permission_2 = 2131558679;
            splash_permission_tips = 2131558680;
            splash_permission_title = 2131558681;
            splash_search_response = 2131558682;
            splash_start_search_node = 2131558683;
            splash_starting_load_remote_data = 2131558684;
            time_util_day = 2131558686;
            time_util_hour = 2131558687;
            time_util_minute = 2131558688;
            time_util_second = 2131558689;
            time_util_unknown = 2131558690;
            transfer_amount = 2131558695;
            transfer_can_not_transfer_self = 2131558696;
            transfer_change_amount = 2131558697;
            transfer_creating_transaction = 2131558699;
            transfer_failed_create_transaction = 2131558700;
            transfer_failure_get_account = 2131558701;
            transfer_failure_get_account_scan_right_code = 2131558702;
            transfer_forbidden_transaction = 2131558703;
            transfer_frozen_fund = 2131558704;
            transfer_id = 2131558705;
            transfer_input_password = 2131558706;
            transfer_insufficient_balance = 2131558707;
            transfer_invalid_address = 2131558708;
            transfer_invalid_amount = 2131558709;
            transfer_invalid_target_account = 2131558710;
            transfer_lock_amount = 2131558711;
            transfer_network_error = 2131558712;
            transfer_not_sufficient_funds = 2131558713;
            transfer_poundage = 2131558715;
            transfer_server_error = 2131558716;
            transfer_submit_server = 2131558717;
            transfer_submitted_succeed = 2131558718;
            transfer_transaction_failure = 2131558719;
            transfer_usable_flow_format = 2131558720;
            transfer_wait_block_update = 2131558721;
            transfer_wait_block_update_positive = 2131558722;
            transfer_zero_amount = 2131558723;
            // Last string assignment. StringRes is initialized once this line finishes.
            vpn_dig_tips = 2131558728;
        }
    }

    /**
     * View identifiers, from 2131296262 up to 2131296802. The static block assigns 218 blank
     * finals, and the other fields are constants. Several names here match layout or string names
     * in other holders while holding different numbers.
     */
    public static final class IdRes {
        public final static int about_apply_qq_group_linear;
        public final static int about_apply_qq_group_text;
        public final static int about_check_update_re;
        public final static int about_feedback_button;
        /**
         * Constant 2131296266, placed between the blank finals about_check_update_re at 2131296264
         * and about_update_version_text at 2131296267.
         */
        public final static int about_update_right = 2131296266;
        public final static int about_update_version_text;
        public final static int about_upload_log_button;
        /**
         * Starts a run of constants from 2131296269 to activity_chooser_view_content at
         * 2131296288, counting up by one.
         */
        public final static int action0 = 2131296269;
        public final static int action_bar = 2131296270;
        public final static int action_bar_activity_content = 2131296271;
        public final static int action_bar_container = 2131296272;
        public final static int action_bar_root = 2131296273;
        public final static int action_bar_spinner = 2131296274;
        public final static int action_bar_subtitle = 2131296275;
        public final static int action_bar_title = 2131296276;
        public final static int action_container = 2131296277;
        public final static int action_context_bar = 2131296278;
        public final static int action_divider = 2131296279;
        public final static int action_image = 2131296280;
        public final static int action_menu_divider = 2131296281;
        public final static int action_menu_presenter = 2131296282;
        public final static int action_mode_bar = 2131296283;
        public final static int action_mode_bar_stub = 2131296284;
        public final static int action_mode_close_button = 2131296285;
        public final static int action_text = 2131296286;
        public final static int actions = 2131296287;
        public final static int activity_chooser_view_content = 2131296288;
        /**
         * Starts four activity_toolbar* blank finals, 2131296289 to 2131296293.
         * activity_toolbar_node_update, a constant 2131296292, sits inside that run.
         */
        public final static int activity_toolbar;
        public final static int activity_toolbar_back_content;
        public final static int activity_toolbar_new;
        public final static int activity_toolbar_node_update = 2131296292;
        public final static int activity_toolbar_title;
        public final static int add = 2131296294;
        /**
         * View value 2131296295, set in the static block. DrawableRes.airport_3 is a separate
         * drawable, valued 2131230809.
         */
        public final static int airport;
        public final static int alertTitle = 2131296296;
        public final static int async = 2131296299;
        public final static int auto = 2131296300;
        public final static int barrier = 2131296301;
        public final static int bgaqrcode_camera_preview = 2131296303;
        public final static int blocking = 2131296304;
        public final static int bottom = 2131296305;
        public final static int bt_start_task;
        public final static int buttonPanel = 2131296310;
        public final static int cancel_action = 2131296311;
        public final static int center = 2131296312;
        public final static int chains = 2131296315;
        public final static int checkbox = 2131296316;
        public final static int chronometer = 2131296317;
        /**
         * Set to 2131296321. The constants just around it, chronometer at 2131296317 and
         * contentPanel at 2131296322, leave a gap of three values below this field.
         */
        public final static int container;
        public final static int contentPanel = 2131296322;
        public final static int coordinator = 2131296323;
        public final static int custom = 2131296325;
        public final static int customPanel = 2131296326;
        public final static int decor_content_parent = 2131296327;
        public final static int default_activity_button = 2131296328;
        public final static int design_bottom_sheet = 2131296329;
        /**
         * View value 2131296330. LayoutRes has a field with the same name and the value
         * 2131427381. Mixing the two up gives a number from the other holder's band.
         */
        public final static int design_menu_item_action_area = 2131296330;
        public final static int design_menu_item_action_area_stub = 2131296331;
        public final static int design_menu_item_text = 2131296332;
        public final static int design_navigation_view = 2131296333;
        public final static int dialog_btn = 2131296335;
        public final static int dialog_cancel = 2131296336;
        public final static int dialog_confirm = 2131296337;
        public final static int dialog_content = 2131296338;
        public final static int dialog_date_picker_divider = 2131296339;
        public final static int dialog_date_picker_line = 2131296340;
        public final static int dialog_date_picker_negative_button;
        public final static int dialog_date_picker_positive_button;
        public final static int dialog_guide_btn = 2131296343;
        public final static int dialog_guide_dig = 2131296344;
        public final static int dialog_guide_fonts = 2131296345;
        public final static int dialog_guide_insert = 2131296346;
        public final static int dialog_guide_line = 2131296347;
        /**
         * Starts a run of blank finals for the hint and lock-flow dialogs, 2131296348 to
         * 2131296353. dialog_lock_flow_title, a constant 2131296354, ends the run.
         */
        public final static int dialog_hint_confirm_button;
        public final static int dialog_hint_message_text;
        public final static int dialog_hint_title_text;
        public final static int dialog_lock_flow_button;
        public final static int dialog_lock_flow_content_text;
        public final static int dialog_lock_flow_question;
        public final static int dialog_lock_flow_title = 2131296354;
        public final static int dialog_month_picker;
        public final static int dialog_password_confirm_edit;
        public final static int dialog_password_confirm_title = 2131296359;
        public final static int dialog_password_display_check;
        public final static int dialog_password_divider = 2131296361;
        /**
         * Constant 2131296362. StringRes.dialog_password_hint has the same name with the value
         * 2131558463. Which one a call site gets depends only on the holder named there.
         */
        public final static int dialog_password_hint = 2131296362;
        public final static int dialog_password_input_check;
        public final static int dialog_password_input_divider = 2131296364;
        public final static int dialog_password_input_edit;
        public final static int dialog_password_input_line = 2131296366;
        public final static int dialog_password_input_negative_button;
        public final static int dialog_password_input_positive_button;
        public final static int dialog_password_input_title_text;
        public final static int dialog_password_line = 2131296370;
        public final static int dialog_password_negative_button;
        public final static int dialog_password_new_edit;
        public final static int dialog_password_new_title = 2131296373;
        public final static int dialog_password_old_edit;
        public final static int dialog_password_old_title;
        public final static int dialog_password_positive_button;
        public final static int dialog_password_title;
        /**
         * Starts six dialog_progress_* blank finals, 2131296378 to 2131296383, with no constant
         * between them.
         */
        public final static int dialog_progress_bar;
        public final static int dialog_progress_horizontal_bar;
        public final static int dialog_progress_horizontal_percent_text;
        public final static int dialog_progress_horizontal_size_text;
        public final static int dialog_progress_horizontal_title_text;
        public final static int dialog_progress_title_text;
        public final static int dialog_seek_bar;
        public final static int dialog_seek_content_text;
        public final static int dialog_seek_divider = 2131296386;
        public final static int dialog_seek_line = 2131296387;
        public final static int dialog_seek_negative_button;
        public final static int dialog_seek_positive_button;
        public final static int dialog_seek_title_text;
        public final static int dialog_title = 2131296391;
        public final static int dialog_universal_divider = 2131296392;
        public final static int dialog_universal_line = 2131296393;
        public final static int dialog_universal_message_text;
        public final static int dialog_universal_negative_button;
        public final static int dialog_universal_positive_button;
        public final static int dialog_universal_title_text;
        public final static int dialog_year_picker;
        /**
         * dig_refresh and dig_scroll are blank finals 2131296399 and 2131296400, right before the
         * constant dimensions at 2131296401.
         */
        public final static int dig_refresh;
        public final static int dig_scroll;
        public final static int dimensions = 2131296401;
        public final static int direct = 2131296402;
        public final static int edit_query = 2131296404;
        public final static int end = 2131296405;
        public final static int end_padder = 2131296406;
        public final static int error_dialog_copy;
        public final static int error_dialog_exit;
        public final static int expand_activities_button = 2131296413;
        public final static int expanded_menu = 2131296414;
        public final static int fill = 2131296417;
        public final static int fixed = 2131296420;
        public final static int forever = 2131296423;
        /**
         * Starts nine fragment_dig_* blank finals, from 2131296424 to fragment_dig_time_text at
         * 2131296432. fragment_mine_about_icon, the constant after them, is 2131296433.
         */
        public final static int fragment_dig_flow_text;
        public final static int fragment_dig_grade_text;
        public final static int fragment_dig_index_text;
        public final static int fragment_dig_invite_button;
        public final static int fragment_dig_not_connected;
        public final static int fragment_dig_random_view;
        public final static int fragment_dig_start_button;
        public final static int fragment_dig_task_list;
        public final static int fragment_dig_time_text;
        public final static int fragment_mine_about_icon = 2131296433;
        public final static int fragment_mine_about_re;
        public final static int fragment_mine_block_index_linear;
        public final static int fragment_mine_block_index_text;
        public final static int fragment_mine_block_index_title = 2131296437;
        public final static int fragment_mine_bottom_background = 2131296438;
        public final static int fragment_mine_flow_account_icon = 2131296439;
        public final static int fragment_mine_flow_account_re;
        public final static int fragment_mine_flow_share_icon = 2131296441;
        public final static int fragment_mine_flow_share_re;
        public final static int fragment_mine_icon_image;
        public final static int fragment_mine_id_text;
        /**
         * Constant 2131296445. The next field, fragment_mine_invite_banner_image, is a blank final
         * 2131296446. Reading the first field leaves IdRes uninitialized, while reading the second
         * initializes it.
         */
        public final static int fragment_mine_invite_banner = 2131296445;
        public final static int fragment_mine_invite_banner_image;
        public final static int fragment_mine_key_text;
        public final static int fragment_mine_level_text;
        public final static int fragment_mine_lock_flow_linear;
        public final static int fragment_mine_lock_flow_text;
        public final static int fragment_mine_lock_flow_title = 2131296451;
        public final static int fragment_mine_scroll;
        public final static int fragment_mine_setting_icon = 2131296453;
        public final static int fragment_mine_setting_re;
        public final static int fragment_mine_title_text = 2131296455;
        public final static int fragment_mine_usable_flow_linear;
        public final static int fragment_mine_usable_flow_text;
        public final static int fragment_mine_usable_flow_title = 2131296458;
        public final static int fragment_mine_white_background = 2131296459;
        /**
         * Starts three blank finals, 2131296460 to 2131296462. ghost_view, the constant
         * 2131296463, follows them.
         */
        public final static int fragment_right_thread_pool_status;
        public final static int fragment_toolbar;
        public final static int fragment_toolbar_title;
        public final static int ghost_view = 2131296463;
        public final static int gone = 2131296464;
        public final static int grade_liveness_card = 2131296465;
        public final static int grade_liveness_line = 2131296466;
        public final static int grade_liveness_signin;
        public final static int grade_liveness_text;
        public final static int grade_radar;
        public final static int grade_sign_in_button;
        /**
         * grade_strategy_* view constants run from 2131296471 to 2131296479. They sit just after
         * the blank final grade_sign_in_button at 2131296470.
         */
        public final static int grade_strategy_answer1_text = 2131296471;
        public final static int grade_strategy_answer2_text = 2131296472;
        public final static int grade_strategy_answer3_text = 2131296473;
        public final static int grade_strategy_line1 = 2131296474;
        public final static int grade_strategy_line2 = 2131296475;
        public final static int grade_strategy_question1_text = 2131296476;
        public final static int grade_strategy_question2_text = 2131296477;
        public final static int grade_strategy_question3_text = 2131296478;
        public final static int grade_strategy_title_text = 2131296479;
        public final static int grade_toolbar;
        public final static int grade_toolbar_back_content;
        public final static int grade_toolbar_title;
        public final static int home = 2131296484;
        public final static int home_space_line;
        public final static int icon = 2131296488;
        public final static int icon_group = 2131296489;
        public final static int image = 2131296491;
        public final static int info = 2131296492;
        public final static int inside = 2131296493;
        public final static int invisible = 2131296494;
        public final static int invite_qrcode_background = 2131296495;
        public final static int invite_qrcode_hit = 2131296496;
        public final static int invite_qrcode_image;
        public final static int invite_qrcode_save_text;
        public final static int invite_qrcode_title = 2131296499;
        public final static int invite_rule_dig_title = 2131296500;
        public final static int invite_rule_first = 2131296501;
        public final static int invite_rule_second = 2131296502;
        public final static int invite_rule_third = 2131296503;
        public final static int invite_rule_title = 2131296504;
        public final static int invite_rule_vpn_content = 2131296505;
        public final static int invite_rule_vpn_title = 2131296506;
        /**
         * Starts four invite_toolbar* blank finals, 2131296507 to 2131296510. italic, the constant
         * after them, is 2131296511.
         */
        public final static int invite_toolbar;
        public final static int invite_toolbar_back_content;
        public final static int invite_toolbar_share_image;
        public final static int invite_toolbar_title;
        public final static int italic = 2131296511;
        public final static int item_dig_info_details_image = 2131296512;
        public final static int item_dig_info_hit_text;
        public final static int item_dig_info_icon_image = 2131296514;
        public final static int item_dig_info_name_text;
        public final static int item_dig_info_node_text;
        public final static int item_dig_info_return_text;
        public final static int item_dig_info_time_text;
        public final static int item_dig_jewel_flow_text;
        public final static int item_dig_jewel_image;
        /**
         * Starts the item_record_* view fields. All of them are blank finals from 2131296521 to
         * 2131296533, except item_record_file, a constant 2131296523.
         */
        public final static int item_record_count;
        public final static int item_record_divider;
        public final static int item_record_file = 2131296523;
        public final static int item_record_flow;
        public final static int item_record_info_time;
        public final static int item_record_right;
        public final static int item_record_state;
        public final static int item_record_time;
        public final static int item_record_torrent_name;
        public final static int item_record_torrent_size;
        public final static int item_record_transaction_flow;
        public final static int item_record_transaction_index;
        public final static int item_record_transaction_time;
        public final static int item_touch_helper_previous_elevation = 2131296534;
        public final static int iv_arrow_right3;
        public final static int largeLabel = 2131296537;
        public final static int left = 2131296538;
        public final static int line1 = 2131296539;
        public final static int line3 = 2131296540;
        public final static int listMode = 2131296541;
        public final static int list_item = 2131296542;
        public final static int ll_head = 2131296543;
        public final static int ll_head1 = 2131296544;
        public final static int ll_head2 = 2131296545;
        /**
         * Set to 2131296548, three above the constant ll_head2 at 2131296545. It begins the long
         * run of loading_* and login_* blank finals that lasts to 2131296575.
         */
        public final static int ll_root;
        public final static int loading_btn;
        public final static int loading_info;
        public final static int loading_net_tip1;
        public final static int loading_net_tip2;
        public final static int loading_num;
        public final static int loading_progressbar;
        public final static int loading_rate;
        /**
         * View value 2131296558, while StringRes.login_account holds 2131558568. Along with
         * login_password and login_confirm_password, it is one of several login names defined in
         * both holders.
         */
        public final static int login_account;
        public final static int login_account_level;
        public final static int login_account_title;
        public final static int login_button;
        public final static int login_check_password;
        public final static int login_confirm_password;
        public final static int login_divide_1;
        public final static int login_divide_2;
        public final static int login_invite_account_level;
        public final static int login_invite_account_rl;
        public final static int login_key;
        public final static int login_key_title;
        public final static int login_password;
        public final static int login_password_show;
        public final static int login_password_show_check;
        public final static int login_private_key;
        public final static int login_private_key_title;
        public final static int login_scan_input_image;
        public final static int masked = 2131296577;
        public final static int media_actions = 2131296578;
        public final static int message = 2131296579;
        public final static int mini = 2131296581;
        public final static int multiply = 2131296582;
        public final static int navigation_header_container = 2131296583;
        public final static int no = 2131296585;
        public final static int none = 2131296586;
        public final static int normal = 2131296587;
        public final static int not_connected_hit_image;
        public final static int not_connected_hit_linear = 2131296589;
        public final static int not_connected_hit_text;
        public final static int notification_background = 2131296591;
        public final static int notification_dig_flow_text = 2131296592;
        public final static int notification_digging_text = 2131296593;
        public final static int notification_flow_re = 2131296594;
        public final static int notification_icon_image = 2131296595;
        public final static int notification_main_column = 2131296596;
        public final static int notification_main_column_container = 2131296597;
        public final static int notification_name_text = 2131296598;
        public final static int notification_reward_flow_text = 2131296599;
        public final static int notification_time_text = 2131296600;
        public final static int notification_title_re = 2131296601;
        public final static int np_task_num_picker = 2131296602;
        public final static int packed = 2131296603;
        public final static int parallax = 2131296604;
        public final static int parent = 2131296605;
        public final static int parentPanel = 2131296606;
        public final static int parent_matrix = 2131296607;
        public final static int percent = 2131296608;
        public final static int pin = 2131296609;
        public final static int priv_key = 2131296610;
        public final static int progress_circular = 2131296611;
        public final static int progress_horizontal = 2131296612;
        /**
         * Set to 2131296613, one above the constant progress_horizontal at 2131296612. The blank
         * finals after it run to qrcode_re at 2131296618.
         */
        public final static int progressbar;
        public final static int purchase_alipay_button;
        public final static int purchase_google_pay_button;
        public final static int qrcode_preview_image;
        public final static int qrcode_preview_save_button;
        public final static int qrcode_re;
        public final static int radio = 2131296619;
        /**
         * rb_dug, rb_person and rb_vpn are blank finals 2131296620 to 2131296622. The constant
         * radio at 2131296619 comes right before them.
         */
        public final static int rb_dug;
        public final static int rb_person;
        public final static int rb_vpn;
        public final static int record_balance_icon_image = 2131296623;
        public final static int record_balance_re;
        public final static int record_balance_right_image = 2131296625;
        public final static int record_calendar_image;
        public final static int record_content_lin = 2131296627;
        public final static int record_date_text;
        public final static int record_details_flow_text;
        public final static int record_details_icon_image;
        public final static int record_details_source_text;
        public final static int record_details_time_text;
        public final static int record_details_title_text;
        public final static int record_flow_count;
        public final static int record_flow_count_title;
        public final static int record_income_expenditure_text;
        public final static int record_invite_count;
        public final static int record_invite_count_linear;
        public final static int record_invite_count_title;
        /**
         * record_list and record_list_view are different fields, 2131296640 and 2131296641. Both
         * are blank finals, so they cannot serve as case labels in a switch over view ids.
         */
        public final static int record_list;
        public final static int record_list_view;
        public final static int record_space = 2131296642;
        public final static int record_toolbar;
        public final static int record_toolbar_title;
        public final static int record_torrent_count;
        public final static int record_torrent_count_title;
        public final static int rg_home;
        public final static int right = 2131296649;
        public final static int right_icon = 2131296650;
        public final static int right_side = 2131296651;
        /**
         * Starts rl_question1 to rl_question3, blank finals 2131296653 to 2131296655. rl_record
         * follows as a constant 2131296656.
         */
        public final static int rl_question1;
        public final static int rl_question2;
        public final static int rl_question3;
        public final static int rl_record = 2131296656;
        public final static int save_image_matrix = 2131296658;
        public final static int save_non_transition_alpha = 2131296659;
        public final static int save_scale_type = 2131296660;
        public final static int scan_toolbar;
        public final static int scan_toolbar_album;
        public final static int scan_toolbar_title;
        public final static int scan_zxing;
        public final static int screen = 2131296666;
        public final static int scrollIndicatorDown = 2131296668;
        public final static int scrollIndicatorUp = 2131296669;
        public final static int scrollView = 2131296670;
        public final static int scrollable = 2131296671;
        public final static int search_badge = 2131296672;
        public final static int search_bar = 2131296673;
        public final static int search_button = 2131296674;
        public final static int search_close_btn = 2131296675;
        public final static int search_edit_frame = 2131296676;
        public final static int search_go_btn = 2131296677;
        public final static int search_mag_icon = 2131296678;
        public final static int search_plate = 2131296679;
        public final static int search_src_text = 2131296680;
        public final static int search_voice_btn = 2131296681;
        public final static int select_dialog_listview = 2131296682;
        public final static int setting_account_background = 2131296683;
        public final static int setting_account_linear = 2131296684;
        /**
         * View value 2131296685. StringRes.setting_account_title is 2131558635.
         * setting_advanced_title and setting_dig_title appear in both holders in the same way.
         */
        public final static int setting_account_title = 2131296685;
        public final static int setting_advanced_linear = 2131296686;
        public final static int setting_advanced_title = 2131296687;
        /**
         * Starts the setting_* switches and buttons, blank finals 2131296688 to 2131296691.
         * setting_dig_background, a constant 2131296692, follows.
         */
        public final static int setting_allow_mobile_dig_switch;
        public final static int setting_backup_key_button;
        public final static int setting_change_password_button;
        public final static int setting_developer_model_switch;
        public final static int setting_dig_background = 2131296692;
        public final static int setting_dig_linear = 2131296693;
        public final static int setting_dig_title = 2131296694;
        public final static int setting_notification_switch;
        public final static int setting_screen_light_switch;
        public final static int setting_task_count_button;
        public final static int setting_top_background = 2131296698;
        public final static int setting_voice_remind_switch;
        public final static int shortcut = 2131296700;
        public final static int smallLabel = 2131296704;
        public final static int snackbar_action = 2131296705;
        public final static int snackbar_text = 2131296706;
        public final static int spacer = 2131296709;
        /**
         * Starts seven splash_* blank finals, 2131296710 to 2131296716, ending just below the
         * constant split_action_bar at 2131296717.
         */
        public final static int splash_block_time;
        public final static int splash_button_linear;
        public final static int splash_invite;
        public final static int splash_leadin;
        public final static int splash_loading_num;
        public final static int splash_net_error;
        public final static int splash_state_linear;
        public final static int split_action_bar = 2131296717;
        public final static int spread = 2131296718;
        public final static int spread_inside = 2131296719;
        public final static int src_atop = 2131296720;
        public final static int src_in = 2131296721;
        public final static int src_over = 2131296722;
        public final static int standard = 2131296723;
        public final static int start = 2131296724;
        public final static int status_bar_latest_event_content = 2131296725;
        /**
         * Named as it stands, stl_taskList, set to 2131296726. It is the only blank final between
         * start at 2131296724 and submenuarrow at 2131296727.
         */
        public final static int stl_taskList;
        public final static int submenuarrow = 2131296727;
        public final static int submit_area = 2131296728;
        public final static int tabMode = 2131296729;
        public final static int tag_transition_group = 2131296730;
        public final static int text = 2131296731;
        public final static int text2 = 2131296732;
        public final static int textSpacerNoButtons = 2131296733;
        public final static int textSpacerNoTitle = 2131296734;
        public final static int text_input_password_toggle = 2131296735;
        public final static int textinput_counter = 2131296736;
        public final static int textinput_error = 2131296737;
        public final static int time = 2131296738;
        public final static int title = 2131296739;
        public final static int titleDividerNoCustom = 2131296740;
        public final static int title_template = 2131296741;
        public final static int toast_universal_message_text;
        public final static int top = 2131296746;
        public final static int topPanel = 2131296747;
        public final static int touch_outside = 2131296748;
        public final static int transfer_account_edit;
        public final static int transfer_account_title_text = 2131296750;
        public final static int transfer_all_flow_text;
        public final static int transfer_amount_edit;
        public final static int transfer_amount_title_text = 2131296753;
        public final static int transfer_amount_unit_spinner;
        public final static int transfer_confirm_button;
        public final static int transfer_scan_input_image;
        public final static int transfer_usable_flow_text;
        public final static int transition_current_scene = 2131296758;
        public final static int transition_layout_save = 2131296759;
        public final static int transition_position = 2131296760;
        public final static int transition_scene_layoutid_cache = 2131296761;
        public final static int transition_transform = 2131296762;
        /**
         * tv_TasksTime sorts before tv_answer1 because uppercase letters come before lowercase in
         * character order. Its value, 2131296763, is one below tv_answer1 at 2131296764.
         */
        public final static int tv_TasksTime;
        public final static int tv_answer1;
        public final static int tv_answer2;
        public final static int tv_answer3;
        public final static int tv_blockIndex;
        public final static int tv_finding_hash_task;
        public final static int tv_node_state_task;
        /**
         * Constant 2131296779, while tv_answer1 is a blank final 2131296764. Question fields
         * compile to literals and answer fields load IdRes, though they are used in pairs.
         */
        public final static int tv_question1 = 2131296779;
        public final static int tv_question2 = 2131296780;
        public final static int tv_question3 = 2131296781;
        public final static int tv_reward_info;
        public final static int tv_task_info;
        public final static int uniform = 2131296791;
        public final static int up = 2131296792;
        public final static int view_offset_helper = 2131296794;
        public final static int visible = 2131296795;
        public final static int vp_home_activity;
        public final static int vpn_arrow_right2;
        public final static int vpn_arrow_right4;
        public final static int wrap = 2131296800;
        public final static int wrap_content = 2131296801;
        /**
         * Highest view value, 2131296802, and the last field of the view holder.
         */
        public final static int yes = 2131296802;

        static {
            // Assigns all 218 view blank finals once, the first time one of them is read. Reading
            // a view constant such as action_bar does not run this block.
            about_apply_qq_group_linear = 2131296262;
            about_apply_qq_group_text = 2131296263;
            about_check_update_re = 2131296264;
            about_feedback_button = 2131296265;
            about_update_version_text = 2131296267;
            about_upload_log_button = 2131296268;
            activity_toolbar = 2131296289;
            activity_toolbar_back_content = 2131296290;
            activity_toolbar_new = 2131296291;
            activity_toolbar_title = 2131296293;
            airport = 2131296295;
            bt_start_task = 2131296306;
            container = 2131296321;
            dialog_date_picker_negative_button = 2131296341;
            dialog_date_picker_positive_button = 2131296342;
            dialog_hint_confirm_button = 2131296348;
            dialog_hint_message_text = 2131296349;
            dialog_hint_title_text = 2131296350;
            dialog_lock_flow_button = 2131296351;
            dialog_lock_flow_content_text = 2131296352;
            dialog_lock_flow_question = 2131296353;
            dialog_month_picker = 2131296355;
            dialog_password_confirm_edit = 2131296358;
            dialog_password_display_check = 2131296360;
            dialog_password_input_check = 2131296363;
            dialog_password_input_edit = 2131296365;
            dialog_password_input_negative_button = 2131296367;
            dialog_password_input_positive_button = 2131296368;
            dialog_password_input_title_text = 2131296369;
            dialog_password_negative_button = 2131296371;
            dialog_password_new_edit = 2131296372;
            dialog_password_old_edit = 2131296374;
            dialog_password_old_title = 2131296375;
            dialog_password_positive_button = 2131296376;
            dialog_password_title = 2131296377;
            dialog_progress_bar = 2131296378;
            dialog_progress_horizontal_bar = 2131296379;
            dialog_progress_horizontal_percent_text = 2131296380;
            dialog_progress_horizontal_size_text = 2131296381;
            dialog_progress_horizontal_title_text = 2131296382;
            dialog_progress_title_text = 2131296383;
            dialog_seek_bar = 2131296384;
            dialog_seek_content_text = 2131296385;
            dialog_seek_negative_button = 2131296388;
            dialog_seek_positive_button = 2131296389;
            dialog_seek_title_text = 2131296390;
            dialog_universal_message_text = 2131296394;
            dialog_universal_negative_button = 2131296395;
            dialog_universal_positive_button = 2131296396;
            dialog_universal_title_text = 2131296397;
            dialog_year_picker = 2131296398;
            dig_refresh = 2131296399;
            dig_scroll = 2131296400;
            error_dialog_copy = 2131296409;
            error_dialog_exit = 2131296410;
            fragment_dig_flow_text = 2131296424;
            fragment_dig_grade_text = 2131296425;
            fragment_dig_index_text = 2131296426;
            fragment_dig_invite_button = 2131296427;
            fragment_dig_not_connected = 2131296428;
            fragment_dig_random_view = 2131296429;
            fragment_dig_start_button = 2131296430;
            fragment_dig_task_list = 2131296431;
            fragment_dig_time_text = 2131296432;
            fragment_mine_about_re = 2131296434;
            fragment_mine_block_index_linear = 2131296435;
            fragment_mine_block_index_text = 2131296436;
            fragment_mine_flow_account_re = 2131296440;
            fragment_mine_flow_share_re = 2131296442;
            fragment_mine_icon_image = 2131296443;
            fragment_mine_id_text = 2131296444;
            fragment_mine_invite_banner_image = 2131296446;
            fragment_mine_key_text = 2131296447;
            fragment_mine_level_text = 2131296448;
            fragment_mine_lock_flow_linear = 2131296449;
            fragment_mine_lock_flow_text = 2131296450;
            fragment_mine_scroll = 2131296452;
            fragment_mine_setting_re = 2131296454;
            fragment_mine_usable_flow_linear = 2131296456;
            fragment_mine_usable_flow_text = 2131296457;
            fragment_right_thread_pool_status = 2131296460;
            fragment_toolbar = 2131296461;
            fragment_toolbar_title = 2131296462;
            grade_liveness_signin = 2131296467;
            grade_liveness_text = 2131296468;
            grade_radar = 2131296469;
            grade_sign_in_button = 2131296470;
            grade_toolbar = 2131296480;
            grade_toolbar_back_content = 2131296481;
            grade_toolbar_title = 2131296482;
            home_space_line = 2131296486;
            invite_qrcode_image = 2131296497;
            invite_qrcode_save_text = 2131296498;
            invite_toolbar = 2131296507;
            invite_toolbar_back_content = 2131296508;
            invite_toolbar_share_image = 2131296509;
            invite_toolbar_title = 2131296510;
            item_dig_info_hit_text = 2131296513;
            item_dig_info_name_text = 2131296515;
            item_dig_info_node_text = 2131296516;
            item_dig_info_return_text = 2131296517;
            item_dig_info_time_text = 2131296518;
            item_dig_jewel_flow_text = 2131296519;
            item_dig_jewel_image = 2131296520;
            item_record_count = 2131296521;
            item_record_divider = 2131296522;
            item_record_flow = 2131296524;
            item_record_info_time = 2131296525;
            item_record_right = 2131296526;
            item_record_state = 2131296527;
            item_record_time = 2131296528;
            item_record_torrent_name = 2131296529;
            item_record_torrent_size = 2131296530;
            item_record_transaction_flow = 2131296531;
            item_record_transaction_index = 2131296532;
            item_record_transaction_time = 2131296533;
            iv_arrow_right3 = 2131296535;
            ll_root = 2131296548;
            loading_btn = 2131296551;
            loading_info = 2131296552;
            loading_net_tip1 = 2131296553;
            loading_net_tip2 = 2131296554;
            loading_num = 2131296555;
            loading_progressbar = 2131296556;
            loading_rate = 2131296557;
            login_account = 2131296558;
            login_account_level = 2131296559;
            login_account_title = 2131296560;
            login_button = 2131296561;
            login_check_password = 2131296562;
            login_confirm_password = 2131296563;
            login_divide_1 = 2131296564;
            login_divide_2 = 2131296565;
            login_invite_account_level = 2131296566;
            login_invite_account_rl = 2131296567;
            login_key = 2131296568;
            login_key_title = 2131296569;
            login_password = 2131296570;
            login_password_show = 2131296571;
            login_password_show_check = 2131296572;
            login_private_key = 2131296573;
            login_private_key_title = 2131296574;
            login_scan_input_image = 2131296575;
            not_connected_hit_image = 2131296588;
            not_connected_hit_text = 2131296590;
            progressbar = 2131296613;
            purchase_alipay_button = 2131296614;
            purchase_google_pay_button = 2131296615;
            qrcode_preview_image = 2131296616;
            qrcode_preview_save_button = 2131296617;
            qrcode_re = 2131296618;
            rb_dug = 2131296620;
            rb_person = 2131296621;
            rb_vpn = 2131296622;
            record_balance_re = 2131296624;
            record_calendar_image = 2131296626;
            record_date_text = 2131296628;
            record_details_flow_text = 2131296629;
            record_details_icon_image = 2131296630;
            record_details_source_text = 2131296631;
            record_details_time_text = 2131296632;
            record_details_title_text = 2131296633;
            record_flow_count = 2131296634;
            record_flow_count_title = 2131296635;
            record_income_expenditure_text = 2131296636;
            record_invite_count = 2131296637;
            record_invite_count_linear = 2131296638;
            record_invite_count_title = 2131296639;
            record_list = 2131296640;
            record_list_view = 2131296641;
            record_toolbar = 2131296643;
            record_toolbar_title = 2131296644;
            record_torrent_count = 2131296645;
            record_torrent_count_title = 2131296646;
            rg_home = 2131296648;
            rl_question1 = 2131296653;
            rl_question2 = 2131296654;
            rl_question3 = 2131296655;
            scan_toolbar = 2131296661;
            scan_toolbar_album = 2131296662;
            scan_toolbar_title = 2131296663;
            scan_zxing = 2131296664;
            setting_allow_mobile_dig_switch = 2131296688;
            setting_backup_key_button = 2131296689;
            setting_change_password_button = 2131296690;
            setting_developer_model_switch = 2131296691;
            setting_notification_switch = 2131296695;
            setting_screen_light_switch = 2131296696;
            setting_task_count_button = 2131296697;
            setting_voice_remind_switch = 2131296699;
            splash_block_time = 2131296710;
            splash_button_linear = 2131296711;
            splash_invite = 2131296712;
            splash_leadin = 2131296713;
            splash_loading_num = 2131296714;
            splash_net_error = 2131296715;
            splash_state_linear = 2131296716;
            stl_taskList = 2131296726;
            toast_universal_message_text = 2131296742;
            transfer_account_edit = 2131296749;
            transfer_all_flow_text = 2131296751;
            transfer_amount_edit = 2131296752;
            transfer_amount_unit_spinner = 2131296754;
            transfer_confirm_button = 2131296755;
            transfer_scan_input_image = 2131296756;
            transfer_usable_flow_text = 2131296757;
            tv_TasksTime = 2131296763;
            tv_answer1 = 2131296764;
            tv_answer2 = 2131296765;
            tv_answer3 = 2131296766;
            tv_blockIndex = 2131296767;
            tv_finding_hash_task = 2131296773;
            tv_node_state_task = 2131296778;
            tv_reward_info = 2131296782;
            tv_task_info = 2131296790;
            vp_home_activity = 2131296796;
            vpn_arrow_right2 = 2131296797;
            // Last view assignment. After it, every blank final in IdRes holds the value shown
            // here for as long as the class stays loaded.
            vpn_arrow_right4 = 2131296798;
        }
    }

}
