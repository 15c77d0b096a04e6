/*
 * Maps resource names to int ids, with one nested class per resource type, so a drawable, a view
 * id, a layout or a fragment layout can be referred to by field name rather than by number. Each
 * nested class holds only public static final int fields. Inside a class the values rise strictly
 * in declaration order, and the four classes use separate numeric ranges that do not overlap, so
 * the same name in two classes gives two different ids. Most fields are compile-time constants. A
 * few, mostly ones named for projects, are blank finals that the class's static block fills in
 * when that nested class is first initialized. There are no methods and no mutable state.
 */
package com.bratavan.projects;

/**
 * Resource ids of the projects module, grouped by resource type.
 */
public final class ResourceIds {

    /**
     * Drawable ids run from 2131165190 to 2131165360. Every field lies in that range, including
     * the three assigned in the static block. No value repeats, because each field's value is
     * larger than that of the field declared before it.
     */
    public static final class DrawableIds {
        /**
         * Each later field is usually the previous value plus one, so 2131165190 is followed by
         * 2131165191 for abc_action_bar_item_background_material. Because the order is strict, a
         * new entry placed between two names must not reuse a value that a later field already
         * holds.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;
        public static final int abc_action_bar_item_background_material = 2131165191;
        public static final int abc_btn_borderless_material = 2131165192;
        public static final int abc_btn_check_material = 2131165193;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131165194;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131165195;
        public static final int abc_btn_colored_material = 2131165196;
        public static final int abc_btn_default_mtrl_shape = 2131165197;
        public static final int abc_btn_radio_material = 2131165198;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131165199;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131165200;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165201;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165202;
        public static final int abc_cab_background_internal_bg = 2131165203;
        public static final int abc_cab_background_top_material = 2131165204;
        public static final int abc_cab_background_top_mtrl_alpha = 2131165205;
        public static final int abc_control_background_material = 2131165206;
        public static final int abc_dialog_material_background = 2131165207;
        public static final int abc_edit_text_material = 2131165208;
        public static final int abc_ic_ab_back_material = 2131165209;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131165210;
        public static final int abc_ic_clear_material = 2131165211;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165212;
        public static final int abc_ic_go_search_api_material = 2131165213;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165214;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131165215;
        public static final int abc_ic_menu_overflow_material = 2131165216;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165217;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165218;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131165219;
        public static final int abc_ic_search_api_material = 2131165220;
        public static final int abc_ic_star_black_16dp = 2131165221;
        public static final int abc_ic_star_black_36dp = 2131165222;
        public static final int abc_ic_star_black_48dp = 2131165223;
        public static final int abc_ic_star_half_black_16dp = 2131165224;
        public static final int abc_ic_star_half_black_36dp = 2131165225;
        public static final int abc_ic_star_half_black_48dp = 2131165226;
        public static final int abc_ic_voice_search_api_material = 2131165227;
        public static final int abc_item_background_holo_dark = 2131165228;
        public static final int abc_item_background_holo_light = 2131165229;
        public static final int abc_list_divider_mtrl_alpha = 2131165230;
        public static final int abc_list_focused_holo = 2131165231;
        public static final int abc_list_longpressed_holo = 2131165232;
        public static final int abc_list_pressed_holo_dark = 2131165233;
        public static final int abc_list_pressed_holo_light = 2131165234;
        public static final int abc_list_selector_background_transition_holo_dark = 2131165235;
        public static final int abc_list_selector_background_transition_holo_light = 2131165236;
        public static final int abc_list_selector_disabled_holo_dark = 2131165237;
        public static final int abc_list_selector_disabled_holo_light = 2131165238;
        public static final int abc_list_selector_holo_dark = 2131165239;
        public static final int abc_list_selector_holo_light = 2131165240;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165241;
        public static final int abc_popup_background_mtrl_mult = 2131165242;
        public static final int abc_ratingbar_indicator_material = 2131165243;
        public static final int abc_ratingbar_material = 2131165244;
        public static final int abc_ratingbar_small_material = 2131165245;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131165246;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165247;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165248;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131165249;
        public static final int abc_scrubber_track_mtrl_alpha = 2131165250;
        public static final int abc_seekbar_thumb_material = 2131165251;
        public static final int abc_seekbar_tick_mark_material = 2131165252;
        public static final int abc_seekbar_track_material = 2131165253;
        public static final int abc_spinner_mtrl_am_alpha = 2131165254;
        public static final int abc_spinner_textfield_background_material = 2131165255;
        public static final int abc_switch_thumb_material = 2131165256;
        public static final int abc_switch_track_mtrl_alpha = 2131165257;
        public static final int abc_tab_indicator_material = 2131165258;
        public static final int abc_tab_indicator_mtrl_alpha = 2131165259;
        public static final int abc_text_cursor_material = 2131165260;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131165261;
        public static final int abc_text_select_handle_left_mtrl_light = 2131165262;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131165263;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131165264;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131165265;
        public static final int abc_text_select_handle_right_mtrl_light = 2131165266;
        public static final int abc_textfield_activated_mtrl_alpha = 2131165267;
        public static final int abc_textfield_default_mtrl_alpha = 2131165268;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131165269;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131165270;
        public static final int abc_textfield_search_material = 2131165271;
        public static final int abc_vector_test = 2131165272;
        /**
         * The first name that does not start with abc_ still continues the count. abc_vector_test
         * is 2131165272 and accept is 2131165273, so the prefix has no effect on numbering.
         */
        public static final int accept = 2131165273;
        public static final int arrow_back = 2131165274;
        public static final int avd_hide_password = 2131165275;
        public static final int avd_show_password = 2131165276;
        public static final int button_accept = 2131165277;
        public static final int button_extra = 2131165278;
        public static final int color_view_background = 2131165279;
        public static final int color_view_ripple = 2131165280;
        public static final int common_full_open_on_phone = 2131165281;
        public static final int common_google_signin_btn_icon_dark = 2131165282;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165283;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165284;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165285;
        public static final int common_google_signin_btn_icon_disabled = 2131165286;
        public static final int common_google_signin_btn_icon_light = 2131165287;
        public static final int common_google_signin_btn_icon_light_focused = 2131165288;
        public static final int common_google_signin_btn_icon_light_normal = 2131165289;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165290;
        public static final int common_google_signin_btn_text_dark = 2131165291;
        public static final int common_google_signin_btn_text_dark_focused = 2131165292;
        public static final int common_google_signin_btn_text_dark_normal = 2131165293;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165294;
        public static final int common_google_signin_btn_text_disabled = 2131165295;
        public static final int common_google_signin_btn_text_light = 2131165296;
        public static final int common_google_signin_btn_text_light_focused = 2131165297;
        public static final int common_google_signin_btn_text_light_normal = 2131165298;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165299;
        public static final int design_bottom_navigation_item_background = 2131165300;
        public static final int design_fab_background = 2131165301;
        public static final int design_ic_visibility = 2131165302;
        public static final int design_ic_visibility_off = 2131165303;
        public static final int design_password_eye = 2131165304;
        public static final int design_snackbar_background = 2131165305;
        public static final int device_icon_nix = 2131165306;
        /**
         * The step from device_icon_nix (2131165306) to disclosure_indicator (2131165311) skips
         * four values. The ids are therefore not dense, and a field's offset from the first value
         * does not tell its position in this class.
         */
        public static final int disclosure_indicator = 2131165311;
        public static final int document = 2131165312;
        public static final int dot = 2131165313;
        public static final int fragment_impression_gradient = 2131165314;
        public static final int googleg_disabled_color_18 = 2131165315;
        public static final int googleg_standard_color_18 = 2131165316;
        public static final int ic_circle_arrow = 2131165317;
        /**
         * Declared without an initializer, so it is a blank final that the static block must
         * assign exactly once. It is not a constant expression, so unlike its constant neighbours
         * it cannot be used as a switch case label or an annotation element value. Its value,
         * 2131165318, falls between ic_circle_arrow (2131165317) and ic_cross (2131165319).
         */
        public static final int ic_compose;
        public static final int ic_cross = 2131165319;
        /**
         * After ic_cross at 2131165319 the sequence jumps to 2131165323, so three values have no
         * field in this class.
         */
        public static final int ic_plus_outline = 2131165323;
        public static final int ic_pluslarge = 2131165324;
        /**
         * Blank final filled with 2131165325 by the static block. That is the one value between
         * ic_pluslarge (2131165324) and ic_search (2131165326), so declaration order and numeric
         * order still agree.
         */
        public static final int ic_projects;
        public static final int ic_search = 2131165326;
        public static final int ic_share = 2131165327;
        public static final int ic_trash = 2131165328;
        /**
         * ic_trash is 2131165328 and nav_logo is 2131165330, so 2131165329 is not used here.
         */
        public static final int nav_logo = 2131165330;
        public static final int navigation_empty_icon = 2131165331;
        public static final int navigationbar_background = 2131165332;
        public static final int navigationbar_background_neutral = 2131165333;
        public static final int navigationbar_background_selection = 2131165334;
        /**
         * Jumps from navigationbar_background_selection (2131165334) to 2131165337, skipping two
         * values.
         */
        public static final int notification_action_background = 2131165337;
        public static final int notification_bg = 2131165338;
        public static final int notification_bg_low = 2131165339;
        public static final int notification_bg_low_normal = 2131165340;
        public static final int notification_bg_low_pressed = 2131165341;
        public static final int notification_bg_normal = 2131165342;
        public static final int notification_bg_normal_pressed = 2131165343;
        public static final int notification_icon_background = 2131165344;
        public static final int notification_template_icon_bg = 2131165345;
        public static final int notification_template_icon_low_bg = 2131165346;
        public static final int notification_tile_bg = 2131165347;
        public static final int notify_panel_notification_icon_bg = 2131165348;
        /**
         * Blank final assigned 2131165349 in the static block. It sits between
         * notify_panel_notification_icon_bg (2131165348) and recycler_item_background
         * (2131165350).
         */
        public static final int pattern_empty;
        public static final int recycler_item_background = 2131165350;
        /**
         * Jumps from recycler_item_background (2131165350) to 2131165356, skipping five values.
         */
        public static final int tooltip_frame_dark = 2131165356;
        public static final int tooltip_frame_light = 2131165357;
        public static final int view_project_new_background = 2131165358;
        public static final int view_project_ripple = 2131165359;
        /**
         * The highest drawable value, 2131165360, stays far below the lowest Id value, 2131230720.
         * This gap is what keeps a drawable id here from ever equalling a view id here.
         */
        public static final int view_project_summary_background = 2131165360;

