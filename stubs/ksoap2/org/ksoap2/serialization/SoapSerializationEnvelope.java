// Stand-in for ksoap2's SoapSerializationEnvelope, written for this project. It writes the request
// the way the callers set it up (dotNet, implicitTypes): the method element in the default
// namespace, its properties as unqualified child elements with text, no xsi:type, null as
// i:null="true", byte[] as base64, SoapObjects and Vectors as nested elements. It reads the
// answer into SoapObjects (complex or empty elements) and SoapPrimitives (text).
package org.ksoap2.serialization;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.Hashtable;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;
    public boolean implicitTypes;
    private final Hashtable<String, Class> mappings = new Hashtable<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** An answer element with this namespace and name is read into an instance of the class. */
    public void addMapping(String namespace, String name, Class clazz) {
        mappings.put(namespace + ":" + name, clazz);
    }

    /**
     * The single child of the Body's first element; null when there is none, a Vector of the
     * children when there are more. A Fault is thrown.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        if (body == null || body.getPropertyCount() == 0) {
            return null;
        }
        if (body.getPropertyCount() == 1) {
            return body.getProperty(0);
        }
        Vector<Object> result = new Vector<>();
        for (int i = 0; i < body.getPropertyCount(); i++) {
            result.add(body.getProperty(i));
        }
        return result;
    }

    @Override
    protected void writeBody(StringBuilder sb) {
        SoapObject request = (SoapObject) bodyOut;
        writeElement(sb, request.getName(), request.getNamespace(), request, null, null);
    }

    private void writeElement(StringBuilder sb, String name, String namespace, Object value, PropertyInfo elementType, String current) {
        sb.append('<').append(name);
        if (namespace != null && !namespace.isEmpty() && !namespace.equals(current)) {
            sb.append(" xmlns=\"").append(escape(namespace)).append('"');
            current = namespace;
        }
        if (value == null) {
            sb.append(" i:null=\"true\" />");
            return;
        }
        sb.append('>');
        if (value instanceof SoapObject) {
            SoapObject object = (SoapObject) value;
            for (int i = 0; i < object.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                object.getPropertyInfo(i, null, info);
                writeElement(sb, info.name, info.namespace, object.getProperty(i), info.elementType, current);
            }
        } else if (value instanceof Vector) {
            for (Object item : (Vector) value) {
                writeElement(sb, elementType.name, elementType.namespace, item, elementType.elementType, current);
            }
        } else {
            sb.append(escape(value instanceof byte[] ? Base64.encode((byte[]) value) : value.toString()));
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    protected Object parseBody(Element element) {
        return read(element);
    }

    private Object read(Element element) {
        if ("true".equals(element.getAttributeNS(XSI, "nil")) || "true".equals(element.getAttributeNS(XSI, "null"))) {
            return null;
        }
        String namespace = element.getNamespaceURI();
        Element first = child(element, null);
        if (first == null) {
            String text = element.getTextContent();
            return text.isEmpty() ? new SoapObject(namespace, "anyType") : new SoapPrimitive(namespace, element.getLocalName(), text);
        }
        Class mapped = mappings.get(namespace + ":" + element.getLocalName());
        SoapObject object;
        try {
            object = mapped == null ? new SoapObject(namespace, element.getLocalName()) : (SoapObject) mapped.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        for (Node n = first; n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Object value = read((Element) n);
            if (mapped == null) {
                object.addProperty(n.getLocalName(), value);
                continue;
            }
            // A mapped class is filled at the index whose PropertyInfo has the element's name.
            for (int i = 0; i < object.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                object.getPropertyInfo(i, null, info);
                if (n.getLocalName().equals(info.name)) {
                    object.setProperty(i, info.type == String.class && value != null ? (value instanceof SoapPrimitive ? value.toString() : "") : value);
                }
            }
        }
        return object;
    }
}
