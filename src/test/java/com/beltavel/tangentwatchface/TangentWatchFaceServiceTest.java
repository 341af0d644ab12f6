/*
 * Drives the watch face under Robolectric on a 320-pixel square holder and checks each frame's
 * drawing calls. setUp fixes the zone to UTC and the clock to 07:05:09 before WearHost.start
 * creates the engine with the Choreographer paused, so a frame is drawn only when a test idles the
 * main looper past a vsync. Tests call the engine's callbacks as the Wear system would, then read
 * the latest frame's text and circle history and the holder's frame count.
 */
package com.beltavel.tangentwatchface;

import static android.support.wearable.watchface.WatchFaceService.INTERRUPTION_FILTER_NONE;
import static android.support.wearable.watchface.WatchFaceService.PROPERTY_LOW_BIT_AMBIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.beltavel.tangentwatchface.WearHost.BitmapSurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowCanvas.CirclePaintHistoryEvent;
import org.robolectric.shadows.ShadowLooper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.beltavel.tangentwatchface")
public class TangentWatchFaceServiceTest {
    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(320);
    private CanvasWatchFaceService.Engine engine;

    @Before
    public void setUp() {
        // Set before the engine starts, so the hour text reads 07 for the 07:05:09Z instant.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        setClock("2030-03-04T07:05:09Z");
        engine = WearHost.start(holder);
    }

