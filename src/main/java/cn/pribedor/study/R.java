package cn.pribedor.study;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int ic_launcher = 0x7f050006;

        private drawable() {
        }
    }

    public static final class string {

        public static int reminder_channel = 0x7f060077;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_CET6 = 0x7f0a000e;

        private style() {
        }
    }

    public static final class xml {

        public static int data_extraction_rules = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;

        private xml() {
        }
    }
}
