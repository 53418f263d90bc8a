/*
 * Holds fixed integer resource IDs as constants, grouped by resource kind into nested classes that
 * cannot be instantiated. SplashScreen inflates LayoutIds.logo_activity from here. Each value must
 * equal the ID the build assigns to that resource, or lookups return the wrong resource or fail.
 */
package com.cydatro.resources;

public final class ResourceIds {

    public static final class StringIds {
        /**
         * This private constructor, like those of the other nested classes and the outer class,
         * blocks instantiation, so only the static constants are ever used.
         */
        private StringIds() {}
        public static final int ftStart = 2131361825;

        public static final int done = 2131361824;
        public static final int go = 2131361826;
        public static final int next = 2131361827;
        public static final int search = 2131361828;
        public static final int send = 2131361830;
        public static final int tip_disable_safe_input_type = 2131361832;
    }

    public static final class LayoutIds {
        private LayoutIds() {}
        public static final int logo_activity = 2131296284;
    }


    public static final class DrawableIds {
        private DrawableIds() {}
        public static final int loading = 2131165248;
        public static final int logo_activity = 2131165249;
    }

    public static final class MiscIds {
        private MiscIds() {}
        public static final int loading = 2131099733;
        public static final int loading_anim = 2131099734;
        public static final int logo = 2131099735;
    }


    private ResourceIds() {}
}
