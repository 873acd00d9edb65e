// Stand-in for ksoap2's SoapEnvelope, written for this project: the SOAP 1.1 Envelope and Body
// around the request, and the Body or Fault of the answer (read with the JDK's DOM parser).
package org.ksoap2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public abstract class SoapEnvelope {

    public static final int VER11 = 110;
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    protected static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public Object bodyIn;
    public Object bodyOut;

    /** Only SOAP 1.1 (VER11), the version every caller asks for, is written. */
    public SoapEnvelope(int version) {
    }

    public String write() {
        StringBuilder sb = new StringBuilder("<v:Envelope xmlns:i=\"" + XSI + "\" xmlns:v=\"" + ENV + "\"><v:Body>");
        writeBody(sb);
        return sb.append("</v:Body></v:Envelope>").toString();
    }

    /** Sets bodyIn to the first element of the Body, a SoapFault for a Fault, or null for an empty Body. */
    public void parse(InputStream in) throws XmlPullParserException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            body = child(factory.newDocumentBuilder().parse(in).getDocumentElement(), "Body");
        } catch (Exception e) {
            throw new XmlPullParserException(e.getMessage(), null, e);
        }
        if (body == null) {
            throw new XmlPullParserException("SOAP Body expected");
        }
        Element first = child(body, null);
        if (first != null && ENV.equals(first.getNamespaceURI()) && "Fault".equals(first.getLocalName())) {
            SoapFault fault = new SoapFault();
            fault.faultcode = text(child(first, "faultcode"));
            fault.faultstring = text(child(first, "faultstring"));
            bodyIn = fault;
        } else {
            bodyIn = first == null ? null : parseBody(first);
        }
    }

    protected abstract void writeBody(StringBuilder sb);

    protected abstract Object parseBody(Element element);

    /** The first child element with the given local name, or the first child element when name is null. */
    protected static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent();
    }
}