        // Assigned here so these ids are not inlined as compile-time constants.
        static {
            // Runs once, when DrawableIds is first initialized. Reading one of its constant fields
            // from another class does not start that initialization, because the value is copied
            // in at compile time. Reading ic_compose, ic_projects or pattern_empty does start it.
            ic_compose = 2131165318;
            // Each blank final must be definitely assigned exactly once across the static
            // initializers. Deleting one of these lines, or adding a second assignment to the same
            // field, makes the class fail to compile.
            ic_projects = 2131165325;
            // The values assigned here still follow declaration order. 2131165318, 2131165325 and
            // 2131165349 each land in the slot where their field is declared, so the class's
            // rising order holds across constant and non-constant fields.
            pattern_empty = 2131165349;
        }
    }

    /**
     * Ids in the range 2131230720 to 2131231011, ordered by name in character-code order.
     * Uppercase sorts before the underscore, and the underscore before lowercase. That is why ALT
     * to SYM come first, listMode precedes list_item, and scrollIndicatorDown precedes scrollView,
     * which precedes scrollable.
     */
    public static final class Id {
        /**
         * ALT, at 2131230720, is the lowest Id value. CTRL, FUNCTION, META, SHIFT and SYM follow
         * with consecutive values in name order.
         */
        public static final int ALT = 2131230720;
        public static final int CTRL = 2131230721;
        public static final int FUNCTION = 2131230722;
        public static final int META = 2131230723;
        public static final int SHIFT = 2131230724;
        public static final int SYM = 2131230725;
        public static final int action0 = 2131230726;
        public static final int action_bar = 2131230727;
        public static final int action_bar_activity_content = 2131230728;
        public static final int action_bar_container = 2131230729;
        public static final int action_bar_root = 2131230730;
        public static final int action_bar_spinner = 2131230731;
        public static final int action_bar_subtitle = 2131230732;
        public static final int action_bar_title = 2131230733;
        public static final int action_container = 2131230734;
        public static final int action_context_bar = 2131230735;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_menu_divider = 2131230738;
        public static final int action_menu_presenter = 2131230739;
        public static final int action_mode_bar = 2131230740;
        public static final int action_mode_bar_stub = 2131230741;
        public static final int action_mode_close_button = 2131230742;
        public static final int action_search = 2131230743;
        public static final int action_text = 2131230744;
        public static final int actions = 2131230745;
        public static final int activity_chooser_view_content = 2131230746;
        public static final int add = 2131230747;
        public static final int adjust_height = 2131230748;
        public static final int adjust_width = 2131230749;
        public static final int alertTitle = 2131230750;
        /**
         * alertTitle is 2131230750 and always is 2131230752, so 2131230751 has no field here.
         */
        public static final int always = 2131230752;
        public static final int any = 2131230753;
        public static final int async = 2131230754;
        public static final int auto = 2131230755;
        public static final int back = 2131230756;
        /**
         * back is 2131230756 and beginning is 2131230758, skipping 2131230757.
         */
        public static final int beginning = 2131230758;
        public static final int blocking = 2131230759;
        public static final int bottom = 2131230760;
        public static final int buttonPanel = 2131230761;
        public static final int cancel_action = 2131230762;
        public static final int center = 2131230763;
        /**
         * Jumps from center (2131230763) to 2131230767, skipping three values.
         */
        public static final int checkbox = 2131230767;
        public static final int chronometer = 2131230768;
        /**
         * chronometer is 2131230768 and collapseActionView is 2131230771, leaving two values
         * unused.
         */
        public static final int collapseActionView = 2131230771;
        public static final int container = 2131230772;
        public static final int contentPanel = 2131230773;
        public static final int coordinator = 2131230774;
        public static final int current_scene = 2131230775;
        public static final int custom = 2131230776;
        public static final int customPanel = 2131230777;
        public static final int dark = 2131230778;
        public static final int decor_content_parent = 2131230779;
        public static final int default_activity_button = 2131230780;
        public static final int design_bottom_sheet = 2131230781;
        /**
         * Layout.design_menu_item_action_area has the same name but a different value: 2131230782
         * here, 2131361825 there. Using the wrong nested class still compiles and silently yields
         * the other id.
         */
        public static final int design_menu_item_action_area = 2131230782;
        public static final int design_menu_item_action_area_stub = 2131230783;
        public static final int design_menu_item_text = 2131230784;
        public static final int design_navigation_view = 2131230785;
        /**
         * design_navigation_view is 2131230785 and disableHome is 2131230788, skipping two values.
         */
        public static final int disableHome = 2131230788;
        public static final int edit_query = 2131230789;
        public static final int end = 2131230790;
        public static final int end_padder = 2131230791;
        /**
         * end_padder is 2131230791 and expand_activities_button is 2131230795, skipping three
         * values.
         */
        public static final int expand_activities_button = 2131230795;
        public static final int expanded_menu = 2131230796;
        public static final int fade_in = 2131230797;
        public static final int fade_in_out = 2131230798;
        public static final int fade_out = 2131230799;
        public static final int fill = 2131230800;
        /**
         * fill is 2131230800 and fixed is 2131230803, leaving two values unused.
         */
        public static final int fixed = 2131230803;
        public static final int forever = 2131230804;
        public static final int fragment_collection_list = 2131230805;
        public static final int fragment_collections_collection_brand = 2131230806;
        public static final int fragment_collections_collection_name = 2131230807;
        public static final int fragment_collections_list = 2131230808;
        /**
         * Jumps from fragment_collections_list (2131230808) to 2131230824, leaving fifteen values,
         * 2131230809 through 2131230823, without a field here.
         */
        public static final int fragment_impression_background = 2131230824;
        public static final int fragment_impression_close = 2131230825;
        public static final int fragment_impression_gallery = 2131230826;
        public static final int fragment_impression_share = 2131230827;
        public static final int fragment_impression_toolbar = 2131230828;
        public static final int fragment_match_detail_accept = 2131230829;
        public static final int fragment_match_detail_color = 2131230830;
        public static final int fragment_match_detail_impressions = 2131230831;
        public static final int fragment_match_detail_pager = 2131230832;
        public static final int fragment_navigation_content = 2131230833;
        public static final int fragment_navigation_toolbar = 2131230834;
        /**
         * First of twelve blank finals, fragment_project_actions_select through
         * fragment_projects_slide_recyclerview. The static block gives them 2131230835 to
         * 2131230846, continuing directly from fragment_navigation_toolbar (2131230834). None of
         * the twelve can serve as a switch case label.
         */
        public static final int fragment_project_actions_select;
        public static final int fragment_project_add;
        public static final int fragment_project_empty;
        public static final int fragment_project_progress;
        public static final int fragment_project_recyclerview;
        public static final int fragment_project_select_actions_trash;
        public static final int fragment_projects_list_recyclerview;
        public static final int fragment_projects_slide_loading_holder;
        public static final int fragment_projects_slide_logo;
        public static final int fragment_projects_slide_progress;
        public static final int fragment_projects_slide_projects_list;
        public static final int fragment_projects_slide_recyclerview;
        /**
         * After the last blank final in the group, at 2131230846, the values resume at 2131230866,
         * leaving nineteen unused.
         */
        public static final int fragment_selection_collections_collection_brand = 2131230866;
        public static final int fragment_selection_collections_collection_checkbox = 2131230867;
        public static final int fragment_selection_collections_collection_name = 2131230868;
        public static final int fragment_tab_bar_bar = 2131230869;
        public static final int fragment_tab_bar_content = 2131230870;
        public static final int front = 2131230871;
        public static final int ghost_view = 2131230872;
        public static final int gone = 2131230873;
        public static final int group_layouttransition_backup = 2131230874;
        /**
         * group_layouttransition_backup is 2131230874 and home is 2131230876, skipping 2131230875.
         */
        public static final int home = 2131230876;
        public static final int homeAsUp = 2131230877;
        public static final int icon = 2131230878;
        public static final int icon_group = 2131230879;
        public static final int icon_only = 2131230880;
        public static final int ifRoom = 2131230881;
        public static final int image = 2131230882;
        /**
         * image is 2131230882 and info is 2131230884, skipping 2131230883.
         */
        public static final int info = 2131230884;
        public static final int invisible = 2131230885;
        public static final int italic = 2131230886;
        public static final int item_touch_helper_previous_elevation = 2131230887;
        public static final int largeLabel = 2131230888;
        public static final int left = 2131230889;
        public static final int light = 2131230890;
        public static final int line1 = 2131230891;
        public static final int line3 = 2131230892;
        public static final int listMode = 2131230893;
        public static final int list_item = 2131230894;
        public static final int masked = 2131230895;
        public static final int media_actions = 2131230896;
        public static final int message = 2131230897;
        public static final int middle = 2131230898;
        public static final int mini = 2131230899;
        public static final int mode_in = 2131230900;
        public static final int mode_out = 2131230901;
        public static final int multiply = 2131230902;
        public static final int navigation_header_container = 2131230903;
        public static final int never = 2131230904;
        public static final int none = 2131230905;
        public static final int normal = 2131230906;
        public static final int notification_background = 2131230907;
        public static final int notification_main_column = 2131230908;
        public static final int notification_main_column_container = 2131230909;
        public static final int overlay_layout_params_backup = 2131230910;
        public static final int overlay_view = 2131230911;
        public static final int packed = 2131230912;
        public static final int parallax = 2131230913;
        public static final int parent = 2131230914;
        public static final int parentMatrix = 2131230915;
        public static final int parentPanel = 2131230916;
        public static final int parent_matrix = 2131230917;
        public static final int percent = 2131230918;
        public static final int pin = 2131230919;
        public static final int progress_circular = 2131230920;
        public static final int progress_horizontal = 2131230921;
        public static final int radio = 2131230922;
        public static final int right = 2131230923;
        public static final int right_icon = 2131230924;
        public static final int right_side = 2131230925;
        public static final int runningTransitions = 2131230926;
        public static final int save_image_matrix = 2131230927;
        public static final int save_non_transition_alpha = 2131230928;
        public static final int save_scale_type = 2131230929;
        public static final int scene_layoutid_cache = 2131230930;
        public static final int screen = 2131230931;
        /**
         * screen is 2131230931 and scrollIndicatorDown is 2131230933, skipping 2131230932.
         */
        public static final int scrollIndicatorDown = 2131230933;
        public static final int scrollIndicatorUp = 2131230934;
        public static final int scrollView = 2131230935;
        public static final int scrollable = 2131230936;
        public static final int search_badge = 2131230937;
        public static final int search_bar = 2131230938;
        public static final int search_button = 2131230939;
        public static final int search_close_btn = 2131230940;
        public static final int search_edit_frame = 2131230941;
        public static final int search_go_btn = 2131230942;
        public static final int search_mag_icon = 2131230943;
        public static final int search_plate = 2131230944;
        public static final int search_src_text = 2131230945;
        public static final int search_voice_btn = 2131230946;
        public static final int select_dialog_listview = 2131230947;
        public static final int sequential = 2131230948;
        public static final int sheet_content = 2131230949;
        public static final int shortcut = 2131230950;
        public static final int showCustom = 2131230951;
        public static final int showHome = 2131230952;
        public static final int showTitle = 2131230953;
        public static final int smallLabel = 2131230954;
        public static final int snackbar_action = 2131230955;
        public static final int snackbar_text = 2131230956;
        /**
         * snackbar_text is 2131230956 and spacer is 2131230958, skipping 2131230957.
         */
        public static final int spacer = 2131230958;
        public static final int split_action_bar = 2131230959;
        public static final int spread = 2131230960;
        public static final int spread_inside = 2131230961;
        public static final int src_atop = 2131230962;
        public static final int src_in = 2131230963;
        public static final int src_over = 2131230964;
        public static final int standard = 2131230965;
        public static final int start = 2131230966;
        public static final int status_bar_latest_event_content = 2131230967;
        public static final int submenuarrow = 2131230968;
        public static final int submit_area = 2131230969;
        public static final int tabMode = 2131230970;
        public static final int tag_transition_group = 2131230971;
        public static final int text = 2131230972;
        public static final int text2 = 2131230973;
        public static final int textSpacerNoButtons = 2131230974;
        public static final int textSpacerNoTitle = 2131230975;
        public static final int text_input_password_toggle = 2131230976;
        public static final int textinput_counter = 2131230977;
        public static final int textinput_error = 2131230978;
        public static final int time = 2131230979;
        public static final int title = 2131230980;
        public static final int titleDividerNoCustom = 2131230981;
        public static final int title_template = 2131230982;
        public static final int together = 2131230983;
        public static final int top = 2131230984;
        public static final int topPanel = 2131230985;
        public static final int touch_outside = 2131230986;
        public static final int transitionAlpha = 2131230987;
        public static final int transitionName = 2131230988;
        public static final int transitionPosition = 2131230989;
        public static final int transitionTransform = 2131230990;
        public static final int transition_current_scene = 2131230991;
        public static final int transition_layout_save = 2131230992;
        public static final int transition_position = 2131230993;
        public static final int transition_scene_layoutid_cache = 2131230994;
        public static final int transition_transform = 2131230995;
        /**
         * transition_transform is 2131230995 and uniform is 2131230997, skipping 2131230996.
         */
        public static final int uniform = 2131230997;
        public static final int up = 2131230998;
        public static final int useLogo = 2131230999;
        public static final int view_offset_helper = 2131231000;
        /**
         * Blank finals view_project_summary_card through view_project_summary_label take
         * 2131231001 to 2131231004 from the static block. view_project_summary_scrollpad keeps the
         * inline constant 2131231005, and view_project_summary_scrollview takes 2131231006 from
         * the block, so this name group mixes constant and non-constant fields.
         */
        public static final int view_project_summary_card;
        public static final int view_project_summary_colors;
        public static final int view_project_summary_delete;
        public static final int view_project_summary_label;
        /**
         * Unlike the other view_project_summary fields, this one is a compile-time constant. It
         * can appear as a switch case label while view_project_summary_scrollview cannot, so code
         * that switches over these view ids has to treat the two kinds differently.
         */
        public static final int view_project_summary_scrollpad = 2131231005;
        public static final int view_project_summary_scrollview;
        public static final int visible = 2131231007;
        public static final int wide = 2131231008;
        public static final int withText = 2131231009;
        public static final int wrap = 2131231010;
        /**
         * The highest Id value, 2131231011, stays below the lowest Layout value, 2131361792, so no
         * view id here equals a layout id here.
         */
        public static final int wrap_content = 2131231011;

