package sollenia.sollenia.sp;

public final class R {

    private R() {
    }

    public static final class anim {

        private anim() {
        }

        public static int fade_in = 0x7f01003a;

        public static int fade_out = 0x7f01003b;

        public static int item_fall_down = 0x7f01003d;

        public static int layout_fall_down = 0x7f010040;

        public static int loading_dot_bounce_1 = 0x7f010041;

        public static int loading_dot_bounce_2 = 0x7f010042;

        public static int loading_dot_bounce_3 = 0x7f010043;

        public static int popup_enter = 0x7f010047;

        public static int popup_exit = 0x7f010048;
    }

    public static final class color {

        private color() {
        }

        public static int black = 0x7f060028;

        public static int dark_gray = 0x7f060057;

        public static int light_gray = 0x7f0600b5;

        public static int pure_black = 0x7f0602a4;

        public static int purple_200 = 0x7f0602a5;

        public static int purple_500 = 0x7f0602a6;

        public static int purple_700 = 0x7f0602a7;

        public static int teal_200 = 0x7f0602b6;

        public static int teal_700 = 0x7f0602b7;

        public static int white = 0x7f06030f;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int anniu = 0x7f080056;

        public static int baseline_navigate_next_24 = 0x7f08005d;

        public static int baseline_search_24 = 0x7f08005e;

        public static int baseline_search_24h = 0x7f08005f;

        public static int bf_gnbg = 0x7f0800bc;

        public static int bf_qiehuan = 0x7f0800bd;

        public static int bg_button_primary = 0x7f0800be;

        public static int bg_speed_indicator = 0x7f0800c0;

        public static int bofang = 0x7f0800c1;

        public static int bofang_xiazai = 0x7f0800c2;

        public static int bofanggg = 0x7f0800c3;

        public static int bofangggaa = 0x7f0800c4;

        public static int cainixihuan = 0x7f0800cd;

        public static int cast_fill = 0x7f0800d9;

        public static int category_selector = 0x7f080107;

        public static int download_progress_drawable = 0x7f080126;

        public static int dsfgxxxqd = 0x7f080127;

        public static int episode_selector = 0x7f08012a;

        public static int fanhui = 0x7f080188;

        public static int fanhuih = 0x7f080189;

        public static int fankuiaa = 0x7f08018a;

        public static int fengmian = 0x7f08018b;

        public static int filter_selector = 0x7f08018c;

        public static int filter_text_selector = 0x7f08018d;

        public static int gerensjxxqd = 0x7f080190;

        public static int gl_playlistvideo_copy = 0x7f080191;

        public static int guanyuwomen = 0x7f080194;

        public static int home = 0x7f080196;

        public static int home_zhez = 0x7f080197;

        public static int homegnann = 0x7f080198;

        public static int huanyuan = 0x7f080199;

        public static int huanyuanaaa = 0x7f08019a;

        public static int huoaaaaa = 0x7f08019b;

        public static int ic_delete = 0x7f0801a0;

        public static int ic_launcher_background = 0x7f0801c4;

        public static int ic_launcher_foreground = 0x7f0801c5;

        public static int ic_right_arrow = 0x7f080254;

        public static int ic_video_placeholder = 0x7f080257;

        public static int icon = 0x7f080260;

        public static int icon_close = 0x7f080261;

        public static int indicator_active = 0x7f080263;

        public static int indicator_inactive = 0x7f080264;

        public static int kuaijin = 0x7f08035d;

        public static int lishijilu = 0x7f08035e;

        public static int loading_dot = 0x7f080361;

        public static int loading_dotb = 0x7f080362;

        public static int loading_dotc = 0x7f080363;

        public static int lunbcw = 0x7f080365;

        public static int lunbo = 0x7f080366;

        public static int myyyy = 0x7f0803a8;

        public static int pingqiehuan = 0x7f0803b6;

        public static int play_source_selector = 0x7f0803b7;

        public static int qidong = 0x7f0803b9;

        public static int qingchu24 = 0x7f0803ba;

        public static int qingkong = 0x7f0803bb;

        public static int qingsnmoshi = 0x7f0803bc;

        public static int quanping = 0x7f0803bd;

        public static int rank_background = 0x7f0803ea;

        public static int rebo = 0x7f0803eb;

        public static int remen = 0x7f0803ec;

        public static int rounded_corner_background = 0x7f0803ee;

