package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * Part of the GIF stand-in: decodes the frames through Glide's gifdecoder, looping as often as
 * the GIF asks (once when it names no loop count, forever for a count of 0).
 */
class GifFrameDecoder {

    private final StandardGifDecoder gif;
    private final int iterations;
    private int loop;

    GifFrameDecoder(byte[] data) {
        gif = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }

            @Override
            public void release(Bitmap bitmap) {
                bitmap.recycle();
            }

            @Override
            public byte[] obtainByteArray(int size) {
                return new byte[size];
            }

            @Override
            public void release(byte[] bytes) {
                // left to the garbage collector
            }

            @Override
            public int[] obtainIntArray(int size) {
                return new int[size];
            }

            @Override
            public void release(int[] array) {
                // left to the garbage collector
            }
        });
        gif.read(data);
        iterations = gif.getTotalIterationCount();
    }

    int getWidth() {
        return Math.max(1, gif.getWidth());
    }

    int getHeight() {
        return Math.max(1, gif.getHeight());
    }

    int getFrameCount() {
        return gif.getFrameCount();
    }

    int getCurrentFrameIndex() {
        return gif.getCurrentFrameIndex();
    }

    int getCurrentLoop() {
        return loop;
    }

    /**
     * Draws the next frame into the buffer and returns how long it shows, in ms; -1 once every
     * loop has been shown.
     */
    long renderFrame(Bitmap buffer) {
        if (gif.getFrameCount() == 0 || (iterations != GifDecoder.TOTAL_ITERATION_COUNT_FOREVER && loop >= iterations)) {
            return -1;
        }
        gif.advance();
        Bitmap frame = gif.getNextFrame();
        if (frame == null) {
            return -1;
        }
        Canvas canvas = new Canvas(buffer);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(frame, 0, 0, null);
        if (gif.getCurrentFrameIndex() == gif.getFrameCount() - 1) {
            loop++;
        }
        return gif.getNextDelay();
    }
}
