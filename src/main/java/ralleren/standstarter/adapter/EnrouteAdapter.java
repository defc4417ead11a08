/*
 * Shows vehicles as RecyclerView rows and lets the user mark them in or out of the stand, call the
 * driver, open a map, or select several rows for a group load. A row counts as in the stand when
 * its service ID appears in Common.myStandVehicles, and that decides whether its button reads IN
 * or OUT. Marking in or out posts a trip-update request through the one HttpVolleyRequests built
 * in the constructor, then edits the shared lists in Common and notifies the adapter. Before
 * either action the vehicle's distance from the stand is checked, and a pending transfer request
 * blocks it. Selection lives in the static vehicleListToGroupLoad plus isSelectionMode, and
 * groupLoad posts every selected ID in one request.
 */
package ralleren.standstarter.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import ralleren.standstarter.R;
import ralleren.standstarter.activities.VehicleMapActivity;
import ralleren.standstarter.classes.APICodes;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.AppSharedPreferences;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.LocalExceptions;
import ralleren.standstarter.classes.TransferStatus;
import ralleren.standstarter.classes.TripRequestStatus;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.interfaces.ExceptionListener;
import ralleren.standstarter.models.Vehicle;
import ralleren.standstarter.models.VehicleTypeImage;
import ralleren.standstarter.util.HttpVolleyRequests;
import ralleren.standstarter.viewholders.EnrouteViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as both the response and the exception listener of its own requests, which is why the
 * constructor passes this twice to HttpVolleyRequests.
 */
public class EnrouteAdapter extends RecyclerView.Adapter<EnrouteViewHolder> implements CallbackResponseListener, ExceptionListener {

    private Context mContext;
    /**
     * Replaced by the constructor argument; getItemCount still guards against a null list.
     */
    private List<Vehicle> vehiclesList = Collections.emptyList();
    /**
     * Static, so the selection outlives each bind and is shared by all instances; entries are
     * matched by service ID compared as text, ignoring case.
     */
    public static List<Vehicle> vehicleListToGroupLoad = new ArrayList<>();

    HttpVolleyRequests mhttpRequest;
    Handler dataHandler = new Handler();

    /**
     * Set by the first long press on a row and cleared when the selection empties or groupLoad
     * runs; while it is set, a tap on a row toggles its selection instead of opening the map.
     */
    boolean isSelectionMode = false;

    /**
     * Holds the vehicle of an OUT row so outButtonAction can mark it out either at once or later
     * from a dialog's Okay button.
     */
    class OutButtonHandler {
        public OutButtonHandler(Vehicle vehicle, EnrouteViewHolder holder) {
            this.vehicle = vehicle;
            this.holder = holder;
        }

        public Vehicle vehicle;
        EnrouteViewHolder holder;

        /**
         * Posts Action "false", then removes the vehicle from Common.myStandVehicles (recording it
         * in Common.removedVehicles and refreshing stats) and from Common.vehicleListToDisplay.
         * Matching is by service ID, and only the first match in each list is removed.
         */
        public void performOutAction(String numberOfPassengers) {
            vehicle.setNumOfPassengers(numberOfPassengers);
            sendTripUpdateRequest(vehicle, "false");

            ListIterator<Vehicle> iter;

            for (iter = Common.myStandVehicles.listIterator(); iter.hasNext(); ) {
                Vehicle inVeh = iter.next();
                if (vehicle.getServiceID().toString().equalsIgnoreCase(inVeh.getServiceID().toString())) {

                    Common.removedVehicles.add(vehicle);
                    iter.remove();
                    Common.updateStatsData();
                    break;
                }
            }

            for (iter = Common.vehicleListToDisplay.listIterator(); iter.hasNext(); ) {
                // Read before next(), so it is the index of the element next() returns; the first
                // element gives 0.
                int itemNo = iter.nextIndex();
                Vehicle allVeh = iter.next();
                if (vehicle.getServiceID().toString().equalsIgnoreCase(allVeh.getServiceID().toString())) {
                    // The position is an index into Common.vehicleListToDisplay, so it matches a
                    // row of this adapter only when that is the list the adapter shows.
                    EnrouteAdapter.this.notifyItemRemoved(itemNo);
                    iter.remove();
                    break;
                }
            }
        }
    }
    public EnrouteAdapter(Context mContext, List<Vehicle> vehiclesList) {
        this.mContext = mContext;
        this.vehiclesList = vehiclesList;

        // One request object per adapter; every trip update and group load goes through it.
        mhttpRequest = new HttpVolleyRequests(mContext, this, this);
    }

