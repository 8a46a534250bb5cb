package com.renralia.mail;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131099677;
        public static int ic_launcher_background_blue = 2131099678;
        public static int ic_launcher_background_graphite = 2131099679;
        public static int ic_launcher_background_green = 2131099680;
        public static int ic_launcher_background_light = 2131099681;
        public static int ic_launcher_background_purple = 2131099682;
        public static int ic_launcher_foreground = 2131099683;
        public static int ic_launcher_foreground_light = 2131099684;
        public static int ic_stat_mail = 2131099685;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_blue = 2131361793;
        public static int ic_launcher_graphite = 2131361794;
        public static int ic_launcher_green = 2131361795;
        public static int ic_launcher_light = 2131361796;
        public static int ic_launcher_purple = 2131361797;
        public static int ic_launcher_round = 2131361798;
        public static int ic_launcher_round_blue = 2131361799;
        public static int ic_launcher_round_graphite = 2131361800;
        public static int ic_launcher_round_green = 2131361801;
        public static int ic_launcher_round_light = 2131361802;
        public static int ic_launcher_round_purple = 2131361803;

        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 2131623936;

        private xml() {}
    }
}
