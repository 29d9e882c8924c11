package jp.welrovik.floating;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {}
    }

    public static final class animator {
        private animator() {}
    }

    public static final class attr {
        private attr() {}
    }

    public static final class bool {
        private bool() {}
    }

    public static final class color {
        public static final int buttonTint = 0x7f06007e;

        private color() {}
    }

    public static final class dimen {
        private dimen() {}
    }

    public static final class drawable {
        private drawable() {}
    }

    public static final class id {
        public static final int menuId = 0x7f09006f;
        public static final int footerContainer = 0x7f0900cc;
        public static final int headerContainer = 0x7f0900db;
        public static final int screenOverlay = 0x7f0901b6;

        private id() {}
    }

    public static final class integer {
        private integer() {}
    }

    public static final class interpolator {
        private interpolator() {}
    }

    public static final class layout {
        public static final int menuButton = 0x7f0c0031;
        public static final int floatingMenu = 0x7f0c0032;

        private layout() {}
    }

    public static final class menu {
        private menu() {}
    }

    public static final class string {
        private string() {}
    }

    public static final class style {
        private style() {}
    }

    public static final class styleable {
        private styleable() {}
    }
}
