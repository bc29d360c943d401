/*
 * Prints the union of two 1x3x3 sections of a 3-D index space, one at origin 0,0,0 and one at
 * 0,100,100, to show how Section.union combines them.
 */
package aims.netcdf;

import ucar.ma2.InvalidRangeException;
import ucar.ma2.Section;

public class SectionTest {

    public static void main(String[] args) throws InvalidRangeException {

        int[] origin1 = new int[]{0, 0, 0};
        int[] shape = new int[] {1, 3, 3};
        int[] origin2 = new int[]{0, 100, 100};

        Section section = new Section(origin1, shape);
        Section section1 = new Section(origin2, shape);

        Section u = section.union(section1);

        System.out.println(u);
    }
}
