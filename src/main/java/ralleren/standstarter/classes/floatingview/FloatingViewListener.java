package ralleren.standstarter.classes.floatingview;

/**
 * Told when the floating view is done with, so that its owner can stop.
 */
public interface FloatingViewListener {
    void onFinishFloatingView();
}
