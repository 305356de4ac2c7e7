package ru.obnolio.viewcommons;

public final class R {
    public static final class anim {
        public static final int disappear=0x7f040008;
        public static final int grow_from_bottom=0x7f04000d;
        public static final int grow_from_bottomleft_to_topright=0x7f04000e;
        public static final int grow_from_bottomright_to_topleft=0x7f04000f;
        public static final int grow_from_top=0x7f040010;
        public static final int grow_from_topleft_to_bottomright=0x7f040011;
        public static final int grow_from_topright_to_bottomleft=0x7f040012;
        public static final int pump_bottom=0x7f040014;
        public static final int pump_top=0x7f040015;
        public static final int rail=0x7f040016;
        public static final int shrink_from_bottom=0x7f040018;
        public static final int shrink_from_bottomleft_to_topright=0x7f040019;
        public static final int shrink_from_bottomright_to_topleft=0x7f04001a;
        public static final int shrink_from_top=0x7f04001b;
        public static final int shrink_from_topleft_to_bottomright=0x7f04001c;
        public static final int shrink_from_topright_to_bottomleft=0x7f04001d;
    }
    public static final class attr {
        public static final int centered=0x7f0100eb;
        public static final int char_representation=0x7f0100d0;
        public static final int click_remove_id=0x7f0100e4;
        public static final int clipPadding=0x7f0100f6;
        public static final int collapsed_height=0x7f0100d4;
        public static final int drag_enabled=0x7f0100de;
        public static final int drag_handle_id=0x7f0100e2;
        public static final int drag_scroll_start=0x7f0100d5;
        public static final int drag_start_mode=0x7f0100e1;
        public static final int drop_animation_duration=0x7f0100dd;
        public static final int fadeDelay=0x7f010101;
        public static final int fadeLength=0x7f010102;
        public static final int fades=0x7f010100;
        public static final int fillColor=0x7f0100ef;
        public static final int fling_handle_id=0x7f0100e3;
        public static final int float_alpha=0x7f0100da;
        public static final int float_background_color=0x7f0100d7;
        public static final int footerColor=0x7f0100f7;
        public static final int footerIndicatorHeight=0x7f0100fa;
        public static final int footerIndicatorStyle=0x7f0100f9;
        public static final int footerIndicatorUnderlinePadding=0x7f0100fb;
        public static final int footerLineHeight=0x7f0100f8;
        public static final int footerPadding=0x7f0100fc;
        public static final int gapWidth=0x7f0100f5;
        public static final int lineWidth=0x7f0100f4;
        public static final int mask=0x7f0100cf;
        public static final int mask_fill=0x7f0100d1;
        public static final int mask_layout=0x7f0100d2;
        public static final int max_drag_scroll_speed=0x7f0100d6;
        public static final int pageColor=0x7f0100f0;
        public static final int porterduffxfermode=0x7f0100d3;
        public static final int radius=0x7f0100f1;
        public static final int remove_animation_duration=0x7f0100dc;
        public static final int remove_enabled=0x7f0100e0;
        public static final int remove_mode=0x7f0100d8;
        public static final int selectedBold=0x7f0100fd;
        public static final int selectedColor=0x7f0100ec;
        public static final int slide_shuffle_speed=0x7f0100db;
        public static final int snap=0x7f0100f2;
        public static final int sort_enabled=0x7f0100df;
        public static final int strokeColor=0x7f0100f3;
        public static final int strokeWidth=0x7f0100ed;
        public static final int titlePadding=0x7f0100fe;
        public static final int topPadding=0x7f0100ff;
        public static final int track_drag_sort=0x7f0100d9;
        public static final int unselectedColor=0x7f0100ee;
        public static final int use_default_controller=0x7f0100e5;
        public static final int vpiCirclePageIndicatorStyle=0x7f0100e6;
        public static final int vpiLinePageIndicatorStyle=0x7f0100e7;
        public static final int vpiTabPageIndicatorStyle=0x7f0100e9;
        public static final int vpiTitlePageIndicatorStyle=0x7f0100e8;
        public static final int vpiUnderlinePageIndicatorStyle=0x7f0100ea;
    }
    public static final class bool {
        public static final int default_circle_indicator_centered=0x7f060006;
        public static final int default_circle_indicator_snap=0x7f060007;
        public static final int default_line_indicator_centered=0x7f060008;
        public static final int default_title_indicator_selected_bold=0x7f060009;
        public static final int default_underline_indicator_fades=0x7f06000a;
    }
    public static final class color {
        public static final int default_circle_indicator_fill_color=0x7f070050;
        public static final int default_circle_indicator_page_color=0x7f070051;
        public static final int default_circle_indicator_stroke_color=0x7f070052;
        public static final int default_line_indicator_selected_color=0x7f070053;
        public static final int default_line_indicator_unselected_color=0x7f070054;
        public static final int default_title_indicator_footer_color=0x7f070055;
        public static final int default_title_indicator_selected_color=0x7f070056;
        public static final int default_title_indicator_text_color=0x7f070057;
        public static final int default_underline_indicator_selected_color=0x7f070058;
        public static final int vpi__background_holo_dark=0x7f070048;
        public static final int vpi__background_holo_light=0x7f070049;
        public static final int vpi__bright_foreground_disabled_holo_dark=0x7f07004c;
        public static final int vpi__bright_foreground_disabled_holo_light=0x7f07004d;
        public static final int vpi__bright_foreground_holo_dark=0x7f07004a;
        public static final int vpi__bright_foreground_holo_light=0x7f07004b;
        public static final int vpi__bright_foreground_inverse_holo_dark=0x7f07004e;
        public static final int vpi__bright_foreground_inverse_holo_light=0x7f07004f;
        public static final int vpi__dark_theme=0x7f070077;
        public static final int vpi__light_theme=0x7f070078;
    }
    public static final class dimen {
        public static final int default_circle_indicator_radius=0x7f080030;
        public static final int default_circle_indicator_stroke_width=0x7f080031;
        public static final int default_line_indicator_gap_width=0x7f080033;
        public static final int default_line_indicator_line_width=0x7f080032;
        public static final int default_line_indicator_stroke_width=0x7f080034;
        public static final int default_title_indicator_clip_padding=0x7f080035;
        public static final int default_title_indicator_footer_indicator_height=0x7f080037;
        public static final int default_title_indicator_footer_indicator_underline_padding=0x7f080038;
        public static final int default_title_indicator_footer_line_height=0x7f080036;
        public static final int default_title_indicator_footer_padding=0x7f080039;
        public static final int default_title_indicator_text_size=0x7f08003a;
        public static final int default_title_indicator_title_padding=0x7f08003b;
        public static final int default_title_indicator_top_padding=0x7f08003c;
    }
    public static final class drawable {
        public static final int action_item_btn=0x7f020037;
        public static final int action_item_selected=0x7f020038;
        public static final int arrow_down=0x7f020042;
        public static final int arrow_up=0x7f020043;
        public static final int ic_launcher=0x7f02008d;
        public static final int icon=0x7f0200ac;
        public static final int masking_circle_masking=0x7f0200b4;
        public static final int menu_cancel=0x7f0200b5;
        public static final int menu_down_arrow=0x7f0200b6;
        public static final int menu_eraser=0x7f0200b7;
        public static final int menu_info=0x7f0200b8;
        public static final int menu_ok=0x7f0200b9;
        public static final int menu_search=0x7f0200ba;
        public static final int menu_up_arrow=0x7f0200bb;
        public static final int panel_load=0x7f0200cd;
        public static final int popup=0x7f0200d2;
        public static final int tp_bg_load=0x7f0200f9;
        public static final int vpi__tab_indicator=0x7f0200fb;
        public static final int vpi__tab_selected_focused_holo=0x7f0200fc;
        public static final int vpi__tab_selected_holo=0x7f0200fd;
        public static final int vpi__tab_selected_pressed_holo=0x7f0200fe;
        public static final int vpi__tab_unselected_focused_holo=0x7f0200ff;
        public static final int vpi__tab_unselected_holo=0x7f020100;
        public static final int vpi__tab_unselected_pressed_holo=0x7f020101;
        public static final int wheel_bg=0x7f020102;
        public static final int wheel_val=0x7f020103;
    }
    public static final class id {
        public static final int ADD=0x7f0a0033;
        public static final int CLEAR=0x7f0a0034;
        public static final int DARKEN=0x7f0a0035;
        public static final int DST=0x7f0a0036;
        public static final int DST_ATOP=0x7f0a0037;
        public static final int DST_IN=0x7f0a0038;
        public static final int DST_OUT=0x7f0a0039;
        public static final int DST_OVER=0x7f0a003a;
        public static final int LIGHTEN=0x7f0a003b;
        public static final int MULTIPLY=0x7f0a003c;
        public static final int OVERLAY=0x7f0a003d;
        public static final int SCREEN=0x7f0a003e;
        public static final int SRC=0x7f0a003f;
        public static final int SRC_ATOP=0x7f0a0040;
        public static final int SRC_IN=0x7f0a0041;
        public static final int SRC_OUT=0x7f0a0042;
        public static final int SRC_OVER=0x7f0a0043;
        public static final int XOR=0x7f0a0044;
        public static final int arrow_down=0x7f0a00ef;
        public static final int arrow_up=0x7f0a00ee;
        public static final int clickRemove=0x7f0a0045;
        public static final int decrement=0x7f0a00eb;
        public static final int flingRemove=0x7f0a0046;
        public static final int increment=0x7f0a00e9;
        public static final int iv_icon=0x7f0a0071;
        public static final int none=0x7f0a000f;
        public static final int onDown=0x7f0a0047;
        public static final int onLongPress=0x7f0a0048;
        public static final int onMove=0x7f0a0049;
        public static final int scroller=0x7f0a00ec;
        public static final int slidedout_cover=0x7f0a00f7;
        public static final int slideout_placeholder=0x7f0a00f6;
        public static final int time=0x7f0a00ea;
        public static final int tracks=0x7f0a00ed;
        public static final int triangle=0x7f0a004a;
        public static final int tv_title=0x7f0a0072;
        public static final int underline=0x7f0a004b;
    }
    public static final class integer {
        public static final int default_circle_indicator_orientation=0x7f090004;
        public static final int default_title_indicator_footer_indicator_style=0x7f090005;
        public static final int default_underline_indicator_fade_delay=0x7f090006;
        public static final int default_underline_indicator_fade_length=0x7f090007;
    }
    public static final class layout {
        public static final int action_item_horizontal=0x7f030017;
        public static final int action_item_vertical=0x7f030018;
        public static final int horiz_separator=0x7f030028;
        public static final int number_picker=0x7f03003a;
        public static final int popup_horizontal=0x7f03003b;
        public static final int popup_horizontal_match_parent=0x7f03003c;
        public static final int popup_vertical=0x7f03003d;
        public static final int slideout=0x7f030044;
    }
    public static final class string {
        public static final int app_name=0x7f0b0036;
    }
    public static final class style {
        public static final int Animations=0x7f0c00fd;
        public static final int Animations_PopDownMenu=0x7f0c00fe;
        public static final int Animations_PopDownMenu_Center=0x7f0c00ff;
        public static final int Animations_PopDownMenu_Left=0x7f0c0100;
        public static final int Animations_PopDownMenu_Reflect=0x7f0c0102;
        public static final int Animations_PopDownMenu_Right=0x7f0c0101;
        public static final int Animations_PopUpMenu=0x7f0c0103;
        public static final int Animations_PopUpMenu_Center=0x7f0c0104;
        public static final int Animations_PopUpMenu_Left=0x7f0c0105;
        public static final int Animations_PopUpMenu_Reflect=0x7f0c0107;
        public static final int Animations_PopUpMenu_Right=0x7f0c0106;
        public static final int TextAppearance_TabPageIndicator=0x7f0c010b;
        public static final int Theme_PageIndicatorDefaults=0x7f0c0108;
        public static final int Widget=0x7f0c0109;
        public static final int Widget_TabPageIndicator=0x7f0c010a;
    }
    public static final class styleable {
        public static final int[] CirclePageIndicator;
        public static final int CirclePageIndicator_android_orientation=0;
        public static final int CirclePageIndicator_centered=1;
        public static final int CirclePageIndicator_fillColor=3;
        public static final int CirclePageIndicator_pageColor=4;

