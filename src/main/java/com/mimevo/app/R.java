package com.mimevo.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f05005f;
    }
    public static final class drawable {
        private drawable() {}
        public static int drone_hub_logo = 0x7f070086;
        public static int ic_drone_hub_logo = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070092;
        public static int ic_voice_mic = 0x7f07009b;
        public static int ic_voice_mic_off = 0x7f07009c;
        public static int voice_overlay_bg = 0x7f0700e9;
    }
    public static final class id {
        private id() {}
        public static int voice_overlay_button = 0x7f0801c9;
    }
    public static final class layout {
        private layout() {}
        public static int voice_overlay_button = 0x7f0b006b;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int broadcast_stream_channel_name = 0x7f0f0024;
        public static int broadcast_stream_notification_preparing = 0x7f0f0025;
        public static int broadcast_stream_notification_streaming = 0x7f0f0026;
        public static int broadcast_stream_notification_title = 0x7f0f0027;
        public static int screen_share_channel_name = 0x7f0f0111;
        public static int screen_share_notification_preparing = 0x7f0f0112;
        public static int screen_share_notification_sharing = 0x7f0f0113;
        public static int screen_share_notification_title = 0x7f0f0114;
        public static int voice_chat_channel_name = 0x7f0f0122;
        public static int voice_chat_notification_text = 0x7f0f0123;
        public static int voice_chat_notification_title = 0x7f0f0124;
    }
    public static final class style {
        private style() {}
        public static int Theme_MimeVo = 0x7f10022a;
    }
}
