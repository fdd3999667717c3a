package com.brivetix.assist;

/**
 * Resource ids.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090003;

        public static int code_title = 0x7f090010;
        public static int code_label = 0x7f09000f;
        public static int code_hint = 0x7f09000d;
        public static int code_invalid = 0x7f09000e;
        public static int other_code = 0x7f09006e;
        public static int continue_btn = 0x7f090011;

        public static int terms_title = 0x7f090089;
        public static int terms_lede = 0x7f090088;
        public static int terms_heading = 0x7f090087;
        public static int agree_label = 0x7f090001;
        public static int accept_btn = 0x7f090000;

        public static int name_label = 0x7f090067;
        public static int share_btn = 0x7f090076;
        public static int share_hint = 0x7f090079;

        public static int marks_title = 0x7f090066;
        public static int marks_body = 0x7f090061;
        public static int marks_allow = 0x7f090060;
        public static int marks_enable = 0x7f090062;
        public static int marks_on = 0x7f090064;
        public static int marks_off = 0x7f090063;
        public static int marks_skip = 0x7f090065;

        public static int ready_title = 0x7f090073;

        public static int sharing_title = 0x7f09007b;
        public static int pill_sharing = 0x7f09006f;
        public static int stop_btn = 0x7f090082;

        public static int pill_stop = 0x7f090070;
        public static int sharing_body = 0x7f09007a;
        public static int sharing_waiting = 0x7f09007c;
        public static int your_technician = 0x7f09008c;

        public static int ended_title = 0x7f090016;
        public static int ended_body = 0x7f090015;

        public static int snapshot_toast = 0x7f09007d;

        public static int notif_stop = 0x7f09006b;
        public static int notif_title = 0x7f09006d;

        public static int stopped_toast = 0x7f090083;

        public static int notif_channel = 0x7f09006a;
        public static int notif_text = 0x7f09006c;

        public static int loading = 0x7f090026;

        public static int err_not_found_title = 0x7f090020;
        public static int err_not_found = 0x7f09001f;
        public static int err_expired_title = 0x7f09001b;
        public static int err_expired = 0x7f09001a;
        public static int err_ended_title = 0x7f090019;
        public static int err_ended = 0x7f090018;
        public static int err_replaced_title = 0x7f090022;
        public static int err_replaced = 0x7f090021;
        public static int err_network_title = 0x7f09001e;
        public static int err_network = 0x7f09001d;
        public static int err_terms_changed = 0x7f090023;
        public static int retry = 0x7f090074;
        public static int err_name = 0x7f09001c;
        public static int err_agree = 0x7f090017;

        public static int share_cancelled = 0x7f090077;
        public static int share_failed = 0x7f090078;
    }

    public static final class color {
        private color() {}

        public static int ink = 0x7f020005;
        public static int paper = 0x7f020008;
        public static int signal = 0x7f020009;
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class style {
        private style() {}

        public static int Theme_Assist = 0x7f0a000a;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 0x7f040007;

        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }
}
