/*
 * Declares an empty public class that has no fields or methods.
 */
package aims.netcdf;

public class VarWaypointTime {

}
