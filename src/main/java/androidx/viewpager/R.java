package androidx.viewpager;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int status_bar_notification_info_overflow = 0x7f120158;
    }

    public static final class attr {
        private attr() {}

        public static final int alpha = 0x7f040030;
        public static final int font = 0x7f040250;

        public static final int fontProviderAuthority = 0x7f040253;
        public static final int fontProviderCerts = 0x7f040254;
        public static final int fontProviderFetchStrategy = 0x7f040256;
        public static final int fontProviderFetchTimeout = 0x7f040257;
        public static final int fontProviderPackage = 0x7f040258;
        public static final int fontProviderQuery = 0x7f040259;
        public static final int fontStyle = 0x7f04025b;
        public static final int fontVariationSettings = 0x7f04025c;
        public static final int fontWeight = 0x7f04025d;

        public static final int ttcIndex = 0x7f040541;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_action_background = 0x7f080184;
        public static final int notification_bg = 0x7f080185;
        public static final int notification_bg_low = 0x7f080186;
        public static final int notification_bg_low_normal = 0x7f080187;
        public static final int notification_bg_low_pressed = 0x7f080188;
        public static final int notification_bg_normal = 0x7f080189;
        public static final int notification_bg_normal_pressed = 0x7f08018a;
        public static final int notification_icon_background = 0x7f08018b;
        public static final int notification_template_icon_bg = 0x7f08018d;
        public static final int notification_template_icon_low_bg = 0x7f08018e;
        public static final int notification_tile_bg = 0x7f08018f;
        public static final int notify_panel_notification_icon_bg = 0x7f080190;
    }

    public static final class layout {
        private layout() {}

        public static final int notification_action = 0x7f0c00a5;
        public static final int notification_action_tombstone = 0x7f0c00a6;
        public static final int notification_template_custom_big = 0x7f0c00ad;
        public static final int notification_template_icon_group = 0x7f0c00ae;
        public static final int notification_template_part_chronometer = 0x7f0c00b2;
        public static final int notification_template_part_time = 0x7f0c00b3;
    }

    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 0x7f070062;
        public static final int compat_button_inset_vertical_material = 0x7f070063;
        public static final int compat_button_padding_horizontal_material = 0x7f070064;
        public static final int compat_button_padding_vertical_material = 0x7f070065;
        public static final int compat_control_corner_material = 0x7f070066;
        public static final int compat_notification_large_icon_max_height = 0x7f070067;
        public static final int compat_notification_large_icon_max_width = 0x7f070068;
        public static final int notification_action_icon_size = 0x7f070324;
        public static final int notification_action_text_size = 0x7f070325;
        public static final int notification_big_circle_margin = 0x7f070326;
        public static final int notification_content_margin_start = 0x7f070327;
        public static final int notification_large_icon_height = 0x7f070328;
        public static final int notification_large_icon_width = 0x7f070329;
        public static final int notification_main_column_padding_top = 0x7f07032a;
        public static final int notification_media_narrow_margin = 0x7f07032b;
        public static final int notification_right_icon_size = 0x7f07032c;
        public static final int notification_right_side_padding_top = 0x7f07032d;
        public static final int notification_small_icon_background_padding = 0x7f07032e;
        public static final int notification_small_icon_size_as_large = 0x7f07032f;
        public static final int notification_subtext_size = 0x7f070330;
        public static final int notification_top_pad = 0x7f070331;
        public static final int notification_top_pad_large_text = 0x7f070332;
    }

    public static final class id {
        private id() {}

        public static final int action_container = 0x7f090046;
        public static final int action_divider = 0x7f090048;
        public static final int action_image = 0x7f090049;
        public static final int action_text = 0x7f090050;
        public static final int actions = 0x7f090051;
        public static final int async = 0x7f09006c;
        public static final int blocking = 0x7f090077;
        public static final int chronometer = 0x7f0900bf;
        public static final int forever = 0x7f090144;
        public static final int icon = 0x7f090162;
        public static final int icon_group = 0x7f090163;
        public static final int info = 0x7f0901b5;
        public static final int italic = 0x7f0901e5;
        public static final int line1 = 0x7f090229;
        public static final int line3 = 0x7f09022a;
        public static final int normal = 0x7f090282;
        public static final int notification_background = 0x7f090284;
        public static final int notification_main_column = 0x7f090285;
        public static final int notification_main_column_container = 0x7f090286;
        public static final int right_icon = 0x7f0902dc;
        public static final int right_side = 0x7f0902dd;
        public static final int tag_transition_group = 0x7f09035b;
        public static final int tag_unhandled_key_event_manager = 0x7f09035c;
        public static final int tag_unhandled_key_listeners = 0x7f09035d;
        public static final int text = 0x7f09035f;
        public static final int text2 = 0x7f090360;
        public static final int time = 0x7f0903bc;
        public static final int title = 0x7f0903bd;
    }

    public static final class integer {
        private integer() {}

        public static final int status_bar_notification_info_maxnum = 0x7f0a0046;
    }

    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 0x7f1301cd;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f1301ce;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f1301d0;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f1301d3;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f1301d5;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f130341;
        public static final int Widget_Compat_NotificationActionText = 0x7f130342;
    }

    public static final class color {
        private color() {}

        public static final int notification_action_color_filter = 0x7f06030f;
        public static final int notification_icon_bg_color = 0x7f060310;
        public static final int ripple_material_light = 0x7f06031b;
        public static final int secondary_text_default_material_light = 0x7f06031d;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] ColorStateListItem = { 0x010101a5, 0x0101031f, 0x01010647,
                0x7f040030, 0x7f0402ce };
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_lStar = 4;

        public static final int[] FontFamily = { 0x7f040253, 0x7f040254, 0x7f040255,
                0x7f040256, 0x7f040257, 0x7f040258, 0x7f040259, 0x7f04025a,
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;

        public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f,
                0x0101056f, 0x01010570, 0x7f040250, 0x7f04025b, 0x7f04025c,
                0x7f04025d, 0x7f040541, };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;

        public static final int[] GradientColor = { 0x0101019d, 0x0101019e, 0x010101a1,
                0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
                0x01010510, 0x01010511, 0x01010512, 0x01010513,
        };
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_type = 2;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;

        public static final int[] GradientColorItem = { 0x010101a5, 0x01010514,
        };
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
    }
}
