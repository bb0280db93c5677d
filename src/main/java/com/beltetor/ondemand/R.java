package com.beltetor.ondemand;

public final class R {

    private R() {
    }

    public static final class color {
    
        private color() {
        }
    
        public static final int black = 0x7f050021;
    
        public static final int ic_launcher_background = 0x7f05005e;
    
        public static final int purple_200 = 0x7f050271;
    
        public static final int purple_500 = 0x7f050272;
    
        public static final int purple_700 = 0x7f050273;
    
        public static final int teal_200 = 0x7f050280;
    
        public static final int teal_700 = 0x7f050281;
    
        public static final int white = 0x7f050284;
    
    }

    public static final class drawable {
    
        private drawable() {
        }
    
        public static final int ic_action_settings = 0x7f070086;
    
    }

    public static final class id {
    
        private id() {
        }
    
        public static final int btnCancel = 0x7f080062;
    
        public static final int btnSave = 0x7f080063;
    
        public static final int btnSettings = 0x7f080064;
    
        public static final int txtServerAddress = 0x7f0801d8;
    
        public static final int webView = 0x7f0801e7;
    
    }

    public static final class layout {
    
        private layout() {
        }
    
        public static final int activity_main = 0x7f0b001c;
    
        public static final int settings_popup = 0x7f0b0069;
    
    }

    public static final class mipmap {
    
        private mipmap() {
        }
    
        public static final int ic_launcher = 0x7f0d0000;
    
        public static final int ic_launcher_foreground = 0x7f0d0001;
    
        public static final int ic_launcher_round = 0x7f0d0002;
    
    }

    public static final class string {
    
        private string() {
        }
    
        public static final int app_name = 0x7f0f001c;
    
        public static final int cancel = 0x7f0f0024;
    
        public static final int save = 0x7f0f0095;
    
        public static final int server_address = 0x7f0f009a;
    
        public static final int settings = 0x7f0f009b;
    
    }

    public static final class style {
    
        private style() {
        }
    
        public static final int Theme_OnDemand = 0x7f100262;
    
    }

    public static final class xml {
    
        private xml() {
        }
    
        public static final int backup_rules = 0x7f120000;
    
        public static final int data_extraction_rules = 0x7f120001;
    
        public static final int network_security_config = 0x7f120002;
    
    }
}
