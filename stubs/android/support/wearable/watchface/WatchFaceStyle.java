/*
 * Stand-in for the Wearable Support Library's WatchFaceStyle, which no registry here serves:
 * it holds what its Builder was given, for the Wear system's UI around the face.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.ComponentName;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 2;

    private final ComponentName mComponent;
    private int mCardPeekMode;
    private int mBackgroundVisibility;
    private boolean mShowSystemUiTime = true;
    private int mViewProtection;

    private WatchFaceStyle(ComponentName component) {
        mComponent = component;
    }

    public static class Builder {
        private final WatchFaceStyle mStyle;

        public Builder(Service service) {
            mStyle = new WatchFaceStyle(new ComponentName(service, service.getClass()));
        }

        public Builder setCardPeekMode(int peekMode) {
            mStyle.mCardPeekMode = peekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            mStyle.mBackgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            mStyle.mShowSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setViewProtection(int viewProtection) {
            mStyle.mViewProtection = viewProtection;
            return this;
        }

        /**
         * Here build returns the same object the setters fill, so later setter calls change a
         * style that is already built. The support library's build makes a new WatchFaceStyle
         * instead.
         */
        public WatchFaceStyle build() {
            return mStyle;
        }
    }
}
