package com.beltavel.tangentwatchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Plays the Wear system's part: starts the watch face on a square Bitmap, lets it draw for a
 * moment, and writes the interactive and the ambient face as PNG files under target/. The side
 * is the system property "side", 320 by default. Run: mvn -q test -Dtest=WearHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WearHost {

    @Test
    public void render() throws Exception {
        // Integer.getInteger gives 320 when "side" is unset or not a number.
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(Integer.getInteger("side", 320));
        CanvasWatchFaceService.Engine engine = start(holder);
        engine.onVisibilityChanged(true);
        // 200 ms of looper time lets about thirteen 15 ms vsyncs pass.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // write() needs the target directory to exist already; FileOutputStream does not create
        // it.
        File interactive = holder.write("interactive");
        engine.onAmbientModeChanged(true);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        File ambient = holder.write("ambient");
        System.out.println(interactive.getAbsolutePath());
        System.out.println(ambient.getAbsolutePath());
    }

    /** Builds the service as the Wear system does, and creates its engine on the holder. */
    static CanvasWatchFaceService.Engine start(SurfaceHolder holder) {
        // Frames come at the display's vsync, one each 15 ms of the main looper's clock.
        ShadowChoreographer.setPaused(true);
        // setupService creates the service and runs its onCreate, as the system would before
        // asking for an engine.
        TangentWatchFaceService service = Robolectric.setupService(TangentWatchFaceService.class);
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(holder);
        return engine;
    }

    /** The watch's screen: a square Bitmap, with the canvas of the last frame and a frame count. */
    static class BitmapSurfaceHolder implements SurfaceHolder {
        final Bitmap bitmap;
        Canvas canvas;
        int frames;

        BitmapSurfaceHolder(int side) {
            bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        }

        File write(String name) throws Exception {
            File file = new File("target", name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        }

        @Override
        public Canvas lockCanvas() {
            // A fresh Canvas per frame, so the ShadowCanvas history the tests read holds only the
            // last frame.
            canvas = new Canvas(bitmap);
            return canvas;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Drawing went straight into the bitmap, so posting only counts the frame.
            frames++;
        }

        @Override
        public Rect getSurfaceFrame() {
            // The whole bitmap, which the stub passes to onDraw as bounds.
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        /**
         * Callbacks are dropped, so no surface events ever reach the engine.
         */
        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