    @Override
    public EnrouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_enroute, parent, false);

        return new EnrouteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EnrouteViewHolder holder, int position) {
        // foundInVehicle drives the rest of the bind: in-stand rows get an OUT button, a wait time
        // and a grey, disabled call button; the others get IN, an ETA and an enabled call button.
        final Vehicle vehicle = vehiclesList.get(position);
        boolean foundInVehicle = false;
        for(int i=0;i< Common.myStandVehicles.size();i++){
            if(Common.myStandVehicles.get(i).getServiceID().equals(vehicle.getServiceID())){
                foundInVehicle = true;
                break;
            }
        }

        if(foundInVehicle){
            holder.btn_in.setText("OUT");
            // Reset on every bind because a recycled holder may come from a disabled IN row.
            holder.btn_in.setEnabled(true);
            holder.textView_eta.setText("Wait Time");
            holder.btn_call.setBackgroundColor(mContext.getResources().getColor(R.color.DimGray));
            holder.btn_call.setEnabled(false);
        }
        else {

            holder.btn_in.setText("IN");
            holder.textView_eta.setText("ETA");
            holder.btn_call.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimarySecondary));
            holder.btn_call.setEnabled(true);
        }

        // Border colour follows the transfer colour; any value other than the three named ones
        // falls back to FloralWhite.
        if(vehicle.getTransferColor().equalsIgnoreCase("LIGHTBLUE")){
            holder.border.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimarySecondary));
        }
        else if(vehicle.getTransferColor().equalsIgnoreCase("PURPLE")){
            holder.border.setBackgroundColor(mContext.getResources().getColor(R.color.MediumVioletRed));
        }
        else if(vehicle.getTransferColor().equalsIgnoreCase("PALEYELLOW")){
            holder.border.setBackgroundColor(mContext.getResources().getColor(R.color.Khaki));
        }
        else{
            holder.border.setBackgroundColor(mContext.getResources().getColor(R.color.FloralWhite));
        }

        // Set to Cornsilk first, so that only the WHITE dispatch colour needs black text and a
        // recycled holder does not keep the previous row's black.
        holder.btn_in.setTextColor(mContext.getResources().getColor(R.color.Cornsilk));
        if(vehicle.getDispatchColor().equalsIgnoreCase("WHITE")) {
            holder.btn_in.setBackgroundResource(R.drawable.button_white);
            holder.btn_in.setTextColor(mContext.getResources().getColor(R.color.Black));
        }
        else  if(vehicle.getDispatchColor().equalsIgnoreCase("BLUE")) {
            holder.btn_in.setBackgroundResource(R.drawable.button_blue_special);
        }
        else if(vehicle.getDispatchColor().equalsIgnoreCase("RED")) {
            holder.btn_in.setBackgroundResource(R.drawable.button_red_special);
        }
        else if(vehicle.getDispatchColor().equalsIgnoreCase("GRAY")) {
            holder.btn_in.setBackgroundResource(R.drawable.button_gray_special);
        }
        else if(vehicle.getDispatchColor().equalsIgnoreCase("GREEN")) {
            holder.btn_in.setBackgroundResource(R.drawable.button_green_special);
        }
        else{
          // Any unrecognised dispatch colour looks the same as GREEN.
          holder.btn_in.setBackgroundResource(R.drawable.button_green_special);
        }

        // Locale.US keeps ASCII digits whatever the device language.
        holder.tv_dispatchTime.setText(String.format(Locale.US,"%d",vehicle.getDispatchTime()));
        holder.title.setText(vehicle.getCompanyName());

        holder.progressBar.setVisibility(View.GONE);
        holder.progressBar.setScaleY(2f);



        // Concatenation with an empty literal turns the vehicle number into text whatever its
        // type.
        holder.vehicleid.setText("" + vehicle.getVehicleNo());



        if(foundInVehicle){
            // Counts are capped at two digits, so 120 shows as "99+". A negative value shows no
            // count.
            if (vehicle.getWaitTime() >= 0) {
                if(vehicle.getWaitTime() <= 99) {
                    holder.etaCounter.setText(Integer.toString(vehicle.getWaitTime()));
                }
                else{
                    holder.etaCounter.setText("99+");
                }
            } else {
                holder.etaCounter.setText("");
            }
        }
        else {
            // Enroute rows use the same cap on the ETA: 45 shows "45", 150 shows "99+".
            if (vehicle.getETA() >= 0) {
                if(vehicle.getETA() <= 99) {
                    holder.etaCounter.setText("" + vehicle.getETA());
                }
                else{
                    holder.etaCounter.setText("99+");
                }
            } else {
                holder.etaCounter.setText("");
            }
        }

        // A value that does not start with "http" is treated as a vehicle type key and looked up
        // in Common.vehicleImagesList for a Base64 image; the first match wins.
        if (!vehicle.getVehTypeImage().startsWith("http")) {

            String base64Image = "";

            for(VehicleTypeImage typeImage : Common.vehicleImagesList)
            {
                if(vehicle.getVehTypeImage().equals(typeImage.getVehicleType()))
                {
                    base64Image = typeImage.getVehicleTypeImage();
                    break;
                }
            }

            // The decoded bytes go straight to Glide, which shows the vehicle1 placeholder until
            // the image is loaded.
            byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
            Glide.with(mContext).load(decodedString).placeholder(R.drawable.vehicle1).into(holder.vehTypeImage);


        } else {
            // URL images use Glide's AUTOMATIC disk cache, so repeated binds need not download
            // them again.
            Glide.with(mContext).load(vehicle.getVehTypeImage()).placeholder(R.drawable.vehicle1)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.vehTypeImage);
        }



        if(foundInVehicle) {

            // One handler per bind, shared by the click and long-click listeners below.
            final OutButtonHandler handler = new OutButtonHandler(vehicle, holder);

            holder.btn_in.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A plain tap marks the vehicle out with one passenger.
                    outButtonAction(handler, "1", vehicle.getTransferStatus());
                }
            });

            holder.btn_in.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

                    // Setting Dialog Title
                    alertDialog.setIcon(R.drawable.alert);
                    alertDialog.setTitle("Alert!");

                    // Setting Dialog Message
                    alertDialog.setCancelable(true);
                    alertDialog.setMessage("Enter the number of passengers");

                    final EditText input = new EditText(mContext);
                    input.setText("1");
                    input.setHint("passenger count");
                    // One numeric character at most, so the count is a single digit, starting at
                    // 1.
                    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            String value = s.toString();

                            // Drop a leading zero from the passenger count
                            if(value.startsWith("0")) {
                                // Setting the text fires afterTextChanged again; with the
                                // one-character limit, "0" becomes an empty field and the second
                                // call changes nothing.
                                input.setText(value.substring(1, value.length()));
                            }
                        }
                    });

                    alertDialog.setView(input);

                    // Setting Positive Button
                    alertDialog.setPositiveButton("Okay",
                            (dialog, which) -> {
                                // The typed text is passed on as the passenger count without
                                // further checks.
                                outButtonAction(handler, input.getText().toString(), vehicle.getTransferStatus());
                            }
                    );

                    // Showing Alert Message
                    alertDialog.create().show();

                    // Consumed, so the plain click does not also mark the vehicle out.
                    return true;
                }
            });

        }

        else {

            // Vehicles not in the stand can be marked in only while their trip status is IRTPU.
            // Otherwise the button is disabled. Either way the long press of an OUT row is dropped.
            holder.btn_in.setOnLongClickListener(null);
            if (vehicle.getTripRequestStatus().equalsIgnoreCase(TripRequestStatus.IRTPU)) {
                holder.btn_in.setEnabled(true);
                // A new listener per bind, so the click acts on this row's vehicle and not on a
                // vehicle the holder showed earlier.
                holder.btn_in.setOnClickListener(new OnClickListener(vehicle, holder));
            } else
                holder.btn_in.setEnabled(false);
        }

        // The image and the call button share the listener class; onClick tells them apart by
        // comparing the clicked view with the holder's fields.
        holder.vehTypeImage.setOnClickListener(new OnClickListener(vehicle, holder));
        holder.btn_call.setOnClickListener(new OnClickListener(vehicle, holder));

        // Restores the selection shading from the static list, since a recycled holder may still
        // show the previous row's shading.
        boolean foundVeh = false;
        int i = 0;
        for(;i<vehicleListToGroupLoad.size();i++){
            if(vehicleListToGroupLoad.get(i).getServiceID().toString().equalsIgnoreCase(vehicle.getServiceID().toString())){
                foundVeh = true;
                break;
            }
        }
        if(foundVeh){
            holder.shadow_view.setVisibility(View.VISIBLE);

        }else{
            holder.shadow_view.setVisibility(View.GONE);
        }

        // In selection mode a tap toggles the row, using the shadow's visibility as the current
        // state; otherwise it opens the map.
        holder.border.setOnClickListener(v -> {
            if(isSelectionMode){
                if(holder.shadow_view.getVisibility()==View.VISIBLE){
                    holder.shadow_view.setVisibility(View.GONE);
                    for (ListIterator<Vehicle> iter = vehicleListToGroupLoad.listIterator(); iter.hasNext(); ) {
                        Vehicle eqVeh = iter.next();
                        if(vehicle.getServiceID().toString().equalsIgnoreCase(eqVeh.getServiceID().toString())){
                            iter.remove();
                            break;
                        }
                    }
                    // An empty selection ends selection mode, so the next tap opens the map again.
                    if(vehicleListToGroupLoad.size()==0){
                        isSelectionMode = false;
                    }
                }
                else{
                    holder.shadow_view.setVisibility(View.VISIBLE);
                    boolean foundVeh1 = false;
                    int j=0;
                    for(;j<vehicleListToGroupLoad.size();j++){
                        if(vehicleListToGroupLoad.get(j).getServiceID().toString().equalsIgnoreCase(vehicle.getServiceID().toString())){
                            foundVeh1 = true;
                            break;
                        }
                    }

                    // Replaces a stored entry with the same service ID by this vehicle object, so
                    // the list never holds two entries for one vehicle.
                    if(foundVeh1){
                        vehicleListToGroupLoad.set(j, vehicle);
                    }
                    else {
                        vehicleListToGroupLoad.add(vehicle);
                    }
                }

                // Returning here keeps a selection tap from also opening the map.
                return;
            }

            //moving to map activity
            if(vehicle.getTripRequestStatus().equalsIgnoreCase(TripRequestStatus.IRTPU)) {
                // Only IRTPU vehicles open the map; the vehicle number travels under the "Vehicle"
                // extra.
                Intent intent = new Intent(mContext, VehicleMapActivity.class);
                intent.putExtra("Vehicle", vehicle.getVehicleNo());
                mContext.startActivity(intent);
            }
        });

        holder.border.setOnLongClickListener(v -> {
            // A long press both starts selection mode and selects this row, using the same
            // replace-or-add step as a tap.
            isSelectionMode = true;
            holder.shadow_view.setVisibility(View.VISIBLE);
            boolean foundVeh1 = false;
            int j=0;
            for(;j<vehicleListToGroupLoad.size();j++){
                if(vehicleListToGroupLoad.get(j).getServiceID().toString().equalsIgnoreCase(vehicle.getServiceID().toString())){
                    foundVeh1 = true;
                    break;
                }
            }

            if(foundVeh1){
                vehicleListToGroupLoad.set(j, vehicle);
            }
            else {
                vehicleListToGroupLoad.add(vehicle);
            }

            // Returning true consumes the long press, so the row's click listener does not also
            // fire and undo the selection.
            return true;
        });

    }

    /**
     * Blocks the action while a transfer is requested; otherwise marks the vehicle out at once if
     * it is near the stand, or after confirmation if it is not.
     */
    private void outButtonAction(OutButtonHandler handler, String numberOfPassengers, String transferStatus) {
        try {
            //Check for the transferStatus
            if (transferStatus.equalsIgnoreCase(TransferStatus.TransferRequested)) {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

                // Setting Dialog Title
                alertDialog.setIcon(R.drawable.alert);
                alertDialog.setTitle("Alert!");

                // Setting Dialog Message
                alertDialog.setCancelable(true);
                alertDialog.setMessage("Please accept or reject transfer request for this vehicle first");

                // Setting Positive Button
                alertDialog.setPositiveButton("Okay",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                // Showing Alert Message
                alertDialog.create().show();
            } else {
                // Distance in meters between the employee's stand coordinates and the vehicle's
                // reported position.
                Double dist = Common.getDistanceMeters(mContext,
                        Common.employee.getStandLatitude(),
                        Common.employee.getStandLongitude(),
                        handler.vehicle.getVehLatitude(),
                        handler.vehicle.getVehLongitude());

                // Strictly closer than the allowed distance: with an allowed 100 m, a vehicle at
                // 80 m is marked out at once, while one at 100 m or more brings up the
                // confirmation dialog.
                if (Common.handShakeResponse.getAllowableStandDistance() > dist) {

                    handler.performOutAction(numberOfPassengers);
                } else {

                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

                    // Setting Dialog Title
                    alertDialog.setIcon(R.drawable.alert);
                    alertDialog.setTitle("Alert!");

                    // Setting Dialog Message
                    alertDialog.setCancelable(true);
                    alertDialog.setMessage("Vehicle is still not at stand, do you still want to mark it out?");

                    // Setting Positive Button
                    alertDialog.setPositiveButton("Okay",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Runs only when Okay is pressed; cancelling the dialog leaves
                                    // the vehicle in the stand.
                                    handler.performOutAction(numberOfPassengers);
                                }
                            });

                    // Showing Alert Message
                    alertDialog.create().show();
                }
            }
        }
        catch(Exception ex) {
            // Any exception is only printed, and the vehicle stays as it was.
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return (vehiclesList != null) ? vehiclesList.size() : 0;

    }
    /**
     * Handles the IN button, the vehicle image and the call button of one row, with the vehicle
     * and holder captured at bind time.
     */
    class OnClickListener implements View.OnClickListener {

        Vehicle vehicle;
        EnrouteViewHolder holder;


         OnClickListener(Vehicle vehicle, EnrouteViewHolder holder) {
            this.vehicle = vehicle;
            this.holder = holder;

        }

        @Override
        public void onClick(View v) {

            // View equality here is identity, so only the holder's own views match.
            if(v.equals(holder.btn_in)) {

                //Check for the transferStatus
                if (vehicle.getTransferStatus().equalsIgnoreCase(TransferStatus.TransferRequested)) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(EnrouteAdapter.this.mContext);

                    // Setting Dialog Title
                    alertDialog.setIcon(R.drawable.alert);
                    alertDialog.setTitle("Alert!");

                    // Setting Dialog Message
                    alertDialog.setCancelable(true);
                    alertDialog.setMessage("Please accept or reject transfer request for this vehicle first");

                    // Setting Positive Button
                    alertDialog.setPositiveButton("Okay",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    // Showing Alert Message
                    alertDialog.create().show();
                } else {
                    // Same distance rule as outButtonAction, but the confirmation offers to mark
                    // the vehicle in.
                    Double dist = Common.getDistanceMeters(EnrouteAdapter.this.mContext,
                            Common.employee.getStandLatitude(),
                            Common.employee.getStandLongitude(),
                            vehicle.getVehLatitude(),
                            vehicle.getVehLongitude());

                    if (Common.handShakeResponse.getAllowableStandDistance() > dist) {
                        performInAction();
                    } else {

                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(EnrouteAdapter.this.mContext);

                        // Setting Dialog Title
                        alertDialog.setIcon(R.drawable.alert);
                        alertDialog.setTitle("Alert!");

                        // Setting Dialog Message
                        alertDialog.setCancelable(true);
                        alertDialog.setMessage("Vehicle is not at the stand, Do you still want to mark it in?");

                        // Setting Positive Button
                        alertDialog.setPositiveButton("Okay",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        performInAction();
                                    }
                                });

                        // Showing Alert Message
                        alertDialog.create().show();
                    }
                }
            }
            else if(v.equals(holder.vehTypeImage)){
                // The image opens a top-anchored dialog whose only wired control is a call button.
                final DialogPlus dialog = DialogPlus.newDialog(mContext)
                        .setGravity(Gravity.TOP)
                        .setContentHolder(new ViewHolder(R.layout.dialog_request_call))
                        .setCancelable(true)
                        .setExpanded(false)
                        .create();

                dialog.show();
                Button btn_vehCall = (Button) dialog.getHolderView().findViewById(R.id.btn_call);

                btn_vehCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls the driver's extension through Common.portSip, passing this
                        // adapter along.
                        Common.portSip.callDriver(EnrouteAdapter.this, vehicle.getDriverExtension(), vehicle.getDriverName());
                    }
                });
            }else if(v.equals(holder.btn_call)){

                // The row's own call button calls without the dialog; it is disabled for in-stand
                // rows.
                Common.portSip.callDriver(EnrouteAdapter.this, vehicle.getDriverExtension(), vehicle.getDriverName());
            }
        }

        /**
         * Posts Action "true" and moves the vehicle from Common.enroutedVehicles to
         * Common.myStandVehicles with status ATLOCATION. If it is not found in enroutedVehicles,
         * its status is left unchanged and it is not added to the stand list.
         */
        private void performInAction() {

            EnrouteAdapter.this.sendTripUpdateRequest(vehicle, "true");
            ListIterator<Vehicle> iter;
            for (iter = Common.enroutedVehicles.listIterator(); iter.hasNext(); ) {
                Vehicle allVeh = iter.next();
                if (vehicle.getServiceID().toString().equalsIgnoreCase(allVeh.getServiceID().toString())) {

                    iter.remove();
                    vehicle.setTripRequestStatus(TripRequestStatus.ATLOCATION);
                    Common.myStandVehicles.add(vehicle);
                    Common.updateStatsData();
                    break;
                }
            }
            int index = -1;
            for (int itemNo = 0; itemNo< Common.vehicleListToDisplay.size(); itemNo++) {

                // The display entry is matched by service ID and replaced with this vehicle
                // object, so its updated status is what the rebind reads.
                Vehicle allVeh = Common.vehicleListToDisplay.get(itemNo);
                if (vehicle.getServiceID().toString().equalsIgnoreCase(allVeh.getServiceID().toString())) {
                    index = itemNo;
                    break;
                }

            }
            // A vehicle no longer in the display list replaces no other row.
            if (index >= 0)
                Common.vehicleListToDisplay.set(index,vehicle);
            // A full refresh rather than a single-item one, since the row switches from IN to OUT
            // and its buttons, labels and listeners all change.
            EnrouteAdapter.this.notifyDataSetChanged();
        }
    }


    /**
     * Posts one in/out update for a single vehicle. Position comes from saved preferences, with
     * 0.0 when nothing is stored; Action is "true" for in and "false" for out. If there is no
     * request object, nothing is sent and the update time is left unchanged.
     */
    public void sendTripUpdateRequest(Vehicle vehicle, String inStand)
    {
        if(mhttpRequest!=null) {

            //Getting gps parameters
            String lat = Double.toString(AppSharedPreferences.getDouble(mContext, "GPSLAT", 0.0));
            String lng = Double.toString(AppSharedPreferences.getDouble(mContext, "GPSLONG", 0.0));
            String address = Double.toString(AppSharedPreferences.getDouble(mContext, "GPSADDRESS", 0.0));

            Map<String, String> postValues = new HashMap<>();
            postValues.put("Location", address);
            postValues.put("StandName", Common.currentStandName);

            postValues.put("UserID", Common.employee.getEmployeeID());
            postValues.put("Longitude", lng);
            postValues.put("Latitude", lat);
            postValues.put("Action", inStand);
            postValues.put("iServiceID", Integer.toString(vehicle.getServiceID()));
            // The passenger count is whatever the vehicle object holds; only the out paths set it
            // before calling here.
            postValues.put("NumOfPassengers", vehicle.getNumOfPassengers());

            postValues.put("DeviceNum", Common.getDeviceID(mContext));
            // The current date-time serves as the message tag of each request.
            postValues.put("MsgTag", Common.getDateTime());

            // The same request type the group load uses.
            mhttpRequest.postHttp(APICodes.POST_UPDATE_TRIP_IN_OUT_STATE, postValues, false, AppConstants.RETRY_COUNT);
            // Record when the vehicle's state was changed
            vehicle.setStateUpdateTime(System.currentTimeMillis());
        }
    }
    /**
     * Same request and form fields as sendTripUpdateRequest, but iServiceID carries a comma-joined
     * list of IDs and no passenger count is sent.
     */
    public void sendGroupLoadRequest(String serviceIDs,String inStand)
    {
        if(mhttpRequest!=null) {

            //Getting gps parameters
            String lat = Double.toString(AppSharedPreferences.getDouble(mContext, "GPSLAT", 0.0));
            String lng = Double.toString(AppSharedPreferences.getDouble(mContext, "GPSLONG", 0.0));
            String address = Double.toString(AppSharedPreferences.getDouble(mContext, "GPSADDRESS", 0.0));

            Map<String, String> postValues = new HashMap<>();
            postValues.put("Location", address);
            postValues.put("StandName", Common.currentStandName);

            postValues.put("UserID", Common.employee.getEmployeeID());
            postValues.put("Longitude", lng);
            postValues.put("Latitude", lat);
            postValues.put("Action", inStand);
            postValues.put("iServiceID", serviceIDs);

            postValues.put("DeviceNum", Common.getDeviceID(mContext));
            postValues.put("MsgTag", Common.getDateTime());

            mhttpRequest.postHttp(APICodes.POST_UPDATE_TRIP_IN_OUT_STATE, postValues, false, AppConstants.RETRY_COUNT);
        }
    }

    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject response, int isSuccess) {

    }

    @Override
    public void callBackExceptionListener(String exception, String displayMessage) {
        // Failures reported by the request object are only logged, with no context object passed
        // in the second argument.
        new LocalExceptions().LogException(mContext,null,exception,displayMessage);
    }

    /**
     * Sends one request for every selected vehicle. IDs are joined with commas, for example 12, 15
     * and 20 give "12,15,20". Each vehicle is marked out locally with a passenger count of 1. The
     * selection is cleared, and selection mode ended, only after the request is posted.
     */
    public void groupLoad(){
        try {
            String serviceIDs = "";
            for (int i = 0; i < vehicleListToGroupLoad.size(); i++) {
                Vehicle vehicle = vehicleListToGroupLoad.get(i);
                if(serviceIDs.isEmpty()){

                    // The first ID goes in without a comma; later ones get a leading comma, so 12
                    // then 15 gives "12,15".
                    serviceIDs+=vehicle.getServiceID();
                }
                else{
                    serviceIDs+=","+vehicle.getServiceID();
                }

                // The count of 1 is set only on the local objects, since the group request carries
                // no passenger count.
                vehicle.setNumOfPassengers("1");
                ListIterator<Vehicle> iter;
                for (iter = Common.myStandVehicles.listIterator(); iter.hasNext(); ) {
                    Vehicle inVeh = iter.next();
                    if (vehicle.getServiceID().toString().equalsIgnoreCase(inVeh.getServiceID().toString())) {

                        Common.removedVehicles.add(vehicle);
                        iter.remove();
                        Common.updateStatsData();
                        break;
                    }
                }
                for (iter = Common.vehicleListToDisplay.listIterator(); iter.hasNext(); ) {
                    int itemNo = iter.nextIndex();

                    Vehicle allVeh = iter.next();
                    if (vehicle.getServiceID().toString().equalsIgnoreCase(allVeh.getServiceID().toString())) {
                        // As in performOutAction, the notified position is the index in
                        // Common.vehicleListToDisplay.
                        EnrouteAdapter.this.notifyItemRemoved(itemNo);
                        iter.remove();
                        break;
                    }
                }
            }
            // A single request covers all selected vehicles, posted only after every local removal
            // is done.
            sendGroupLoadRequest(serviceIDs,  "false");

            // If an exception is thrown before this point, the catch leaves the selection and
            // selection mode as they were.
            vehicleListToGroupLoad.clear();
            isSelectionMode = false;
        }
        catch(Exception exp){
            exp.printStackTrace();
        }

    }

}
