package aims.netcdf;

/**
 * A row for the non-verbose waypoint extraction: the statistics of the valid cells around a
 * waypoint, with the mean kept in data.
 */
public class SimpleDataOut extends AbstractDataOut {
    private int validPoints;
    private float standardDeviation, min, max;

    public int getValidPoints() {
        return validPoints;
    }

    public void setValidPoints(int validPoints) {
        this.validPoints = validPoints;
    }

    public float getStandardDeviation() {
        return standardDeviation;
    }

    public void setStandardDeviation(float standardDeviation) {
        this.standardDeviation = standardDeviation;
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }
}
