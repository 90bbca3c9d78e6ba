/*
 * Plain settings read by FloatWindow.initWindow: position as pixel margins, drag on or off,
 * background treatment, content view and window animation resource. Builder keeps the same fields
 * with the same defaults (position 0,0, no drag, GAUSS, no content, animation 0), and build copies
 * them into a new WindowConfig, so one builder can produce several configs.
 */
package com.brivario.teamsui.floatwindow;

import android.view.View;

public class WindowConfig {
    public int positionX = 0;
    public int positionY = 0;
    public boolean dragEnable = false;
    public BlurType blurType = BlurType.GAUSS;
    public View contentView;
    public int animationResId = 0;

    /**
     * In FloatWindow.initWindow, GAUSS blurs the background, NORMAL dims it at 0.6 and NONE makes
     * the background image transparent.
     */
    public enum BlurType {
        GAUSS, NORMAL, NONE
    }


    public static class Builder {
        private int positionX = 0;
        private int positionY = 0;
        private boolean dragEnable = false;
        private BlurType blurType = BlurType.GAUSS;
        private View contentView;
        private int animationResId = 0;


        public Builder setPositionX(int x) {
            this.positionX = x;
            return this;
        }

        public Builder setPositionY(int y) {
            this.positionY = y;
            return this;
        }

        /**
         * A null type matches none of FloatWindow's three branches, so no background treatment is
         * applied.
         */
        public Builder setBlurType(BlurType type) {
            this.blurType = type;
            return this;
        }

        public Builder setDragEnable(boolean enable) {
            this.dragEnable = enable;
            return this;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setAnimationResId(int animId) {
            this.animationResId = animId;
            return this;
        }


        public WindowConfig build() {
            WindowConfig config = new WindowConfig();
            config.blurType = blurType;
            config.positionX = positionX;
            config.positionY = positionY;
            config.dragEnable = dragEnable;
            config.contentView = contentView;
            config.animationResId = animationResId;
            return config;
        }

    }

}
