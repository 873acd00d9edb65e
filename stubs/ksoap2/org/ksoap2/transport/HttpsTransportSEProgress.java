// The app's own transport, written for this project with the ksoap2 stand-in: the progress
// transport to "https://" + host + ":" + port + file, as HttpsTransportSE joins them.
package org.ksoap2.transport;

public class HttpsTransportSEProgress extends HttpTransportSEProgress {

    public HttpsTransportSEProgress(String host, int port, String file, int timeout) {
        super(HttpsTransportSE.url(host, port, file), timeout);
    }
}
