package androidx.recyclerview;

/**
 * Wrapper class for recyclerview {@link R.Stub} class
 */
public final class R {

    private R() {
    }

    /**
     * Provide available R.id
     */
    public static final class id {

        private id() {
        }

        /**
         * Access to {@link R.id#item_touch_helper_previous_elevation}
         */
        public static final int item_touch_helper_previous_elevation;

        static {
            item_touch_helper_previous_elevation = R.Stub.item_touch_helper_previous_elevation;
        }
    }

    /**
     * Provide available R.attr
     */
    public static final class attr {

        private attr() {
        }

        public static final int fastScrollEnabled;

        public static final int fastScrollHorizontalThumbDrawable;

        public static final int fastScrollHorizontalTrackDrawable;

        public static final int fastScrollVerticalThumbDrawable;

        public static final int fastScrollVerticalTrackDrawable;

        public static final int layoutManager;

        public static final int reverseLayout;

        public static final int spanCount;

        public static final int stackFromEnd;

        public static final int recyclerViewStyle;

        static {
            fastScrollEnabled = R.Stub.fastScrollEnabled;
            fastScrollHorizontalThumbDrawable = R.Stub.fastScrollHorizontalThumbDrawable;
            fastScrollHorizontalTrackDrawable = R.Stub.fastScrollHorizontalTrackDrawable;
            fastScrollVerticalThumbDrawable = R.Stub.fastScrollVerticalThumbDrawable;
            fastScrollVerticalTrackDrawable = R.Stub.fastScrollVerticalTrackDrawable;
            layoutManager = R.Stub.layoutManager;
            reverseLayout = R.Stub.reverseLayout;
            spanCount = R.Stub.spanCount;
            stackFromEnd = R.Stub.stackFromEnd;
            recyclerViewStyle = R.Stub.recyclerViewStyle;
        }
    }

    /**
     * Provide avaiable R.dimen
     */
    public static final class dimen {

        private dimen() {
        }

        public static final int fastscroll_default_thickness;

        public static final int fastscroll_margin;

        public static final int fastscroll_minimum_range;

        public static final int item_touch_helper_max_drag_scroll_per_frame;

        public static final int item_touch_helper_swipe_escape_max_velocity;

        public static final int item_touch_helper_swipe_escape_velocity;

        static {
            fastscroll_default_thickness = R.Stub.fastscroll_default_thickness;
            fastscroll_margin = R.Stub.fastscroll_margin;
            fastscroll_minimum_range = R.Stub.fastscroll_minimum_range;
            item_touch_helper_max_drag_scroll_per_frame = R.Stub.item_touch_helper_max_drag_scroll_per_frame;
            item_touch_helper_swipe_escape_max_velocity = R.Stub.item_touch_helper_swipe_escape_max_velocity;
            item_touch_helper_swipe_escape_velocity = R.Stub.item_touch_helper_swipe_escape_velocity;
        }
    }

    /**
     * Provide avaiable R.styleable
     */
    public static final class styleable {

        private styleable() {
        }

        public static final int[] RecyclerView;

        public static final int RecyclerView_android_clipToPadding;

        public static final int RecyclerView_android_descendantFocusability;

        public static final int RecyclerView_android_orientation;

        public static final int RecyclerView_fastScrollEnabled;

        public static final int RecyclerView_fastScrollHorizontalThumbDrawable;

        public static final int RecyclerView_fastScrollHorizontalTrackDrawable;

        public static final int RecyclerView_fastScrollVerticalThumbDrawable;

        public static final int RecyclerView_fastScrollVerticalTrackDrawable;

        public static final int RecyclerView_layoutManager;

        public static final int RecyclerView_reverseLayout;

        public static final int RecyclerView_spanCount;

        public static final int RecyclerView_stackFromEnd;

        static {
            RecyclerView = R.Stub.RecyclerView;
            RecyclerView_android_clipToPadding = R.Stub.RecyclerView_android_clipToPadding;
            RecyclerView_android_descendantFocusability = R.Stub.RecyclerView_android_descendantFocusability;
            RecyclerView_android_orientation = R.Stub.RecyclerView_android_orientation;
            RecyclerView_fastScrollEnabled = R.Stub.RecyclerView_fastScrollEnabled;
            RecyclerView_fastScrollHorizontalThumbDrawable = R.Stub.RecyclerView_fastScrollHorizontalThumbDrawable;
            RecyclerView_fastScrollHorizontalTrackDrawable = R.Stub.RecyclerView_fastScrollHorizontalTrackDrawable;
            RecyclerView_fastScrollVerticalThumbDrawable = R.Stub.RecyclerView_fastScrollVerticalThumbDrawable;
            RecyclerView_fastScrollVerticalTrackDrawable = R.Stub.RecyclerView_fastScrollVerticalTrackDrawable;
            RecyclerView_layoutManager = R.Stub.RecyclerView_layoutManager;
            RecyclerView_reverseLayout = R.Stub.RecyclerView_reverseLayout;
            RecyclerView_spanCount = R.Stub.RecyclerView_spanCount;
            RecyclerView_stackFromEnd = R.Stub.RecyclerView_stackFromEnd;
        }
    }

    // Resource values of this library
    private static class Stub {

        private static final int item_touch_helper_previous_elevation = 2131296404;
        private static final int fastscroll_default_thickness = 2131165277;
        private static final int fastscroll_margin = 2131165278;
        private static final int fastscroll_minimum_range = 2131165279;
        private static final int item_touch_helper_max_drag_scroll_per_frame = 2131165287;
        private static final int item_touch_helper_swipe_escape_max_velocity = 2131165288;
        private static final int item_touch_helper_swipe_escape_velocity = 2131165289;
        private static final int fastScrollEnabled = 2130968707;
        private static final int fastScrollHorizontalThumbDrawable = 2130968708;
        private static final int fastScrollHorizontalTrackDrawable = 2130968709;
        private static final int fastScrollVerticalThumbDrawable = 2130968710;
        private static final int fastScrollVerticalTrackDrawable = 2130968711;
        private static final int layoutManager = 2130968745;
        private static final int reverseLayout = 2130968795;
        private static final int spanCount = 2130968809;
        private static final int stackFromEnd = 2130968815;
        private static final int recyclerViewStyle = 2130968794;
        private static final int RecyclerView[] = new int[]{
                16842948,
                16842987,
                16842993,
                2130968707,
                2130968708,
                2130968709,
                2130968710,
                2130968711,
                2130968745,
                2130968795,
                2130968809,
                2130968815
        };
        private static final int RecyclerView_android_clipToPadding = 1;
        private static final int RecyclerView_android_descendantFocusability = 2;
        private static final int RecyclerView_android_orientation = 0;
        private static final int RecyclerView_fastScrollEnabled = 3;
        private static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        private static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        private static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        private static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        private static final int RecyclerView_layoutManager = 8;
        private static final int RecyclerView_reverseLayout = 9;
        private static final int RecyclerView_spanCount = 10;
        private static final int RecyclerView_stackFromEnd = 11;
    }
}
