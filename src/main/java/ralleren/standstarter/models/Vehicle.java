/*
 * Keeps shared vehicle lists in step with each server response and holds one vehicle's data. The
 * static fromJson reads the "EnroutedAndMyStandList" array and first drops vehicles whose
 * ServiceID is gone from the enrouted, my-stand and removed lists. It then rebuilds the
 * transfer-requested list and sorts each entry into my-stand or enrouted, or only updates its
 * resend flag if it was removed. Each refresh replaces the stored Vehicle objects; only
 * sendRequestAgain and StateUpdateTime carry over. The display list is rebuilt last, with my-stand
 * vehicles before enrouted ones, and then the stats and the enroute list adapter are refreshed.
 */
package ralleren.standstarter.models;

import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.TransferStatus;
import ralleren.standstarter.classes.TripRequestStatus;
import ralleren.standstarter.fragments.EnrouteListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Vehicle {
    private String DriverNo;
    private String VehicleNo;
    private String DriverName;
    private String VehTypeImage;
    private double VehLatitude;
    private double VehLongitude;
    private String CompanyName;
    private String DriverPicture;
    private String Direction;
    /**
     * Key used to match a vehicle in the JSON against the vehicles already held in the shared
     * lists.
     */
    private int ServiceID;
    /**
     * Compared case-insensitively against the TripRequestStatus constants in fromJson.
     */
    private String tripRequestStatus;
    private String DriverExtension;
    /**
     * fromJson sets this to -1 rather than reading it, so a value given through setETA lasts only
     * until the next refresh.
     */
    private Integer ETA;
    private Integer WaitTime;
    private String transferStatus;
    private String RequestedStand;
    private int DispatchTime;
    private String DispatchColor;
    private String TransferColor;
    /**
     * Zero means never set; fromJson skips the 30-second resend check in the my-stand branch while
     * it is zero.
     */
    private long StateUpdateTime = 0;

    public String getNumOfPassengers() {
        return numOfPassengers;
    }

    public void setNumOfPassengers(String numOfPassengers) {
        this.numOfPassengers = numOfPassengers;
    }
    /**
     * Defaults to "1" and is not copied onto the replacement object, so each refresh puts it back
     * to "1".
     */
    private String numOfPassengers = "1";
    private boolean sendRequestAgain = false;

    public boolean isSendRequestAgain() {
        return sendRequestAgain;
    }

    public void setSendRequestAgain(boolean sendRequestAgain) {
        this.sendRequestAgain = sendRequestAgain;
    }

    public long getStateUpdateTime() {
        return StateUpdateTime;
    }

    public void setStateUpdateTime(long stateUpdateTime) {
        StateUpdateTime = stateUpdateTime;
    }

    public String getRequestedStand() {
        return RequestedStand;
    }

    public Integer getDispatchTime() {
        return DispatchTime;
    }

    public String getDispatchColor() {
        return DispatchColor;
    }

    public String getTransferColor() {
        return TransferColor;
    }

    public String getTransferStatus() {
        return transferStatus;
    }

    public void setTransferStatus(String transferStatus) {
        this.transferStatus = transferStatus;
    }

    public String getDriverExtension() {
        return DriverExtension;
    }

    public Integer getWaitTime() {
        return WaitTime;
    }

    public Integer getETA() {
        return ETA;
    }

    public void setETA(Integer ETA) {
        this.ETA = ETA;
    }

    public String getDriverNo() {
        return DriverNo;
    }

    public String getVehicleNo() {
        return VehicleNo;
    }

    public String getDriverName() {
        return DriverName;
    }

    public String getVehTypeImage() {
        return VehTypeImage;
    }

    public double getVehLatitude() {
        return VehLatitude;
    }

    public void setVehLatitude(double vehLatitude) {
        VehLatitude = vehLatitude;
    }

    public double getVehLongitude() {
        return VehLongitude;
    }

    public void setVehLongitude(double vehLongitude) {
        VehLongitude = vehLongitude;
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public String getDriverPicture() {
        return DriverPicture;
    }

    public String getDirection() {
        return Direction;
    }

    public void setDirection(String direction) {
        Direction = direction;
    }

    public Integer getServiceID() {
        return ServiceID;
    }

    public String getTripRequestStatus() {
        return tripRequestStatus;
    }

    public void setTripRequestStatus(String tripRequestStatus) {
        this.tripRequestStatus = tripRequestStatus;
    }

    /**
     * Must be called with the full list each time, because any held vehicle missing from the array
     * is dropped from every shared list.
     */
    public static void fromJson(JSONObject data) {

        try {
            // Read before any list changes, so a response without the array leaves every list as
            // it was.
            JSONArray jVehicleList = data.getJSONArray("EnroutedAndMyStandList");

            // Tells whether the vehicle's ServiceID appears anywhere in the new array. Each list is
            // walked over a copy, so that removing from it does not end the walk.
            boolean status = false;
            for (Vehicle vehicle : new ArrayList<>(Common.enroutedVehicles)) {
                status = false;
                for (int i = 0; i < jVehicleList.length(); i++) {
                    JSONObject jVehicleObj = jVehicleList.getJSONObject(i);
                    if (jVehicleObj.getInt("ServiceID") == vehicle.getServiceID())
                        status = true;
                }

                if (!status)
                    Common.enroutedVehicles.remove(vehicle);
            }

            for (Vehicle vehicle : new ArrayList<>(Common.myStandVehicles)) {
                status = false;
                for (int i = 0; i < jVehicleList.length(); i++) {
                    JSONObject jVehicleObj = jVehicleList.getJSONObject(i);
                    if (jVehicleObj.getInt("ServiceID") == vehicle.getServiceID())
                        status = true;
                }

                if (!status)
                    Common.myStandVehicles.remove(vehicle);
            }
            for (Vehicle vehicle : new ArrayList<>(Common.removedVehicles)) {
                status = false;
                for (int i = 0; i < jVehicleList.length(); i++) {
                    JSONObject jVehicleObj = jVehicleList.getJSONObject(i);
                    if (jVehicleObj.getInt("ServiceID") == vehicle.getServiceID())
                        status = true;
                }

                if (!status)
                    Common.removedVehicles.remove(vehicle);
            }

            // Emptied and refilled on every call, so its size counts only the vehicles in this
            // response whose TransferStatus is TransferRequested.
            Common.transferRequestedVehicles.clear();

            for (int i = 0; i < jVehicleList.length(); i++) {
                JSONObject jVehicleObj = jVehicleList.getJSONObject(i);

                Vehicle vehicle = new Vehicle();
                vehicle.DriverNo = jVehicleObj.getString("DriverNo");
                vehicle.VehicleNo = jVehicleObj.getString("VehicleNo");
                vehicle.DriverName = jVehicleObj.getString("DriverName");
                vehicle.VehTypeImage = jVehicleObj.getString("VehTypeImage");
                vehicle.VehLatitude = jVehicleObj.getDouble("VehLatitude");
                vehicle.VehLongitude = jVehicleObj.getDouble("VehLongitude");
                vehicle.CompanyName = jVehicleObj.getString("CompanyName");
                vehicle.DriverPicture = jVehicleObj.getString("DriverPicture");
                vehicle.Direction = jVehicleObj.getString("Direction");
                vehicle.ServiceID = jVehicleObj.getInt("ServiceID");
                vehicle.tripRequestStatus = jVehicleObj.getString("TripRequestStatus");
                vehicle.DriverExtension = jVehicleObj.getString("DriverExtension");
                // Set to -1 rather than read from the JSON.
                vehicle.ETA = -1;
                vehicle.WaitTime = jVehicleObj.getInt("WaitTime");
                vehicle.transferStatus = jVehicleObj.getString("TransferStatus");
                vehicle.RequestedStand = jVehicleObj.getString("RequestedStand");
                vehicle.DispatchTime = jVehicleObj.getInt("DispatchTime");
                vehicle.DispatchColor = jVehicleObj.getString("DispatchColor");
                vehicle.TransferColor = jVehicleObj.getString("TransferColor");

                if (vehicle.transferStatus.equalsIgnoreCase(TransferStatus.TransferRequested))
                    Common.transferRequestedVehicles.add(vehicle);

                boolean exist = false;
                int index = 0;
                // No break here, so if a ServiceID is listed twice, index ends on the last match.
                for (int s = 0; s < Common.myStandVehicles.size(); s++) {
                    if (Common.myStandVehicles.get(s).ServiceID == vehicle.ServiceID) {
                        exist = true;
                        index = s;
                    }
                }

                if (exist) {//Exists in myStand
                    Vehicle temp = Common.myStandVehicles.get(index);

                    exist = false;
                    int enroutedIndex = 0;
                    for (int s = 0; s < Common.enroutedVehicles.size(); s++) {
                        if (Common.enroutedVehicles.get(s).ServiceID == temp.ServiceID) {
                            exist = true;
                            enroutedIndex = s;
                            break;
                        }
                    }

                    // Removing it from enrouted keeps a vehicle out of both lists, which would
                    // otherwise show it twice in the display list.
                    if (exist) Common.enroutedVehicles.remove(enroutedIndex);

                    // The flag is only raised while the status is IRTPU and more than 30000 ms
                    // have passed. For example, a StateUpdateTime 31000 ms ago gives 31000 >
                    // 30000, so the flag is set.
                    if (temp.StateUpdateTime != 0) {
                        if (vehicle.getTripRequestStatus().equalsIgnoreCase(TripRequestStatus.IRTPU))
                            if (System.currentTimeMillis() - temp.StateUpdateTime > 30 * 1000)
                                temp.sendRequestAgain = true;
                    }

                    // The flag and timestamp are copied from the old object before it is replaced,
                    // so a flag raised above survives the swap.
                    vehicle.sendRequestAgain = temp.sendRequestAgain;
                    vehicle.StateUpdateTime = temp.StateUpdateTime;

                    // The vehicle is replaced in place, so it keeps its position in the my-stand
                    // list.
                    Common.myStandVehicles.set(index, vehicle);
                } else {//Not exists in myStand
                    exist = false;
                    for (int s = 0; s < Common.removedVehicles.size(); s++) {
                        if (Common.removedVehicles.get(s).ServiceID == vehicle.ServiceID) {
                            exist = true;
                            index = s;
                        }
                    }

                    // A vehicle found in the removed list is not put back into my-stand or
                    // enrouted; only its resend flag is updated.
                    if (!exist) {
                        //can come to my stand section...
                        if (vehicle.getTripRequestStatus().equalsIgnoreCase(TripRequestStatus.ATLOCATION)) {

                            exist = false;
                            for (int s = 0; s < Common.enroutedVehicles.size(); s++) {
                                if (Common.enroutedVehicles.get(s).ServiceID == vehicle.ServiceID) {
                                    exist = true;
                                    index = s;
                                    break;
                                }
                            }

                            if (exist) Common.enroutedVehicles.remove(index);

                            Common.myStandVehicles.add(vehicle);
                        } else {
                            exist = false;
                            for (int s = 0; s < Common.enroutedVehicles.size(); s++) {
                                if (Common.enroutedVehicles.get(s).ServiceID == vehicle.ServiceID) {
                                    exist = true;
                                    index = s;
                                    break;
                                }
                            }

                            // An existing enrouted entry is replaced in place, with its flag and
                            // timestamp kept; a new one is added at the end.
                            if (exist) {
                                vehicle.sendRequestAgain = Common.enroutedVehicles.get(index).sendRequestAgain;
                                vehicle.StateUpdateTime = Common.enroutedVehicles.get(index).StateUpdateTime;

                                Common.enroutedVehicles.set(index, vehicle);
                            } else
                                Common.enroutedVehicles.add(vehicle);
                        }
                    } else {

                        Vehicle temp = Common.removedVehicles.get(index);
                        // There is no zero check here. With StateUpdateTime 0 the difference is
                        // the whole clock value, so the flag is set on the first pass.
                        if (System.currentTimeMillis() - temp.StateUpdateTime > 30 * 1000)
                            temp.sendRequestAgain = true;
                    }
                }

            }

            // The display list is rebuilt only after all moves are done, so it reflects the final
            // state of both lists.
            Common.vehicleListToDisplay.clear();
            Common.vehicleListToDisplay.addAll(Common.myStandVehicles);
            Common.vehicleListToDisplay.addAll(Common.enroutedVehicles);

            // Stats and the adapter are refreshed only after the display list is complete.
            Common.updateStatsData();

            EnrouteListFragment.getAdapter().notifyDataSetChanged();

        } catch (Exception e) {
            // A missing key or wrong type in any entry ends the whole update here. Any list
            // changes already made stay in place.
            e.getLocalizedMessage();
            e.printStackTrace();
        }
    }
}
