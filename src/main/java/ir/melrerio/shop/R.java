package ir.melrerio.shop;

public final class R {
    public static final class drawable {
        public static final int app_icon = 0x7f010000;
        public static final int header_bell = 0x7f010001;
        public static final int header_search = 0x7f010002;
        public static final int home_banner = 0x7f010003;
        public static final int home_megaphone = 0x7f010004;
        public static final int launch_brand = 0x7f010005;
        public static final int launcher_brand = 0x7f010006;
        public static final int nav_account = 0x7f010007;
        public static final int nav_cart = 0x7f010008;
        public static final int nav_discount = 0x7f010009;
        public static final int nav_home = 0x7f01000a;
        public static final int nav_next = 0x7f01000b;
        public static final int nav_previous = 0x7f01000c;
        public static final int nav_support = 0x7f01000d;
        public static final int offer_tag = 0x7f01000e;
        public static final int offer_underline = 0x7f01000f;
        public static final int order_cancelled = 0x7f010010;
        public static final int order_clock = 0x7f010011;
        public static final int order_confirmed = 0x7f010012;
        public static final int order_package = 0x7f010013;
        public static final int order_truck = 0x7f010014;
    }

    public static final class style {
        public static final int AppTheme = 0x7f020000;
    }
}
