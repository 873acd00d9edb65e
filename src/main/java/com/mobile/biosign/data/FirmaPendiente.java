/*
 * Describes one signature still to be made on a document: its order, signer, whether it can be
 * skipped, certificate name, label and whether it is biometric or electronic. It is built from
 * stored values or from one SOAP entry of a document's Firmas list, where an unknown scenario
 * makes construction throw so the caller can drop that entry.
 */
package com.mobile.biosign.data;

import com.mobile.biosign.helpers.ValueParser;

import lombok.SneakyThrows;

import org.ksoap2.serialization.SoapObject;

/**Clase que contiene y permite acceder a las firmas pendientes de realizar en un documento.
 * La clase se puede instanciar a partir de un SoapObject pasado como argumento del constructor.
 * */


public class FirmaPendiente {

	/**
	 * The int constructor maps by ordinal, so 0 is BIOMETRICA and 1 is ELECTRONICA; reordering
	 * these values changes that mapping.
	 */
	public static enum ModoFirma
	{
	    BIOMETRICA,
	    ELECTRONICA
	}
	/**
	 * Values of fidescenario accepted by the SoapObject constructor: 1 becomes BIOMETRICA and 4
	 * ELECTRONICA.
	 */
	private static final int SERVIDOR_FIRMA_ELECTRONICA = 4;
	private static final int SERVIDOR_FIRMA_BIOMETRICA = 1;

	private static final String RESPONSE_PARAM_ID_DOC = "fiddocumento";
	private static final String RESPONSE_PARAM_ORDEN = "fidorden";
	private static final String RESPONSE_PARAM_ID_USUARIO = "fidusuario";
	private static final String RESPONSE_PARAM_OMITIBLE = "omitible";
	private static final String RESPONSE_PARAM_LOGIN_USUARIO = "loginUsuario";
	private static final String RESPONSE_PARAM_NOMBRE_CERTIFICADO = "nombreCertificado";
	private static final String RESPONSE_PARAM_ESCENARIO = "fidescenario";
	private static final String RESPONSE_PARAM_LITERAL_FIRMA = "literalFirma";
	

    /**
     * Defaults of -1 and empty strings remain only for the no-argument constructor; modoFirma is
     * null there until set.
     */
    private int idDoc = -1;
    private int orden = -1;
    private int idUsuario = -1; 
    private Boolean omitible = false;    
    private String loginUsuario = "";
    private String nombreCertificado = "";
    private ModoFirma modoFirma; 
    private String literalFirma = "";
    
    public FirmaPendiente()
    {}
    
    public FirmaPendiente(int idDoc, int orden, int idUsuario, Boolean omitible, String login, String cn, int modoFirma){
    	this.idDoc = idDoc;
        this.orden = orden;
        this.idUsuario = idUsuario;
        this.omitible = omitible;
        this.loginUsuario = login;
        this.nombreCertificado = cn;
        this.modoFirma = ModoFirma.values()[modoFirma];
    }

    /**
     * SneakyThrows lets the checked exception below leave the constructor without a throws clause,
     * so any fidescenario other than 1 or 4, or a missing one, fails the whole object; e.g. 4
     * gives ELECTRONICA and 2 throws.
     */
    @SneakyThrows
    public FirmaPendiente(SoapObject obj)
    {
    	String idDoc = obj.getProperty(RESPONSE_PARAM_ID_DOC).toString();
    	String orden = obj.getProperty(RESPONSE_PARAM_ORDEN).toString();
    	String idUsuario = obj.getProperty(RESPONSE_PARAM_ID_USUARIO).toString();
		String omitible = obj.getProperty(RESPONSE_PARAM_OMITIBLE).toString();
		String loginUsuario = obj.getProperty(RESPONSE_PARAM_LOGIN_USUARIO).toString();
		String nombreCertificado = obj.getProperty(RESPONSE_PARAM_NOMBRE_CERTIFICADO).toString();

		this.idDoc = ValueParser.parseIntOrZero(idDoc);
        this.orden = ValueParser.parseIntOrZero(orden);
        this.idUsuario = ValueParser.parseIntOrZero(idUsuario);
        this.omitible = ValueParser.isTrue(omitible);
        this.loginUsuario = ValueParser.cleanAnyType(loginUsuario);
        this.nombreCertificado = ValueParser.cleanAnyType(nombreCertificado);
        
        idUsuario = obj.getProperty(RESPONSE_PARAM_ID_USUARIO).toString();
        this.idUsuario = ValueParser.parseIntOrZero(idUsuario);
        
        // Un escenario desconocido hace fallar la creación de la firma
        try
        {
            int escenario = ValueParser.parseIntOrZero(obj.getProperty(RESPONSE_PARAM_ESCENARIO).toString());
            if (escenario == FirmaPendiente.SERVIDOR_FIRMA_BIOMETRICA)
                this.modoFirma = ModoFirma.BIOMETRICA;
            else if (escenario == FirmaPendiente.SERVIDOR_FIRMA_ELECTRONICA)
                this.modoFirma = ModoFirma.ELECTRONICA;
            else
                throw new Exception();
        }
        catch(Exception e)
        {
            throw e;
        }
        // literalFirma is optional: a missing property, an exception or a null cleaned value all
        // leave it as an empty string.
        try
        {
            this.literalFirma = ValueParser.cleanAnyType(obj.getProperty(RESPONSE_PARAM_LITERAL_FIRMA).toString());
            if (this.literalFirma == null)
                this.literalFirma = "";
        }
        catch(Exception e)
        {
        	this.literalFirma = "";
        }
    }
  
    public int getIdDoc() {
        return idDoc;
    }
    public int getIdUsuario() {
    	return idUsuario;
    }  
    
    public String getLiteralFirma() { return literalFirma; }
    
    public String getLoginUsuario() { return loginUsuario; }

    public ModoFirma getModoFirma() { return modoFirma; }
    
    public String getNombreCertificado() { return nombreCertificado; }
    
    public Boolean getOmitible() {
        return omitible;
    }
            
    public int getOrden() {
        return orden;
    }
        
    public void setIdDoc(int idDoc){
    	this.idDoc = idDoc;
    }
    
    public void setIdUsuario(int idUsuario) {
		this.idUsuario = idUsuario;
	}
    
    public void setLiteralFirma(String lit) { this.literalFirma = lit; }
    
    public void setLoginUsuario(String loginUsuario) {
		this.loginUsuario = loginUsuario;
	}

    public void setModoFirma(ModoFirma modoFirma) { this.modoFirma = modoFirma; }
    
    public void setNombreCertificado(String nombreCertificado) {
		this.nombreCertificado = nombreCertificado;
	}
	
    public void setOmitible(Boolean omitible) {
		this.omitible = omitible;
	}
    
    public void setOrden(int orden) {
		this.orden = orden;
	}
}
