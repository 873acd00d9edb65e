// Stand-in for ksoap2's SoapObject, written for this project: a complex element, its children
// kept in order as properties. Subclasses override getPropertyCount/getProperty/getPropertyInfo/
// setProperty to be written and filled by position.
package org.ksoap2.serialization;

import java.util.Hashtable;
import java.util.Vector;

public class SoapObject {

    protected String namespace;
    protected String name;
    private final Vector<PropertyInfo> properties = new Vector<>();

    public SoapObject() {
        this("", "");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.type = value == null ? null : value.getClass();
        info.value = value;
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    /** The first property with this name; a missing one throws. */
    public Object getProperty(String name) {
        for (PropertyInfo info : properties) {
            if (name.equals(info.name)) {
                return info.value;
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public String getPropertyAsString(int index) {
        return getProperty(index).toString();
    }

    /** The text of a leaf property; "" for a complex or empty one (anyType). */
    public String getPrimitivePropertyAsString(String name) {
        Object value = getProperty(name);
        return value instanceof SoapObject ? "" : value.toString();
    }

    public void setProperty(int index, Object value) {
        properties.get(index).value = value;
    }

    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        PropertyInfo p = this.properties.get(index);
        info.name = p.name;
        info.namespace = p.namespace;
        info.type = p.type;
        info.elementType = p.elementType;
    }

    /** name{child=value; ...}, so an empty element read from an answer gives "anyType{}". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (PropertyInfo info : properties) {
            sb.append(info.name).append('=').append(info.value).append("; ");
        }
        return sb.append('}').toString();
    }
}