        public static final int CirclePageIndicator_radius=5;
        public static final int CirclePageIndicator_snap=6;
        public static final int CirclePageIndicator_strokeColor=7;
        public static final int CirclePageIndicator_strokeWidth=2;
        public static final int[] DragSortListView;
        public static final int DragSortListView_click_remove_id=16;
        public static final int DragSortListView_collapsed_height=0;
        public static final int DragSortListView_drag_enabled=10;
        public static final int DragSortListView_drag_handle_id=14;
        public static final int DragSortListView_drag_scroll_start=1;
        public static final int DragSortListView_drag_start_mode=13;
        public static final int DragSortListView_drop_animation_duration=9;
        public static final int DragSortListView_fling_handle_id=15;
        public static final int DragSortListView_float_alpha=6;
        public static final int DragSortListView_float_background_color=3;
        public static final int DragSortListView_max_drag_scroll_speed=2;
        public static final int DragSortListView_remove_animation_duration=8;
        public static final int DragSortListView_remove_enabled=12;
        public static final int DragSortListView_remove_mode=4;
        public static final int DragSortListView_slide_shuffle_speed=7;
        public static final int DragSortListView_sort_enabled=11;
        public static final int DragSortListView_track_drag_sort=5;
        public static final int DragSortListView_use_default_controller=17;
        public static final int[] LinePageIndicator;
        public static final int LinePageIndicator_centered=0;
        public static final int LinePageIndicator_gapWidth=5;
        public static final int LinePageIndicator_lineWidth=4;
        public static final int LinePageIndicator_selectedColor=1;
        public static final int LinePageIndicator_strokeWidth=2;
        public static final int LinePageIndicator_unselectedColor=3;
        public static final int[] MaskableLayout;
        public static final int MaskableLayout_mask_layout=0;
        public static final int MaskableLayout_porterduffxfermode=1;
        public static final int[] MaskedEditText;
        public static final int MaskedEditText_char_representation=1;
        public static final int MaskedEditText_mask=0;
        public static final int MaskedEditText_mask_fill=2;
        public static final int[] TitlePageIndicator;
        public static final int TitlePageIndicator_android_textColor=1;
        public static final int TitlePageIndicator_android_textSize=0;
        public static final int TitlePageIndicator_clipPadding=3;
        public static final int TitlePageIndicator_footerColor=4;
        public static final int TitlePageIndicator_footerIndicatorHeight=7;
        public static final int TitlePageIndicator_footerIndicatorStyle=6;
        public static final int TitlePageIndicator_footerIndicatorUnderlinePadding=8;
        public static final int TitlePageIndicator_footerLineHeight=5;
        public static final int TitlePageIndicator_footerPadding=9;
        public static final int TitlePageIndicator_selectedBold=10;
        public static final int TitlePageIndicator_selectedColor=2;
        public static final int TitlePageIndicator_titlePadding=11;
        public static final int TitlePageIndicator_topPadding=12;
        public static final int[] UnderlinePageIndicator;
        public static final int UnderlinePageIndicator_fadeDelay=2;
        public static final int UnderlinePageIndicator_fadeLength=3;
        public static final int UnderlinePageIndicator_fades=1;
        public static final int UnderlinePageIndicator_selectedColor=0;
        public static final int[] ViewPagerIndicator;
        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle=0;
        public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle=1;
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle=3;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle=2;
        public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle=4;

        static {
            ViewPagerIndicator = new int[]{2130772198, 2130772199, 2130772200, 2130772201, 2130772202};
            CirclePageIndicator = new int[]{16842948, 2130772203, 2130772205, 2130772207, 2130772208, 2130772209,
                    2130772210, 2130772211};
            LinePageIndicator = new int[]{2130772203, 2130772204, 2130772205, 2130772206, 2130772212, 2130772213};
            TitlePageIndicator = new int[]{16842901, 16842904, 2130772204, 2130772214, 2130772215, 2130772216,
                    2130772217, 2130772218, 2130772219, 2130772220, 2130772221, 2130772222, 2130772223};
            MaskedEditText = new int[]{2130772175, 2130772176, 2130772177};
            MaskableLayout = new int[]{2130772178, 2130772179};
            DragSortListView = new int[]{2130772180, 2130772181, 2130772182, 2130772183, 2130772184, 2130772185,
                    2130772186, 2130772187, 2130772188, 2130772189, 2130772190, 2130772191, 2130772192, 2130772193,
                    2130772194, 2130772195, 2130772196, 2130772197};
            UnderlinePageIndicator = new int[]{2130772204, 2130772224, 2130772225, 2130772226};
        }
    }
}
