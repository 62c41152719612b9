package vn.solvovel.remotedesk.android;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2130771968;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130837504;
        public static int input_service_desc = 2130837505;
        public static int input_service_label = 2130837506;
    }

    public static final class xml {
        private xml() {}

        public static int input_service = 2130903040;
    }
}
