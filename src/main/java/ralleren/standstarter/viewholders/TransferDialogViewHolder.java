/*
 * Keeps references to the views of one vehicle row in the transfer dialog list: a selection
 * checkbox, the type image, the number, the state, the state time and the requested stand.
 */
package ralleren.standstarter.viewholders;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ralleren.standstarter.R;

public class TransferDialogViewHolder extends RecyclerView.ViewHolder {
    public CheckBox chk;
    public TextView tv_veh_num;
    public TextView tv_veh_state;
    public TextView tv_veh_state_time;
    public TextView tv_req_stand;
    public ImageView iv_veh_type_image;
    /**
     * Each view is looked up once by id. A missing id leaves its field null.
     */
    public TransferDialogViewHolder(View view) {
        super(view);
        chk = (CheckBox) view.findViewById(R.id.checkBox);
        iv_veh_type_image = (ImageView) view.findViewById(R.id.iv_veh_type_image);
        tv_veh_num = (TextView) view.findViewById(R.id.tv_veh_num);
        tv_veh_state = (TextView) view.findViewById(R.id.tv_veh_state);
        tv_veh_state_time = (TextView) view.findViewById(R.id.tv_veh_state_time);

        tv_req_stand = (TextView)view.findViewById(R.id.tv_req_stand);
    }
}
