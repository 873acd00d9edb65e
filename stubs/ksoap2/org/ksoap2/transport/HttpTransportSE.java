// Stand-in for ksoap2's HttpTransportSE, written for this project: posts the envelope with
// HttpURLConnection and reads the answer into it. An answer that is not 2xx throws an
// IOException unless it carries a SOAP Fault, which getResponse() then throws.
package org.ksoap2.transport;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HttpTransportSE {

    /** Kept for the callers that set it; the request and answer texts are not kept. */
    public boolean debug;
    private final String url;
    private final int timeout;
    private String xmlVersionTag = "";

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        call(soapAction, envelope, null);
    }

    public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException, XmlPullParserException {
        byte[] request = (xmlVersionTag + envelope.write()).getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        if (headers != null) {
            for (HeaderProperty header : headers) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        connection.setFixedLengthStreamingMode(request.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int status = connection.getResponseCode();
        boolean ok = status / 100 == 2;
        InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                    bytesRead(answer.size(), connection.getContentLength());
                }
            }
        }
        envelope.bodyIn = null;
        try {
            if (answer.size() > 0) {
                envelope.parse(new ByteArrayInputStream(answer.toByteArray()));
            }
        } catch (XmlPullParserException e) {
            if (ok) {
                throw e;
            }
        }
        if (!ok && !(envelope.bodyIn instanceof SoapFault)) {
            throw new IOException("HTTP request failed, HTTP status: " + status);
        }
    }

    /** Called as the answer arrives; length is -1 when the server sends none. */
    protected void bytesRead(int total, int length) {
    }
}
