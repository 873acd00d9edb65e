/*
 * Sends one SOAP 1.1 request built from a namespace, a method name and parallel arrays of property
 * names and values, and returns the reply body as a SoapObject. execute first joins the base url
 * with serviceFile. It chooses plain or HTTPS transport by the url prefix, and a
 * progress-reporting variant when a ProgressDialog was supplied. It then posts the envelope and
 * unwraps the response.
 */
package com.mobile.biosign.sync;

import android.app.ProgressDialog;

import com.mobile.biosign.error.AuthenticationException;
import com.mobile.biosign.helpers.AppUtils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpTransportSEProgress;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.HttpsTransportSEProgress;

public class SoapCaller {

    private String namespace;
    private String url;
    private String serviceFile;
    private String methodName;
    private String[] propertyNames;
    private Object[] propertyValues;
    private ProgressDialog progressDialog;


    public SoapCaller(String namespace, String url, String methodName, String serviceFile, String[] propertyNames,
                      Object[] propertyValues, ProgressDialog progressDialog) {
        this.namespace = namespace;
        this.url = url;
        this.serviceFile = serviceFile;
        this.methodName = methodName;
        this.propertyNames = propertyNames;
        this.propertyValues = propertyValues;
        this.progressDialog = progressDialog;
    }

    public SoapCaller(String namespace, String url, String methodName, String serviceFile, String[] propertyNames,
                      Object[] propertyValues) {
        this.namespace = namespace;
        this.url = url;
        this.serviceFile = serviceFile;
        this.methodName = methodName;
        this.propertyNames = propertyNames;
        this.propertyValues = propertyValues;
        this.progressDialog = null;
    }

    private SoapSerializationEnvelope buildEnvelope(SoapObject request){
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // The dotNet flag makes ksoap2 write the request in the form ASP.NET web services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        return envelope;
    }

    private HttpTransportSE createTransport(String url){
        HttpTransportSE transport = new HttpTransportSE(url);
        transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        return transport;
    }

    private String getSoapAction(SoapObject request){

        // The action is the namespace followed directly by the method name, with no separator
        // added, so a namespace ending in "/" plus method "M" gives namespace + "M".
        return request.getNamespace() + request.getName();
    }

    private HttpTransportSEProgress createProgressTransport(String url){
        HttpTransportSEProgress transport = new HttpTransportSEProgress(url);
        transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        transport.setProgressDialog(progressDialog);
        return transport;
    }

    private HttpsTransportSE createHttpsTransport(String absoluteUrl){
        String tempUrl = absoluteUrl.substring(8);
        String host = tempUrl.substring(0, tempUrl.indexOf("/"));
        String file = tempUrl.substring(tempUrl.indexOf("/"));

        int port = 443;
        // Port is fixed at 443 and the timeout is 120000 ms, two minutes.
        int timeout = 120000;

        HttpsTransportSE transport = new HttpsTransportSE(host, port, file, timeout);
        transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        return transport;
    }

    private HttpsTransportSEProgress createHttpsProgressTransport(String absoluteUrl){
        // Same parsing as createHttpsTransport, with the dialog attached for progress updates.
        String tempUrl = absoluteUrl.substring(8);
        String host = tempUrl.substring(0, tempUrl.indexOf("/"));
        String file = tempUrl.substring(tempUrl.indexOf("/"));

        int port = 443;
        int timeout = 120000;

        HttpsTransportSEProgress transport = new HttpsTransportSEProgress(host, port, file, timeout);

        transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        transport.setProgressDialog(progressDialog);
        return transport;
    }


    public SoapObject execute() throws Exception {
        SoapObject response;

        SoapObject request = new SoapObject(namespace, methodName);
        try{
            for(int i = 0; i < propertyNames.length; i++){
                // Names and values pair by index. Any failure here is rethrown as
                // AuthenticationException; for example, values shorter than names raise an index
                // exception.
                request.addProperty(propertyNames[i], propertyValues[i]);
            }
        } catch (Exception ex) {
            throw new AuthenticationException();
        }

        SoapSerializationEnvelope envelope = buildEnvelope(request);
        // implicitTypes stops ksoap2 from adding type attributes to the request properties.
        envelope.implicitTypes = true;

        String absoluteUrl = AppUtils.concatenate(url, serviceFile);

        try{
            // Without a dialog the plain transports are used. The http transport is built first
            // and is replaced by the HTTPS one when the url starts with "https".
            if(progressDialog == null){
                HttpTransportSE androidHttpTransport = this.createTransport(absoluteUrl);

                // use https instead
                if (absoluteUrl.startsWith("https")) {
                    androidHttpTransport = this.createHttpsTransport(absoluteUrl);
                }

                androidHttpTransport.call(getSoapAction(request), envelope);
            } else {
                HttpTransportSEProgress androidHttpTransport = this.createProgressTransport(absoluteUrl);

                // use https instead
                if (absoluteUrl.startsWith("https")) {
                    androidHttpTransport = this.createHttpsProgressTransport(absoluteUrl);
                }

                androidHttpTransport.call(getSoapAction(request), envelope);
            }

            // The cast throws ClassCastException if the reply body is not a SoapObject.
            response = (SoapObject)envelope.getResponse();

        }catch(Exception ex){
            // Exceptions from the transport and the response reach the caller unchanged.
            throw ex;
        }

        return response;
    }
}
