package eu.renbelor.svremote;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_sv_remote = 0x7f040006;
    }

    public static final class style {
        private style() {}
        public static int Theme_SvRemote = 0x7f090009;
        public static int Theme_SvRemote_Dialog = 0x7f09000a;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0b0000;
        public static int network_security_config = 0x7f0b0001;
    }
}
