/*
 * Holds one output value together with the waypoint name, variable name and time text it belongs
 * to, as plain bean properties for subclasses to extend.
 */
package aims.netcdf;

public abstract class AbstractDataOut {
    private float data;
    private String waypointName;
    private String variableName;
    /**
     * Time is kept as a string; this class applies no parsing or format to it.
     */
    private String time;

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setWaypointName(String waypointName) {
        this.waypointName = waypointName;
    }

    public String getWaypointName() {
        return waypointName;
    }

    public float getData() {
        return data;
    }

    public void setData(float data) {
        this.data = data;
    }


}
