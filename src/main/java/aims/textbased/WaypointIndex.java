/*
 * Pairs a waypoint with the lat and lon indexes of its nearest grid cell, found once and reused
 * for every dataset, and is saved as part of the restart state.
 */
package aims.textbased;

import java.io.Serializable;

public class WaypointIndex implements Serializable {

    private Waypoint waypoint;
    private int latIndex;
    private int lonIndex;


    public WaypointIndex(Waypoint waypoint, int latIndex, int lonIndex) {
        this.waypoint = waypoint;
        this.latIndex = latIndex;
        this.lonIndex = lonIndex;
    }

    public Waypoint getWaypoint() {
        return waypoint;
    }

    public int getLatIndex() {
        return latIndex;
    }

    public int getLonIndex() {
        return lonIndex;
    }
}
