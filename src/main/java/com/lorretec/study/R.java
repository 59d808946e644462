package com.lorretec.study;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_lorretec = 0x7f040007;
        public static int ic_shiyika_release = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {
        }

        public static int tags = 0x7f060000;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Lorretec = 0x7f0a000a;
        public static int Theme_Lorretec_Base = 0x7f0a000b;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int update_paths = 0x7f0c0002;
    }
}
