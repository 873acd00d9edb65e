/*
 * Client for the five operations of a biometric signature SOAP service. Each method builds a
 * request object in the tempuri.org namespace and wraps it in a SOAP 1.1 envelope set up for a
 * .NET endpoint. It adds a Basic Authorization header when both a user name and a password are
 * stored in Configuration, posts to the Configuration URL with its own SOAPAction, and converts
 * the reply. The interactive flow is beginSignature followed by endSignature with the instance and
 * state it returned; syncOfflineSignature and syncOfflineSignatures submit signatures captured
 * offline in one call. The class keeps no state between calls.
 */
package es.dorrodor.sealsignbssservice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.kobjects.base64.Base64;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public final class IBiometricSignatureServiceBasic 
{

	/**
	 * Sends the document and signature settings and returns the BeginSignature reply as a
	 * BiometricSignatureBeginResponseBasic, whose instance and biometric state are the inputs
	 * endSignature expects.
	 */
	public BiometricSignatureBeginResponseBasic beginSignature(String signatureProfile, String biometricSignatureType,
			String id, String account, String biometricOptions, BiometricSignatureParameters biometricParameters,
			String options, SignatureParameters parameters, byte[] detachedSignature, byte[] signingDocument ) throws IOException, XmlPullParserException
	{
		final SoapObject req = new SoapObject("http://tempuri.org/", "BeginSignature");
      // Properties are written in this order; strings are added even when null, while the two
      // parameter objects and detachedSignature are left out entirely when null.
      req.addProperty("signatureProfile", signatureProfile);
      req.addProperty("biometricSignatureType", biometricSignatureType);
      req.addProperty("id", id);
      req.addProperty("account", account);
      req.addProperty("biometricOptions", biometricOptions);
      if(biometricParameters!=null)
		{
			req.addProperty("biometricParameters", biometricParameters);
		}
      req.addProperty("options", options);
      if(parameters!=null)
		{
			req.addProperty("parameters", parameters);
		}
      if(detachedSignature!=null){
	       final SoapPrimitive detachedSignature_sp = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(detachedSignature));
	      req.addProperty("detachedSignature", detachedSignature_sp);
      }
      // signingDocument has no null check, so unlike detachedSignature it is always encoded and
      // sent as a base64 element.
      final SoapPrimitive signingDocument_sp = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(signingDocument));
      req.addProperty("signingDocument", signingDocument_sp);
      
		// SOAP 1.1. dotNet adapts the serialization to a .NET
		// endpoint, and implicitTypes leaves out the xsi:type attributes.
		final SoapSerializationEnvelope env = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
      env.dotNet = true;
      env.implicitTypes = true;
      env.bodyOut = req;

        // The list stays null, and no Authorization header is sent, unless both credentials are
        // set. With user u and password p the header value is "Basic " followed by the base64 of
        // "u:p", built from the bytes in the platform default charset.
        List list = null;
        if (Configuration.getUserName() != null && Configuration.getPassword() != null) {
            list = new ArrayList();
            final HeaderProperty property = new HeaderProperty("Authorization",
                    "Basic " +
                            org.kobjects.base64.Base64.encode((Configuration.getUserName()+":"+Configuration.getPassword()).getBytes()));
            list.add(property);
        }
      // A new transport is made for each call from the current URL, so a later setConfiguration
      // takes effect on the next request; debug keeps the raw request and response text on the
      // transport.
      final HttpTransportSE ht = new HttpTransportSE( Configuration.getWsUrl() );
      ht.debug = true;
      // The SOAPAction names the interface and the operation, matching the operation name given to
      // the request object above.
      ht.call("http://tempuri.org/IBiometricSignatureServiceBasic/BeginSignature", env, list);

      // The reply body must be a complex object whose properties are copied by position, so
      // property 0 must be the biometric state and property 1 the instance. Missing properties
      // leave their fields null, and any beyond index 1 are ignored by setProperty.
      final SoapObject resp = (SoapObject)env.getResponse();
      final int resp_size = resp.getPropertyCount();
      
      final BiometricSignatureBeginResponseBasic result = new BiometricSignatureBeginResponseBasic();

      for (int i = 0; i < resp_size; i++) {
          result.setProperty(i, resp.getProperty(i));
      }
		return result;
	}

   /**
    * Completes the flow started by beginSignature by sending back the instance and biometric state
    * it returned, and yields the decoded base64 reply.
    */
   public byte[] endSignature(String instance, byte[] biometricState) throws IOException, XmlPullParserException
   {
      final SoapObject req = new SoapObject( "http://tempuri.org/", "EndSignature" );
      req.addProperty("instance", instance);
      final SoapPrimitive biometricState_sp = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(biometricState));
      req.addProperty("biometricState", biometricState_sp);
      
      final SoapSerializationEnvelope env = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
      env.dotNet = true;
      env.implicitTypes = true;
      env.bodyOut = req;

        List list = null;
        if (Configuration.getUserName() != null && Configuration.getPassword() != null) {
            list = new ArrayList();
            final HeaderProperty property = new HeaderProperty("Authorization",
                    "Basic " +
                            org.kobjects.base64.Base64.encode((Configuration.getUserName()+":"+Configuration.getPassword()).getBytes()));
            list.add(property);
        }
      final HttpTransportSE ht = new HttpTransportSE( Configuration.getWsUrl() );
      ht.debug = true;
      ht.call( "http://tempuri.org/IBiometricSignatureServiceBasic/EndSignature", env, list );

      final SoapPrimitive resp = (SoapPrimitive)env.getResponse();
      // A missing reply gives null rather than an empty array, so callers must check for it.
      if(resp!=null)
         return Base64.decode(resp.toString());
      else
         return null;
   }
 
   /**
    * Sends the same fields as beginSignature plus an instance and the state captured offline, in
    * one request that returns the decoded result directly without an endSignature call.
    */
   public byte[] syncOfflineSignature(String signatureProfile, String biometricSignatureType, 
		   							String id, String account, String biometricOptions,
		   							BiometricSignatureParameters biometricParameters,
		   							String options, SignatureParameters parameters, byte[] detachedSignature, byte[] signingDocument,
		   							String instance, byte[] offlineBiometricState) throws IOException, XmlPullParserException
   {
      final SoapObject req = new SoapObject( "http://tempuri.org/", "SyncOfflineSignature" );
      req.addProperty("signatureProfile", signatureProfile);
      req.addProperty("biometricSignatureType", biometricSignatureType);
      req.addProperty("id", id);
      req.addProperty("account", account);
      req.addProperty("biometricOptions", biometricOptions);
      if(biometricParameters!=null)
		{
			req.addProperty("biometricParameters", biometricParameters);
		}
      req.addProperty("options", options);
      if(parameters!=null)
		{
			req.addProperty("parameters", parameters);
		}
	  if(detachedSignature!=null){
	      final SoapPrimitive detachedSignature_sp = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(detachedSignature));
	      req.addProperty("detachedSignature", detachedSignature_sp);
	  }
      final SoapPrimitive signingDocument_sp = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(signingDocument));
      req.addProperty("signingDocument", signingDocument_sp);
      // instance is added even when null, but offlineBiometricState, like signingDocument, is
      // encoded without a null check and must be given.
      req.addProperty("instance", instance);
      final SoapPrimitive offlineBiometricState_sp = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(offlineBiometricState));
      req.addProperty("offlineBiometricState", offlineBiometricState_sp);
      
      final SoapSerializationEnvelope env = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
      env.dotNet = true;
      env.implicitTypes = true;
      env.bodyOut = req;

        List list = null;
        if (Configuration.getUserName() != null && Configuration.getPassword() != null) {
            list = new ArrayList();
            final HeaderProperty property = new HeaderProperty("Authorization",
                    "Basic " +
                            org.kobjects.base64.Base64.encode((Configuration.getUserName()+":"+Configuration.getPassword()).getBytes()));
            list.add(property);
        }
      final HttpTransportSE ht = new HttpTransportSE( Configuration.getWsUrl() );
      ht.debug = true;
      ht.call( "http://tempuri.org/IBiometricSignatureServiceBasic/SyncOfflineSignature", env, list );

      // The reply is expected as a single base64 primitive, unlike the complex reply of
      // beginSignature.
      final SoapPrimitive resp = (SoapPrimitive)env.getResponse();
      if(resp!=null)
         return Base64.decode(resp.toString());
      else
         return null;
   }
   
   /**
    * Submits several offline signatures under one profile and document, and returns the decoded
    * base64 reply or null.
    */
   public byte[] syncOfflineSignatures(String signatureProfile, Vector<OfflineBiometricSignature> offlineSignatures, byte[] detachedSignature, byte[] signingDocument) throws IOException, XmlPullParserException
   {
	      final SoapObject req = new SoapObject( "http://tempuri.org/", "SyncOfflineSignatures" );
	      req.addProperty("signatureProfile", signatureProfile);
	      // pInfoAUX describes a single list item, so the Vector is written as an
	      // offlineSignatures element holding one OfflineBiometricSignature element per entry.
	      PropertyInfo pInfoAUX = new PropertyInfo();
	   	  pInfoAUX.setType(OfflineBiometricSignature.class);
	   	  pInfoAUX.setName("OfflineBiometricSignature");
	      PropertyInfo pInfo = new PropertyInfo();
	      pInfo.setType(Vector.class);
	      pInfo.setName("offlineSignatures");
	      pInfo.setValue(offlineSignatures);
	      pInfo.setElementType(pInfoAUX);
	      req.addProperty(pInfo);
	      if(detachedSignature!=null){
		      final SoapPrimitive detachedSignature_sp = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(detachedSignature));
		      req.addProperty("detachedSignature", detachedSignature_sp);
	      }
	      final SoapPrimitive signingDocument_sp = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(signingDocument));
	      req.addProperty("signingDocument", signingDocument_sp);
	      final SoapSerializationEnvelope env = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
	      env.dotNet = true;
	      env.implicitTypes = true;
	      env.bodyOut = req;
	      // Registers the classes with their data-contract names and namespaces so the nested
	      // objects inside the list are written under these names. The image parameters use the
	      // SealSignBSSTypes namespace, and the other two use SealSignBSSService.
	      env.addMapping("http://schemas.datacontract.org/2004/07/SealSignBSSService", "OfflineBiometricSignature",OfflineBiometricSignature.class);
	      env.addMapping("http://schemas.datacontract.org/2004/07/SealSignBSSService", "BiometricSignatureParameters",BiometricSignatureParameters.class);
	      env.addMapping("http://schemas.datacontract.org/2004/07/SealSignBSSTypes", "BiometricImageParameters",BiometricImageParameters.class);
          List list = null;
          if (Configuration.getUserName() != null && Configuration.getPassword() != null) {
              list = new ArrayList();
              final HeaderProperty property = new HeaderProperty("Authorization",
                      "Basic " +
                              org.kobjects.base64.Base64.encode((Configuration.getUserName()+":"+Configuration.getPassword()).getBytes()));
              list.add(property);
          }
	      final HttpTransportSE ht = new HttpTransportSE( Configuration.getWsUrl() );
	      ht.debug = true;
	      ht.call( "http://tempuri.org/IBiometricSignatureServiceBasic/SyncOfflineSignatures", env, list );

	      final SoapPrimitive resp = (SoapPrimitive)env.getResponse();
	      if(resp!=null)
	         return Base64.decode(resp.toString());
	      else
	         return null;
   }

   /**
    * Asks the service to check a signature against its biometric state and document. It returns
    * nothing, so success means only that the call and the reply parsing finished without an
    * exception.
    */
   public void verify(String signatureProfile, String biometricSignatureType, 
      String id, String account, String biometricOptions, 
      byte[] biometricState, byte[] detachedSignature,
      byte[] document ) throws IOException, XmlPullParserException
   {
	  final SoapObject req = new SoapObject("http://tempuri.org/", "Verify");
      req.addProperty("signatureProfile", signatureProfile);
      req.addProperty("biometricSignatureType", biometricSignatureType);
      req.addProperty("id", id);
      req.addProperty("account", account);
      req.addProperty("biometricOptions", biometricOptions);
      // biometricState and document are always encoded and sent, while detachedSignature is left
      // out when null.
      final SoapPrimitive biometricState_sp = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(biometricState));
      req.addProperty("biometricState", biometricState_sp);
      if(detachedSignature!=null){
	      final SoapPrimitive detachedSignature_sp = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(detachedSignature));
	      req.addProperty("detachedSignature", detachedSignature_sp);
      }
      final SoapPrimitive document_sp = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(document));
      req.addProperty("document", document_sp);
      
      final SoapSerializationEnvelope env = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
      env.dotNet = true;
      env.implicitTypes = true;
      env.bodyOut = req;

        List list = null;
        if (Configuration.getUserName() != null && Configuration.getPassword() != null) {
            list = new ArrayList();
            final HeaderProperty property = new HeaderProperty("Authorization",
                    "Basic " +
                            org.kobjects.base64.Base64.encode((Configuration.getUserName()+":"+Configuration.getPassword()).getBytes()));
            list.add(property);
        }
      final HttpTransportSE ht = new HttpTransportSE( Configuration.getWsUrl() );
      ht.debug = true;
      ht.call("http://tempuri.org/IBiometricSignatureServiceBasic/Verify", env, list);

      final SoapObject resp = (SoapObject)env.getResponse();
   }
  
}