        public static int search_history_bg = 0x7f0803ef;

        public static int seekbar_progress_drawable = 0x7f0803f0;

        public static int seekbar_thumb = 0x7f0803f1;

        public static int shaixuanbg = 0x7f0803f2;

        public static int shangyiji = 0x7f0803f3;

        public static int shouc = 0x7f0803f5;

        public static int shouc_red = 0x7f0803f6;

        public static int sort_button_selector = 0x7f0803f7;

        public static int sou = 0x7f0803f8;

        public static int sousuo = 0x7f0803f9;

        public static int splash_background = 0x7f0803fa;

        public static int system_sz = 0x7f0803fb;

        public static int touping = 0x7f080400;

        public static int toupingann = 0x7f080401;

        public static int toupingannb = 0x7f080402;

        public static int xiayiji = 0x7f0804d2;

        public static int xiazai = 0x7f0804d3;

        public static int xuanji = 0x7f0804d4;

        public static int xuanjibeojqp = 0x7f0804d5;

        public static int xuanjiebggg = 0x7f0804d6;

        public static int yinsizhengc = 0x7f0804d7;

        public static int yonghufamkui = 0x7f0804d8;

        public static int yonghuxieyi = 0x7f0804d9;

        public static int zanting = 0x7f0804da;

        public static int zantingdd = 0x7f0804db;
    }

    public static final class id {

        private id() {
        }

        public static int about_us_layout = 0x7f0a000e;

        public static int ad_container = 0x7f0a0049;

        public static int all_category_btn = 0x7f0a0070;

        public static int all_recommend_back = 0x7f0a0071;

        public static int all_recommend_search = 0x7f0a0072;

        public static int all_recommend_title = 0x7f0a0073;

        public static int back = 0x7f0a0086;

        public static int back_tiny = 0x7f0a0087;

        public static int banner_ad_container = 0x7f0a008b;

        public static int banner_ad_container1 = 0x7f0a008c;

        public static int banner_container = 0x7f0a008d;

        public static int banner_image = 0x7f0a008f;

        public static int banner_title = 0x7f0a0090;

        public static int bofang = 0x7f0a009e;

        public static int bottom_navigation = 0x7f0a00a1;

        public static int bottom_progressbar = 0x7f0a00a2;

        public static int btn_back = 0x7f0a00a9;

        public static int btn_backfanhui = 0x7f0a00aa;

        public static int btn_cancel = 0x7f0a00ab;

        public static int btn_cast = 0x7f0a00ac;

        public static int btn_cast_forward = 0x7f0a00ad;

        public static int btn_cast_play_pause = 0x7f0a00ae;

        public static int btn_cast_rewind = 0x7f0a00af;

        public static int btn_clear_all = 0x7f0a00b0;

        public static int btn_clear_favorites = 0x7f0a00b1;

        public static int btn_clear_history = 0x7f0a00b2;

        public static int btn_close_download_popup = 0x7f0a00b3;

        public static int btn_close_info = 0x7f0a00b4;

        public static int btn_close_popup = 0x7f0a00b5;

        public static int btn_closeq_popup = 0x7f0a00b6;

        public static int btn_delete = 0x7f0a00b7;

        public static int btn_disconnect = 0x7f0a00b8;

        public static int btn_episodes = 0x7f0a00b9;

        public static int btn_next = 0x7f0a00be;

        public static int btn_next_episode = 0x7f0a00bf;

        public static int btn_pause_resume = 0x7f0a00c0;

        public static int btn_play_pause = 0x7f0a00c1;

        public static int btn_prev = 0x7f0a00c2;

        public static int btn_prev_episode = 0x7f0a00c3;

        public static int btn_refresh_devices = 0x7f0a00c4;

        public static int btn_scale = 0x7f0a00c6;

        public static int btn_search = 0x7f0a00c7;

        public static int btn_speed = 0x7f0a00c8;

        public static int btn_start_download = 0x7f0a00c9;

        public static int btn_submit_feedback = 0x7f0a00ca;

        public static int cainixihuan_layout = 0x7f0a00d5;

        public static int checkbox_episode = 0x7f0a0100;

        public static int control_panel = 0x7f0a0123;

        public static int current = 0x7f0a0128;

        public static int day_night_mode = 0x7f0a0133;

        public static int et_feedback_content = 0x7f0a0166;

        public static int et_search_input = 0x7f0a0167;

        public static int fanhuils = 0x7f0a019e;

