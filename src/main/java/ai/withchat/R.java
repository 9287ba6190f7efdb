package ai.withchat;

public final class R {
    private R() {}

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 0x7f030001;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 0x7f030002;
        public static int com_google_firebase_crashlytics_build_ids_lib = 0x7f030003;
        private array() {}
    }

    public static final class color {
        public static int accent = 0x7f060019;
        public static int cdv_background_color = 0x7f060035;
        public static int cdv_splashscreen_background = 0x7f060036;
        private color() {}
    }

    public static final class drawable {
        public static int ic_action_next_item = 0x7f080075;
        public static int ic_action_previous_item = 0x7f080076;
        public static int ic_action_remove = 0x7f080077;
        public static int ic_cdv_splashscreen = 0x7f08007e;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }

    public static final class raw {
        public static int withchat_notify = 0x7f0e0002;
        private raw() {}
    }

    public static final class string {
        public static int activity_name = 0x7f0f001b;
        public static int app_name = 0x7f0f001f;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f0028;
        public static int com_google_firebase_crashlytics_version_control_info = 0x7f0f0029;
        public static int default_notification_channel_id = 0x7f0f003f;
        public static int default_notification_channel_name = 0x7f0f0040;
        public static int gcm_defaultSenderId = 0x7f0f004c;
        public static int google_api_key = 0x7f0f0050;
        public static int google_app_id = 0x7f0f0051;
        public static int google_crash_reporting_api_key = 0x7f0f0052;
        public static int google_storage_bucket = 0x7f0f0053;
        public static int launcher_name = 0x7f0f0054;
        public static int project_id = 0x7f0f0057;
        private string() {}
    }

    public static final class style {
        public static int Theme_App_SplashScreen = 0x7f100113;
        public static int Theme_Cordova_App_DayNight = 0x7f10012a;
        private style() {}
    }

    public static final class xml {
        public static int camera_provider_paths = 0x7f120000;
        public static int cdv_core_file_provider_paths = 0x7f120001;
        public static int config = 0x7f120002;
        public static int mediacapture_provider_paths = 0x7f120004;
        public static int opener_paths = 0x7f120005;
        public static int shared_files_provider_paths = 0x7f120006;
        private xml() {}
    }
}
