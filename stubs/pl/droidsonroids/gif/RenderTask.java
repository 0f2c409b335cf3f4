package pl.droidsonroids.gif;

/**
 * Stand-in for the GIF library's render task (that library is not used here): a Runnable bound
 * to one AnimationDrawable whose run() does the subclass's work.
 */
abstract class RenderTask implements Runnable {

    final AnimationDrawable drawable;

    RenderTask(AnimationDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        doWork();
    }

    public abstract void doWork();
}
