package com.talrania.wellscreen;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorPrimary;
        public static int colorPrimaryDark;
        public static int iconBackground;
        public static int splashscreen_background;

        private color() {
        }

        static {
            colorPrimary = 2131099703;
            colorPrimaryDark = 2131099704;
            iconBackground = 2131099789;
            splashscreen_background = 2131100468;
        }
    }

    public static final class drawable {
        public static int assets_androidres_drawable_add;
        public static int assets_androidres_drawable_alert;
        public static int assets_androidres_drawable_alert2;
        public static int assets_androidres_drawable_calendar;
        public static int assets_androidres_drawable_data;
        public static int assets_androidres_drawable_delete;
        public static int assets_androidres_drawable_delete2;
        public static int assets_androidres_drawable_device;
        public static int assets_androidres_drawable_device2;
        public static int assets_androidres_drawable_edit;
        public static int assets_androidres_drawable_export;
        public static int assets_androidres_drawable_facebook;
        public static int assets_androidres_drawable_friend;
        public static int assets_androidres_drawable_glucose;
        public static int assets_androidres_drawable_glucose_monitor;
        public static int assets_androidres_drawable_goal;
        public static int assets_androidres_drawable_google;
        public static int assets_androidres_drawable_home;
        public static int assets_androidres_drawable_information;
        public static int assets_androidres_drawable_language;
        public static int assets_androidres_drawable_line;
        public static int assets_androidres_drawable_lock;
        public static int assets_androidres_drawable_lock2;
        public static int assets_androidres_drawable_logout;
        public static int assets_androidres_drawable_oximeter;
        public static int assets_androidres_drawable_pressure;
        public static int assets_androidres_drawable_pressure_monitor;
        public static int assets_androidres_drawable_profile;
        public static int assets_androidres_drawable_reminder;
        public static int assets_androidres_drawable_rhythm;
        public static int assets_androidres_drawable_setting;
        public static int assets_androidres_drawable_signal;
        public static int assets_androidres_drawable_spo2;
        public static int assets_androidres_drawable_support;
        public static int assets_androidres_drawable_temperature;
        public static int assets_androidres_drawable_thermometer;
        public static int assets_androidres_drawable_trend;
        public static int assets_androidres_drawable_weight;
        public static int assets_androidres_drawable_weight_scale;
        public static int assets_androidres_drawable_wellscreen512bg;
        public static int ic_launcher_background;
        public static int node_modules_exporouter_assets_arrow_down;
        public static int node_modules_exporouter_assets_error;
        public static int node_modules_exporouter_assets_file;
        public static int node_modules_exporouter_assets_forward;
        public static int node_modules_exporouter_assets_pkg;
        public static int node_modules_exporouter_assets_sitemap;
        public static int node_modules_exporouter_assets_unmatched;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon;
        public static int rn_edit_text_material;
        public static int splashscreen_logo;

        private drawable() {
        }

        static {
            assets_androidres_drawable_add = 2131230840;
            assets_androidres_drawable_alert = 2131230841;
            assets_androidres_drawable_alert2 = 2131230842;
            assets_androidres_drawable_calendar = 2131230843;
            assets_androidres_drawable_data = 2131230844;
            assets_androidres_drawable_delete = 2131230845;
            assets_androidres_drawable_delete2 = 2131230846;
            assets_androidres_drawable_device = 2131230847;
            assets_androidres_drawable_device2 = 2131230848;
            assets_androidres_drawable_edit = 2131230849;
            assets_androidres_drawable_export = 2131230850;
            assets_androidres_drawable_facebook = 2131230851;
            assets_androidres_drawable_friend = 2131230852;
            assets_androidres_drawable_glucose = 2131230853;
            assets_androidres_drawable_glucose_monitor = 2131230854;
            assets_androidres_drawable_goal = 2131230855;
            assets_androidres_drawable_google = 2131230856;
            assets_androidres_drawable_home = 2131230857;
            assets_androidres_drawable_information = 2131230858;
            assets_androidres_drawable_language = 2131230859;
            assets_androidres_drawable_line = 2131230860;
            assets_androidres_drawable_lock = 2131230861;
            assets_androidres_drawable_lock2 = 2131230862;
            assets_androidres_drawable_logout = 2131230863;
            assets_androidres_drawable_oximeter = 2131230864;
            assets_androidres_drawable_pressure = 2131230865;
            assets_androidres_drawable_pressure_monitor = 2131230866;
            assets_androidres_drawable_profile = 2131230867;
            assets_androidres_drawable_reminder = 2131230868;
            assets_androidres_drawable_rhythm = 2131230869;
            assets_androidres_drawable_setting = 2131230870;
            assets_androidres_drawable_signal = 2131230871;
            assets_androidres_drawable_spo2 = 2131230872;
            assets_androidres_drawable_support = 2131230873;
            assets_androidres_drawable_temperature = 2131230874;
            assets_androidres_drawable_thermometer = 2131230875;
            assets_androidres_drawable_trend = 2131230876;
            assets_androidres_drawable_weight = 2131230877;
            assets_androidres_drawable_weight_scale = 2131230878;
            assets_androidres_drawable_wellscreen512bg = 2131230879;
            ic_launcher_background = 2131230979;
            node_modules_exporouter_assets_arrow_down = 2131231066;
            node_modules_exporouter_assets_error = 2131231067;
            node_modules_exporouter_assets_file = 2131231068;
            node_modules_exporouter_assets_forward = 2131231069;
            node_modules_exporouter_assets_pkg = 2131231070;
            node_modules_exporouter_assets_sitemap = 2131231071;
            node_modules_exporouter_assets_unmatched = 2131231072;
            node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231073;
            node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231074;
            node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231075;
            node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231076;
            node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231077;
            rn_edit_text_material = 2131231099;
            splashscreen_logo = 2131231104;
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port;

        private integer() {
        }

        static {
            react_native_dev_server_port = 2131427399;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_foreground;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            ic_launcher = 2131755008;
            ic_launcher_foreground = 2131755009;
            ic_launcher_round = 2131755010;
        }
    }

    public static final class raw {
        public static int keep;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial;

        private raw() {
        }

        static {
            keep = 2131886080;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131886081;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131886082;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131886083;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886084;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131886085;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131886086;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131886087;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131886088;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131886089;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131886090;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131886091;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131886092;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131886093;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886094;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886095;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131886096;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131886097;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131886098;
            node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131886099;
        }
    }

    public static final class string {
        public static int app_name;
        public static int expo_splash_screen_resize_mode;
        public static int expo_splash_screen_status_bar_translucent;
        public static int expo_system_ui_user_interface_style;
        public static int facebook_app_id;
        public static int facebook_client_token;
        public static int fb_login_protocol_scheme;
        public static int react_native_dev_server_ip;

        private string() {
        }

        static {
            app_name = 2131951645;
            expo_splash_screen_resize_mode = 2131951757;
            expo_splash_screen_status_bar_translucent = 2131951758;
            expo_system_ui_user_interface_style = 2131951759;
            facebook_app_id = 2131951763;
            facebook_client_token = 2131951764;
            fb_login_protocol_scheme = 2131951768;
            react_native_dev_server_ip = 2131951917;
        }
    }

    public static final class style {
        public static int AppTheme;
        public static int Theme_App_SplashScreen;

        private style() {
        }

        static {
            AppTheme = 2132017165;
            Theme_App_SplashScreen = 2132017726;
        }
    }
}
