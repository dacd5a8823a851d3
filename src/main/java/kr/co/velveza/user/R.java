package kr.co.velveza.user;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int bg_app_header = 2131165305;
        public static int bg_header_menu_btn = 2131165306;
        public static int bg_menu_dot = 2131165307;
        public static int bg_seller_code_badge = 2131165308;
        public static int ic_header_menu_dots = 2131165331;
        public static int logo_mobile = 2131165342;
    }

    public static final class id {
        private id() {}

        public static int appHeader = 2131230800;
        public static int badgeSellerCode = 2131230808;
        public static int btnContinue = 2131230820;
        public static int btnMenu = 2131230821;
        public static int imgLogo = 2131230945;
        public static int inputError = 2131230950;
        public static int inputSellerCode = 2131230951;
        public static int popupContainer = 2131231078;
        public static int swipeRefresh = 2131231156;
        public static int txtAppVersion = 2131231206;
        public static int webView = 2131231221;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int activity_seller_code = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int app_version_label = 2131689501;
        public static int logo_go_product_list = 2131689528;
        public static int open_menu = 2131689629;
        public static int seller_code_continue = 2131689639;
        public static int seller_code_hint = 2131689640;
        public static int seller_code_invalid = 2131689641;
        public static int seller_code_subtitle = 2131689642;
        public static int seller_code_title = 2131689643;
    }

    public static final class style {
        private style() {}

        public static int Story09Button = 2131755411;
        public static int Story09Button_Primary = 2131755412;
        public static int Story09ToolbarButton = 2131755413;
        public static int Theme_Story09User = 2131755639;
        public static int Theme_Story09User_Base = 2131755640;
    }

    public static final class color {
        private color() {}

        public static int brand_red = 2131034145;
        public static int brand_red_dark = 2131034146;
        public static int header_menu_btn_bg = 2131034207;
        public static int header_menu_btn_border = 2131034208;
        public static int header_menu_dot = 2131034209;
        public static int header_red = 2131034210;
        public static int header_red_border = 2131034211;
        public static int ic_launcher_background = 2131034214;
        public static int seller_badge_bg = 2131034885;
        public static int seller_badge_border = 2131034886;
        public static int seller_badge_text = 2131034887;
        public static int surface_dark = 2131034888;
        public static int surface_input = 2131034889;
        public static int text_muted = 2131034896;
        public static int text_primary = 2131034897;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;
    }
}
