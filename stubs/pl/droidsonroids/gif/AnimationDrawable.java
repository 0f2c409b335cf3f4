package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the GIF library's animated drawable (that library is not used here): plays a GIF
 * file, decoded by Glide's gifdecoder, with the app's FrameTask rendering one frame a run on a
 * worker thread.
 */
public class AnimationDrawable extends Drawable implements Animatable {

    private static final ScheduledThreadPoolExecutor sharedExecutor = new ScheduledThreadPoolExecutor(1);

    final GifFrameDecoder decoder;
    final Bitmap frameBuffer;
    final ScheduledThreadPoolExecutor executor = sharedExecutor;
    /** Message -1 redraws the drawable; any other value is a finished loop's number for the listeners. */
    final Handler invalidationHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -1) {
                invalidateSelf();
            } else {
                for (Runnable listener : listeners) {
                    listener.run();
                }
            }
        }
    };
    final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    volatile boolean isRunning;
    volatile boolean renderingSuspended;
    long nextFrameRenderTime;
    ScheduledFuture<?> renderTaskSchedule;

    private final FrameTask frameTask = new FrameTask(this);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public AnimationDrawable(String path) {
        byte[] data = new byte[0];
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Log.e("AnimationDrawable", "cannot read " + path, e);
        }
        decoder = new GifFrameDecoder(data);
        frameBuffer = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
    }

    int getCurrentFrameIndex() {
        return decoder.getCurrentFrameIndex();
    }

    int getCurrentLoop() {
        return decoder.getCurrentLoop();
    }

    @Override
    public void start() {
        if (!isRunning) {
            isRunning = true;
            renderTaskSchedule = executor.schedule(frameTask, 0, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void stop() {
        isRunning = false;
        executor.remove(frameTask);
        if (renderTaskSchedule != null) {
            renderTaskSchedule.cancel(false);
        }
    }

    /**
     * As the library's drawable, a running animation resumes when the drawable is shown: FrameTask
     * stops rescheduling while it is hidden, e.g. when a cell is bound before it is attached.
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (changed && visible && isRunning) {
            stop();
            start();
        }
        return changed;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frameBuffer, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