        public static int favorite_layout = 0x7f0a019f;

        public static int filter_layout = 0x7f0a01a6;

        public static int fl_video_container = 0x7f0a01ac;

        public static int fragment_container = 0x7f0a01b1;

        public static int fullscreen = 0x7f0a01b5;

        public static int gsy_player_view = 0x7f0a01c2;

        public static int homelunbobg = 0x7f0a01c8;

        public static int huanyihuan = 0x7f0a01cc;

        public static int ib_delete = 0x7f0a01cd;

        public static int iv_back = 0x7f0a01e5;

        public static int iv_background = 0x7f0a01e6;

        public static int iv_clear_text = 0x7f0a01e7;

        public static int iv_cover = 0x7f0a01e8;

        public static int iv_delete_history = 0x7f0a01e9;

        public static int iv_favorite = 0x7f0a01eb;

        public static int iv_info_cover = 0x7f0a01ec;

        public static int iv_lishijilu = 0x7f0a01ed;

        public static int iv_logo = 0x7f0a01f7;

        public static int iv_speed_icon = 0x7f0a01f9;

        public static int iv_video_bg = 0x7f0a01fa;

        public static int iv_video_image = 0x7f0a01fb;

        public static int iv_video_play = 0x7f0a01fc;

        public static int iv_video_poster = 0x7f0a01fd;

        public static int layout_bottom = 0x7f0a04a1;

        public static int layout_top = 0x7f0a04a3;

        public static int lishi = 0x7f0a04ad;

        public static int ll_episode = 0x7f0a04b6;

        public static int ll_indicator_container = 0x7f0a04b7;

        public static int ll_search_history = 0x7f0a04b8;

        public static int ll_search_history_title = 0x7f0a04b9;

        public static int ll_search_results = 0x7f0a04ba;

        public static int loading = 0x7f0a04bb;

        public static int loading_dot_1 = 0x7f0a04bc;

        public static int loading_dot_2 = 0x7f0a04bd;

        public static int loading_dot_3 = 0x7f0a04be;

        public static int loading_layout = 0x7f0a04c0;

        public static int loading_view = 0x7f0a04c1;

        public static int lock_screen = 0x7f0a04c2;

        public static int my_follow_btn = 0x7f0a0536;

        public static int native_ad_container = 0x7f0a0537;

        public static int nav_home = 0x7f0a0538;

        public static int nav_home_icon = 0x7f0a0539;

        public static int nav_my = 0x7f0a053a;

        public static int nav_my_icon = 0x7f0a053b;

        public static int nav_recommend = 0x7f0a053c;

        public static int nav_recommend_icon = 0x7f0a053d;

        public static int nianfen = 0x7f0a054b;

        public static int paihangbggg = 0x7f0a0567;

        public static int personal_info_layout = 0x7f0a0573;

        public static int privacy_policy_layout = 0x7f0a057f;

        public static int progress = 0x7f0a0581;

        public static int progress_bar = 0x7f0a0583;

        public static int progress_bar_loading = 0x7f0a0584;

        public static int quanbu = 0x7f0a0588;

        public static int quanping = 0x7f0a0589;

        public static int ranking_btn = 0x7f0a0594;

        public static int recommend_icon = 0x7f0a0596;

        public static int recommend_title = 0x7f0a0597;

        public static int recycler_view_all_recommend_videos = 0x7f0a0599;

        public static int recycler_view_area = 0x7f0a059a;

        public static int recycler_view_cainixihuan = 0x7f0a059b;

        public static int recycler_view_cast_devices = 0x7f0a059c;

        public static int recycler_view_categories = 0x7f0a059d;

        public static int recycler_view_categories_discover = 0x7f0a059e;

        public static int recycler_view_categories_ranking = 0x7f0a059f;

        public static int recycler_view_class = 0x7f0a05a0;

        public static int recycler_view_download_select = 0x7f0a05a1;

        public static int recycler_view_downloads = 0x7f0a05a2;

        public static int recycler_view_episode_grid = 0x7f0a05a3;

        public static int recycler_view_episodeq_grid = 0x7f0a05a4;

        public static int recycler_view_episodes = 0x7f0a05a5;

        public static int recycler_view_favorites = 0x7f0a05a6;

        public static int recycler_view_history = 0x7f0a05a7;

        public static int recycler_view_latest = 0x7f0a05a8;

