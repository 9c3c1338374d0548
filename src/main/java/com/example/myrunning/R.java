package com.example.myrunning;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 0x7f02000f;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MyRunning = 0x7f0a0009;

        private style() {
        }
    }

    private R() {
    }
}
