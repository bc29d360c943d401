package aims.textbased;

import java.io.Serializable;

/**
 * A named position read from a waypoint CSV with the header name,lat,lon. It is written into the
 * restart files, so it is Serializable.
 */
public class Waypoint implements Serializable {

    private String name;
    private Float lat;
    private Float lon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Float getLat() {
        return lat;
    }

    public void setLat(Float lat) {
        this.lat = lat;
    }

    public Float getLon() {
        return lon;
    }

    public void setLon(Float lon) {
        this.lon = lon;
    }

    /**
     * A waypoint without a name, lat or lon is refused.
     */
    public void checkForNulls() {
        if (name == null || lat == null || lon == null) {
            throw new RuntimeException("Waypoint needs a name, lat and lon: " + this);
        }
    }

    @Override
    public String toString() {
        return "Waypoint{name=" + name + ", lat=" + lat + ", lon=" + lon + "}";
    }
}
