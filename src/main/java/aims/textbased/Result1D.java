/*
 * Holds one named axis read from an OPeNDAP reply and finds the index of the axis value nearest to
 * a given coordinate.
 */
package aims.textbased;

import java.util.List;

public class Result1D {

    private final String heading;
    private final List<Double> values;

    public Result1D(String heading, List<Double> values) {
        this.heading = heading;
        this.values = values;
    }

    public String getHeading() {
        return heading;
    }

    public List<Double> getValues() {
        return values;
    }

    public Integer indexOf(Float searchValue) {
        int bestIndex = 0;
        double bestDif = Double.MAX_VALUE;


        for (int i = 0; i < values.size(); i++) {
            Double value = values.get(i);
            double thisDif = Math.abs(value - searchValue);
            // Strict less-than keeps the first of two equally near values, and an empty list
            // yields index 0.
            if (thisDif < bestDif) {
                bestDif = thisDif;
                bestIndex = i;
            }

        }

        return bestIndex;

    }
}