        // Assigned here so these ids are not inlined as compile-time constants.
        static {
            // Assigns the seventeen blank finals of Id. The JVM runs this once, on first
            // initialization of Id. Reading any of these seventeen fields from another class
            // triggers it, but reading a constant such as ALT does not, because that value is
            // copied into the reading class.
            fragment_project_actions_select = 2131230835;
            fragment_project_add = 2131230836;
            fragment_project_empty = 2131230837;
            fragment_project_progress = 2131230838;
            fragment_project_recyclerview = 2131230839;
            fragment_project_select_actions_trash = 2131230840;
            // This value, 2131230841, is one higher than that of
            // fragment_project_select_actions_trash and one lower than that of
            // fragment_projects_slide_loading_holder, matching the order in which the fields are
            // declared.
            fragment_projects_list_recyclerview = 2131230841;
            fragment_projects_slide_loading_holder = 2131230842;
            fragment_projects_slide_logo = 2131230843;
            fragment_projects_slide_progress = 2131230844;
            fragment_projects_slide_projects_list = 2131230845;
            fragment_projects_slide_recyclerview = 2131230846;
            // The view_project_summary values resume at 2131231001, right after view_offset_helper
            // (2131231000), and rise in declaration order.
            view_project_summary_card = 2131231001;
            view_project_summary_colors = 2131231002;
            view_project_summary_delete = 2131231003;
            view_project_summary_label = 2131231004;
            // 2131231006 sits between the constant view_project_summary_scrollpad (2131231005) and
            // visible (2131231007). Assigning 2131231005 here instead would give two fields the
            // same id.
            view_project_summary_scrollview = 2131231006;
        }
    }

