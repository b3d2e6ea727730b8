package androidx.core;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = {android.R.attr.color, android.R.attr.alpha, R.attr.alpha};
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] GradientColor = {android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY};
        public static final int[] GradientColorItem = {android.R.attr.color, android.R.attr.offset};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        private styleable() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131427340;
        public static final int TextAppearance_Compat_Notification_Info = 2131427341;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131427343;
        public static final int TextAppearance_Compat_Notification_Time = 2131427346;
        public static final int TextAppearance_Compat_Notification_Title = 2131427348;
        public static final int Widget_Compat_NotificationActionContainer = 2131427350;
        public static final int Widget_Compat_NotificationActionText = 2131427351;

        private style() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131362148;

        private string() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131165223;
        public static final int notification_action_tombstone = 2131165224;
        public static final int notification_template_custom_big = 2131165231;
        public static final int notification_template_icon_group = 2131165232;
        public static final int notification_template_part_chronometer = 2131165236;
        public static final int notification_template_part_time = 2131165237;

        private layout() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131099651;

        private integer() {
        }
    }

    public static final class id {
        public static final int action_container = 2131034117;
        public static final int action_divider = 2131034120;
        public static final int action_image = 2131034122;
        public static final int action_text = 2131034124;
        public static final int actions = 2131034127;
        public static final int async = 2131034148;
        public static final int blocking = 2131034154;
        public static final int chronometer = 2131034179;
        public static final int forever = 2131034227;
        public static final int icon = 2131034293;
        public static final int icon_group = 2131034294;
        public static final int info = 2131034300;
        public static final int italic = 2131034313;
        public static final int line1 = 2131034316;
        public static final int line3 = 2131034317;
        public static final int normal = 2131034336;
        public static final int notification_background = 2131034337;
        public static final int notification_main_column = 2131034338;
        public static final int notification_main_column_container = 2131034339;
        public static final int right_icon = 2131034356;
        public static final int right_side = 2131034357;
        public static final int tag_transition_group = 2131034381;
        public static final int tag_unhandled_key_event_manager = 2131034382;
        public static final int tag_unhandled_key_listeners = 2131034383;
        public static final int text = 2131034385;
        public static final int text2 = 2131034386;
        public static final int time = 2131034455;
        public static final int title = 2131034456;

        private id() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2130968615;
        public static final int notification_bg = 2130968616;
        public static final int notification_bg_low = 2130968617;
        public static final int notification_bg_low_normal = 2130968618;
        public static final int notification_bg_low_pressed = 2130968619;
        public static final int notification_bg_normal = 2130968620;
        public static final int notification_bg_normal_pressed = 2130968621;
        public static final int notification_icon_background = 2130968622;
        public static final int notification_template_icon_bg = 2130968623;
        public static final int notification_template_icon_low_bg = 2130968624;
        public static final int notification_tile_bg = 2130968625;
        public static final int notify_panel_notification_icon_bg = 2130968626;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2130903044;
        public static final int compat_button_inset_vertical_material = 2130903045;
        public static final int compat_button_padding_horizontal_material = 2130903046;
        public static final int compat_button_padding_vertical_material = 2130903047;
        public static final int compat_control_corner_material = 2130903048;
        public static final int compat_notification_large_icon_max_height = 2130903049;
        public static final int compat_notification_large_icon_max_width = 2130903050;
        public static final int notification_action_icon_size = 2130903052;
        public static final int notification_action_text_size = 2130903053;
        public static final int notification_big_circle_margin = 2130903054;
        public static final int notification_content_margin_start = 2130903055;
        public static final int notification_large_icon_height = 2130903056;
        public static final int notification_large_icon_width = 2130903057;
        public static final int notification_main_column_padding_top = 2130903058;
        public static final int notification_media_narrow_margin = 2130903059;
        public static final int notification_right_icon_size = 2130903060;
        public static final int notification_right_side_padding_top = 2130903061;
        public static final int notification_small_icon_background_padding = 2130903062;
        public static final int notification_small_icon_size_as_large = 2130903063;
        public static final int notification_subtext_size = 2130903064;
        public static final int notification_top_pad = 2130903065;
        public static final int notification_top_pad_large_text = 2130903066;

        private dimen() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130837519;
        public static final int notification_icon_bg_color = 2130837520;
        public static final int ripple_material_light = 2130837523;
        public static final int secondary_text_default_material_light = 2130837525;

        private color() {
        }
    }

    public static final class attr {
        public static final int alpha = 2130771968;
        public static final int font = 2130771992;
        public static final int fontProviderAuthority = 2130771993;
        public static final int fontProviderCerts = 2130771994;
        public static final int fontProviderFetchStrategy = 2130771995;
        public static final int fontProviderFetchTimeout = 2130771996;
        public static final int fontProviderPackage = 2130771997;
        public static final int fontProviderQuery = 2130771998;
        public static final int fontStyle = 2130771999;
        public static final int fontVariationSettings = 2130772000;
        public static final int fontWeight = 2130772001;
        public static final int ttcIndex = 2130772063;

        private attr() {
        }
    }
}
