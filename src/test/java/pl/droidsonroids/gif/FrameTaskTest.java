package pl.droidsonroids.gif;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.HexFormat;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BooleanSupplier;

import adapters.StickerAdapter;

@RunWith(RobolectricTestRunner.class)
public class FrameTaskTest {

    /** A 1x1 GIF with no loop block (plays once); frame i is red or blue for cs[i] 1/100 s. */
    private static String gif(int... cs) throws Exception {
        StringBuilder h = new StringBuilder("47494638396101000100800000ff00000000ff");
        for (int i = 0; i < cs.length; i++) {
            // Each frame's delay is written as two bytes, low then high, so 1000 becomes e8 then
            // 03; the hex digit chosen by the index's parity alternates between frames.
            h.append(String.format("21f90400%02x%02x00002c00000000010001000002024%s0100",
                    cs[i] & 255, cs[i] >> 8, i % 2 == 0 ? "4" : "c"));
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s.gif");
        Files.write(file.toPath(), HexFormat.of().parseHex(h + "3b"));
        return file.getPath();
    }

    /**
     * Polls every 20 ms for at most 250 tries, about 5 s, and returns quietly on timeout, leaving
     * the following assert to report the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void keyboardGifPlaysItsFramesOnceWhenShownAndStops() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout grid = new FrameLayout(activity);
        activity.setContentView(grid);
        RecyclerView.Adapter adapter = new StickerAdapter(activity, 1, List.of(gif(20, 30)), null, null);
        // bound before it is attached, as RecyclerView's prefetch does
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 0);
        adapter.bindViewHolder(holder, 0);
        ImageView view = (ImageView) holder.itemView;
        AnimationDrawable anim = (AnimationDrawable) view.getDrawable();
        // The render started at bind time must finish before checking that frame 0 was drawn while
        // the view was still detached.
        await(() -> anim.renderTaskSchedule.isDone());
        assertEquals(0, anim.getCurrentFrameIndex());

        long start = System.currentTimeMillis();
        grid.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(view).clearWasInvalidated();
        await(() -> !anim.isRunning());
        assertFalse(anim.isRunning());
        // At least 300 ms must pass before playback stops, so frames waited on their delays rather
        // than being drawn back to back.
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals(1, anim.getCurrentFrameIndex());
        assertEquals(Color.BLUE, anim.frameBuffer.getPixel(0, 0));
        // The redraw is posted from the worker thread as message -1 and only runs once the main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(view).wasInvalidated());
    }

    @Test
    public void runReschedulesOnlyWhileVisibleAndRunning() throws Exception {
        AnimationDrawable anim = new AnimationDrawable(gif(1000, 2000, 3000));
        FrameTask task = new FrameTask(anim);
        anim.isRunning = true;
        task.run();
        ScheduledFuture<?> scheduled = anim.renderTaskSchedule;
        // Cancelled so the executor never runs it; getDelay still reads the delay. A
        // 1000-hundredths frame is 10 s, and the range allows for time already elapsed.
        scheduled.cancel(false);
        long delay = scheduled.getDelay(MILLISECONDS);
        assertTrue(delay > 9000 && delay <= 10000);
        assertEquals(Color.RED, anim.frameBuffer.getPixel(0, 0));
        assertTrue(anim.invalidationHandler.hasMessages(-1));
        shadowOf(Looper.getMainLooper()).idle();

        // While hidden, run still draws the next frame but posts no redraw and does not
        // reschedule, so renderTaskSchedule keeps the cancelled future.
        anim.setVisible(false, false);
        task.run();
        assertEquals(Color.BLUE, anim.frameBuffer.getPixel(0, 0));
        assertFalse(anim.invalidationHandler.hasMessages(-1));
        assertSame(scheduled, anim.renderTaskSchedule);

        // Visible but not running: setVisible does not restart, and run draws frame 2 and posts a
        // redraw without rescheduling.
        anim.isRunning = false;
        anim.setVisible(true, false);
        task.run();
        assertEquals(2, anim.getCurrentFrameIndex());
        assertTrue(anim.invalidationHandler.hasMessages(-1));
        assertSame(scheduled, anim.renderTaskSchedule);
    }
}
