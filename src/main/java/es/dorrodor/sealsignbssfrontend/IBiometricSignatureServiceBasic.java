/*
 * Calls the remote biometric signature SOAP service. Each public method builds a request with
 * named parameters and wraps it in a SOAP 1.1 envelope. It adds a Basic Authorization header when
 * Configuration holds both a user name and a password, then posts to Configuration's URL. Begin
 * calls return a BiometricSignatureContext whose instance and biometric state are later passed to
 * endSignature or endSignatureToArray, while sync calls upload states captured offline, singly or
 * as a Vector of OfflineBiometricSignature. The ToArray variants decode a base64 reply into bytes,
 * and each failure during the call becomes a MessageException that is thrown and also stored in
 * Activity_Firma.ultimaExcepcion.
 */
package es.dorrodor.sealsignbssfrontend;

import com.mobile.biosign.Activity_Firma;
import com.mobile.biosign.error.MessageException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.kobjects.base64.Base64;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public final class IBiometricSignatureServiceBasic
{

    /**
     * Starts a signature on the server and converts the reply object into a
     * BiometricSignatureContext. Returns null when the service answers with no body.
     */
    public BiometricSignatureContext beginSignature(String id, String account, String uri, String providerParameter)throws MessageException{

        final String NAMESPACE = "http://tempuri.org/";
        final String METHOD_NAME = "BeginSignature";
        // The action is built from the namespace, the service interface name and the method name,
        // and every method below follows the same pattern.
        final String SOAP_ACTION = "http://tempuri.org/IBiometricSignatureServiceBasic/BeginSignature";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        // Each property becomes a child element with exactly this name, written in this order
        // under the BeginSignature element.
        request.addProperty("id", id);
        request.addProperty("account", account);
        request.addProperty("uri", uri);
        request.addProperty("providerParameter", providerParameter);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet makes ksoap2 write the request in the form .NET services expect, and
        // implicitTypes leaves xsi:type attributes off the parameters.
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.bodyOut = request;

        // Prepara los parámetos http del web-service
        List<HeaderProperty> headerProperties = null;
        // The header is added only when both values are set. If either is missing,
        // headerProperties stays null and ksoap2 sends no extra headers.
        if (Configuration.getUserName() != null && Configuration.getPassword() != null)
        {
            // Add a Basic Authorization Header
            String userCredentials = Configuration.getUserName()+":"+Configuration.getPassword();
            // For user name "u" and password "p", the string "u:p" encodes to "dTpw", giving the
            // header value "Basic dTpw". getBytes uses the platform default charset.
            String encodedCredentials = "Basic " + Base64.encode(userCredentials.getBytes());
            headerProperties = new ArrayList<HeaderProperty>();
            headerProperties.add(new HeaderProperty("Authorization", encodedCredentials));
        }

        // The URL is read from Configuration on each call, so a later setConfiguration changes
        // where the next request goes.
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(Configuration.getWsUrl());
        // debug makes the transport keep the raw request and response XML in requestDump and
        // responseDump.
        androidHttpTransport.debug = true;

        // Llamada al web-service
        SoapObject result = null;
        try{
            androidHttpTransport.call(SOAP_ACTION, envelope, headerProperties);
            // A reply whose body is not a SoapObject fails this cast inside the try, so it also
            // surfaces as MessageException.
            result = (SoapObject)envelope.getResponse();
        }catch (SoapFault soapFault){
            String msgError = soapFault.getMessage();
            // Two separate MessageException instances are made: one left in the static field of
            // Activity_Firma and one thrown to the caller.
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        }catch (Exception e){
            String msgError = e.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        }

        if (result !=null)
        {
            BiometricSignatureContext biometricSignatureContext = new BiometricSignatureContext();
            int propertyCount = result.getPropertyCount();
            // Properties are copied by position, so reply element 0 becomes the biometric state
            // and element 1 the instance. setProperty ignores any further elements.
            for (int i = 0; i < propertyCount; i++)
            {
                final Object property = result.getProperty(i);
                // setProperty casts to SoapPrimitive outside the try, so a nested object in the
                // reply throws ClassCastException rather than MessageException.
                biometricSignatureContext.setProperty(i, property);
            }
            return biometricSignatureContext;
        }

        return null;
    }

    /**
     * Same as beginSignature, but also uploads the document bytes with the request.
     */
    public BiometricSignatureContext beginSignatureFromArray(String id, String account, String uri, String providerParameter, byte[] document)throws MessageException{

        final String NAMESPACE = "http://tempuri.org/";
        final String METHOD_NAME = "BeginSignatureFromArray";
        final String SOAP_ACTION = "http://tempuri.org/IBiometricSignatureServiceBasic/BeginSignatureFromArray";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        request.addProperty("id", id);
        request.addProperty("account", account);
        request.addProperty("uri", uri);
        request.addProperty("providerParameter", providerParameter);
        // The bytes travel as base64 text in a primitive typed base64 in the SOAP encoding
        // namespace. The biometric state and offline state parameters elsewhere in this class use
        // the same form.
        request.addProperty("document", new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(document)) );

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.bodyOut = request;

        // Prepara los parámetos http del web-service
        List<HeaderProperty> headerProperties = null;
        if (Configuration.getUserName() != null && Configuration.getPassword() != null)
        {
            // Add a Basic Authorization Header
            String userCredentials = Configuration.getUserName()+":"+Configuration.getPassword();
            String encodedCredentials = "Basic " + Base64.encode(userCredentials.getBytes());
            headerProperties = new ArrayList<HeaderProperty>();
            headerProperties.add(new HeaderProperty("Authorization", encodedCredentials));
        }

        final HttpTransportSE androidHttpTransport = new HttpTransportSE(Configuration.getWsUrl());
        androidHttpTransport.debug = true;

        // Llamada al web-service
        SoapObject result = null;
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope, headerProperties);
            result = (SoapObject) envelope.getResponse();
        }catch (SoapFault soapFault){
            String msgError = soapFault.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        }catch (Exception e){
            String msgError = e.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        }

        // A null reply returns before any context is built. Otherwise the reply is copied by
        // position exactly as in beginSignature.
        if (result == null)
        {
            return null;
        }
        int propertyCount = result.getPropertyCount();
        BiometricSignatureContext biometricSignatureContext = new BiometricSignatureContext();
        for (int i = 0; i < propertyCount; i++) {
            final Object property = result.getProperty(i);
            biometricSignatureContext.setProperty(i, property);
        }
        return biometricSignatureContext;
    }

    /**
     * Completes a signature begun earlier, sending back the instance and biometric state taken
     * from the BiometricSignatureContext. The reply body is not used, so nothing is returned.
     */
    public void endSignature(String instance, byte[] biometricState, String uri, String providerParameter)throws MessageException{
        final String NAMESPACE = "http://tempuri.org/";
        final String METHOD_NAME = "EndSignature";
        final String SOAP_ACTION = "http://tempuri.org/IBiometricSignatureServiceBasic/EndSignature";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("instance", instance);
        // The state is base64-encoded again here because BiometricSignatureContext stored it as
        // decoded bytes.
        request.addProperty("biometricState", new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(biometricState)));
        request.addProperty("uri", uri);
        request.addProperty("providerParameter", providerParameter);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.bodyOut = request;

        // Prepara los parámetos http del web-service
        List<HeaderProperty> headerProperties = null;
        if (Configuration.getUserName() != null && Configuration.getPassword() != null){
            // Add a Basic Authorization Header
            String userCredentials = Configuration.getUserName()+":"+Configuration.getPassword();
            String encodedCredentials = "Basic " + Base64.encode(userCredentials.getBytes());
            headerProperties = new ArrayList<HeaderProperty>();
            headerProperties.add(new HeaderProperty("Authorization", encodedCredentials));
        }

        // Only this call passes a timeout, 60000 ms. The other calls use the transport's default,
        // and this one leaves debug off.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(Configuration.getWsUrl(), 60000);

        // Llamada al web-service

        try{
            androidHttpTransport.call(SOAP_ACTION, envelope, headerProperties);
            // The response is read only so that a fault in the reply body is thrown as SoapFault;
            // its value is discarded.
            envelope.getResponse();
        } catch (SoapFault soapFault){
            String msgError = soapFault.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        } catch (Exception e){
            String msgError = e.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        }
    }

    /**
     * Like endSignature, but returns the reply decoded from base64 into bytes, or null when there
     * is no reply.
     */
    public byte[] endSignatureToArray(String instance, byte[] biometricState, String uri, String providerParameter)throws MessageException{

        final String NAMESPACE = "http://tempuri.org/";
        final String METHOD_NAME = "EndSignatureToArray";
        final String SOAP_ACTION = "http://tempuri.org/IBiometricSignatureServiceBasic/EndSignatureToArray";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("instance", instance);
        request.addProperty("biometricState", new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(biometricState)));
        request.addProperty("uri", uri);
        request.addProperty("providerParameter", providerParameter);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.bodyOut = request;

        // Prepara los parámetos http del web-service
        List<HeaderProperty> headerProperties = null;
        if (Configuration.getUserName() != null && Configuration.getPassword() != null){
            // Add a Basic Authorization Header
            String userCredentials = Configuration.getUserName()+":"+Configuration.getPassword();
            String encodedCredentials = "Basic " + Base64.encode(userCredentials.getBytes());
            headerProperties = new ArrayList<HeaderProperty>();
            headerProperties.add(new HeaderProperty("Authorization", encodedCredentials));
        }

        // Here debug is left at its default, so no request or response dump is kept.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(Configuration.getWsUrl());

        // Llamada al web-service
        Object result = null;
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope, headerProperties);
            result = envelope.getResponse();
        } catch (SoapFault soapFault){
            String msgError = soapFault.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        }catch (Exception e){
            String msgError = e.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        }

        if (result != null){
            byte[] response;
            // Decodifica dato base64
            response = Base64.decode(result.toString());
            return response;
        }

        return null;
    }

    /**
     * Uploads one signature captured offline together with its document in a single request. id,
     * account, uri and providerParameter play the same part as in beginSignatureFromArray, while
     * instance and offlineBiometricState carry the captured state.
     */
    public void syncOfflineSignature(String id, String account, String uri, String providerParameter, byte[] document, String instance, byte[] offlineBiometricState)throws MessageException{
        final String NAMESPACE = "http://tempuri.org/";
        final String METHOD_NAME = "SyncOfflineSignature";
        final String SOAP_ACTION = "http://tempuri.org/IBiometricSignatureServiceBasic/SyncOfflineSignature";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        request.addProperty("id", id);
        request.addProperty("account", account);
        request.addProperty("uri", uri);
        request.addProperty("providerParameter", providerParameter);
        request.addProperty("document", new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(document)));
        request.addProperty("instance", instance);
        // The document and the offline state are both encoded to base64 text before the call, so
        // each is held in memory both as bytes and as text while the request is built.
        request.addProperty("offlineBiometricState", new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(offlineBiometricState)));

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.bodyOut = request;

        // Prepara los parámetos http del web-service
        List<HeaderProperty> headerProperties = null;
        if (Configuration.getUserName() != null && Configuration.getPassword() != null){
            // Add a Basic Authorization Header
            String userCredentials = Configuration.getUserName()+":"+Configuration.getPassword();
            String encodedCredentials = "Basic " + Base64.encode(userCredentials.getBytes());
            headerProperties = new ArrayList<HeaderProperty>();
            headerProperties.add(new HeaderProperty("Authorization", encodedCredentials));
        }

        HttpTransportSE androidHttpTransport = new HttpTransportSE(Configuration.getWsUrl());
        androidHttpTransport.debug = true;

        // Llamada al web-service

        try{
            androidHttpTransport.call(SOAP_ACTION, envelope, headerProperties);
            // As in endSignature, reading the response only serves to raise a fault; the reply
            // value is not used.
            envelope.getResponse();
        } catch (SoapFault soapFault){
            String msgError = soapFault.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        } catch (Exception e){
            String msgError = e.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        }
    }

    /**
     * Sends the same request as syncOfflineSignature, but returns the reply decoded from base64
     * into bytes, or null when there is none.
     */
    public byte[] syncOfflineSignatureToArray(String id, String account, String uri, String providerParameter, byte[] document, String instance, byte[] offlineBiometricState)throws MessageException{
        final String NAMESPACE = "http://tempuri.org/";
        final String METHOD_NAME = "SyncOfflineSignatureToArray";
        final String SOAP_ACTION = "http://tempuri.org/IBiometricSignatureServiceBasic/SyncOfflineSignatureToArray";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        request.addProperty("id", id);
        request.addProperty("account", account);
        request.addProperty("uri", uri);
        request.addProperty("providerParameter", providerParameter);
        request.addProperty("document", new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(document)));
        request.addProperty("instance", instance);
        request.addProperty("offlineBiometricState", new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(offlineBiometricState)));

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.bodyOut = request;

        // Prepara los parámetos http del web-service
        List<HeaderProperty> headerProperties = null;
        if (Configuration.getUserName() != null && Configuration.getPassword() != null){
            // Add a Basic Authorization Header
            String userCredentials = Configuration.getUserName()+":"+Configuration.getPassword();
            String encodedCredentials = "Basic " + Base64.encode(userCredentials.getBytes());
            headerProperties = new ArrayList<HeaderProperty>();
            headerProperties.add(new HeaderProperty("Authorization", encodedCredentials));
        }

        HttpTransportSE androidHttpTransport = new HttpTransportSE(Configuration.getWsUrl());
        androidHttpTransport.debug = true;

        // Llamada al web-service
        Object result = null;
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope, headerProperties);
            result = envelope.getResponse();
        } catch (SoapFault soapFault){
            String msgError = soapFault.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        }catch (Exception e){
            String msgError = e.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        }

        if (result != null){
            byte[] response;
            // Decodifica dato base64
            response = Base64.decode(result.toString());
            return response;
        }else
            return null;
    }

    /**
     * Uploads several offline signatures that share one document. Each Vector element is written
     * as an OfflineBiometricSignature item inside an offlineSignatures array.
     */
    public void syncOfflineSignatures(Vector<OfflineBiometricSignature> offlineSignatures, byte[] document)throws MessageException{
        final String NAMESPACE = "http://tempuri.org/";
        final String METHOD_NAME = "SyncOfflineSignatures";
        final String SOAP_ACTION = "http://tempuri.org/IBiometricSignatureServiceBasic/SyncOfflineSignatures";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        // itemInfo names each array element OfflineBiometricSignature and gives its class, and
        // arrayInfo marks the property as a Vector of such items. This is how ksoap2 learns the
        // element name and type to use for the list.
        PropertyInfo itemInfo = new PropertyInfo();
        itemInfo.setType(OfflineBiometricSignature.class);
        itemInfo.setName("OfflineBiometricSignature");
        PropertyInfo arrayInfo = new PropertyInfo();
        arrayInfo.setType(Vector.class);
        arrayInfo.setName("offlineSignatures");
        arrayInfo.setValue(offlineSignatures);
        arrayInfo.setElementType(itemInfo);
        request.addProperty(arrayInfo);
        request.addProperty("document", new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(document)));

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.bodyOut = request;
        // The mapping ties this namespace and element name to the class so ksoap2 writes each item
        // in that namespace. It must stay equal to the namespace set in
        // OfflineBiometricSignature's constructor.
        final String ObjectNamespace = "http://schemas.datacontract.org/2004/07/SealSignBSSFrontend";

        envelope.addMapping(ObjectNamespace, "OfflineBiometricSignature", OfflineBiometricSignature.class);

        // Prepara los parámetos http del web-service
        List<HeaderProperty> headerProperties = null;
        if (Configuration.getUserName() != null && Configuration.getPassword() != null){
            // Add a Basic Authorization Header
            String userCredentials = Configuration.getUserName()+":"+Configuration.getPassword();
            String encodedCredentials = "Basic " + Base64.encode(userCredentials.getBytes());
            headerProperties = new ArrayList<HeaderProperty>();
            headerProperties.add(new HeaderProperty("Authorization", encodedCredentials));
        }

        HttpTransportSE androidHttpTransport = new HttpTransportSE(Configuration.getWsUrl());
        androidHttpTransport.debug = true;

        // Llamada al web-service

        try{
            androidHttpTransport.call(SOAP_ACTION, envelope, headerProperties);
            // The response is read only so that a fault in the reply is thrown; its value is
            // discarded.
            envelope.getResponse();
        } catch (SoapFault soapFault){
            String msgError = soapFault.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        } catch (Exception e){
            String msgError = e.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        }
    }

    /**
     * Batch form of syncOfflineSignatureToArray. It sends the same request as
     * syncOfflineSignatures and returns the reply decoded from base64 into bytes, or null when the
     * service returns nothing.
     */
    public byte[] syncOfflineSignaturesToArray(Vector<OfflineBiometricSignature> offlineSignatures, byte[] document)throws MessageException {
        final String NAMESPACE = "http://tempuri.org/";
        final String METHOD_NAME = "SyncOfflineSignaturesToArray";
        final String SOAP_ACTION = "http://tempuri.org/IBiometricSignatureServiceBasic/SyncOfflineSignaturesToArray";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        PropertyInfo itemInfo = new PropertyInfo();
        itemInfo.setType(OfflineBiometricSignature.class);
        itemInfo.setName("OfflineBiometricSignature");
        PropertyInfo arrayInfo = new PropertyInfo();
        arrayInfo.setType(Vector.class);
        arrayInfo.setName("offlineSignatures");
        arrayInfo.setValue(offlineSignatures);
        arrayInfo.setElementType(itemInfo);
        request.addProperty(arrayInfo);
        request.addProperty("document", new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(document)));

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.bodyOut = request;
        final String ObjectNamespace = "http://schemas.datacontract.org/2004/07/SealSignBSSFrontend";

        envelope.addMapping(ObjectNamespace, "OfflineBiometricSignature", OfflineBiometricSignature.class);

        // Prepara los parámetos http del web-service
        List<HeaderProperty> headerProperties = null;
        if (Configuration.getUserName() != null && Configuration.getPassword() != null){
            // Add a Basic Authorization Header
            String userCredentials = Configuration.getUserName()+":"+Configuration.getPassword();
            String encodedCredentials = "Basic " + Base64.encode(userCredentials.getBytes());
            headerProperties = new ArrayList<HeaderProperty>();
            headerProperties.add(new HeaderProperty("Authorization", encodedCredentials));
        }

        HttpTransportSE androidHttpTransport = new HttpTransportSE(Configuration.getWsUrl());
        androidHttpTransport.debug = true;

        // Llamada al web-service
        Object result = null;
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope, headerProperties);
            result = envelope.getResponse();
        } catch (SoapFault soapFault){
            String msgError = soapFault.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        }catch (Exception e){
            String msgError = e.getMessage();
            Activity_Firma.ultimaExcepcion = new MessageException(msgError);
            throw new MessageException(msgError);
        }

        if (result != null){
            byte[] response;
            // Decodifica dato base64
            response = Base64.decode(result.toString());
            return response;
        }else
            return null;
    }
}
