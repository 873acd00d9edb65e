/*
 * Extends a pending signature with the data needed to complete a biometric signature later without
 * a connection: document id, account, provider, parameter, instance and the captured biometric
 * state. Instances are built from stored values or from a FirmaPendiente, and
 * getOfflineBiometricSignature or getOfflineBiometricState turn them into the SDK's
 * OfflineBiometricSignature.
 */
package com.mobile.biosign.data;

import es.dorrodor.sealsignbssfrontend.OfflineBiometricSignature;

import org.kobjects.base64.Base64;

public class FirmaBiometricaOffline extends FirmaPendiente {
	private String id;
	private String account;
	private String uri;
	private String providerParameter;
	private String instance;
	private byte[] offlineBiometricState;
	
	public FirmaBiometricaOffline(){
		super();
	}
	
	/**
	 * modoFirma is passed to the parent constructor, which indexes ModoFirma.values(): 0 gives
	 * BIOMETRICA, 1 ELECTRONICA, and any other value throws. The provider argument is stored as
	 * uri, and literalFirma keeps its empty default.
	 */
	public FirmaBiometricaOffline(int doc, int orden, int usr, Boolean omit, String login, String cn, int modoFirma, String docId, String account, String provider, 
			String providerParameter, String instance, byte[] biometricState){
		super(doc, orden, usr, omit, login, cn, modoFirma);
		this.id = docId;
		this.account = account;
		this.uri = provider;
		this.providerParameter = providerParameter;
        this.instance = instance;
		this.offlineBiometricState = biometricState;
	}
	
	/**
	 * Copies every pending-signature field including literalFirma; the offline fields stay null
	 * until setOfflineBiometricSignature fills them.
	 */
	public FirmaBiometricaOffline(FirmaPendiente firma){
		super();
		this.setIdDoc(firma.getIdDoc());
		this.setOrden(firma.getOrden());
		this.setIdUsuario(firma.getIdUsuario());
		this.setOmitible(firma.getOmitible());
		this.setLoginUsuario(firma.getLoginUsuario());
		this.setNombreCertificado(firma.getNombreCertificado());
		this.setModoFirma(firma.getModoFirma());
        this.setLiteralFirma(firma.getLiteralFirma());
	}
	
	public String getAccount() {
		return account;
	}

	
	public String getId() {
		return id;
	}

	public String getInstance() {
		return instance;
	}
	
	/**
	 * Builds a new SDK object from the stored fields; getOfflineBiometricState(String) does the
	 * same but takes the state from the Base64 argument instead, leaving this object unchanged.
	 */
	public OfflineBiometricSignature getOfflineBiometricSignature(){
		OfflineBiometricSignature signature = new OfflineBiometricSignature();
		signature.setId(this.getId());
		signature.setAccount(this.getAccount());
		signature.setUri(this.getUri());
		signature.setProviderParameter(this.getProviderParameter());
		signature.setInstance(this.getInstance());
		signature.setOfflineBiometricState(this.getOfflineBiometricState());
		return signature;
	}

	public OfflineBiometricSignature getOfflineBiometricState(String b64biometricState){
		OfflineBiometricSignature signature = new OfflineBiometricSignature();
		signature.setId(this.getId());
		signature.setAccount(this.getAccount());
		signature.setUri(this.getUri());
		signature.setProviderParameter(this.getProviderParameter());
		signature.setInstance(this.getInstance());
		signature.setOfflineBiometricState(Base64.decode(b64biometricState));
		return signature;
	}
	
	public byte[] getOfflineBiometricState() {
		return offlineBiometricState;
	}
	
	public String getProviderParameter() {
		return providerParameter;
	}

	public String getUri() {
		return uri;
	}
	
	public void setAccount(String account) {
		this.account = account;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setInstance(String instance) {
		this.instance = instance;
	}
	
	public void setOfflineBiometricSignature(String docId, String account, String provider, String providerParameter, String instance, byte[] biometricState){
		this.setId(docId);
		this.setAccount(account);
		this.setUri(provider);
		this.setProviderParameter(providerParameter);
		this.setInstance(instance);
		this.setOfflineBiometricState(biometricState);
	}
	
	public void setOfflineBiometricState(byte[] offlineBiometricState) {
		this.offlineBiometricState = offlineBiometricState;
	}
	
	public void setProviderParameter(String providerParameter) {
		this.providerParameter = providerParameter;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
	
}
