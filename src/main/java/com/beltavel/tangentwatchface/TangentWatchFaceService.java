/*
 * Draws an animated watch face that shows the time with nested circles instead of hands. A filled
 * hour disc sits at the centre, a stroked minute ring orbits it, and in interactive mode a stroked
 * ring stretches from the minute ring out to a small second bubble sweeping near the rim. The
 * engine builds its paints once in onCreate; onDraw then reads the clock, rescales text to the
 * surface width and recomputes all geometry on every frame. While visible and interactive, onDraw
 * requests its own next frame; in ambient mode, redraws come only from onTimeTick and state
 * callbacks. A time-zone receiver is registered only while the face is visible.
 */
package com.beltavel.tangentwatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.TimeZone;

public class TangentWatchFaceService extends CanvasWatchFaceService {
    private static final String TAG = "SweepWatchFaceService";

    /**
     * Each call hands the system a new Engine, which holds all drawing state.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine {
        Paint mBackgroundPaint;
        Paint mAmbientPaint;
        Paint mAmbientMinuteTextPaint;
        Paint mAmbientHourTextPaint;

        Paint mHourPaint;
        Paint mMinutePaint;
        Paint mSecondPaint;

        Paint mTickPaint;
        Paint mHourTextPaint;
        Paint mMinuteTextPaint;
        Paint mSecondTextPaint;

        Bitmap mBackgroundBitmap;
        Bitmap mBackgroundScaledBitmap;

        /**
         * Reused each frame by onDraw through set(now); the receiver and onVisibilityChanged reset
         * its zone.
         */
        Time mTime;

        /**
         * Remembers the last mute state so paint alphas are changed only on an actual transition.
         */
        boolean mMute;
        boolean mLowBitAmbient;

        /**
         * Clears mTime to the zone named in the intent's "time-zone" extra, then reloads the
         * current time in that zone.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Guards against registering the receiver twice or unregistering one that is not
         * registered, which Context.unregisterReceiver rejects with an exception.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            // Hides the system clock because the face draws its own, and keeps peeking cards
            // short.
            setWatchFaceStyle(new WatchFaceStyle.Builder(TangentWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .build());

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setARGB(255, 0, 0, 0);
            mBackgroundPaint.setStrokeWidth(5);
            mBackgroundPaint.setAntiAlias(true);
            mBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);

            mAmbientPaint = new Paint();
            mAmbientPaint.setARGB(255, 255, 255, 255);
            mAmbientPaint.setStrokeWidth(5);
            mAmbientPaint.setAntiAlias(true);
            mAmbientPaint.setStrokeCap(Paint.Cap.ROUND);

            mAmbientHourTextPaint = new Paint();
            mAmbientHourTextPaint.setARGB(255, 0, 0, 0);
            mAmbientHourTextPaint.setStrokeWidth(5);
            mAmbientHourTextPaint.setAntiAlias(true);
            mAmbientHourTextPaint.setStrokeCap(Paint.Cap.ROUND);
            mAmbientHourTextPaint.setTextSize(50);
            mAmbientHourTextPaint.setTextAlign(Paint.Align.CENTER);
            mAmbientHourTextPaint.setFakeBoldText(true);

            mAmbientMinuteTextPaint = new Paint();
            mAmbientMinuteTextPaint.setARGB(255, 0, 0, 0);
            mAmbientMinuteTextPaint.setStrokeWidth(3);
            mAmbientMinuteTextPaint.setAntiAlias(true);
            mAmbientMinuteTextPaint.setStrokeCap(Paint.Cap.ROUND);
            mAmbientMinuteTextPaint.setTextSize(40);
            mAmbientMinuteTextPaint.setTextAlign(Paint.Align.CENTER);

            mHourPaint = new Paint();
            mHourPaint.setARGB(255, 255, 255, 255);
            mHourPaint.setStrokeWidth(5);
            mHourPaint.setAntiAlias(true);
            mHourPaint.setStrokeCap(Paint.Cap.ROUND);

            // Black bold digits are drawn over the white filled hour disc; the text sizes set in
            // this method are 320px design sizes that onDraw overwrites on every frame.
            mHourTextPaint = new Paint();
            mHourTextPaint.setARGB(255, 0, 0, 0);
            mHourTextPaint.setStrokeWidth(5);
            mHourTextPaint.setAntiAlias(true);
            mHourTextPaint.setStrokeCap(Paint.Cap.ROUND);
            mHourTextPaint.setTextSize(50);
            mHourTextPaint.setTextAlign(Paint.Align.CENTER);
            mHourTextPaint.setFakeBoldText(true);

            // The minute and second paints use STROKE so their circles render as rings, while the
            // hour paint keeps the default fill.
            mMinutePaint = new Paint();
            mMinutePaint.setARGB(255, 255, 255, 255);
            mMinutePaint.setStrokeWidth(2);
            mMinutePaint.setAntiAlias(true);
            mMinutePaint.setStrokeCap(Paint.Cap.ROUND);
            mMinutePaint.setStyle(Paint.Style.STROKE);

            mMinuteTextPaint = new Paint();
            mMinuteTextPaint.setARGB(255, 255, 255, 255);
            mMinuteTextPaint.setStrokeWidth(3);
            mMinuteTextPaint.setAntiAlias(true);
            mMinuteTextPaint.setStrokeCap(Paint.Cap.ROUND);
            mMinuteTextPaint.setTextSize(40);
            mMinuteTextPaint.setTextAlign(Paint.Align.CENTER);

            mSecondPaint = new Paint();
            mSecondPaint.setARGB(255, 255, 255, 255);
            mSecondPaint.setStrokeWidth(2);
            mSecondPaint.setAntiAlias(true);
            mSecondPaint.setStrokeCap(Paint.Cap.ROUND);
            mSecondPaint.setStyle(Paint.Style.STROKE);

            mSecondTextPaint = new Paint();
            mSecondTextPaint.setARGB(255, 255, 255, 255);
            mSecondTextPaint.setStrokeWidth(2);
            mSecondTextPaint.setAntiAlias(true);
            mSecondTextPaint.setStrokeCap(Paint.Cap.ROUND);
            mSecondTextPaint.setTextSize(24);
            mSecondTextPaint.setTextAlign(Paint.Align.CENTER);
            mSecondTextPaint.setFakeBoldText(true);

            mTickPaint = new Paint();
            mTickPaint.setARGB(100, 255, 255, 255);
            mTickPaint.setStrokeWidth(2);
            mTickPaint.setAntiAlias(true);

            mTime = new Time();

        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            // Defaults to false when the property is absent, which leaves anti-aliasing on in
            // ambient mode.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            }
            // In ambient mode onDraw does not re-invalidate, so this per-minute tick is what
            // advances the display.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }
            // Low-bit screens get anti-aliasing turned off in ambient mode, and it is restored
            // when interactive mode resumes.
            if (mLowBitAmbient) {
                boolean antiAlias = !inAmbientMode;
                mAmbientPaint.setAntiAlias(antiAlias);
                mHourPaint.setAntiAlias(antiAlias);
                mMinutePaint.setAntiAlias(antiAlias);
                mSecondPaint.setAntiAlias(antiAlias);
                mTickPaint.setAntiAlias(antiAlias);
            }
            invalidate();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only the "none" interruption filter counts as mute; every other filter restores full
            // opacity.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

            if (mMute != inMuteMode) {
                mMute = inMuteMode;

                mHourPaint.setAlpha(inMuteMode ? 100 : 255);
                mMinutePaint.setAlpha(inMuteMode ? 100 : 255);
                mSecondPaint.setAlpha(inMuteMode ? 80 : 255);
                invalidate();
            }
        }

        /**
         * Truncates toward zero, e.g. val 50 at width 400 gives 50 × 1.25 = 62.5, returned as 62.
         */
        private int scaled(int val, int width) { // scale sizes designed for a 320px-wide face to the actual width
            return (int)(val * ((float)width / 320));
        }

