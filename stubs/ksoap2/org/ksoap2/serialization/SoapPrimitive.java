// Stand-in for ksoap2's SoapPrimitive, written for this project: a text value (a leaf of an answer, or base64 in a request).
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String value;

    /** The namespace and type name (e.g. SOAP-encoding base64) are not written: requests carry no types. */
    public SoapPrimitive(String namespace, String name, String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
