package ralleren.standstarter.classes.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Floats views over other apps as overlays of the window manager and removes them again. A view
 * stays where its options place it, moved in just far enough to keep it on the screen, give or
 * take the over-margin.
 */
public class FloatingViewManager {

    public static class Options {
        /** How far past the screen's edge the view may stand, in pixels. */
        public int overMargin;
        public int floatingViewX;
        public int floatingViewY;
    }

    private final WindowManager windowManager;
    private final List<View> views = new ArrayList<>();
    private boolean trashViewEnabled = true;
    private int fixedTrashIconId, actionTrashIconId;

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** The drop target that finishes a floating view; the owner switches it off or on. */
    public void setTrashViewEnabled(boolean enabled) {
        trashViewEnabled = enabled;
    }

    public void setFixedTrashIconImage(int resId) {
        fixedTrashIconId = resId;
    }

    public void setActionTrashIconImage(int resId) {
        actionTrashIconId = resId;
    }

    @SuppressWarnings("deprecation")
    public void addViewToWindow(View view, Options options) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = keepOnScreen(options.floatingViewX, metrics.widthPixels - view.getMeasuredWidth(), options.overMargin);
        params.y = keepOnScreen(options.floatingViewY, metrics.heightPixels - view.getMeasuredHeight(), options.overMargin);

        windowManager.addView(view, params);
        views.add(view);
    }

    static int keepOnScreen(int position, int max, int overMargin) {
        return Math.max(-overMargin, Math.min(position, max + overMargin));
    }

    public void removeAllViewToWindow() {
        for (View view : views) windowManager.removeViewImmediate(view);
        views.clear();
    }
}
