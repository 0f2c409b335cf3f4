/*
 * Renders one animation frame into the drawable's buffer and schedules itself again after the
 * delay the decoder returns; a negative result stops the animation.
 */
package pl.droidsonroids.gif;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

class FrameTask extends RenderTask {

    FrameTask(final AnimationDrawable animationDrawable) {
        super(animationDrawable);
    }

    @Override
    public void doWork() {
        final long frameRenderTime = drawable.decoder.renderFrame(drawable.frameBuffer);

        if (frameRenderTime >= 0) {
            drawable.nextFrameRenderTime = SystemClock.uptimeMillis() + frameRenderTime;
            // It reschedules only while visible, running and not suspended, and it first drops any
            // queued run of this task.
            if (drawable.isVisible() && drawable.isRunning && !drawable.renderingSuspended) {
                drawable.executor.remove(this);
                drawable.renderTaskSchedule = drawable.executor.schedule(this, frameRenderTime, TimeUnit.MILLISECONDS);
            }
            // On the last frame, when there are listeners, a message whose code is the current
            // loop count is sent for the time the next frame is due.
            if (!drawable.listeners.isEmpty() && drawable.getCurrentFrameIndex() == drawable.decoder.getFrameCount() - 1) {
                drawable.invalidationHandler.sendEmptyMessageAtTime(drawable.getCurrentLoop(), drawable.nextFrameRenderTime);
            }
        } else {
            drawable.nextFrameRenderTime = Long.MIN_VALUE;
            drawable.isRunning = false;
        }
        // The hasMessages check keeps at most one message -1 pending, and time 0 makes it due at
        // once.
        if (drawable.isVisible() && !drawable.invalidationHandler.hasMessages(-1)) {
            drawable.invalidationHandler.sendEmptyMessageAtTime(-1, 0L);
        }
    }
}
