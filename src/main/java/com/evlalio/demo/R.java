package com.evlalio.demo;

public final class R {
    public static final class array {
        public static final int decoding=0x7f040001;
        public static final int encryption=0x7f040002;
        public static final int functions=0x7f040000;
        public static final int keymanagement=0x7f040003;
        public static final int magnetictrack=0x7f040004;
        public static final int sentinel_ontrack2=0x7f040005;
        public static final int terminator=0x7f040006;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int demo_btn_3=0x7f060004;
        public static final int demo_btn_4=0x7f060005;
        public static final int demo_edittext1=0x7f060001;
        public static final int demo_text4=0x7f060003;
        public static final int function_listview=0x7f060008;
        public static final int linearLayout1=0x7f060006;
        public static final int textView2=0x7f060000;
        public static final int textView3=0x7f060002;
        public static final int textView4=0x7f060007;
    }
    public static final class layout {
        public static final int bluetooth_demo=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int demo_ascii=0x7f050008;
        public static final int demo_text2=0x7f050002;
        public static final int demo_text3=0x7f050003;
        public static final int demo_text4=0x7f050004;
        public static final int demo_text7=0x7f050005;
        public static final int demo_text9=0x7f050006;
        public static final int functions=0x7f050007;
        public static final int hello=0x7f050000;
    }
}
