/*
 * Keeps references to the views of one enroute list row for a RecyclerView adapter. Binding can
 * then set the company, dispatch time, vehicle id, ETA counter, vehicle image, action buttons,
 * progress bar, border and shadow without looking them up again for each item.
 */
package ralleren.standstarter.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ralleren.standstarter.R;

public class EnrouteViewHolder extends RecyclerView.ViewHolder {
    public TextView title,tv_dispatchTime, vehicleid,etaCounter,textView_eta;
    public ImageView vehTypeImage;
    public Button btn_in, btn_call;
    public ProgressBar progressBar;
    public RelativeLayout border;
    public View shadow_view;


    /**
     * Looks up each view by id, once per holder, in the inflated row. If an id is missing from
     * that layout, its field stays null. Each cast assumes the id names a view of the declared
     * type.
     */
    public EnrouteViewHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.tv_enroute_company);
        tv_dispatchTime = (TextView) view.findViewById(R.id.tv_dispatchTime);
        etaCounter = (TextView) view.findViewById(R.id.tv_enroute_counter);
        vehicleid = (TextView) view.findViewById(R.id.tv_enroute_vehicle_id);
        textView_eta = (TextView) view.findViewById(R.id.textView_eta);
        vehTypeImage = (ImageView)view.findViewById(R.id.iv_veh_type_image);
        btn_in = (Button) view.findViewById(R.id.btn_enroute_at_location);
        btn_call = (Button) view.findViewById(R.id.btn_call);
        progressBar =(ProgressBar)view.findViewById(R.id.progressBar);
        border =  (RelativeLayout)view.findViewById(R.id.border);
        shadow_view =  view.findViewById(R.id.shadow_view);
    }
}
