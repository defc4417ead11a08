/*
 * Simple pair of strings that links a vehicle type to its image value, with getters and setters
 * for both fields.
 */
package ralleren.standstarter.models;

public class VehicleTypeImage {
    /**
     * Both fields start as empty strings, so a default-built instance returns "" rather than null.
     */
    String vehicleType = "";
    String vehicleTypeImage = "";

    public VehicleTypeImage(){}

    public VehicleTypeImage(String vehicleType, String vehicleTypeImage){
        this.vehicleType = vehicleType;
        this.vehicleTypeImage = vehicleTypeImage;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getVehicleTypeImage() {
        return vehicleTypeImage;
    }

    public void setVehicleTypeImage(String vehicleTypeImage) {
        this.vehicleTypeImage = vehicleTypeImage;
    }
}