    /**
     * Layout ids run from 2131361792 to 2131361873, in the same name order as the other classes.
     * Five of them are blank finals assigned in the static block below.
     */
    public static final class Layout {
        /**
         * The lowest Layout value. Each following abc_ layout adds one, up to abc_tooltip at
         * 2131361818, with no gaps in that stretch.
         */
        public static final int abc_action_bar_title_item = 2131361792;
        public static final int abc_action_bar_up_container = 2131361793;
        public static final int abc_action_menu_item_layout = 2131361794;
        public static final int abc_action_menu_layout = 2131361795;
        public static final int abc_action_mode_bar = 2131361796;
        public static final int abc_action_mode_close_item_material = 2131361797;
        public static final int abc_activity_chooser_view = 2131361798;
        public static final int abc_activity_chooser_view_list_item = 2131361799;
        public static final int abc_alert_dialog_button_bar_material = 2131361800;
        public static final int abc_alert_dialog_material = 2131361801;
        public static final int abc_alert_dialog_title_material = 2131361802;
        public static final int abc_dialog_title_material = 2131361803;
        public static final int abc_expanded_menu_layout = 2131361804;
        public static final int abc_list_menu_item_checkbox = 2131361805;
        public static final int abc_list_menu_item_icon = 2131361806;
        public static final int abc_list_menu_item_layout = 2131361807;
        public static final int abc_list_menu_item_radio = 2131361808;
        public static final int abc_popup_menu_header_item_layout = 2131361809;
        public static final int abc_popup_menu_item_layout = 2131361810;
        public static final int abc_screen_content_include = 2131361811;
        public static final int abc_screen_simple = 2131361812;
        public static final int abc_screen_simple_overlay_action_mode = 2131361813;
        public static final int abc_screen_toolbar = 2131361814;
        public static final int abc_search_dropdown_item_icons_2line = 2131361815;
        public static final int abc_search_view = 2131361816;
        public static final int abc_select_dialog_material = 2131361817;
        public static final int abc_tooltip = 2131361818;
        public static final int design_bottom_navigation_item = 2131361819;
        public static final int design_bottom_sheet_dialog = 2131361820;
        public static final int design_layout_snackbar = 2131361821;
        public static final int design_layout_snackbar_include = 2131361822;
        public static final int design_layout_tab_icon = 2131361823;
        public static final int design_layout_tab_text = 2131361824;
        public static final int design_menu_item_action_area = 2131361825;
        public static final int design_navigation_item = 2131361826;
        public static final int design_navigation_item_header = 2131361827;
        public static final int design_navigation_item_separator = 2131361828;
        public static final int design_navigation_item_subheader = 2131361829;
        public static final int design_navigation_menu = 2131361830;
        public static final int design_navigation_menu_item = 2131361831;
        public static final int design_text_input_password_icon = 2131361832;
        /**
         * FragmentLayout.fragment_collection has the same name but holds 2131427328, while this
         * field holds 2131361833. Likewise fragment_collections is 2131361834 here and 2131427329
         * there, so the enclosing class decides which id is used.
         */
        public static final int fragment_collection = 2131361833;
        public static final int fragment_collections = 2131361834;
        public static final int fragment_collections_collection = 2131361835;
        /**
         * Jumps from fragment_collections_collection (2131361835) to 2131361841, leaving five
         * values unused.
         */
        public static final int fragment_impression = 2131361841;
        public static final int fragment_match_detail = 2131361842;
        public static final int fragment_navigation = 2131361843;
        /**
         * Blank finals fragment_project, fragment_projects_list and fragment_projects_slide take
         * 2131361844 to 2131361846, directly after fragment_navigation (2131361843).
         */
        public static final int fragment_project;
        public static final int fragment_projects_list;
        public static final int fragment_projects_slide;
        /**
         * After fragment_projects_slide at 2131361846 the values resume at 2131361849, skipping
         * 2131361847 and 2131361848.
         */
        public static final int fragment_select_collections_collection = 2131361849;
        public static final int fragment_tab_bar = 2131361850;
        /**
         * fragment_tab_bar is 2131361850 and notification_action is 2131361852, skipping
         * 2131361851.
         */
        public static final int notification_action = 2131361852;
        public static final int notification_action_tombstone = 2131361853;
        public static final int notification_media_action = 2131361854;
        public static final int notification_media_cancel_action = 2131361855;
        public static final int notification_template_big_media = 2131361856;
        public static final int notification_template_big_media_custom = 2131361857;
        public static final int notification_template_big_media_narrow = 2131361858;
        public static final int notification_template_big_media_narrow_custom = 2131361859;
        public static final int notification_template_custom_big = 2131361860;
        public static final int notification_template_icon_group = 2131361861;
        public static final int notification_template_lines_media = 2131361862;
        public static final int notification_template_media = 2131361863;
        public static final int notification_template_media_custom = 2131361864;
        public static final int notification_template_part_chronometer = 2131361865;
        public static final int notification_template_part_time = 2131361866;
        public static final int select_dialog_item_material = 2131361867;
        public static final int select_dialog_multichoice_material = 2131361868;
        public static final int select_dialog_singlechoice_material = 2131361869;
        public static final int sheet = 2131361870;
        public static final int support_simple_spinner_dropdown_item = 2131361871;
        /**
         * The last two Layout ids are blank finals that receive 2131361872 and 2131361873. They
         * follow support_simple_spinner_dropdown_item at 2131361871.
         */
        public static final int view_project_new;
        public static final int view_project_summary;

