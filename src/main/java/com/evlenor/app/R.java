package com.evlenor.app;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about = 0x7f090000;
        public static int account = 0x7f090001;
        public static int account_plan = 0x7f090002;
        public static int activate = 0x7f090003;
        public static int activate_title = 0x7f090004;
        public static int activation_code = 0x7f090005;
        public static int app_name = 0x7f090009;
        public static int auto_failover_description = 0x7f09000a;
        public static int back = 0x7f09000b;
        public static int back_to_login = 0x7f09000c;
        public static int brand_subtitle = 0x7f09000d;
        public static int cancel = 0x7f090015;
        public static int change_contacts = 0x7f090016;
        public static int choose_server = 0x7f090017;
        public static int close = 0x7f090018;
        public static int confirm_and_register = 0x7f09001b;
        public static int connect = 0x7f09001c;
        public static int connecting = 0x7f09001d;
        public static int connection_details = 0x7f09001e;
        public static int connection_error = 0x7f09001f;
        public static int connection_no_response = 0x7f090020;
        public static int connection_protected = 0x7f090021;
        public static int connection_verifying = 0x7f090022;
        public static int contact_already_registered = 0x7f090023;
        public static int current_server = 0x7f090024;
        public static int device_count = 0x7f090027;
        public static int device_limit_error = 0x7f090028;
        public static int devices = 0x7f090029;
        public static int diagnostics = 0x7f09002a;
        public static int disconnect = 0x7f09002b;
        public static int disconnecting = 0x7f09002c;
        public static int email = 0x7f09002e;
        public static int email_not_linked = 0x7f09002f;
        public static int email_or_device_exists = 0x7f090030;
        public static int enter_code = 0x7f090031;
        public static int failover_complete = 0x7f090032;
        public static int failover_switching = 0x7f090033;
        public static int forgot_password = 0x7f090034;
        public static int generic_error = 0x7f090035;
        public static int have_account = 0x7f090036;
        public static int hide_password = 0x7f090037;
        public static int home = 0x7f090038;
        public static int invalid_code = 0x7f09003b;
        public static int invalid_credentials = 0x7f09003c;
        public static int invalid_email = 0x7f09003d;
        public static int invalid_identifier = 0x7f09003e;
        public static int invalid_otp = 0x7f09003f;
        public static int invalid_phone = 0x7f090040;
        public static int loading = 0x7f090041;
        public static int locations = 0x7f090042;
        public static int login = 0x7f090043;
        public static int login_identifier = 0x7f090044;
        public static int login_title = 0x7f090045;
        public static int logout = 0x7f090046;
        public static int logout_network_error = 0x7f090047;
        public static int need_account = 0x7f09008b;
        public static int netherlands = 0x7f09008c;
        public static int network_unavailable = 0x7f09008d;
        public static int password = 0x7f09008f;
        public static int password_hint = 0x7f090090;
        public static int password_mismatch = 0x7f090091;
        public static int phone = 0x7f090092;
        public static int plan_free = 0x7f090093;
        public static int plan_lifetime = 0x7f090094;
        public static int plan_premium = 0x7f090095;
        public static int premium = 0x7f090096;
        public static int premium_description = 0x7f090097;
        public static int premium_device_feature = 0x7f090098;
        public static int premium_no_charge = 0x7f090099;
        public static int premium_payment_unavailable = 0x7f09009a;
        public static int premium_price = 0x7f09009b;
        public static int premium_title = 0x7f09009c;
        public static int received = 0x7f09009f;
        public static int register = 0x7f0900a0;
        public static int register_title = 0x7f0900a1;
        public static int remove_device = 0x7f0900a2;
        public static int remove_device_body = 0x7f0900a3;
        public static int remove_device_title = 0x7f0900a4;
        public static int repeat_password = 0x7f0900a5;
        public static int resend_code = 0x7f0900a6;
        public static int resend_code_in = 0x7f0900a7;
        public static int retry = 0x7f0900a8;
        public static int russia = 0x7f0900a9;
        public static int russia_auto = 0x7f0900aa;
        public static int secure_connection_error = 0x7f0900ab;
        public static int send_verification_codes = 0x7f0900ad;
        public static int sent = 0x7f0900ae;
        public static int server_auto_title = 0x7f0900af;
        public static int server_auto_unavailable = 0x7f0900b0;
        public static int server_available = 0x7f0900b1;
        public static int server_full = 0x7f0900b2;
        public static int server_selected = 0x7f0900b3;
        public static int server_switch_requires_disconnect = 0x7f0900b4;
        public static int server_unavailable = 0x7f0900b5;
        public static int servers_empty = 0x7f0900b6;
        public static int servers_retry = 0x7f0900b7;
        public static int session_expired = 0x7f0900b8;
        public static int settings = 0x7f0900b9;
        public static int short_password = 0x7f0900ba;
        public static int show_password = 0x7f0900bb;
        public static int size_bytes = 0x7f0900bc;
        public static int size_gigabytes = 0x7f0900bd;
        public static int size_kilobytes = 0x7f0900be;
        public static int size_megabytes = 0x7f0900bf;
        public static int status_unknown = 0x7f0900c5;
        public static int subscription_active = 0x7f0900c6;
        public static int subscription_ends = 0x7f0900c7;
        public static int subscription_status = 0x7f0900c8;
        public static int theme = 0x7f0900cc;
        public static int theme_dark = 0x7f0900cd;
        public static int theme_light = 0x7f0900ce;
        public static int theme_system = 0x7f0900cf;
        public static int this_device = 0x7f0900d0;
        public static int too_many_attempts = 0x7f0900d1;
        public static int unprotected = 0x7f0900d4;
        public static int use_code = 0x7f0900d5;
        public static int verification_code = 0x7f0900d6;
        public static int verification_description = 0x7f0900d7;
        public static int verification_failed = 0x7f0900d8;
        public static int verification_provider_unavailable = 0x7f0900d9;
        public static int verification_sent = 0x7f0900da;
        public static int verification_title = 0x7f0900db;
        public static int version = 0x7f0900dc;
        public static int vpn_address = 0x7f0900dd;
        public static int vpn_connect_error = 0x7f0900de;
        public static int vpn_disconnect_error = 0x7f0900df;
        public static int vpn_engine = 0x7f0900e0;
        public static int waiting_handshake = 0x7f0900e1;

        private string() {
        }
    }
}
