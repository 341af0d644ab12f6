/*
 * Stand-in for the Wearable Support Library's WatchFaceService, which no registry here serves.
 * It holds only the members that the watch face uses. The Wear system, here Robolectric or the
 * start example, calls the Engine's callbacks; the Engine keeps the ambient and visible states
 * that they report.
 */
package android.support.wearable.watchface;

import android.app.NotificationManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

public abstract class WatchFaceService extends WallpaperService {
    public static final int INTERRUPTION_FILTER_NONE = NotificationManager.INTERRUPTION_FILTER_NONE;
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    public class Engine extends WallpaperService.Engine {
        private WatchFaceStyle mWatchFaceStyle;
        private boolean mInAmbientMode;
        private boolean mVisible;

        /**
         * This stub only keeps the style; the real library also passes it to the Wear system.
         */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            mWatchFaceStyle = watchFaceStyle;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mInAmbientMode = inAmbientMode;
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            mVisible = visible;
        }

        // Android's own answer stays false while no window manager attaches the engine.
        @Override
        public boolean isVisible() {
            return mVisible;
        }
    }
}