        // Assigned here so these ids are not inlined as compile-time constants.
        static {
            // Assigns Layout's five blank finals when Layout is first initialized. Reading any of
            // them triggers that initialization, whereas reading a constant such as abc_tooltip
            // does not.
            fragment_project = 2131361844;
            fragment_projects_list = 2131361845;
            fragment_projects_slide = 2131361846;
            // 2131361872 and 2131361873 are the two highest Layout values, and both stay below
            // FragmentLayout's lowest value, 2131427328.
            view_project_new = 2131361872;
            view_project_summary = 2131361873;
        }
    }

    /**
     * The smallest group, with four ids from 2131427328 to 2131427331, and the highest range of
     * the four classes. It has two constants followed by two blank finals.
     */
    public static final class FragmentLayout {
        /**
         * Same name as Layout.fragment_collection but a different value: 2131427328 here,
         * 2131361833 there.
         */
        public static final int fragment_collection = 2131427328;
        public static final int fragment_collections = 2131427329;
        /**
         * A separate field from Id.fragment_project_actions_select and
         * Id.fragment_project_select_actions_trash. Its value, 2131427330, equals neither of
         * theirs, even though the names overlap.
         */
        public static final int fragment_project_actions;
        public static final int fragment_project_select_actions;

        // Assigned here so these ids are not inlined as compile-time constants.
        static {
            // Runs when FragmentLayout is first initialized. Reading fragment_collection or
            // fragment_collections does not trigger it, since those are constants.
            fragment_project_actions = 2131427330;
            // 2131427331 follows fragment_project_actions (2131427330) and is the highest value in
            // all four classes.
            fragment_project_select_actions = 2131427331;
        }
    }

}
