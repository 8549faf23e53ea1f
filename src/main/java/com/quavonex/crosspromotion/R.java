package com.quavonex.crosspromotion;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class id {
        public static final int xpromo_plusonebtn=0x7f05000b;
        public static final int xpromo_webview=0x7f05000c;
    }
    public static final class layout {
        public static final int crosspromotion_layout=0x7f030000;
    }
    public static final class string {
        public static final int xpromo_cta=0x7f070000;
    }
}
