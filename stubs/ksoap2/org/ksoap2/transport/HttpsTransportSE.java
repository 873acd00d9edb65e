// Stand-in for ksoap2's HttpsTransportSE, written for this project: the same transport to
// "https://" + host + ":" + port + file, as the library joins them (file starts with "/").
package org.ksoap2.transport;

public class HttpsTransportSE extends HttpTransportSE {

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        super(url(host, port, file), timeout);
    }

    static String url(String host, int port, String file) {
        return "https://" + host + ":" + port + file;
    }
}