        public static int recycler_view_play_sources = 0x7f0a05a9;

        public static int recycler_view_recommend = 0x7f0a05aa;

        public static int recycler_view_recommend_videos = 0x7f0a05ab;

        public static int recycler_view_videos = 0x7f0a05ac;

        public static int recycler_view_year = 0x7f0a05ad;

        public static int redu = 0x7f0a05ae;

        public static int rv_history_list = 0x7f0a05d7;

        public static int rv_search_history = 0x7f0a05d8;

        public static int rv_search_results = 0x7f0a05d9;

        public static int search_layout = 0x7f0a05ec;

        public static int seek_bar = 0x7f0a05f2;

        public static int small_close = 0x7f0a0608;

        public static int speed_indicator_layout = 0x7f0a0613;

        public static int splash_ad_container = 0x7f0a0615;

        public static int splash_content = 0x7f0a0617;

        public static int start = 0x7f0a0626;

        public static int surface_container = 0x7f0a0636;

        public static int switch_source_layout = 0x7f0a0638;

        public static int tab_completed = 0x7f0a063a;

        public static int tab_downloading = 0x7f0a063b;

        public static int theme_setting = 0x7f0a0662;

        public static int third_party_layout = 0x7f0a0663;

        public static int thumb = 0x7f0a0664;

        public static int title = 0x7f0a0666;

        public static int title_bar = 0x7f0a0668;

        public static int total = 0x7f0a0673;

        public static int touping = 0x7f0a0675;

        public static int tv_app_name = 0x7f0a069c;

        public static int tv_category_name = 0x7f0a069f;

        public static int tv_complete_time = 0x7f0a06a0;

        public static int tv_content = 0x7f0a06a1;

        public static int tv_content_title = 0x7f0a06a2;

        public static int tv_current_cast_info = 0x7f0a06a4;

        public static int tv_current_time = 0x7f0a06a5;

        public static int tv_device_name = 0x7f0a06a6;

        public static int tv_discover = 0x7f0a06a7;

        public static int tv_empty = 0x7f0a06a9;

        public static int tv_episode = 0x7f0a06aa;

        public static int tv_episode_name = 0x7f0a06ab;

        public static int tv_episode_status = 0x7f0a06ac;

        public static int tv_favorite = 0x7f0a06ad;

        public static int tv_favorite_time = 0x7f0a06ae;

        public static int tv_file_size = 0x7f0a06af;

        public static int tv_filter_option = 0x7f0a06b0;

        public static int tv_info_actor = 0x7f0a06b2;

        public static int tv_info_actor_label = 0x7f0a06b3;

        public static int tv_info_content = 0x7f0a06b4;

        public static int tv_info_director = 0x7f0a06b5;

        public static int tv_info_name = 0x7f0a06b6;

        public static int tv_info_remarks = 0x7f0a06b7;

        public static int tv_info_score = 0x7f0a06b8;

        public static int tv_info_year_area = 0x7f0a06b9;

        public static int tv_last_played_time = 0x7f0a06ba;

        public static int tv_my_cache = 0x7f0a06be;

        public static int tv_my_favorites = 0x7f0a06bf;

        public static int tv_no_devices = 0x7f0a06c0;

        public static int tv_no_history = 0x7f0a06c1;

        public static int tv_play_position = 0x7f0a06c4;

        public static int tv_play_source = 0x7f0a06c5;

        public static int tv_rank_number = 0x7f0a06c6;

        public static int tv_ranking = 0x7f0a06c7;

        public static int tv_refresh_cainixihuan = 0x7f0a06c8;

        public static int tv_remarks = 0x7f0a06c9;

        public static int tv_reverse_order = 0x7f0a06ca;

        public static int tv_scale_mode = 0x7f0a06cb;

        public static int tv_score = 0x7f0a06cc;

        public static int tv_search_history_item = 0x7f0a06cd;

        public static int tv_select_all = 0x7f0a06ce;

        public static int tv_select_episode = 0x7f0a06cf;

        public static int tv_selected_count = 0x7f0a06d0;

        public static int tv_settings = 0x7f0a06d1;

        public static int tv_size_info = 0x7f0a06d2;

        public static int tv_slogan = 0x7f0a06d3;

        public static int tv_source_and_episode = 0x7f0a06d4;

        public static int tv_speed_indicator = 0x7f0a06d6;

        public static int tv_status = 0x7f0a06d7;

