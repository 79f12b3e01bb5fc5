package com.bosch.myspin.serversdk;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int slide_in_bottom = 0x7f01001a;
        public static int slide_out_bottom = 0x7f01001b;

        private anim() {
        }
    }

    public static final class array {
        public static int keyboard_de = 0x7f030001;
        public static int keyboard_de_digits = 0x7f030002;
        public static int keyboard_de_digits_alt = 0x7f030003;
        public static int keyboard_de_shift = 0x7f030004;
        public static int keyboard_en = 0x7f030005;
        public static int keyboard_en_digits = 0x7f030006;
        public static int keyboard_en_digits_alt = 0x7f030007;
        public static int keyboard_en_shift = 0x7f030008;
        public static int keyboard_ru = 0x7f030009;
        public static int keyboard_ru_digits = 0x7f03000a;
        public static int keyboard_ru_digits_alt = 0x7f03000b;
        public static int keyboard_ru_shift = 0x7f03000c;

        private array() {
        }
    }

    public static final class drawable {
        public static int myspin_sdk_button_keyboard = 0x7f080083;
        public static int myspin_sdk_button_keyboard_flyin = 0x7f080084;
        public static int myspin_sdk_button_keyboard_flyin_pushed = 0x7f080085;
        public static int myspin_sdk_button_keyboard_flyin_pushed_top = 0x7f080086;
        public static int myspin_sdk_button_keyboard_flyin_top = 0x7f080087;
        public static int myspin_sdk_button_keyboard_left = 0x7f080088;
        public static int myspin_sdk_button_keyboard_ok = 0x7f080089;
        public static int myspin_sdk_button_keyboard_ok_pushed = 0x7f08008a;
        public static int myspin_sdk_button_keyboard_ok_pushed_top = 0x7f08008b;
        public static int myspin_sdk_button_keyboard_ok_top = 0x7f08008c;
        public static int myspin_sdk_button_keyboard_pushed = 0x7f08008d;
        public static int myspin_sdk_button_keyboard_pushed2 = 0x7f08008e;
        public static int myspin_sdk_button_keyboard_pushed2_top = 0x7f08008f;
        public static int myspin_sdk_button_keyboard_pushed_top = 0x7f080090;
        public static int myspin_sdk_button_keyboard_right = 0x7f080091;
        public static int myspin_sdk_button_keyboard_top = 0x7f080092;
        public static int myspin_sdk_button_left_inactive = 0x7f080093;
        public static int myspin_sdk_button_right_inactive = 0x7f080094;
        public static int myspin_sdk_currentlocation = 0x7f080095;
        public static int myspin_sdk_currentlocation_circle = 0x7f080096;
        public static int myspin_sdk_icon_button_backspace = 0x7f080097;
        public static int myspin_sdk_icon_button_erase = 0x7f080098;
        public static int myspin_sdk_icon_button_key_caps1 = 0x7f080099;
        public static int myspin_sdk_icon_button_key_caps2 = 0x7f08009a;
        public static int myspin_sdk_icon_button_key_caps3 = 0x7f08009b;
        public static int myspin_sdk_icon_button_key_language = 0x7f08009c;
        public static int myspin_sdk_icon_button_key_nextpage1 = 0x7f08009d;
        public static int myspin_sdk_icon_button_key_nextpage2 = 0x7f08009e;
        public static int myspin_sdk_icon_button_keyboard = 0x7f08009f;
        public static int myspin_sdk_icon_connected = 0x7f0800a0;
        public static int myspin_sdk_keyboard_back = 0x7f0800a1;
        public static int myspin_sdk_keyboard_flyin = 0x7f0800a2;
        public static int myspin_sdk_maps_pin = 0x7f0800a3;

        private drawable() {
        }
    }

    public static final class raw {
        public static int vera = 0x7f0e0001;

        private raw() {
        }
    }

    public static final class string {
        public static int keyboard_abc = 0x7f0f005a;
        public static int keyboard_abc_ru = 0x7f0f005b;
        public static int keyboard_done = 0x7f0f005c;
        public static int keyboard_go = 0x7f0f005d;
        public static int keyboard_next = 0x7f0f005e;
        public static int keyboard_ok = 0x7f0f005f;
        public static int keyboard_prev = 0x7f0f0060;
        public static int keyboard_search = 0x7f0f0061;
        public static int keyboard_space = 0x7f0f0062;

        private string() {
        }
    }

}
