/*
 * Writes beans as CSV rows through the parent BeanToCsv helpers, in two steps: a header step that
 * also caches the getters, and a per-object step that reuses them.
 */
package aims.netcdf;

import au.com.bytecode.opencsv.CSVWriter;
import au.com.bytecode.opencsv.bean.MappingStrategy;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Bean2CsvGreg<T> extends BeanToCsv<T>{


    private List<Method> getters;

    /**
     * Must run before processObject, because that is the only place getters is filled in.
     */
    public void processHeader(MappingStrategy mapper, CSVWriter csv) throws IntrospectionException {
        csv.writeNext(super.processHeader(mapper));
        getters = this.findGetters(mapper);
    }

    public void processObject(Object bean, CSVWriter csv) throws IntrospectionException, IllegalAccessException, InvocationTargetException {
        csv.writeNext(super.processObject(getters, bean));
    }
}
