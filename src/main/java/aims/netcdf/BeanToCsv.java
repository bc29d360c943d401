package aims.netcdf;

import au.com.bytecode.opencsv.bean.MappingStrategy;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns beans into CSV rows, one column per property that the mapping strategy finds, in the
 * strategy's column order.
 */
public class BeanToCsv<T> {

    protected String[] processHeader(MappingStrategy mapper) throws IntrospectionException {
        List<String> values = new ArrayList<>();
        for (PropertyDescriptor descriptor : findDescriptors(mapper)) {
            values.add(descriptor.getName());
        }
        return values.toArray(new String[0]);
    }

    protected List<Method> findGetters(MappingStrategy mapper) throws IntrospectionException {
        List<Method> readers = new ArrayList<>();
        for (PropertyDescriptor descriptor : findDescriptors(mapper)) {
            readers.add(descriptor.getReadMethod());
        }
        return readers;
    }

    /**
     * A null value gives an empty field.
     */
    protected String[] processObject(List<Method> getters, Object bean) throws IntrospectionException, IllegalAccessException, InvocationTargetException {
        List<String> values = new ArrayList<>();
        for (Method getter : getters) {
            Object value = getter.invoke(bean);
            values.add(value == null ? "" : value.toString());
        }
        return values.toArray(new String[0]);
    }

    /**
     * The strategy's descriptors from column 0 up to the first column it has none for.
     */
    private List<PropertyDescriptor> findDescriptors(MappingStrategy mapper) throws IntrospectionException {
        List<PropertyDescriptor> descriptors = new ArrayList<>();
        PropertyDescriptor descriptor;
        for (int col = 0; (descriptor = mapper.findDescriptor(col)) != null; col++) {
            descriptors.add(descriptor);
        }
        return descriptors;
    }
}
