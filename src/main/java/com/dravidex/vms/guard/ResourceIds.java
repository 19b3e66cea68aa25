/*
 * Holds integer resource ids in nested classes grouped by resource type. Every class here has a
 * private constructor, so only the static fields are used. The fields are not final, and each
 * value must equal the id the packaged resources assign, or lookups by it resolve to the wrong
 * resource.
 */
package com.dravidex.vms.guard;

public final class ResourceIds {
    private ResourceIds() {}

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int package_name = 2131624004;
        public static int title_activity_main = 2131624007;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }
    
    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }
    
    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {}
    }

    /**
     * ic_launcher_background also appears under mipmap and color with different values, so the
     * name alone does not identify one resource; the enclosing class does.
     */
    public static final class drawable {
        public static int ic_launcher_background = 2131230839;
        public static int ic_launcher_foreground = 2131230840;
        public static int splash = 2131230855;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131099716;

        private color() {}
    }
}
