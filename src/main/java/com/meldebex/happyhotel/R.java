package com.meldebex.happyhotel;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int editTextDialogUserInput=0x7f080002;
        public static final int layout_root=0x7f080000;
        public static final int menu_settings=0x7f080004;
        public static final int textView1=0x7f080001;
        public static final int webview=0x7f080003;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int prompts=0x7f030001;
        public static final int twitter_webview=0x7f030002;
    }
    public static final class menu {
        public static final int activity_main=0x7f070000;
    }
    public static final class raw {
        public static final int bg_tile=0x7f040000;
        public static final int bg_tile_half=0x7f040001;
        public static final int bgm=0x7f040002;
        public static final int buildings00=0x7f040003;
        public static final int buildings00_half=0x7f040004;
        public static final int buildings01=0x7f040005;
        public static final int buildings01_half=0x7f040006;
        public static final int buildings02=0x7f040007;
        public static final int buildings02_half=0x7f040008;
        public static final int buildings03=0x7f040009;
        public static final int buildings03_half=0x7f04000a;
        public static final int char001=0x7f04000b;
        public static final int char001_half=0x7f04000c;
        public static final int char002=0x7f04000d;
        public static final int char002_half=0x7f04000e;
        public static final int char003=0x7f04000f;
        public static final int char003_half=0x7f040010;
        public static final int char004=0x7f040011;
        public static final int char004_half=0x7f040012;
        public static final int char005=0x7f040013;
        public static final int char005_half=0x7f040014;
        public static final int click=0x7f040015;
        public static final int get00=0x7f040016;
        public static final int get01=0x7f040017;
        public static final int get02=0x7f040018;
        public static final int get03=0x7f040019;
        public static final int m10=0x7f04001a;
        public static final int ui00=0x7f04001b;
        public static final int ui00_half=0x7f04001c;
    }
    public static final class string {
        public static final int app_id=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int menu_settings=0x7f050002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
