/*
 * Keeps references to the views of one my-stand list row, so an adapter can bind the company,
 * dispatch time, vehicle id, counter, image, picked-up button, progress bar and border without
 * repeated lookups.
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

public class MyStandViewHolder extends RecyclerView.ViewHolder {
    public TextView tv_dispatchTime,title, vehicleid, tv_my_stand_counter;
    public ImageView thumbnail;
    public Button btn_out;
    public ProgressBar progressBar;
    public RelativeLayout border;

    /**
     * Several ids, such as tv_enroute_company, tv_enroute_vehicle_id and iv_veh_type_image, are
     * the same ones the enroute row uses, so this row layout must declare them too.
     */
    public MyStandViewHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.tv_enroute_company);
        tv_dispatchTime = (TextView) view.findViewById(R.id.tv_dispatchTime);
        vehicleid = (TextView) view.findViewById(R.id.tv_enroute_vehicle_id);
        tv_my_stand_counter = (TextView) view.findViewById(R.id.tv_my_stand_counter);
        thumbnail = (ImageView)view.findViewById(R.id.iv_veh_type_image);
        btn_out = (Button) view.findViewById(R.id.btn_mystand_pickedup);
        progressBar =(ProgressBar)view.findViewById(R.id.progressBar);
        border =  (RelativeLayout)view.findViewById(R.id.border);
    }
}
