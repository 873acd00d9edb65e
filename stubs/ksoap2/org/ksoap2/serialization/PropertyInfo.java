// Stand-in for ksoap2's PropertyInfo, written for this project: name, namespace, type and value of one property.
package org.ksoap2.serialization;

public class PropertyInfo {

    public String name;
    public String namespace;
    public Object type;
    /** For a Vector value: the element each item is written as. */
    public PropertyInfo elementType;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setElementType(PropertyInfo elementType) {
        this.elementType = elementType;
    }
}
