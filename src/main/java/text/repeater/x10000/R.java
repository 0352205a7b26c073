package text.repeater.x10000;

public final class R {
    private R() {}
    public static final class anim {
        public static int shake = 0x7f020007;
        public static int slide_in = 0x7f020008;
        public static int zoom = 0x7f020009;
        private anim() {}
    }
    public static final class color {
        public static int black = 0x7f040002;
        public static int primary = 0x7f040005;
        public static int secondary = 0x7f040006;
        public static int white = 0x7f040007;
        private color() {}
    }
    public static final class dimen {
        public static int margin_default = 0x7f050007;
        public static int margin_small = 0x7f050008;
        public static int padding = 0x7f050018;
        public static int paddingMain = 0x7f050019;
        public static int paddingMainBottom = 0x7f05001a;
        public static int paddingMainTop = 0x7f05001b;
        public static int radius = 0x7f05001c;
        private dimen() {}
    }
    public static final class drawable {
        public static int background_button = 0x7f060001;
        public static int background_button_active = 0x7f060002;
        public static int background_button_default = 0x7f060003;
        public static int background_edit_text = 0x7f060004;
        public static int baseline_close_24 = 0x7f060005;
        public static int baseline_grade_24 = 0x7f060006;
        public static int copy_24 = 0x7f060007;
        public static int dialog_rate = 0x7f060008;
        public static int dialog_rate_header = 0x7f060009;
        public static int ic_launcher_background = 0x7f06000a;
        public static int ic_launcher_foreground = 0x7f06000b;
        public static int share_24 = 0x7f060018;
        private drawable() {}
    }
    public static final class id {
        public static int alert_repeat = 0x7f070026;
        public static int clear = 0x7f07002a;
        public static int controls_container = 0x7f07002b;
        public static int copy = 0x7f07002c;
        public static int dialog_description = 0x7f07002e;
        public static int dialog_ratingbar = 0x7f07002f;
        public static int dialog_title = 0x7f070030;
        public static int edittext_container = 0x7f070031;
        public static int end_buttons_container = 0x7f070032;
        public static int menu_item = 0x7f07003c;
        public static int new_line_checkbox = 0x7f07003d;
        public static int new_line_checkbox_label = 0x7f07003e;
        public static int optimize_checkbox = 0x7f070043;
        public static int optimize_checkbox_label = 0x7f070044;
        public static int result = 0x7f070045;
        public static int result_container = 0x7f070046;
        public static int share = 0x7f070049;
        public static int text = 0x7f070057;
        public static int x10 = 0x7f07005f;
        public static int x100 = 0x7f070060;
        public static int x1000 = 0x7f070061;
        public static int xCustom = 0x7f070062;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 0x7f090000;
        public static int dialog_layout = 0x7f090003;
        public static int dialog_rate = 0x7f090004;
        private layout() {}
    }
    public static final class menu {
        public static int main = 0x7f0a0000;
        private menu() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_foreground = 0x7f0b0001;
        public static int ic_launcher_round = 0x7f0b0002;
        private mipmap() {}
    }
    public static final class string {
        public static int action_copy = 0x7f0c0000;
        public static int action_custom = 0x7f0c0001;
        public static int action_share = 0x7f0c0002;
        public static int alert_optimized = 0x7f0c0003;
        public static int app_name = 0x7f0c0005;
        public static int dialog_cancel = 0x7f0c0007;
        public static int dialog_ok = 0x7f0c0008;
        public static int dialog_question = 0x7f0c0009;
        public static int edittext_default = 0x7f0c000a;
        public static int error_no_text = 0x7f0c000b;
        public static int error_too_many = 0x7f0c000c;
        public static int header_enter_text = 0x7f0c000d;
        public static int header_new_line = 0x7f0c000e;
        public static int header_optimize = 0x7f0c000f;
        public static int header_result = 0x7f0c0010;
        public static int rate_popup_5_stars = 0x7f0c0011;
        public static int rate_popup_description = 0x7f0c0012;
        public static int rate_popup_title = 0x7f0c0013;
        public static int thanks = 0x7f0c0015;
        private string() {}
    }
}