        private float scaledf(float val, float width) { // scale sizes designed for a 320px-wide face to the actual width
            return val * (width / 320);
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // The millisecond remainder feeds the rotations so that the second and minute
            // positions move smoothly between whole seconds.
            long now = System.currentTimeMillis();
            mTime.set(now);
            int milliseconds = (int)(now % 1000);

            int width = bounds.width();
            int height = bounds.height();

            // Text sizes are set here because the surface width is only known from bounds at draw
            // time; at width 320 they keep their design values.
            mAmbientHourTextPaint.setTextSize(scaledf(50,width));
            mAmbientMinuteTextPaint.setTextSize(scaledf(40, width));
            mHourTextPaint.setTextSize(scaledf(50,width));
            mMinuteTextPaint.setTextSize(scaledf(40, width));
            mSecondTextPaint.setTextSize(scaledf(24,width));


            // Draw the background.
            canvas.drawColor(Color.BLACK);

            float centerX = width / 2f;
            float centerY = height / 2f;

            int second = mTime.second;
            int minute = mTime.minute;
            int hour = mTime.hour;

            // Angles run clockwise from 12 o'clock, since x uses sin and y uses -cos on a y-down
            // canvas; e.g. second 15 with 0 ms gives 15/30 × π = π/2, pointing to 3 o'clock.
            float secRot = (second + ((float)milliseconds/1000)) / 30f * (float) Math.PI;
            // The minute angle includes the fractional seconds, giving one full turn per hour.
            float minRot = (minute + ((second + ((float)milliseconds/1000))/60f)) / 30f * (float) Math.PI;
            float hrRot = ((hour + ((minute + ((second + ((float)milliseconds/1000))/60f))/60f)) / 6f ) * (float) Math.PI;

            // Every size is a fraction of the half-width; at width 320 (centerX 160) these are
            // 128, 64, 24, 32 and 40 px.
            float secShift = (centerX * 0.8f);
            float minShift = (centerX * 0.4f);
            float secRadius = (centerX * 0.15f);
            float minRadius = (centerX * 0.2f);
            float hrRadius = (centerX * 0.25f);


            // Sizes the minute ring so its back edge touches the hour disc while its front edge
            // reaches minShift + minRadius: radius 0.425·centerX, offset 0.175·centerX, so back
            // edge 0.25 and front edge 0.6 (68 and 28 px at width 320).
            float minFinalRadius = ((hrRadius + minShift + minRadius) / 2f);
            float minFinalXY = (minFinalRadius - hrRadius);
            float minFinalX = (float) Math.sin(minRot) * minFinalXY;
            float minFinalY = (float) -Math.cos(minRot) * minFinalXY;
            if (!isInAmbientMode()) {
                //CALCULATE FINAL POSITION OF SEC
                float secX = (float) Math.sin(secRot) * secShift;
                float secY = (float) -Math.cos(secRot) * secShift;

                // Uses d, the distance from the minute ring centre to the bubble centre. A radius
                // of (d + minFinalRadius + secRadius)/2 makes the ring tangent to the far side of
                // both the minute ring and the bubble.
                float secFinalRadius = (((float) Math.sqrt((minFinalX - secX) * (minFinalX - secX) + (minFinalY - secY) * (minFinalY - secY)) + minFinalRadius + secRadius) / 2f);
                float secFinalXY = (float) Math.sqrt((minFinalX - secX) * (minFinalX - secX) + (minFinalY - secY) * (minFinalY - secY)) - minFinalRadius - secRadius;
                // Reduces to (d - minFinalRadius + secRadius)/2, the offset from the minute ring
                // centre toward the bubble.
                secFinalXY = ((secFinalXY) / 2f) + secRadius;

                // asin(dx/d) covers only directions pointing up the screen, which is correct while
                // the bubble lies above the minute ring centre.
                float secMinAngle = -(float) Math.asin((minFinalX - secX) / (float) Math.sqrt((minFinalX - secX) * (minFinalX - secX) + (minFinalY - secY) * (minFinalY - secY)));
                // When the bubble is below, π - asin(dx/d) keeps the same sine but flips the
                // cosine, so the direction points downward.
                if (secY > minFinalY) {
                    secMinAngle = (float) Math.PI - ((float) Math.asin((minFinalX - secX) / (float) Math.sqrt((minFinalX - secX) * (minFinalX - secX) + (minFinalY - secY) * (minFinalY - secY))) * (-1));

                }
                Log.d("ANGLE", "::" + secMinAngle);
                // E.g. width 320 at 0:00:00: the minute centre is (0,-28) and the bubble (0,-128),
                // so d = 100, the radius is 96, the offset is 28 and the centre is (0,-56). The
                // top edge is -152 = -128 - 24 and the bottom edge is 40 = -28 + 68.
                float secFinalX = minFinalX + (float) Math.sin(secMinAngle) * secFinalXY;
                float secFinalY = minFinalY + (float) -Math.cos(secMinAngle) * secFinalXY;

                canvas.drawCircle(centerX + secFinalX, centerY + secFinalY, secFinalRadius, isInAmbientMode() ? mAmbientPaint : mSecondPaint);
                canvas.drawCircle(centerX + secX, centerY + secY, secRadius, mSecondPaint);

                // Single-digit values are padded with a leading zero, so 7 prints as "07".
                canvas.drawText((""+((second < 10) ? ("0" + second) : (second))), centerX + secX, centerY + secY + scaledf(8,width), mSecondTextPaint);
            }

            // The minute label sits at minShift along the minute angle, inside the ring toward its
            // far side.
            float minX = (float) Math.sin(minRot) * minShift;
            float minY = (float) -Math.cos(minRot) * minShift;

            canvas.drawCircle(centerX + minFinalX, centerY + minFinalY, minFinalRadius, mMinutePaint);

            // Text is drawn from its baseline, so the scaled y offset moves the digits down to sit
            // roughly centred on the point.
            canvas.drawText((""+((minute < 10) ? ("0" + minute) : (minute))), centerX + minX, centerY + minY + scaledf(14, width), mMinuteTextPaint);

            // Drawn last, so the filled hour disc covers whatever the rings pass over at the
            // centre.
            canvas.drawCircle(centerX, centerY, hrRadius, isInAmbientMode()?mAmbientPaint:mHourPaint);
            // mTime.hour runs 0–23, so the label shows 24-hour time.
            canvas.drawText((""+((hour < 10) ? ("0" + hour) : (hour))), centerX, centerY + scaledf(18, width), mHourTextPaint);


            // Requesting the next frame from inside onDraw keeps the seconds animating
            // continuously while the face is interactive and on screen.
            if (isVisible() && !isInAmbientMode()) {
                invalidate();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // Time-zone broadcasts are missed while hidden, so becoming visible re-reads the
            // default zone and redraws at once.
            if (visible) {
                registerReceiver();
                // Update time zone incase it changed while we were detached
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();

                invalidate();
            } else {
                // Stops listening while hidden; registerReceiver on the next show restores it.
                unregisterReceiver();
            }
        }

        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            TangentWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            TangentWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }
    }
}
