package com.telvezo.utils;

public final class R {
    public static final class attr {
        public static final int debugDraw=0x7f010030;
        /**
         * Horizontal spacing.
         */
        public static final int horizontalSpacing=0x7f01002d;
        public static final int layout_horizontalSpacing=0x7f010032;
        public static final int layout_newLine=0x7f010031;
        public static final int layout_verticalSpacing=0x7f010033;
        /**
         * Orientation.
         */
        public static final int orientation=0x7f01002f;
        /**
         * Vertical spacing.
         */
        public static final int verticalSpacing=0x7f01002e;
        public static final int buttonId=0x7f010061;
        public static final int dragId=0x7f010060;
    }
    public static final class color {
        public static final int LDialogs_dim_lighter_gray=0x7f090000;
        public static final int LDialogs_transparent=0x7f090001;
    }
    public static final class drawable {
        public static final int button_selector=0x7f02004b;
    }
    public static final class id {
        public static final int dialog_custom_alongside_buttons=0x7f0b0060;
        public static final int dialog_custom_cancel=0x7f0b0061;
        public static final int dialog_custom_cancel_stacked=0x7f0b0065;
        public static final int dialog_custom_confirm=0x7f0b0062;
        public static final int dialog_custom_confirm_stacked=0x7f0b0064;
        public static final int dialog_custom_content=0x7f0b005f;
        public static final int dialog_custom_stacked_buttons=0x7f0b0063;
        public static final int dialog_custom_title=0x7f0b005e;
        public static final int dialog_list_custom_list=0x7f0b0069;
        public static final int dialog_list_custom_title=0x7f0b0068;
        public static final int horizontal=0x7f0b0015;
        public static final int item_dialog_list_item=0x7f0b0166;
        public static final int vertical=0x7f0b0016;
    }
    public static final class layout {
        public static final int dialog_custom=0x7f03001a;
        public static final int dialog_list_custom=0x7f03001c;
        public static final int item_dialog_list=0x7f03003b;
    }
    public static final class style {
        /**
         * Parent of custom dark-theme dialogs.
         */
        public static final int LDialogs_Dark=0x7f0e0065;
        /**
         * Parent of custom light-theme dialogs.
         */
        public static final int LDialogs_Light=0x7f0e0066;
    }
    public static final class styleable {
        /**
         * Attributes that can be used with a FlowLayout.
         */
        public static final int[] FlowLayout = {
                0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030
        };
        /**
         * Per-child layout attributes of a FlowLayout.
         */
        public static final int[] FlowLayout_LayoutParams = {
                0x7f010031, 0x7f010032, 0x7f010033
        };
        /**
         * Offset of the debugDraw attribute in the {@link #FlowLayout} array.
         */
        public static final int FlowLayout_debugDraw = 3;
        /**
         * Offset of the horizontalSpacing attribute in the {@link #FlowLayout} array.
         */
        public static final int FlowLayout_horizontalSpacing = 0;
        /**
         * Offset of the orientation attribute in the {@link #FlowLayout} array.
         */
        public static final int FlowLayout_orientation = 2;
        /**
         * Offset of the verticalSpacing attribute in the {@link #FlowLayout} array.
         */
        public static final int FlowLayout_verticalSpacing = 1;
        /**
         * Offset of the layout_horizontalSpacing attribute in the {@link #FlowLayout_LayoutParams} array.
         */
        public static final int FlowLayout_LayoutParams_layout_horizontalSpacing = 1;
        /**
         * Offset of the layout_newLine attribute in the {@link #FlowLayout_LayoutParams} array.
         */
        public static final int FlowLayout_LayoutParams_layout_newLine = 0;
        /**
         * Offset of the layout_verticalSpacing attribute in the {@link #FlowLayout_LayoutParams} array.
         */
        public static final int FlowLayout_LayoutParams_layout_verticalSpacing = 2;
        /**
         * Offset of the buttonId attribute in the {@link #SwipeRL} array.
         */
        public static final int SwipeRL_buttonId = 0x01;
        /**
         * Offset of the dragId attribute in the {@link #SwipeRL} array.
         */
        public static final int SwipeRL_dragId = 0;
        /**
         * Attributes that can be used with a SwipeRL.
         */
        public static final int[] SwipeRL = {
                0x7f010060, 0x7f010061
        };
    }
}