        public static int tv_time_display = 0x7f0a06d8;

        public static int tv_title = 0x7f0a06d9;

        public static int tv_total_time = 0x7f0a06da;

        public static int tv_version = 0x7f0a06db;

        public static int tv_video_name = 0x7f0a06dc;

        public static int tv_video_remarks = 0x7f0a06dd;

        public static int tv_video_score = 0x7f0a06de;

        public static int tv_video_title = 0x7f0a06df;

        public static int tv_video_type = 0x7f0a06e0;

        public static int tv_vod_area = 0x7f0a06e1;

        public static int tv_watch_history = 0x7f0a06e2;

        public static int user_agreement_layout = 0x7f0a06e9;

        public static int user_feedback_layout = 0x7f0a06ea;

        public static int user_feedback_layoutaa = 0x7f0a06eb;

        public static int view_pager_banner = 0x7f0a06f6;

        public static int webview = 0x7f0a0702;

        public static int xiangqing = 0x7f0a070e;

        public static int xiazai = 0x7f0a070f;

        public static int xuanjiquanping = 0x7f0a0710;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_all_recommend_videos = 0x7f0d001c;

        public static int activity_cast = 0x7f0d001d;

        public static int activity_download_manage = 0x7f0d001e;

        public static int activity_favorite = 0x7f0d001f;

        public static int activity_feedback = 0x7f0d0020;

        public static int activity_jiujiuqd = 0x7f0d0021;

        public static int activity_main = 0x7f0d0022;

        public static int activity_play_history = 0x7f0d0025;

        public static int activity_settings = 0x7f0d0027;

        public static int activity_sou = 0x7f0d0028;

        public static int activity_video_player = 0x7f0d002c;

        public static int activity_xieyi = 0x7f0d002d;

        public static int activity_xy = 0x7f0d002e;

        public static int dialog_agreement = 0x7f0d0048;

        public static int fragment_home = 0x7f0d005b;

        public static int fragment_my = 0x7f0d005c;

        public static int fragment_recommend = 0x7f0d005d;

        public static int item_banner = 0x7f0d005f;

        public static int item_banner_single = 0x7f0d0060;

        public static int item_cainixihuan_ad = 0x7f0d0061;

        public static int item_cainixihuan_grid = 0x7f0d0062;

        public static int item_cast_device = 0x7f0d0063;

        public static int item_category = 0x7f0d0064;

        public static int item_content = 0x7f0d0065;

        public static int item_download_select = 0x7f0d0066;

        public static int item_downloaded = 0x7f0d0067;

        public static int item_downloading = 0x7f0d0068;

        public static int item_episode = 0x7f0d0069;

        public static int item_episode_grid = 0x7f0d006a;

        public static int item_favorite = 0x7f0d006b;

        public static int item_filter = 0x7f0d006c;

        public static int item_gongneng = 0x7f0d006d;

        public static int item_horizontal_history = 0x7f0d006e;

        public static int item_loading_footer = 0x7f0d006f;

        public static int item_native_ad = 0x7f0d0070;

        public static int item_paihang = 0x7f0d0071;

        public static int item_play_history = 0x7f0d0072;

        public static int item_play_source = 0x7f0d0073;

        public static int item_recommend_section = 0x7f0d0074;

        public static int item_search_history = 0x7f0d0075;

        public static int item_shaixuan = 0x7f0d0076;

        public static int item_video_grid = 0x7f0d0077;

        public static int layout_video_player_control = 0x7f0d013d;

        public static int player_control_panel = 0x7f0d018d;

        public static int popup_download_select = 0x7f0d018e;

        public static int popup_episode_grid = 0x7f0d018f;

        public static int popup_episodeq_grid = 0x7f0d0190;

        public static int popup_video_info = 0x7f0d0191;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_foreground = 0x7f0e0001;

        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f11001c;

        public static int download_notification_channel_name = 0x7f11007a;
    }

    public static final class style {

        private style() {
        }

        public static int PopupAnimation = 0x7f120170;

        public static int Theme_Splash = 0x7f1202a0;

        public static int Theme_久久视频 = 0x7f1202a1;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 0x7f140000;

        public static int bd_file_paths = 0x7f140001;

        public static int data_extraction_rules = 0x7f140002;

        public static int file_paths = 0x7f140003;

        public static int gdt_file_path = 0x7f140004;

        public static int network_security_config = 0x7f140006;
    }
}
