package com.yandex.sslpinning.extended;

public final class R {

    public static final class anim {
        public static final int dialog_in = 0x7f050008;
        public static final int dialog_out = 0x7f050009;
    }

    public static final class color {
        public static final int ssl_pinning_dialog_background = 0x7f0a0051;
        public static final int ssl_pinning_dialog_negative_text_color = 0x7f0a0052;
        public static final int ssl_pinning_dialog_neutral_text_color = 0x7f0a0053;
        public static final int ssl_pinning_dialog_text_color = 0x7f0a0054;
    }

    public static final class dimen {
        public static final int ssl_pinning_anim_alpha_opaque = 0x7f0b0061;
        public static final int ssl_pinning_anim_alpha_transparent = 0x7f0b0062;
        public static final int ssl_pinning_anim_duration = 0x7f0b0063;
        public static final int ssl_pinning_anim_finish_scale = 0x7f0b0064;
        public static final int ssl_pinning_anim_scale = 0x7f0b0065;
        public static final int ssl_pinning_anim_start_scale = 0x7f0b0066;
        public static final int ssl_pinning_btn_margin_top = 0x7f0b0067;
    }

    public static final class drawable {
        public static final int ssl_pinning_dialog_btn_bg = 0x7f02006e;
        public static final int ssl_pinning_dialog_btn_bg_normal = 0x7f02006f;
        public static final int ssl_pinning_dialog_btn_bg_pressed = 0x7f020070;
    }

    public static final class id {
        public static final int ssl_pinning_button_cancel = 0x7f0c00ef;
        public static final int ssl_pinning_button_proceed = 0x7f0c00f0;
        public static final int ssl_pinning_dialog_scroll = 0x7f0c00ed;
        public static final int ssl_pinning_dialog_text = 0x7f0c00ee;
    }

    public static final class layout {
        public static final int ssl_pinning_dialog = 0x7f040052;
    }

    public static final class string {
        public static final int ssl_pinning_dialog_cancel = 0x7f0e0104;
        public static final int ssl_pinning_dialog_ok = 0x7f0e0105;
        public static final int ssl_pinning_dialog_text = 0x7f0e0106;
    }

    public static final class style {
        public static final int SslPinningDialog_Window = 0x7f0f007c;
        public static final int ssl_pinning_dialog = 0x7f0f0115;
        public static final int ssl_pinning_dialog_btn = 0x7f0f0116;
        public static final int ssl_pinning_dialog_btn_negative = 0x7f0f0117;
        public static final int ssl_pinning_dialog_text = 0x7f0f0118;
    }
}
