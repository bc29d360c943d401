/*
 * Builds the CSV header from the bean property names found by introspection, leaving out the class
 * property that every bean inherits from Object.
 */
package aims.netcdf;

import au.com.bytecode.opencsv.bean.HeaderColumnNameMappingStrategy;

import java.beans.IntrospectionException;
import java.util.Set;

public class MapperGreg <T> extends HeaderColumnNameMappingStrategy {

    @Override
    public void setType(Class type) {
        super.setType(type);
        try {
            this.descriptorMap = loadDescriptorMap(type);
            Set set = this.descriptorMap.keySet();
            // One slot fewer than the property count because class is skipped, e.g. five
            // properties including class give four columns, in key-set iteration order.
            this.header = new String[set.size()-1];


            int i = 0;
            for (Object s : set) {
                 String s1 = (String) s;
                // don't want class as a column
                if(!s1.equalsIgnoreCase("class")) {
                    this.header[i++] = s1;
                }
            }
        } catch (IntrospectionException e) {
            throw new RuntimeException(e);
        }

    }
}
