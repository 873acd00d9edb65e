// The app's own transport, written for this project with the ksoap2 stand-in: an HttpTransportSE
// that moves the progress dialog as the bytes of the answer arrive.
package org.ksoap2.transport;

import android.app.ProgressDialog;

public class HttpTransportSEProgress extends HttpTransportSE {

    private ProgressDialog progressDialog;

    public HttpTransportSEProgress(String url) {
        super(url);
    }

    public HttpTransportSEProgress(String url, int timeout) {
        super(url, timeout);
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    protected void bytesRead(int total, int length) {
        if (length > 0) {
            progressDialog.setMax(length);
        }
        progressDialog.setProgress(total);
    }
}
