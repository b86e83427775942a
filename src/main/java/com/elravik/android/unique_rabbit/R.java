package com.elravik.android.unique_rabbit;

/**
 * Wrapper class for resource entries.
 */
public final class R
{
	/** xml entries. */
	public static final class xml
	{
		/** cinematic_1. */
		public static final int cinematic_1 = 2131034112;
		/** cinematic_11. */
		public static final int cinematic_11 = 2131034113;
		/** cinematic_16. */
		public static final int cinematic_16 = 2131034114;
		/** cinematic_6. */
		public static final int cinematic_6 = 2131034115;
		/** level_1. */
		public static final int level_1 = 2131034116;
		/** level_10. */
		public static final int level_10 = 2131034117;
		/** level_11. */
		public static final int level_11 = 2131034118;
		/** level_12. */
		public static final int level_12 = 2131034119;
		/** level_13. */
		public static final int level_13 = 2131034120;
		/** level_14. */
		public static final int level_14 = 2131034121;
		/** level_15. */
		public static final int level_15 = 2131034122;
		/** level_2. */
		public static final int level_2 = 2131034123;
		/** level_3. */
		public static final int level_3 = 2131034124;
		/** level_4. */
		public static final int level_4 = 2131034125;
		/** level_5. */
		public static final int level_5 = 2131034126;
		/** level_6. */
		public static final int level_6 = 2131034127;
		/** level_7. */
		public static final int level_7 = 2131034128;
		/** level_8. */
		public static final int level_8 = 2131034129;
		/** level_9. */
		public static final int level_9 = 2131034130;
		/** settings. */
		public static final int settings = 2131034131;
		/** settings_gtv. */
		public static final int settings_gtv = 2131034132;
	};
	/** R.style. */
	public static final class style
	{
		/** AndrogamesButton. */
		public static final int AndrogamesButton = 2131427328;
		/** MyAndrogamesButton. */
		public static final int MyAndrogamesButton = 2131427329;
	};
	/** R.string. */
	public static final class string
	{
		public static final int about_button_text_back = 2131361792;
		public static final int about_textview_text_about = 2131361793;
		public static final int about_textview_text_title = 2131361794;
		public static final int app_name = 2131361795;
		public static final int apples_conclusion = 2131361796;
		public static final int apples_recovered = 2131361797;
		public static final int apples_stealing_1 = 2131361798;
		public static final int apples_stealing_2 = 2131361799;
		public static final int apples_what_to_make_1 = 2131361800;
		public static final int apples_what_to_make_2 = 2131361801;
		public static final int apples_what_to_make_3 = 2131361802;
		public static final int button_text_back = 2131361803;
		public static final int cinematic_button_text_next = 2131361804;
		public static final int cinematic_button_text_start = 2131361805;
		public static final int cinematic_dialog_button_no = 2131361806;
		public static final int cinematic_dialog_button_yes = 2131361807;
		public static final int cinematic_dialog_text_skip = 2131361808;
		public static final int continue_button_text_back = 2131361809;
		public static final int continue_header_prefix = 2131361810;
		public static final int continue_header_suffix = 2131361811;
		public static final int continue_locked = 2131361812;
		public static final int end_button_text_back = 2131361813;
		public static final int end_textview_text = 2131361814;
		public static final int intro_apples_1 = 2131361815;
		public static final int intro_apples_2 = 2131361816;
		public static final int intro_conclusion = 2131361817;
		public static final int intro_dark_enters = 2131361818;
		public static final int intro_landed = 2131361819;
		public static final int intro_levitate = 2131361820;
		public static final int intro_unique_enters = 2131361821;
		public static final int leaves_recovered_1 = 2131361822;
		public static final int leaves_recovered_2 = 2131361823;
		public static final int loading_button_text_start = 2131361824;
		public static final int loading_dialog_title = 2131361825;
		public static final int loading_textview_text_tip = 2131361826;
		public static final int menu_title_about = 2131361827;
		public static final int menu_title_pause = 2131361828;
		public static final int menu_title_settings = 2131361829;
		public static final int mushrooms_conclusion = 2131361830;
		public static final int mushrooms_endgame_1 = 2131361831;
		public static final int mushrooms_endgame_2 = 2131361832;
		public static final int mushrooms_recovered_1 = 2131361833;
		public static final int mushrooms_recovered_2 = 2131361834;
		public static final int mushrooms_stealing_1 = 2131361835;
		public static final int mushrooms_stealing_2 = 2131361836;
		public static final int mushrooms_tea_1 = 2131361837;
		public static final int mushrooms_tea_2 = 2131361838;
		public static final int pause_button_text_back = 2131361839;
		public static final int pause_dialog_title = 2131361840;
		public static final int prefs_category_advanced = 2131361841;
		public static final int prefs_category_game = 2131361842;
		public static final int prefs_category_input = 2131361843;
		public static final int prefs_category_output = 2131361844;
		public static final int prefs_screen_summary_advanced = 2131361845;
		public static final int prefs_screen_title_advanced = 2131361846;
		public static final int prefs_summary_dev_mode = 2131361847;
		public static final int prefs_summary_dpad = 2131361848;
		public static final int prefs_summary_ez = 2131361849;
		public static final int prefs_summary_gl = 2131361850;
		public static final int prefs_summary_log_fps = 2131361851;
		public static final int prefs_summary_report_errors = 2131361852;
		public static final int prefs_summary_screen_on = 2131361853;
		public static final int prefs_summary_sound = 2131361854;
		public static final int prefs_summary_throttle_fps = 2131361855;
		public static final int prefs_summary_touch = 2131361856;
		public static final int prefs_summary_touch_xl = 2131361857;
		public static final int prefs_summary_vibrate = 2131361858;
		public static final int prefs_title_dev_mode = 2131361859;
		public static final int prefs_title_dpad = 2131361860;
		public static final int prefs_title_ez = 2131361861;
		public static final int prefs_title_gl = 2131361862;
		public static final int prefs_title_log_fps = 2131361863;
		public static final int prefs_title_report_errors = 2131361864;
		public static final int prefs_title_screen_on = 2131361865;
		public static final int prefs_title_sound = 2131361866;
		public static final int prefs_title_throttle_fps = 2131361867;
		public static final int prefs_title_touch = 2131361868;
		public static final int prefs_title_touch_xl = 2131361869;
		public static final int prefs_title_vibrate = 2131361870;
		public static final int random_level = 2131361871;
		public static final int sony_google_tv = 2131361872;
		public static final int splash_button_text_about = 2131361873;
		public static final int splash_button_text_continue = 2131361874;
		public static final int splash_button_text_new_game = 2131361875;
		public static final int splash_button_text_random = 2131361876;
		public static final int splash_button_text_settings = 2131361877;
	};
	/** R.raw. */
	public static final class raw
	{
		/** goat_bah_soundbible. */
		public static final int goat_bah_soundbible = 2131099648;
		/** quick_small_fart_soundbible. */
		public static final int quick_small_fart_soundbible = 2131099649;
		/** right_hook_soundbible. */
		public static final int right_hook_soundbible = 2131099650;
		/** ta_da_soundbible. */
		public static final int ta_da_soundbible = 2131099651;
		/** zombie_in_pain_soundbible. */
		public static final int zombie_in_pain_soundbible = 2131099652;
	};
	/** R.menu. */
	public static final class menu
	{
		/** menu. */
		public static final int menu = 2131492864;
	};
	/** R.layout. */
	public static final class layout
	{
		/** about. */
		public static final int about = 2130903040;
		/** cinematic. */
		public static final int cinematic = 2130903041;
		/** continue_chooser. */
		public static final int continue_chooser = 2130903042;
		/** end. */
		public static final int end = 2130903043;
		/** loading. */
		public static final int loading = 2130903044;
		/** pause. */
		public static final int pause = 2130903045;
		/** skip. */
		public static final int skip = 2130903046;
		/** splash. */
		public static final int splash = 2130903047;
	};
	/** R.id. */
	public static final class id
	{
		/** about_textview_id_version. */
		public static final int about_textview_id_version = 2131558400;
		/** continue_textview_text_header. */
		public static final int continue_textview_text_header = 2131558424;
		/** end_button_id_back. */
		public static final int end_button_id_back = 2131558426;
		/** end_imageview_id_end. */
		public static final int end_imageview_id_end = 2131558425;
		/** intro_button_id_next. */
		public static final int intro_button_id_next = 2131558422;
		/** intro_button_id_start. */
		public static final int intro_button_id_start = 2131558423;
		/** intro_imageview_id_anthill. */
		public static final int intro_imageview_id_anthill = 2131558406;
		/** intro_imageview_id_apple_1. */
		public static final int intro_imageview_id_apple_1 = 2131558407;
		/** intro_imageview_id_apple_2. */
		public static final int intro_imageview_id_apple_2 = 2131558408;
		/** intro_imageview_id_apple_3. */
		public static final int intro_imageview_id_apple_3 = 2131558409;
		/** intro_imageview_id_apple_4. */
		public static final int intro_imageview_id_apple_4 = 2131558410;
		/** intro_imageview_id_bird. */
		public static final int intro_imageview_id_bird = 2131558405;
		/** intro_imageview_id_dark. */
		public static final int intro_imageview_id_dark = 2131558402;
		/** intro_imageview_id_granny. */
		public static final int intro_imageview_id_granny = 2131558401;
		/** intro_imageview_id_leaf_1. */
		public static final int intro_imageview_id_leaf_1 = 2131558415;
		/** intro_imageview_id_leaf_2. */
		public static final int intro_imageview_id_leaf_2 = 2131558416;
		/** intro_imageview_id_leaf_3. */
		public static final int intro_imageview_id_leaf_3 = 2131558417;
		/** intro_imageview_id_leaf_4. */
		public static final int intro_imageview_id_leaf_4 = 2131558418;
		/** intro_imageview_id_mushroom_1. */
		public static final int intro_imageview_id_mushroom_1 = 2131558411;
		/** intro_imageview_id_mushroom_2. */
		public static final int intro_imageview_id_mushroom_2 = 2131558412;
		/** intro_imageview_id_mushroom_3. */
		public static final int intro_imageview_id_mushroom_3 = 2131558413;
		/** intro_imageview_id_mushroom_4. */
		public static final int intro_imageview_id_mushroom_4 = 2131558414;
		/** intro_imageview_id_turd. */
		public static final int intro_imageview_id_turd = 2131558404;
		/** intro_imageview_id_unique. */
		public static final int intro_imageview_id_unique = 2131558403;
		/** intro_textview_id_text. */
		public static final int intro_textview_id_text = 2131558419;
		/** intro_view_bottom. */
		public static final int intro_view_bottom = 2131558421;
		/** intro_view_top. */
		public static final int intro_view_top = 2131558420;
		/** loading_button_id_start. */
		public static final int loading_button_id_start = 2131558429;
		/** loading_textview_extra. */
		public static final int loading_textview_extra = 2131558430;
		/** loading_textview_id_levelname. */
		public static final int loading_textview_id_levelname = 2131558427;
		/** loading_textview_id_status. */
		public static final int loading_textview_id_status = 2131558428;
		/** menu_id_about. */
		public static final int menu_id_about = 2131558442;
		/** menu_id_pause. */
		public static final int menu_id_pause = 2131558440;
		/** menu_id_settings. */
		public static final int menu_id_settings = 2131558441;
		/** pause_button_id_back. */
		public static final int pause_button_id_back = 2131558432;
		/** skip_button_id_no. */
		public static final int skip_button_id_no = 2131558434;
		/** skip_button_id_yes. */
		public static final int skip_button_id_yes = 2131558433;
		/** splash_button_id_about. */
		public static final int splash_button_id_about = 2131558438;
		/** splash_button_id_continue. */
		public static final int splash_button_id_continue = 2131558436;
		/** splash_button_id_new_game. */
		public static final int splash_button_id_new_game = 2131558435;
		/** splash_button_id_random. */
		public static final int splash_button_id_random = 2131558439;
		/** splash_button_id_settings. */
		public static final int splash_button_id_settings = 2131558437;
		/** splash_imageview_id_rabbit. */
		public static final int splash_imageview_id_rabbit = 2131558431;
	};
	/** R.drawable. */
	public static final class drawable
	{
		/** acorn. */
		public static final int acorn = 2130837504;
		/** apple. */
		public static final int apple = 2130837505;
		/** bg_mountain. */
		public static final int bg_mountain = 2130837506;
		/** btn. */
		public static final int btn = 2130837507;
		/** btn_black. */
		public static final int btn_black = 2130837508;
		/** btn_orange. */
		public static final int btn_orange = 2130837509;
		/** btn_red. */
		public static final int btn_red = 2130837510;
		/** bunny_chap. */
		public static final int bunny_chap = 2130837511;
		/** bunny_old. */
		public static final int bunny_old = 2130837512;
		/** bunny_spot. */
		public static final int bunny_spot = 2130837513;
		/** cinematic_anthill. */
		public static final int cinematic_anthill = 2130837514;
		/** cinematic_apple. */
		public static final int cinematic_apple = 2130837515;
		/** cinematic_bird. */
		public static final int cinematic_bird = 2130837516;
		/** cinematic_chap. */
		public static final int cinematic_chap = 2130837517;
		/** cinematic_leaf. */
		public static final int cinematic_leaf = 2130837518;
		/** cinematic_mushroom. */
		public static final int cinematic_mushroom = 2130837519;
		/** cinematic_old. */
		public static final int cinematic_old = 2130837520;
		/** cinematic_spot. */
		public static final int cinematic_spot = 2130837521;
		/** cinematic_turd. */
		public static final int cinematic_turd = 2130837522;
		/** deadbird_fly_00. */
		public static final int deadbird_fly_00 = 2130837523;
		/** deadbird_fly_01. */
		public static final int deadbird_fly_01 = 2130837524;
		/** dt_anthill. */
		public static final int dt_anthill = 2130837525;
		/** dt_city. */
		public static final int dt_city = 2130837526;
		/** end. */
		public static final int end = 2130837527;
		/** fg_fence. */
		public static final int fg_fence = 2130837528;
		/** fg_flowergrass. */
		public static final int fg_flowergrass = 2130837529;
		/** flowers01. */
		public static final int flowers01 = 2130837530;
		/** frog. */
		public static final int frog = 2130837531;
		/** frogeye. */
		public static final int frogeye = 2130837532;
		/** grass_narrow01. */
		public static final int grass_narrow01 = 2130837533;
		/** grass_narrow02. */
		public static final int grass_narrow02 = 2130837534;
		/** grass_wide01. */
		public static final int grass_wide01 = 2130837535;
		/** grass_wide02. */
		public static final int grass_wide02 = 2130837536;
		/** ic_menu_about. */
		public static final int ic_menu_about = 2130837537;
		/** ic_menu_pause. */
		public static final int ic_menu_pause = 2130837538;
		/** ic_menu_settings. */
		public static final int ic_menu_settings = 2130837539;
		/** icon. */
		public static final int icon = 2130837540;
		/** leaf. */
		public static final int leaf = 2130837541;
		/** mushroom. */
		public static final int mushroom = 2130837542;
		/** pawsd. */
		public static final int pawsd = 2130837543;
		/** rabbit. */
		public static final int rabbit = 2130837544;
		/** rabbit_duck_01. */
		public static final int rabbit_duck_01 = 2130837545;
		/** rabbit_duck_02. */
		public static final int rabbit_duck_02 = 2130837546;
		/** rabbit_duck_03. */
		public static final int rabbit_duck_03 = 2130837547;
		/** rabbit_duck_04. */
		public static final int rabbit_duck_04 = 2130837548;
		/** rabbit_duck_05. */
		public static final int rabbit_duck_05 = 2130837549;
		/** rabbit_jump_01. */
		public static final int rabbit_jump_01 = 2130837550;
		/** rabbit_jump_02. */
		public static final int rabbit_jump_02 = 2130837551;
		/** rabbit_jump_03. */
		public static final int rabbit_jump_03 = 2130837552;
		/** rabbit_jump_04. */
		public static final int rabbit_jump_04 = 2130837553;
		/** rabbit_jump_05. */
		public static final int rabbit_jump_05 = 2130837554;
		/** rabbit_jump_06. */
		public static final int rabbit_jump_06 = 2130837555;
		/** rabbit_jump_07. */
		public static final int rabbit_jump_07 = 2130837556;
		/** rabbit_run_01. */
		public static final int rabbit_run_01 = 2130837557;
		/** rabbit_run_02. */
		public static final int rabbit_run_02 = 2130837558;
		/** rabbit_run_03. */
		public static final int rabbit_run_03 = 2130837559;
		/** rabbit_run_04. */
		public static final int rabbit_run_04 = 2130837560;
		/** rabbit_run_05. */
		public static final int rabbit_run_05 = 2130837561;
		/** rabbit_run_06. */
		public static final int rabbit_run_06 = 2130837562;
		/** rabbit_run_jump_01. */
		public static final int rabbit_run_jump_01 = 2130837563;
		/** rabbit_run_jump_02. */
		public static final int rabbit_run_jump_02 = 2130837564;
		/** rabbit_run_jump_03. */
		public static final int rabbit_run_jump_03 = 2130837565;
		/** rabbit_run_jump_04. */
		public static final int rabbit_run_jump_04 = 2130837566;
		/** rabbit_run_jump_05. */
		public static final int rabbit_run_jump_05 = 2130837567;
		/** rabbit_run_jump_06. */
		public static final int rabbit_run_jump_06 = 2130837568;
		/** rabbit_run_jump_07. */
		public static final int rabbit_run_jump_07 = 2130837569;
		/** rabbit_run_jump_08. */
		public static final int rabbit_run_jump_08 = 2130837570;
		/** rabbit_run_jump_09. */
		public static final int rabbit_run_jump_09 = 2130837571;
		/** shrubbery. */
		public static final int shrubbery = 2130837572;
		/** stone. */
		public static final int stone = 2130837573;
		/** stone_small. */
		public static final int stone_small = 2130837574;
		/** tree01. */
		public static final int tree01 = 2130837575;
		/** tree02. */
		public static final int tree02 = 2130837576;
		/** tree02b. */
		public static final int tree02b = 2130837577;
		/** tree05. */
		public static final int tree05 = 2130837578;
		/** tree11. */
		public static final int tree11 = 2130837579;
		/** tree14. */
		public static final int tree14 = 2130837580;
		/** turd. */
		public static final int turd = 2130837581;
	};
	/** R.color. */
	public static final class color
	{
		/** background. */
		public static final int background = 2131296256;
		/** carrot. */
		public static final int carrot = 2131296257;
		/** carrot_dark. */
		public static final int carrot_dark = 2131296258;
		/** carrot_light. */
		public static final int carrot_light = 2131296259;
		/** complement_dark. */
		public static final int complement_dark = 2131296260;
		/** complement_light. */
		public static final int complement_light = 2131296261;
		/** foreground. */
		public static final int foreground = 2131296262;
		/** health_background. */
		public static final int health_background = 2131296263;
		/** health_gloom. */
		public static final int health_gloom = 2131296264;
		/** health_remaining. */
		public static final int health_remaining = 2131296265;
		/** touch_active. */
		public static final int touch_active = 2131296266;
		/** touch_background. */
		public static final int touch_background = 2131296267;
		/** touch_controls. */
		public static final int touch_controls = 2131296268;
		/** trench_wall. */
		public static final int trench_wall = 2131296269;
		/** wall. */
		public static final int wall = 2131296270;
	};
	/** R.bool. */
	public static final class bool
	{
		/** settings_default_ez. */
		public static final int settings_default_ez = 2131230720;
		/** settings_default_sound. */
		public static final int settings_default_sound = 2131230721;
		/** settings_default_touch_xl. */
		public static final int settings_default_touch_xl = 2131230722;
		/** settings_default_vibrate. */
		public static final int settings_default_vibrate = 2131230723;
	};
	/** R.attr. */
	public static final class attr
	{
	};
	/** R.array. */
	public static final class array
	{
		/** level_names. */
		public static final int level_names = 2131165184;
	};
	/** R.anim. */
	public static final class anim
	{
		/** enter_bottom. */
		public static final int enter_bottom = 2130968576;
		/** enter_left. */
		public static final int enter_left = 2130968577;
		/** enter_right. */
		public static final int enter_right = 2130968578;
		/** enter_top. */
		public static final int enter_top = 2130968579;
		/** leave_bottom. */
		public static final int leave_bottom = 2130968580;
		/** leave_left. */
		public static final int leave_left = 2130968581;
		/** leave_right. */
		public static final int leave_right = 2130968582;
		/** leave_top. */
		public static final int leave_top = 2130968583;
		/** levitate_sequence. */
		public static final int levitate_sequence = 2130968584;
		/** wobble. */
		public static final int wobble = 2130968585;
	};
};
