package com.zenralor.argamegt;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int base_transparent = 2130771968;
        public static final int black = 2130771969;
        public static final int black_5c5c5c = 2130771970;
        public static final int black_jj = 2130771971;
        public static final int black_text = 2130771972;
        public static final int black_translucent = 2130771973;
        public static final int blue = 2130771974;
        public static final int blue_10b9fb = 2130771975;
        public static final int blue_base = 2130771976;
        public static final int blue_light = 2130771977;
        public static final int blue_translucent_dark = 2130771978;
        public static final int blue_translucent_light = 2130771979;
        public static final int colorAccent = 2130771980;
        public static final int colorPrimary = 2130771981;
        public static final int colorPrimaryDark = 2130771982;
        public static final int dark_translucent = 2130771983;
        public static final int gray = 2130771984;
        public static final int gray_BABABA = 2130771985;
        public static final int gray_addtext = 2130771986;
        public static final int gray_base = 2130771987;
        public static final int gray_bg = 2130771988;
        public static final int gray_bg_line = 2130771989;
        public static final int gray_content = 2130771990;
        public static final int gray_dark = 2130771991;
        public static final int gray_light = 2130771992;
        public static final int gray_line = 2130771993;
        public static final int gray_speak_text = 2130771994;
        public static final int gray_stork = 2130771995;
        public static final int gray_text = 2130771996;
        public static final int green = 2130771997;
        public static final int green_light = 2130771998;
        public static final int green_text = 2130771999;
        public static final int light_green = 2130772000;
        public static final int light_translucent = 2130772001;
        public static final int login_textColorHint = 2130772002;
        public static final int order01 = 2130772003;
        public static final int order02 = 2130772004;
        public static final int order03 = 2130772005;
        public static final int order04 = 2130772006;
        public static final int order05 = 2130772007;
        public static final int order06 = 2130772008;
        public static final int order07 = 2130772009;
        public static final int order08 = 2130772010;
        public static final int order09 = 2130772011;
        public static final int red = 2130772012;
        public static final int red_light = 2130772013;
        public static final int shadow_end_color = 2130772014;
        public static final int shadow_start_color = 2130772015;
        public static final int toolbarFontColor = 2130772016;
        public static final int white = 2130772017;
        public static final int white_translucent = 2130772018;
        public static final int yellow = 2130772019;
        public static final int yellow_dark = 2130772020;
        public static final int yellow_light = 2130772021;
        public static final int yellow_line = 2130772022;

        private color() {
        }
    }

    public static final class drawable {
        public static final int white_corner_15 = 2130837506;

        private drawable() {
        }
    }

    public static final class id {
        public static final int currentVersion;
        public static final int latestVersion;
        public static final int loading = 2130903042;
        public static final int percent = 2130903043;
        public static final int progressBar = 2130903044;
        public static final int textView = 2130903045;
        public static final int title = 2130903046;
        public static final int update = 2130903048;
        public static final int updateContent = 2130903049;

        static {
            currentVersion = 2130903040;
            latestVersion = 2130903041;
        }

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_default_ota = 2130968576;
        public static final int ota_wrapper_item = 2130968577;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131034114;
        public static final int ic_launcher_round = 2131034115;
        public static final int left = 2131034116;
        public static final int right = 2131034117;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int bassdrum;
        public static final int closehithat;
        public static final int crashcymbal;
        public static final int floortom;
        public static final int hightom;
        public static final int midtom;
        public static final int openhithat;
        public static final int pedalhithat;
        public static final int ridecymbal;
        public static final int snaredrum;
        public static final int start = 2131099658;

        static {
            bassdrum = 2131099648;
            closehithat = 2131099649;
            crashcymbal = 2131099650;
            floortom = 2131099651;
            hightom = 2131099652;
            midtom = 2131099653;
            openhithat = 2131099654;
            pedalhithat = 2131099655;
            ridecymbal = 2131099656;
            snaredrum = 2131099657;
        }

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131165184;
        public static final int battery = 2131165185;
        public static final int cancel = 2131165186;
        public static final int default_ota_activity = 2131165187;
        public static final int low_battery = 2131165189;
        public static final int ok = 2131165190;
        public static final int ota_current_version = 2131165191;
        public static final int ota_disconnected = 2131165192;
        public static final int ota_fail = 2131165193;
        public static final int ota_has_udpate = 2131165194;
        public static final int ota_later = 2131165195;
        public static final int ota_new_firmware = 2131165196;
        public static final int ota_new_version = 2131165197;
        public static final int ota_ok = 2131165198;
        public static final int ota_only_one = 2131165199;
        public static final int ota_only_one_title = 2131165200;
        public static final int ota_scan_fail = 2131165201;
        public static final int ota_subtitle = 2131165202;
        public static final int ota_success = 2131165203;
        public static final int ota_title = 2131165204;
        public static final int ota_update = 2131165205;

        private string() {
        }
    }

    public static final class style {
        public static final int OTAToolbarTheme = 2131230721;

        private style() {
        }
    }
}
