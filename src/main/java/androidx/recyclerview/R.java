package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static int fastScrollEnabled = 0x7f010001;
        public static int fastScrollHorizontalThumbDrawable = 0x7f010002;
        public static int fastScrollHorizontalTrackDrawable = 0x7f010003;
        public static int fastScrollVerticalThumbDrawable = 0x7f010004;
        public static int fastScrollVerticalTrackDrawable = 0x7f010005;
        public static int layoutManager = 0x7f010012;
        public static int recyclerViewStyle = 0x7f010015;
        public static int reverseLayout = 0x7f010016;
        public static int spanCount = 0x7f010018;
        public static int stackFromEnd = 0x7f010019;

        private attr() {}
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f040007;
        public static int fastscroll_margin = 0x7f040008;
        public static int fastscroll_minimum_range = 0x7f040009;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f04000a;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f04000b;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f04000c;

        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f060052;

        private id() {}
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130771969, 2130771970,
                2130771971, 2130771972, 2130771973, 2130771986, 2130771990, 2130771992, 2130771993};

        private styleable() {}
    }
}
