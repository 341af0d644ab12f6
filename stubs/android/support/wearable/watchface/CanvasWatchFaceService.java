/*
 * Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no registry here
 * serves. invalidate() asks for one frame at the main thread's next vsync; the frame locks the
 * canvas of the SurfaceHolder given to onCreate, lets onDraw paint it and posts it.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Choreographer;
import android.view.SurfaceHolder;

public class CanvasWatchFaceService extends WatchFaceService {
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WatchFaceService.Engine {
        private final Choreographer.FrameCallback mFrameCallback = frameTimeNanos -> drawFrame();
        private SurfaceHolder mHolder;
        private boolean mFramePending;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
        }

        public void invalidate() {
            if (!mFramePending) {
                mFramePending = true;
                Choreographer.getInstance().postFrameCallback(mFrameCallback);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        private void drawFrame() {
            mFramePending = false;
            Canvas canvas = mHolder.lockCanvas();
            onDraw(canvas, mHolder.getSurfaceFrame());
            mHolder.unlockCanvasAndPost(canvas);
        }
    }
}
