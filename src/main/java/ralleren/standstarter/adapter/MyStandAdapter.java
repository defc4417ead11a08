/*
 * Lists the vehicles at the user's stand and lets the user mark each one out. onBindViewHolder
 * fills each card, colours its border and out button from the vehicle's colour codes, and attaches
 * an OutButtonHandler for that row. A tap, or a long press with a passenger count, goes through
 * outButtonAction, which blocks on a pending transfer and asks for confirmation when the vehicle
 * is beyond the allowed stand distance. performAll skips those checks. Each out action ends in
 * performOutAction, which posts the trip update, then removes the vehicle from the shared
 * Common.myStandVehicles list and notifies the removal.
 */
package ralleren.standstarter.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ralleren.standstarter.R;
import ralleren.standstarter.classes.APICodes;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.AppSharedPreferences;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.LocalExceptions;
import ralleren.standstarter.classes.TransferStatus;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.interfaces.ExceptionListener;
import ralleren.standstarter.models.Vehicle;
import ralleren.standstarter.util.HttpVolleyRequests;
import ralleren.standstarter.viewholders.MyStandViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MyStandAdapter extends RecyclerView.Adapter<MyStandViewHolder> implements CallbackResponseListener, ExceptionListener {

    /**
     * Rows shown by this adapter, held by reference from the caller; a null list counts as zero
     * rows in getItemCount.
     */
    private List<Vehicle> vehicleList;
    private Context mContext;
    /**
     * Each bind adds its handler in place of the holder's earlier one. Access goes through its own
     * lock.
     */
    private final List<OutButtonHandler> buttonHandlerList =  new ArrayList<>();
    Handler dataHandler = new Handler();
    /**
     * Built in the constructor with this adapter as both its response listener and its exception
     * listener, so trip-update replies come back to callbackResponseReceived and
     * callBackExceptionListener.
     */
    HttpVolleyRequests mhttpRequest;

    public MyStandAdapter(Context mContext,  List<Vehicle> modelList) {
        this.vehicleList = Collections.emptyList();
        this.mContext = mContext;
        this.vehicleList = modelList;
        mhttpRequest = new HttpVolleyRequests(this.mContext, this,this);
    }



    @Override
    public MyStandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_stand, parent, false);
        return new MyStandViewHolder(view);
    }

    /**
     * Marks every vehicle in Common.myStandVehicles out with a passenger count of 1, without the
     * transfer and distance checks of outButtonAction.
     */
    public void performAll(){
        // Handlers are gathered first, under the list's lock, because performOutAction removes
        // entries from Common.myStandVehicles. Removing entries while this loop still iterated
        // that list would break the iteration.
        List<OutButtonHandler> l = new ArrayList<>();

        synchronized (Common.myStandVehicles) {
            final ListIterator<Vehicle> itr = Common.myStandVehicles.listIterator();
            while (itr.hasNext()) {
                final Vehicle v = itr.next();
                // No holder is attached, since these handlers act on the data only and are not
                // tied to a visible row.
                l.add(new OutButtonHandler(v,null));
            }
        }

        for (OutButtonHandler b: l) {
            b.performOutAction("1");
        }
    }

    @Override
    public void onBindViewHolder(final MyStandViewHolder holder, final int position) {
        final Vehicle vehicleModel = vehicleList.get(position);

        holder.title.setText(vehicleModel.getCompanyName());
        // Reset on every bind because holders are recycled and may carry state set for another
        // vehicle.
        holder.progressBar.setVisibility(View.GONE);
        holder.progressBar.setScaleY(2f);
        holder.vehicleid.setText(vehicleModel.getVehicleNo());

        // The border colour comes from the transfer colour code, matched without regard to case.
        // Any other code gives the FloralWhite border.
        if(vehicleModel.getTransferColor().equalsIgnoreCase("LIGHTBLUE")){
            holder.border.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimarySecondary));
        }else if(vehicleModel.getTransferColor().equalsIgnoreCase("PURPLE")){
            holder.border.setBackgroundColor(mContext.getResources().getColor(R.color.MediumVioletRed));
        }else if(vehicleModel.getTransferColor().equalsIgnoreCase("PALEYELLOW")){
            holder.border.setBackgroundColor(mContext.getResources().getColor(R.color.Khaki));
        }else{
            holder.border.setBackgroundColor(mContext.getResources().getColor(R.color.FloralWhite));
        }
        // The text colour is reset to Cornsilk before the dispatch colour is checked, so a
        // recycled button last bound to a WHITE vehicle does not keep its black text.
        holder.btn_out.setTextColor(mContext.getResources().getColor(R.color.Cornsilk));

        // Unknown dispatch colour codes fall to the green background, the same as GREEN.
        if(vehicleModel.getDispatchColor().equalsIgnoreCase("WHITE"))
        {
            holder.btn_out.setBackgroundResource(R.drawable.button_white);
            holder.btn_out.setTextColor(mContext.getResources().getColor(R.color.Black));
        }
        else if(vehicleModel.getDispatchColor().equalsIgnoreCase("BLUE"))
        {
            holder.btn_out.setBackgroundResource(R.drawable.button_blue_special);
        }
        else if(vehicleModel.getDispatchColor().equalsIgnoreCase("RED"))
        {
            holder.btn_out.setBackgroundResource(R.drawable.button_red_special);
        }
        else if(vehicleModel.getDispatchColor().equalsIgnoreCase("GRAY"))
        {
            holder.btn_out.setBackgroundResource(R.drawable.button_gray_special);
        }
        else if(vehicleModel.getDispatchColor().equalsIgnoreCase("GREEN"))
        {
            holder.btn_out.setBackgroundResource(R.drawable.button_green_special);
        }
        else
        {
            holder.btn_out.setBackgroundResource(R.drawable.button_green_special);
        }
        holder.tv_dispatchTime.setText(String.format(Locale.US, "%d", vehicleModel.getDispatchTime()));
        // Wait times from 0 to 99 print as the number and larger ones as "99+": 42 shows "42" and
        // 150 shows "99+". A negative wait time leaves the counter text untouched.
        if(vehicleModel.getWaitTime()>=0){
            if(vehicleModel.getWaitTime()<=99){
                holder.tv_my_stand_counter.setText(Integer.toString(vehicleModel.getWaitTime()));
            }else{
                holder.tv_my_stand_counter.setText("99+");
            }

        }

        Glide.with(mContext)
                .load(vehicleModel.getVehTypeImage())
                .placeholder(R.drawable.vehicle1)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(holder.thumbnail);

        // Re-enabled on each bind so a recycled button is usable for its new vehicle.
        holder.btn_out.setEnabled(true);
        // A handler is created per bind and captured by both listeners below, so a click acts on
        // the vehicle bound now, not on one the holder showed earlier.
        final OutButtonHandler outButtonHandler = new OutButtonHandler(vehicleModel, holder);
        synchronized (buttonHandlerList){
            // One handler per holder: the one from the holder's previous bind is dropped.
            for (ListIterator<OutButtonHandler> iter = buttonHandlerList.listIterator(); iter.hasNext(); ) {
                if (iter.next().holder == holder)
                    iter.remove();
            }
            buttonHandlerList.add(outButtonHandler);
        }

        holder.btn_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap marks the vehicle out with one passenger. The transfer status is
                // read when the tap happens, so changes made to the vehicle after binding are
                // seen.
                outButtonAction(outButtonHandler, "1", vehicleModel.getTransferStatus());
            }
        });
        holder.btn_out.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setIcon(R.drawable.alert);
                builder.setTitle("Alert!");
                builder.setCancelable(true);
                builder.setMessage("Enter the number of passengers");
                final EditText input = new EditText(mContext);
                input.setText("1");
                input.setHint("passenger count");
                // Allows a single digit, so the count can be at most 9.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(final Editable s) {
                        String value = s.toString();
                        // Drops a leading zero. Typing "0" sets the text to "", which runs this
                        // watcher once more and then stops, because the empty string does not
                        // start with "0". With the one-character limit, the field ends up empty or
                        // holding 1 to 9.
                        if (value.startsWith("0")) {
                            input.setText(value.substring(1, value.length()));
                        }
                    }
                });
                builder.setView(input);

                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Whatever the field holds, including an empty string, is passed on as the
                        // passenger count.
                        outButtonAction(outButtonHandler, input.getText().toString(), vehicleModel.getTransferStatus());

                    }
                });

                AlertDialog alert = builder.create();

                alert.show();
                // consume the long press so the regular click does not also mark the vehicle out
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        if(vehicleList!= null)
        return (vehicleList.size());
        else
            return 0;
    }

    /**
     * Pairs a vehicle with the row it was bound to; the holder is null for handlers made by
     * performAll.
     */
    class OutButtonHandler {
        public Vehicle vehicle;
        MyStandViewHolder holder;

        public OutButtonHandler(Vehicle vehicle, MyStandViewHolder holder) {
            this.vehicle = vehicle;
            this.holder = holder;
        }

        /**
         * Sets the passenger count and sends the trip update first. It then searches
         * Common.myStandVehicles for the entry with the same service ID and removes only the first
         * match.
         */
        public void performOutAction(String pCount){
            vehicle.setNumOfPassengers(pCount);
            sendTripUpdateRequest(vehicle);
            final ListIterator<Vehicle> itr = Common.myStandVehicles.listIterator();
            while (itr.hasNext()) {
                final int index = itr.nextIndex();
                final Vehicle v = itr.next();
                // Service IDs are compared as strings, ignoring case. A vehicle no longer in the
                // list is still reported to the server, but nothing is removed.
                if (this.vehicle.getServiceID().toString().equalsIgnoreCase(v.getServiceID().toString())) {
                    // notifyItemRemoved gets the vehicle's index in Common.myStandVehicles, which
                    // matches a row of this adapter when vehicleList is that same list.
                    notifyItemRemoved(index);
                    // The vehicle is added to Common.removedVehicles before it leaves the stand
                    // list, and the stats are refreshed once it is gone.
                    Common.removedVehicles.add(this.vehicle);
                    itr.remove();
                    Common.updateStatsData();
                    break;
                }
            }

        }
    }

    /**
     * Central path for a user's out request. A vehicle with a pending transfer request only gets a
     * notice; otherwise the distance check decides between acting at once and asking first.
     */
    private void outButtonAction(final OutButtonHandler outButtonHandler, final String pCount, String transferStatus) {
        try {

            if(transferStatus.equalsIgnoreCase(TransferStatus.TransferRequested)){
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setIcon(R.drawable.alert);
                builder.setTitle("Alert!");
                builder.setCancelable(true);
                builder.setMessage("Please accept or reject transfer request for this vehicle first");
                // The notice's button only closes the dialog; nothing is marked out.
                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

            } else {
                // Distance between the employee's stand coordinates and the vehicle's coordinates,
                // compared below with the allowable stand distance from the handshake response.
                Double distance = Common.getDistanceMeters(mContext, Common.employee.getStandLatitude(), Common.employee.getStandLongitude(), outButtonHandler.vehicle.getVehLatitude(), outButtonHandler.vehicle.getVehLongitude());
                // The comparison is strictly less than. With an allowance of 100, a distance of 80
                // acts at once, while a distance of 100 or 150 brings up the confirmation dialog.
                if (Common.handShakeResponse.getAllowableStandDistance() > distance) {
                    outButtonHandler.performOutAction(pCount);
                } else { // vehicle is outside the allowed stand distance, ask for confirmation
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setIcon(R.drawable.alert);
                    builder.setTitle("Alert!");
                    builder.setCancelable(true);
                    builder.setMessage("Vehicle is still not at stand, do you still want to mark it out?");
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        outButtonHandler.performOutAction(pCount);

                        }
                    });
                    AlertDialog alert = builder.create();

                    alert.show();

                }
            }
        } catch (Exception e) {
            // Any exception on this path, such as one from a null transfer status, is printed, and
            // the method returns without taking further steps.
            e.printStackTrace();
        }
    }

    /**
     * Replies to the trip update are not acted on; the vehicle has already been removed locally by
     * then.
     */
    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject response, int isSuccess) {

    }

    @Override
    public void callBackExceptionListener(String exception, String displayMessage) {
         // Failures reported by the request helper are handed to LocalExceptions for logging,
         // together with their display message.
         new LocalExceptions().LogException(mContext,null,exception, displayMessage);
    }


    /**
     * Posts the out state for one vehicle with the last stored GPS values, each defaulting to 0.0
     * when none is stored.
     */
    public void sendTripUpdateRequest(Vehicle vehicle){
        if(mhttpRequest != null){
            final String lat = Double.toString(AppSharedPreferences.getDouble(mContext, "GPSLAT", 0.0));
            final String longi = Double.toString(AppSharedPreferences.getDouble(mContext, "GPSLONG", 0.0));
            final String location = Double.toString(AppSharedPreferences.getDouble(mContext, "GPSADDRESS", 0.0));

            Map<String, String> params = new HashMap<>();
            params.put("Location", location);
            params.put("StandName", Common.employee.getStandName() );
            params.put("UserID", Common.employee.getEmployeeID() );
            params.put("Longitude", longi);
            params.put("Latitude", lat);
            // Action is sent as "false" for every update from this method.
            params.put("Action", "false");
            params.put("iServiceID", Integer.toString(vehicle.getServiceID()));
            params.put("DeviceNum", Common.getDeviceID(mContext));
            params.put("NumOfPassengers", vehicle.getNumOfPassengers());
            // MsgTag carries the current date-time from Common.getDateTime at the moment of
            // sending.
            params.put("MsgTag", Common.getDateTime());
            mhttpRequest.postHttp(APICodes.POST_UPDATE_TRIP_IN_OUT_STATE, params,false, AppConstants.RETRY_COUNT);
            // Stamped once postHttp returns, before any reply reaches callbackResponseReceived.
            vehicle.setStateUpdateTime(System.currentTimeMillis());
        }
    }

}
