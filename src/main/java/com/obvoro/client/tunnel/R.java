package com.obvoro.client.tunnel;

public final class R {

    public static final class color {
        public static int obvoro_widget_accent = 2131034194;
        public static int obvoro_widget_border = 2131034195;
        public static int obvoro_widget_danger = 2131034196;
        public static int obvoro_widget_fill = 2131034197;
        public static int obvoro_widget_idle = 2131034198;
        public static int obvoro_widget_on_accent = 2131034199;
        public static int obvoro_widget_surface = 2131034200;
        public static int obvoro_widget_text_primary = 2131034201;
        public static int obvoro_widget_text_secondary = 2131034202;
        public static int obvoro_widget_warning = 2131034203;

        private color() {}
    }

    public static final class dimen {
        public static int obvoro_widget_radius = 2131099747;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_qs_obvoro = 2131165298;
        public static int ic_shortcut_obvoro = 2131165299;
        public static int ic_stat_obvoro = 2131165300;
        public static int obvoro_widget_background = 2131165302;
        public static int obvoro_widget_button_primary = 2131165303;
        public static int obvoro_widget_button_secondary = 2131165304;
        public static int obvoro_widget_dot_error = 2131165305;
        public static int obvoro_widget_dot_off = 2131165306;
        public static int obvoro_widget_dot_on = 2131165307;
        public static int obvoro_widget_dot_warn = 2131165308;
        public static int obvoro_widget_orb_error = 2131165309;
        public static int obvoro_widget_orb_off = 2131165310;
        public static int obvoro_widget_orb_on = 2131165311;
        public static int obvoro_widget_orb_warn = 2131165312;
        public static int obvoro_widget_shield_off = 2131165313;
        public static int obvoro_widget_shield_on = 2131165314;

        private drawable() {}
    }

    public static final class id {
        public static int widget_brand = 2131230928;
        public static int widget_location = 2131230929;
        public static int widget_pause = 2131230930;
        public static int widget_primary = 2131230931;
        public static int widget_status = 2131230932;

        private id() {}
    }

    public static final class layout {
        public static int obvoro_widget_compact = 2131427361;
        public static int obvoro_widget_status = 2131427362;
        public static int obvoro_widget_wide = 2131427363;

        private layout() {}
    }

    public static final class string {
        public static int brand_name = 2131623964;
        public static int shortcut_connect = 2131623996;
        public static int shortcut_connect_long = 2131623997;
        public static int shortcut_disconnect = 2131623998;
        public static int shortcut_disconnect_long = 2131623999;
        public static int widget_action_connect = 2131624001;
        public static int widget_action_disconnect = 2131624002;
        public static int widget_action_open = 2131624003;
        public static int widget_action_pause = 2131624004;
        public static int widget_action_resume = 2131624005;
        public static int widget_description_compact = 2131624006;
        public static int widget_description_status = 2131624007;
        public static int widget_description_wide = 2131624008;
        public static int widget_detail_connected = 2131624009;
        public static int widget_detail_degraded = 2131624010;
        public static int widget_detail_disconnected = 2131624011;
        public static int widget_detail_error = 2131624012;
        public static int widget_detail_no_access = 2131624013;
        public static int widget_detail_paused = 2131624014;
        public static int widget_detail_signed_out = 2131624015;
        public static int widget_detail_waiting = 2131624016;
        public static int widget_name_compact = 2131624017;
        public static int widget_name_status = 2131624018;
        public static int widget_name_wide = 2131624019;
        public static int widget_status_connected = 2131624020;
        public static int widget_status_connecting = 2131624021;
        public static int widget_status_degraded = 2131624022;
        public static int widget_status_disconnected = 2131624023;
        public static int widget_status_error = 2131624024;
        public static int widget_status_no_access = 2131624025;
        public static int widget_status_paused = 2131624026;
        public static int widget_status_signed_out = 2131624027;
        public static int widget_status_waiting = 2131624028;

        private string() {}
    }

    public static final class xml {
        public static int obvoro_widget_compact = 2131820549;
        public static int obvoro_widget_status = 2131820550;
        public static int obvoro_widget_wide = 2131820551;

        private xml() {}
    }

    private R() {}
}
