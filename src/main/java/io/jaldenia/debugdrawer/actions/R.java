package io.jaldenia.debugdrawer.actions;

public final class R {
    private R() {
    }

    public final static class drawable {
        public static final int dd_debug_drawer_header_bg = 0x7f0800d5;
        private drawable() {
        }
    }

    public final static class style {
        public static final int None = 0x7f1200f1;
        public static final int Widget_DebugDrawer_Base_Header = 0x7f120204;
        public static final int Widget_DebugDrawer_Base_RowTitle = 0x7f120205;
        public static final int Widget_DebugDrawer_Base_RowValue = 0x7f120206;
        public static final int Widget_DebugDrawer_Base_RowWidget = 0x7f120207;
        private style() {
        }
    }

    public final static class dimen {
        public static final int dd_font_normal = 0x7f07007f;
        public static final int dd_padding_small = 0x7f070080;
        public static final int dd_spacing_big = 0x7f070081;
        private dimen() {
        }
    }

    public final static class layout {
        public static final int dd_debug_drawer_module_actions = 0x7f0d0051;
        public static final int dd_debug_drawer_module_actions_spinner_item = 0x7f0d0052;
        private layout() {
        }
    }

}
