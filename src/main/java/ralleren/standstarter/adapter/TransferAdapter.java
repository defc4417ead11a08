/*
 * Shows vehicles offered for transfer, each with a checkbox, and records the checked ones as
 * service-ID strings in a list shared with the caller. Binding restores each checkbox from that
 * list, and the checkbox listener adds or removes the ID as the user toggles it.
 */
package ralleren.standstarter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ralleren.standstarter.R;
import ralleren.standstarter.classes.TripRequestStatus;
import ralleren.standstarter.models.Vehicle;
import ralleren.standstarter.viewholders.TransferDialogViewHolder;

import java.util.Collections;
import java.util.List;

public class TransferAdapter extends RecyclerView.Adapter<TransferDialogViewHolder> {

    private List<Vehicle> vehiclesList = Collections.emptyList();
    /**
     * Service IDs of checked vehicles, stored as strings. It is the caller's list, so the caller
     * reads the selection from it directly.
     */
    private List<String> transferResponseList;
    private Context mContext;

    public TransferAdapter(Context mContext, List<Vehicle> transferVehicles,List<String> tResponseList) {
        this.vehiclesList = Collections.emptyList();
        this.mContext = mContext;
        this.vehiclesList = transferVehicles;
        this.transferResponseList = tResponseList;
    }


    @Override
    public TransferDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle_transfer, parent, false);

        return new TransferDialogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TransferDialogViewHolder holder, final int position) {
        final Vehicle vehicle = vehiclesList.get(position);

        // The listener is cleared before setChecked. A recycled holder still has the listener of
        // its earlier vehicle, and setting the box would otherwise add or remove that vehicle's
        // ID.
        holder.chk.setOnCheckedChangeListener(null);
        // The checked state comes from the shared list rather than from the view, so it survives
        // recycling.
        if(transferResponseList.contains(vehicle.getServiceID().toString())){
            holder.chk.setChecked(true);
        }else{
            holder.chk.setChecked(false);
        }
        holder.tv_veh_num.setText(vehicle.getVehicleNo());
        // A vehicle at the stand shows its wait time. Otherwise ETA is shown, capped at "ETA:99+"
        // above 99, and a negative ETA shows no time.
        if(vehicle.getTripRequestStatus().equalsIgnoreCase(TripRequestStatus.ATLOCATION)){
            holder.tv_veh_state.setText("At Stand");
            holder.tv_veh_state_time.setText("Wait:"+vehicle.getWaitTime());
        }else{
            holder.tv_veh_state.setText("Enroute");
            if(vehicle.getETA()>=0){
                if(vehicle.getETA()<=99){
                    holder.tv_veh_state_time.setText("ETA:"+vehicle.getETA());
                }else{
                    holder.tv_veh_state_time.setText("ETA:99+");
                }

            } else {
                holder.tv_veh_state_time.setText("");
            }
        }
        holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // Uses the same string form of the service ID as the lookup above, so a rebind
                    // finds the entry.
                    transferResponseList.add(vehicle.getServiceID().toString());
                }else{
                    // remove(Object) drops one matching entry, found by string equality.
                    transferResponseList.remove(vehicle.getServiceID().toString());
                }
            }
        });
        // The requested stand name is shown on a second line under "Req:".
        holder.tv_req_stand.setText("Req:\n"+vehicle.getRequestedStand());
        Glide.with(mContext)
                .load(vehicle.getVehTypeImage())
                .placeholder(R.drawable.vehicle1)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(holder.iv_veh_type_image);

    }
    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if(vehiclesList!= null){
            return vehiclesList.size();
        }
        else{
            return 0;
        }
    }

}
