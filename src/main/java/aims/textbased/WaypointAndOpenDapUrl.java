/*
 * One unit of work, a waypoint with its grid indexes paired with one dataset URL; it is
 * serializable so pending work survives a restart.
 */
package aims.textbased;

import java.io.Serializable;

public class WaypointAndOpenDapUrl implements Serializable {
    private WaypointIndex waypointIndex;
    String url;

    public WaypointAndOpenDapUrl(WaypointIndex waypointIndex, String url) {
        this.waypointIndex = waypointIndex;
        this.url = url;
    }

    public WaypointIndex getWaypointIndex() {
        return waypointIndex;
    }

    public String getUrl() {
        return url;
    }
}
