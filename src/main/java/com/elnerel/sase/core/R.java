package com.elnerel.sase.core;

public final class R {
    private R() {
    }

    public static final class style {
        public static final int TransparentTheme = 2131952540;

        private style() {
        }
    }
}
