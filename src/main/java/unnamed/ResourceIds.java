/*
 * Holds a flat table of named int constants inside the nested Id class, one per name, with values
 * that run consecutively from 2131230720 to 2131231078 in name order. Each field is a static final
 * int set from a literal, so it is a compile-time constant. Its value is copied into every class
 * that reads it, and it can serve as a switch case label. There are no methods or state beyond
 * these constants.
 */
package unnamed;

/**
 * Its only member is the nested Id class; being final, it cannot be extended, so the constants are
 * reached as ResourceIds.Id.NAME.
 */
public final class ResourceIds {

	/**
	 * Each field here is a constant variable under the Java language rules, so readers get the
	 * value inlined at compile time. Changing a number here has no effect on already-compiled
	 * callers until they are rebuilt too.
	 */
	public static final class Id {

		/**
		 * Values rise by exactly one per declaration, starting here at 2131230720. An entry's
		 * position in the table is its value minus 2131230720, so ALT is at 0 and SYM, at
		 * 2131230729, is at 9.
		 */
		public static final int ALT = 2131230720;
		/**
		 * Names are kept in ASCII order, which puts every uppercase-initial name ahead of all
		 * lowercase ones. BaseQuickAdapter_databinding_support follows ALT because 'B' follows
		 * 'A', and precedes CTRL for the same reason.
		 */
		public static final int BaseQuickAdapter_databinding_support = 2131230721;
		public static final int BaseQuickAdapter_dragging_support = 2131230722;
		public static final int BaseQuickAdapter_swiping_support = 2131230723;
		public static final int BaseQuickAdapter_viewholder_support = 2131230724;
		/**
		 * CTRL, FUNCTION, META, SHIFT and SYM continue the uppercase group at offsets 5 to 9,
		 * before the lowercase names begin with action0.
		 */
		public static final int CTRL = 2131230725;
		public static final int FUNCTION = 2131230726;
		public static final int META = 2131230727;
		public static final int SHIFT = 2131230728;
		public static final int SYM = 2131230729;
		/**
		 * action0 sits at offset 10 (2131230730 - 2131230720). It comes before action_bar because
		 * the digit '0' (48) sorts below the underscore (95). The same rule later puts actions
		 * after action_text, since '_' sorts below 's'.
		 */
		public static final int action0 = 2131230730;
		public static final int action_bar = 2131230731;
		public static final int action_bar_activity_content = 2131230732;
		public static final int action_bar_container = 2131230733;
		public static final int action_bar_root = 2131230734;
		public static final int action_bar_spinner = 2131230735;
		public static final int action_bar_subtitle = 2131230736;
		public static final int action_bar_title = 2131230737;
		public static final int action_container = 2131230738;
		public static final int action_context_bar = 2131230739;
		public static final int action_divider = 2131230740;
		public static final int action_image = 2131230741;
		public static final int action_menu_divider = 2131230742;
		public static final int action_menu_presenter = 2131230743;
		public static final int action_mode_bar = 2131230744;
		public static final int action_mode_bar_stub = 2131230745;
		public static final int action_mode_close_button = 2131230746;
		public static final int action_text = 2131230747;
		public static final int actions = 2131230748;
		public static final int activity_chooser_view_content = 2131230749;
		/**
		 * add, at 2131230750, is offset 30. Checking offsets this way confirms that an edited
		 * table still has no gaps or repeats in its numbering.
		 */
		public static final int add = 2131230750;
		public static final int albumIv = 2131230751;
		public static final int albumLayout = 2131230752;
		public static final int alertTitle = 2131230753;
		public static final int all = 2131230754;
		public static final int always = 2131230755;
		public static final int async = 2131230756;
		public static final int auto = 2131230757;
		public static final int beginning = 2131230758;
		/**
		 * Because every value is distinct, any mix of these constants can appear as case labels in
		 * one switch statement. Two fields with the same number would make such a switch fail to
		 * compile.
		 */
		public static final int bgaqrcode_camera_preview = 2131230759;
		public static final int blocking = 2131230760;
		public static final int bottom = 2131230761;
		public static final int bottomLayout = 2131230762;
		public static final int btnCancel = 2131230763;
		public static final int btnStart = 2131230764;
		public static final int btnSubmit = 2131230765;
		public static final int buttonPanel = 2131230766;
		public static final int cancel_action = 2131230767;
		public static final int center = 2131230768;
		public static final int center_horizontal = 2131230769;
		public static final int center_vertical = 2131230770;
		public static final int checkBoxAEC = 2131230771;
		public static final int checkbox = 2131230772;
		public static final int chronometer = 2131230773;
		public static final int clip_horizontal = 2131230774;
		public static final int clip_vertical = 2131230775;
		public static final int collapseActionView = 2131230776;
		public static final int container = 2131230777;
		/**
		 * content precedes contentPanel, which precedes content_container. A name that is a prefix
		 * of another sorts first, and uppercase 'P' (80) sorts below '_' (95).
		 */
		public static final int content = 2131230778;
		public static final int contentPanel = 2131230779;
		public static final int content_container = 2131230780;
		public static final int coordinator = 2131230781;
		public static final int custom = 2131230782;
		public static final int customPanel = 2131230783;
		public static final int day = 2131230784;
		public static final int decor_content_parent = 2131230785;
		public static final int default_activity_button = 2131230786;
		public static final int design_bottom_sheet = 2131230787;
		public static final int design_menu_item_action_area = 2131230788;
		public static final int design_menu_item_action_area_stub = 2131230789;
		public static final int design_menu_item_text = 2131230790;
		public static final int design_navigation_view = 2131230791;
		public static final int disableHome = 2131230792;
		/**
		 * editBufferDelay and editTarget precede edit_query, since uppercase 'B' and 'T' sort
		 * below '_'.
		 */
		public static final int editBufferDelay = 2131230793;
		public static final int editTarget = 2131230794;
		public static final int edit_query = 2131230795;
		public static final int end = 2131230796;
		public static final int end_padder = 2131230797;
		public static final int enterAlways = 2131230798;
		public static final int enterAlwaysCollapsed = 2131230799;
		public static final int exitUntilCollapsed = 2131230800;
		public static final int expand_activities_button = 2131230801;
		public static final int expanded_menu = 2131230802;
		public static final int fill = 2131230803;
		public static final int fill_horizontal = 2131230804;
		public static final int fill_vertical = 2131230805;
		public static final int filled = 2131230806;
		public static final int fixed = 2131230807;
		public static final int flashLightIv = 2131230808;
		public static final int flashLightLayout = 2131230809;
		public static final int flashLightTv = 2131230810;
		public static final int forever = 2131230811;
		/**
		 * ghost_view is offset 92 (2131230812 - 2131230720). If an entry were added in the middle
		 * with the numbering kept consecutive, every later field would shift by one, and each
		 * class reading those fields would need recompiling.
		 */
		public static final int ghost_view = 2131230812;
		public static final int group_divider = 2131230813;
		public static final int high_light_view = 2131230814;
		public static final int home = 2131230815;
		public static final int homeAsUp = 2131230816;
		public static final int hour = 2131230817;
		public static final int icon = 2131230818;
		public static final int icon_group = 2131230819;
		public static final int id_iv_tip = 2131230820;
		public static final int ifRoom = 2131230821;
		public static final int image = 2131230822;
		public static final int info = 2131230823;
		public static final int inside = 2131230824;
		public static final int italic = 2131230825;
		public static final int item_touch_helper_previous_elevation = 2131230826;
		public static final int labeled = 2131230827;
		public static final int largeLabel = 2131230828;
		public static final int left = 2131230829;
		/**
		 * line1 and line3 hold the adjacent values 2131230830 and 2131230831. The numbers follow
		 * table position, not the digit inside a name, so no value can be computed from a name's
		 * suffix.
		 */
		public static final int line1 = 2131230830;
		public static final int line3 = 2131230831;
		public static final int listMode = 2131230832;
		public static final int list_item = 2131230833;
		public static final int load_more_load_end_view = 2131230834;
		public static final int load_more_load_fail_view = 2131230835;
		public static final int load_more_loading_view = 2131230836;
		public static final int loading_progress = 2131230837;
		public static final int loading_text = 2131230838;
		/**
		 * mBox, at 2131230839, opens the run of names that start with m plus an uppercase letter,
		 * at offsets 119 to 227. All of these precede masked further down, because uppercase
		 * letters sort below lowercase.
		 */
		public static final int mBox = 2131230839;
		public static final int mBoxLeft = 2131230840;
		public static final int mBoxList = 2131230841;
		public static final int mBoxRight = 2131230842;
		public static final int mBoxSet = 2131230843;
		public static final int mBoxTalk1 = 2131230844;
		public static final int mBoxTalk2 = 2131230845;
		public static final int mBoxTalk3 = 2131230846;
		public static final int mBoxVoide1 = 2131230847;
		public static final int mBoxVoide2 = 2131230848;
		public static final int mIvAdd = 2131230849;
		public static final int mIvAuto = 2131230850;
		public static final int mIvBleTags = 2131230851;
		public static final int mIvCode = 2131230852;
		public static final int mIvIcon = 2131230853;
		public static final int mIvLanguesLeft = 2131230854;
		public static final int mIvLanguesRight = 2131230855;
		public static final int mIvLeft = 2131230856;
		public static final int mIvLogo = 2131230857;
		public static final int mIvPassLeft = 2131230858;
		public static final int mIvPassRight = 2131230859;
		public static final int mIvPhones = 2131230860;
		public static final int mIvPower = 2131230861;
		public static final int mIvPowerLeft = 2131230862;
		public static final int mIvPowerRight = 2131230863;
		public static final int mIvRight = 2131230864;
		public static final int mIvSide = 2131230865;
		public static final int mIvStartTalk = 2131230866;
		public static final int mIvTrumpet = 2131230867;
		public static final int mIvType = 2131230868;
		public static final int mIvWift = 2131230869;
		/**
		 * mLLAbout5 is 2131230870 even though its name ends in 5; as with the other numbered
		 * names, only its place in the order fixes the value.
		 */
		public static final int mLLAbout5 = 2131230870;
		public static final int mLLAuto = 2131230871;
		public static final int mLLBle1 = 2131230872;
		public static final int mLLBle2 = 2131230873;
		public static final int mLLClear3 = 2131230874;
		public static final int mLLContent = 2131230875;
		public static final int mLLDialog = 2131230876;
		public static final int mLLLangues = 2131230877;
		public static final int mLLLeft = 2131230878;
		public static final int mLLPhones = 2131230879;
		public static final int mLLRight = 2131230880;
		public static final int mLLShare6 = 2131230881;
		public static final int mLLTran2 = 2131230882;
		public static final int mLLUp1 = 2131230883;
		public static final int mLLUpdate7 = 2131230884;
		public static final int mLLVideo1 = 2131230885;
		public static final int mLLVideo2 = 2131230886;
		public static final int mLLWrong = 2131230887;
		/**
		 * mProgress, then mRecycler through mRecyclerZip, hold offsets 168 to 172, with mRecycler
		 * first as the shared prefix.
		 */
		public static final int mProgress = 2131230888;
		public static final int mRecycler = 2131230889;
		public static final int mRecyclerLeft = 2131230890;
		public static final int mRecyclerRight = 2131230891;
		public static final int mRecyclerZip = 2131230892;
		public static final int mRlBle = 2131230893;
		public static final int mRlContent = 2131230894;
		public static final int mRlItem = 2131230895;
		public static final int mSwithcView = 2131230896;
		public static final int mTag = 2131230897;
		public static final int mTvAddLM = 2131230898;
		public static final int mTvAddLS = 2131230899;
		public static final int mTvAddRM = 2131230900;
		public static final int mTvAddRS = 2131230901;
		public static final int mTvAuto = 2131230902;
		public static final int mTvBleAdd = 2131230903;
		public static final int mTvBleEmpty = 2131230904;
		public static final int mTvBleLeft = 2131230905;
		public static final int mTvBleRight = 2131230906;
		public static final int mTvBles = 2131230907;
		public static final int mTvCancel = 2131230908;
		public static final int mTvCode = 2131230909;
		public static final int mTvContent = 2131230910;
		public static final int mTvContent2 = 2131230911;
		public static final int mTvDate = 2131230912;
		public static final int mTvFileEmpty = 2131230913;
		public static final int mTvFileName = 2131230914;
		public static final int mTvHand = 2131230915;
		public static final int mTvLangues = 2131230916;
		public static final int mTvLangues1 = 2131230917;
		public static final int mTvLangues2 = 2131230918;
		public static final int mTvLeft = 2131230919;
		public static final int mTvMsg = 2131230920;
		public static final int mTvMsg2 = 2131230921;
		public static final int mTvMsg3 = 2131230922;
		public static final int mTvName = 2131230923;
		public static final int mTvNumLM = 2131230924;
		public static final int mTvNumLS = 2131230925;
		public static final int mTvNumRM = 2131230926;
		public static final int mTvNumRS = 2131230927;
		public static final int mTvPhones = 2131230928;
		public static final int mTvReduceLM = 2131230929;
		public static final int mTvReduceLS = 2131230930;
		public static final int mTvReduceRM = 2131230931;
		public static final int mTvReduceRS = 2131230932;
		public static final int mTvRight = 2131230933;
		public static final int mTvStar4 = 2131230934;
		public static final int mTvStart = 2131230935;
		public static final int mTvSubTitle = 2131230936;
		public static final int mTvSubTitle2 = 2131230937;
		public static final int mTvSure = 2131230938;
		public static final int mTvTag1 = 2131230939;
		public static final int mTvTag2 = 2131230940;
		public static final int mTvTips = 2131230941;
		public static final int mTvTitle = 2131230942;
		public static final int mTvTitleBack = 2131230943;
		public static final int mTvVersion = 2131230944;
		public static final int mTvWrong = 2131230945;
		public static final int mView = 2131230946;
		public static final int mViewPager = 2131230947;
		/**
		 * masked follows mViewPager (2131230947) with 2131230948, at the point where ASCII order
		 * moves from the m-plus-uppercase names back to the plain lowercase run.
		 */
		public static final int masked = 2131230948;
		public static final int media_actions = 2131230949;
		public static final int message = 2131230950;
		public static final int middle = 2131230951;
		public static final int min = 2131230952;
		public static final int mini = 2131230953;
		public static final int month = 2131230954;
		/**
		 * mtrl_child_content_container follows month because 'o' sorts below 't'.
		 */
		public static final int mtrl_child_content_container = 2131230955;
		public static final int mtrl_internal_children_alpha_tag = 2131230956;
		public static final int multiply = 2131230957;
		public static final int navigation_header_container = 2131230958;
		public static final int never = 2131230959;
		public static final int none = 2131230960;
		public static final int normal = 2131230961;
		public static final int notification_background = 2131230962;
		public static final int notification_main_column = 2131230963;
		public static final int notification_main_column_container = 2131230964;
		/**
		 * options1 to options3 are consecutive and precede optionspicker, because digits sort
		 * below lowercase letters.
		 */
		public static final int options1 = 2131230965;
		public static final int options2 = 2131230966;
		public static final int options3 = 2131230967;
		public static final int optionspicker = 2131230968;
		public static final int outline = 2131230969;
		public static final int outmost_container = 2131230970;
		public static final int parallax = 2131230971;
		public static final int parentPanel = 2131230972;
		public static final int parent_matrix = 2131230973;
		public static final int pin = 2131230974;
		public static final int progressBar = 2131230975;
		public static final int progress_circular = 2131230976;
		public static final int progress_horizontal = 2131230977;
		public static final int radio = 2131230978;
		/**
		 * radioButton0 through radioButton4 take the five consecutive values 2131230979 to
		 * 2131230983, so radioButton2 equals radioButton0 + 2. This holds only because no other
		 * name sorts between them.
		 */
		public static final int radioButton0 = 2131230979;
		public static final int radioButton1 = 2131230980;
		public static final int radioButton2 = 2131230981;
		public static final int radioButton3 = 2131230982;
		public static final int radioButton4 = 2131230983;
		public static final int radioGroupOpt = 2131230984;
		public static final int right = 2131230985;
		public static final int right_icon = 2131230986;
		public static final int right_side = 2131230987;
		public static final int rv_topbar = 2131230988;
		public static final int save_image_matrix = 2131230989;
		public static final int save_non_transition_alpha = 2131230990;
		public static final int save_scale_type = 2131230991;
		public static final int screen = 2131230992;
		public static final int scroll = 2131230993;
		public static final int scrollIndicatorDown = 2131230994;
		public static final int scrollIndicatorUp = 2131230995;
		public static final int scrollView = 2131230996;
		public static final int scrollable = 2131230997;
		public static final int search_badge = 2131230998;
		/**
		 * search_bar is 2131230999 and search_button is 2131231000. The numbers cross into the
		 * next thousand with no change in step, and the whole table has no blocks or reserved
		 * gaps.
		 */
		public static final int search_bar = 2131230999;
		public static final int search_button = 2131231000;
		public static final int search_close_btn = 2131231001;
		public static final int search_edit_frame = 2131231002;
		public static final int search_go_btn = 2131231003;
		public static final int search_mag_icon = 2131231004;
		public static final int search_plate = 2131231005;
		public static final int search_src_text = 2131231006;
		public static final int search_voice_btn = 2131231007;
		public static final int second = 2131231008;
		public static final int select_dialog_listview = 2131231009;
		public static final int selected = 2131231010;
		public static final int shortcut = 2131231011;
		public static final int showCustom = 2131231012;
		public static final int showHome = 2131231013;
		public static final int showTitle = 2131231014;
		public static final int smallLabel = 2131231015;
		public static final int snackbar_action = 2131231016;
		public static final int snackbar_text = 2131231017;
		public static final int snap = 2131231018;
		public static final int snapMargins = 2131231019;
		public static final int spacer = 2131231020;
		public static final int split_action_bar = 2131231021;
		public static final int src_atop = 2131231022;
		public static final int src_in = 2131231023;
		public static final int src_over = 2131231024;
		public static final int start = 2131231025;
		public static final int status_bar_latest_event_content = 2131231026;
		public static final int stretch = 2131231027;
		public static final int submenuarrow = 2131231028;
		public static final int submit_area = 2131231029;
		public static final int tabMode = 2131231030;
		/**
		 * tag, at 2131231031, is followed by tag1 and tag2 and then tag_iv_left, because digits
		 * sort before the underscore and numbered variants sit directly after their base name.
		 */
		public static final int tag = 2131231031;
		public static final int tag1 = 2131231032;
		public static final int tag2 = 2131231033;
		public static final int tag_iv_left = 2131231034;
		public static final int tag_iv_right = 2131231035;
		public static final int tag_line = 2131231036;
		public static final int tag_line2 = 2131231037;
		public static final int tag_more = 2131231038;
		public static final int tag_transition_group = 2131231039;
		public static final int tag_unhandled_key_event_manager = 2131231040;
		public static final int tag_unhandled_key_listeners = 2131231041;
		public static final int test = 2131231042;
		/**
		 * text, text2, textSpacerNoButtons, textStart, text_input_password_toggle and
		 * textinput_counter show the full ordering rule in one place: prefix first, then digits,
		 * uppercase, underscore and lowercase, in that ASCII sequence.
		 */
		public static final int text = 2131231043;
		public static final int text2 = 2131231044;
		public static final int textSpacerNoButtons = 2131231045;
		public static final int textSpacerNoTitle = 2131231046;
		public static final int textStart = 2131231047;
		public static final int text_input_password_toggle = 2131231048;
		public static final int textinput_counter = 2131231049;
		public static final int textinput_error = 2131231050;
		public static final int textinput_helper_text = 2131231051;
		public static final int time = 2131231052;
		public static final int timepicker = 2131231053;
		public static final int title = 2131231054;
		public static final int titleDividerNoCustom = 2131231055;
		public static final int title_template = 2131231056;
		public static final int top = 2131231057;
		public static final int topPanel = 2131231058;
		public static final int touch_outside = 2131231059;
		public static final int transition_current_scene = 2131231060;
		public static final int transition_layout_save = 2131231061;
		public static final int transition_position = 2131231062;
		public static final int transition_scene_layoutid_cache = 2131231063;
		public static final int transition_transform = 2131231064;
		/**
		 * tvTitle (2131231065) precedes tv_prompt (2131231066) because 'T' sorts below '_'.
		 */
		public static final int tvTitle = 2131231065;
		public static final int tv_prompt = 2131231066;
		public static final int uniform = 2131231067;
		public static final int unlabeled = 2131231068;
		public static final int up = 2131231069;
		public static final int useLogo = 2131231070;
		public static final int view_offset_helper = 2131231071;
		public static final int visible = 2131231072;
		public static final int web_view = 2131231073;
		public static final int withText = 2131231074;
		public static final int wrap_content = 2131231075;
		/**
		 * All values stay positive within int: the largest, 2131231078 on the last entry, is
		 * 16252569 below Integer.MAX_VALUE (2147483647).
		 */
		public static final int year = 2131231076;
		public static final int zbarview = 2131231077;
		/**
		 * zxingview closes the table at offset 358, so the run holds 359 constants in total.
		 */
		public static final int zxingview = 2131231078;
	}
}
