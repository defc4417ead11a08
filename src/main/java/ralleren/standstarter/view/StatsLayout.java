/*
 * A LinearLayout that looks up its three count TextViews once it is inflated. It then adds itself
 * to a shared static list, so other code can push the stand counts from StatsFragment into every
 * live instance through setData.
 */
package ralleren.standstarter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralleren.standstarter.R;
import ralleren.standstarter.fragments.StatsFragment;

import java.util.ArrayList;
import java.util.List;

public class StatsLayout extends LinearLayout {

    /**
     * Each inflated instance adds itself here in onFinishInflate. The list keeps those instances
     * until a detach clears it.
     */
    public static List<StatsLayout> data = new ArrayList<StatsLayout>();
    TextView atStand, enroute, pending;

    public StatsLayout(Context context) {
        super(context);
    }

    public StatsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        enroute = (TextView) findViewById(R.id.tv_enroute);
        atStand = (TextView) findViewById(R.id.tv_atStand);
        pending = (TextView) findViewById(R.id.tv_Pending);

        data.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the whole shared list, so one detaching layout also drops every other instance.
        data.clear();
    }

    /**
     * Only works after onFinishInflate, because the TextViews are null before then.
     */
    public void setData() {
        atStand.setText(String.valueOf(StatsFragment.myStandStats.getCountAtStand()));
        enroute.setText(String.valueOf(StatsFragment.myStandStats.getCountEnroute()));
        pending.setText(String.valueOf(StatsFragment.myStandStats.getCountWaiting()));
    }
}