    @Test
    public void hostListsTheServiceAsAWallpaper() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> found = packageManager.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);

        assertEquals(1, found.size());
        ServiceInfo service = found.get(0).serviceInfo;
        assertEquals(TangentWatchFaceService.class.getName(), service.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, service.permission);
        // A non-zero value means the meta-data names a resource, the wallpaper description the
        // system reads.
        assertTrue(service.metaData.getInt(WallpaperService.SERVICE_META_DATA) != 0);
    }

    @Test
    public void interactiveFrameShowsTheClockAndKeepsDrawing() {
        engine.onVisibilityChanged(true);
        ShadowCanvas canvas = frame();

        // Texts come in draw order: seconds, minutes, then hours.
        assertEquals(List.of("09", "05", "07"), texts(canvas));
        // Circle 0 is the second outline, checked in the tangency test; circles 1 to 3 are
        // measured here as radius and as distance of the centre from the middle.
        CirclePaintHistoryEvent secondBubble = canvas.getDrawnCircle(1);
        CirclePaintHistoryEvent minuteOutline = canvas.getDrawnCircle(2);
        CirclePaintHistoryEvent hourDisc = canvas.getDrawnCircle(3);
        assertCircle(secondBubble, 24, 128);
        assertCircle(minuteOutline, 68, 28);
        assertCircle(hourDisc, 40, 0);

        // Each frame() lets one vsync pass, so two calls adding exactly two frames shows that a
        // visible interactive face schedules its next frame itself.
        int frames = holder.frames;
        frame();
        frame();
        assertEquals(frames + 2, holder.frames);
    }

    @Test
    public void ambientDropsTheSecondAndDrawsOnlyOnRequest() {
        engine.onVisibilityChanged(true);
        CirclePaintHistoryEvent interactiveHourDisc = frame().getDrawnCircle(3);

        engine.onAmbientModeChanged(true);
        ShadowCanvas canvas = frame();
        int frames = holder.frames;
        // A full second with no new frame shows that ambient mode stops the per-frame redraw.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(frames, holder.frames);
        assertEquals(List.of("05", "07"), texts(canvas));
        // Only the minute outline and the hour disc remain, so index 1 here is the hour disc.
        assertEquals(2, canvas.getCirclePaintHistoryCount());
        // Ambient draws with a Paint object of its own, not the interactive one.
        assertNotSame(interactiveHourDisc.paint, canvas.getDrawnCircle(1).paint);

        engine.onTimeTick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(frames + 1, holder.frames);
    }

    @Test
    public void lowBitAmbientTurnsAntiAliasingOffWhileAmbient() {
        engine.onAmbientModeChanged(true);
        assertTrue(frame().getDrawnCircle(1).paint.isAntiAlias());

        Bundle properties = new Bundle();
        properties.putBoolean(PROPERTY_LOW_BIT_AMBIENT, true);
        engine.onPropertiesChanged(properties);
        // Ambient is entered again after the property arrives, and both ambient circles are then
        // expected without anti-aliasing.
        engine.onAmbientModeChanged(true);
        ShadowCanvas canvas = frame();
        assertFalse(canvas.getDrawnCircle(0).paint.isAntiAlias());
        assertFalse(canvas.getDrawnCircle(1).paint.isAntiAlias());

        // Leaving ambient must restore anti-aliasing on all four interactive circles.
        engine.onAmbientModeChanged(false);
        canvas = frame();
        for (int i = 0; i < 4; i++) {
            assertTrue(canvas.getDrawnCircle(i).paint.isAntiAlias());
        }
    }

    @Test
    public void muteDimsTheHandsUntilTheFilterChanges() {
        engine.onInterruptionFilterChanged(INTERRUPTION_FILTER_NONE);
        ShadowCanvas canvas = frame();
        // With every interruption muted, the second bubble drops to alpha 80 of 255 and the minute
        // and hour circles to 100.
        assertEquals(80, canvas.getDrawnCircle(1).paint.getAlpha());
        assertEquals(100, canvas.getDrawnCircle(2).paint.getAlpha());
        assertEquals(100, canvas.getDrawnCircle(3).paint.getAlpha());

        engine.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_ALL);
        canvas = frame();
        for (int i = 1; i < 4; i++) {
            assertEquals(255, canvas.getDrawnCircle(i).paint.getAlpha());
        }

        int frames = holder.frames;
        // PRIORITY, like ALL, is not NONE, and the engine is never made visible in this test, so
        // an unchanged frame count means this change requests no redraw.
        engine.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        frame();
        assertEquals(frames, holder.frames);
    }

    @Test
    public void timeZoneBroadcastMovesTheHourWhileVisible() {
        engine.onVisibilityChanged(true);
        sendTimeZone("Asia/Tokyo");
        // 07:05 UTC is 16:05 in Tokyo at UTC+9; index 2 is the hour text.
        assertEquals("16", texts(frame()).get(2));

        engine.onVisibilityChanged(false);
        // A repeated hidden report must still leave the engine able to tick and draw.
        engine.onVisibilityChanged(false);
        sendTimeZone("America/New_York");
        engine.onTimeTick();
        // The hour staying 16 shows that a zone sent while hidden does not reach the face; New
        // York would give 02.
        assertEquals("16", texts(frame()).get(2));
    }

    @Test
    public void secondOutlineTouchesTheMinuteOutlineAndTheSecondBubble() {
        // At 07:05:50 the second bubble is above the minute outline's centre; at 07:06:20, below.
        for (String time : new String[] {"2030-03-04T07:05:50Z", "2030-03-04T07:06:20Z"}) {
            setClock(time);
            // The engine is not visible here, so invalidate requests the single frame that frame()
            // then lets run.
            engine.invalidate();
            ShadowCanvas canvas = frame();
            CirclePaintHistoryEvent outline = canvas.getDrawnCircle(0);
            assertTouchesInside(outline, canvas.getDrawnCircle(1));
            assertTouchesInside(outline, canvas.getDrawnCircle(2));
        }
    }

    private ShadowCanvas frame() {
        // 20 ms covers one 15 ms vsync of the paused Choreographer, so the pending frame callback
        // runs.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // lockCanvas makes a new Canvas each frame, so this history holds only the latest frame's
        // calls.
        return shadowOf(holder.canvas);
    }

    private static void setClock(String time) {
        SystemClock.setCurrentTimeMillis(Instant.parse(time).toEpochMilli());
    }

    private static void sendTimeZone(String zone) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        ShadowLooper.idleMainLooper();
    }

    private static List<String> texts(ShadowCanvas canvas) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    private static void assertCircle(CirclePaintHistoryEvent circle, float radius, float fromMiddle) {
        assertEquals(radius, circle.radius, 0.01f);
        // Distance of the circle's centre from (160, 160), the middle of the 320-pixel holder.
        assertEquals(fromMiddle, Math.hypot(circle.centerX - 160, circle.centerY - 160), 0.01);
    }

    private static void assertTouchesInside(CirclePaintHistoryEvent outer, CirclePaintHistoryEvent inner) {
        double distance = Math.hypot(outer.centerX - inner.centerX, outer.centerY - inner.centerY);
        // Internal tangency: the inner circle touches the outer from inside when the centre
        // distance plus the inner radius equals the outer radius. For example, radius 24 at
        // distance 44 inside radius 68 touches, since 44 + 24 = 68.
        assertEquals(outer.radius, distance + inner.radius, 0.01);
    }
}
