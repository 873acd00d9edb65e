package com.mobile.biosign.data;

import com.mobile.biosign.helpers.ValueParser;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * Objeto que almacena datos relativos a un tipo de documento 
 */

public class TipoDocumento {
	
	private String idTipoDocumento;
	private String nombreTipoDocumento;
	private int numFirmas;
	private FirmaPendiente.ModoFirma modoFirma;
	ArrayList<TipoFirma> tiposFirma = null; 
	
	/**
	 * These are property names in the SOAP response, so they must match the server's field names
	 * exactly.
	 */
	public final String RESPONSE_PARAM_ID_TIPO = "IdTipoDocumento";
	public final String RESPONSE_PARAM_NOMBRE = "NombreTipoDocumento";
	public final String RESPONSE_PARAM_NUM_FIRMAS = "NumFirmas";
	public final String RESPONSE_PARAM_TIPOS_FIRMA = "SignDetails";
    public final String RESPONSE_PARAM_MODO_FIRMA = "ModoFirma";
    public final String RESPONSE_PARAM_FLUJO_FIRMA = "FlujoFirma";


	/**
	 * Constructor de TipoDocumento.
	 * @param idTipoDocumento Identificador del tipo de documento.
	 * @param nombreTipoDocumento Nombre del tipo de documento.
	 * @param numFirmas Número de firmas que lleva el documento.
	 * @param modoFirmaOrdinal Código numérico indicador del modo de firma.
	 * @param tiposFirma Listado de tipos de firma. 
	 */
	public TipoDocumento(int idTipoDocumento, String nombreTipoDocumento, int numFirmas, int modoFirmaOrdinal, ArrayList<TipoFirma> tiposFirma) {
		// The id is kept as a String. TipoFirma.getTextoByPosicion parses it back with
		// Integer.valueOf.
		this.idTipoDocumento = String.valueOf(idTipoDocumento);
		this.nombreTipoDocumento = nombreTipoDocumento;
		this.numFirmas = numFirmas;
		// modoFirmaOrdinal indexes ModoFirma.values(), so it depends on the enum's declaration
		// order. A value outside its range throws ArrayIndexOutOfBoundsException.
		this.modoFirma = FirmaPendiente.ModoFirma.values()[modoFirmaOrdinal];
		this.tiposFirma = tiposFirma;
	}
	
	/**
	 * Constructor de TipoDocumento para poder cargarlo desde un objeto Soap.
	 * @param tipoDocumentoSoap El tipo de documento en objeto Soap.
	 */
	public TipoDocumento(SoapObject tipoDocumentoSoap) {
		this.idTipoDocumento = (tipoDocumentoSoap.getProperty(RESPONSE_PARAM_ID_TIPO)).toString();
		this.nombreTipoDocumento = (tipoDocumentoSoap.getProperty(RESPONSE_PARAM_NOMBRE)).toString();
		// A non-numeric NumFirmas throws NumberFormatException out of the constructor.
		this.numFirmas = Integer.valueOf((tipoDocumentoSoap.getProperty(RESPONSE_PARAM_NUM_FIRMAS)).toString());

        // ModoFirma is optional. If it is missing or cannot be read it stays 0, which becomes
        // BIOMETRICA.
        int modoFirmaServer = 0;
        try {
            String modoFirmaTmp = tipoDocumentoSoap.getProperty(RESPONSE_PARAM_MODO_FIRMA).toString();
            modoFirmaServer = ValueParser.parseIntOrZero(modoFirmaTmp);
        } catch(Exception e) {
            modoFirmaServer = 0;
        }
        // Only the exact value 1 gives ELECTRONICA. Any other number, such as 2, is treated as
        // BIOMETRICA. Unlike the other constructor, this is not an ordinal.
        this.modoFirma = (modoFirmaServer == 1) ? FirmaPendiente.ModoFirma.ELECTRONICA : FirmaPendiente.ModoFirma.BIOMETRICA;

        // Children are added in response order, so index i here is the position that
        // getTextoByPosicion looks up.
        this.tiposFirma = new ArrayList<TipoFirma>();
        SoapObject tiposFirmaSoap = (SoapObject)tipoDocumentoSoap.getProperty(this.RESPONSE_PARAM_TIPOS_FIRMA);
		for (int i=0; i<tiposFirmaSoap.getPropertyCount(); i++) {
			// Each SignDetails child must itself be a SoapObject, or the cast throws.
			SoapObject tipoFirmaSoap = (SoapObject)tiposFirmaSoap.getProperty(i);
			TipoFirma tipoFirma = new TipoFirma(tipoFirmaSoap);
			tiposFirma.add(tipoFirma);
		}
	}
	
    /**
     * Obtiene el identificador del tipo de documento.
     * @return El identificador del tipo de documento.
     */		
	public String getIdTipoDocumento() {
		return idTipoDocumento;
	}
	
	/**
     * Obtiene el modo de firma.
     * @return El modo de firma.
     */	
	public FirmaPendiente.ModoFirma getModoFirma() {
		return modoFirma;
	}

	/**
     * Obtiene el nombre del tipo de documento.
     * @return El nombre.
     */	
	public String getNombreTipoDocumento() {
		return nombreTipoDocumento;
	}

	/**
     * Obtiene el número de firmas que lleva el documento de este tipo.
     * @return El número de firmas.
     */	
	public int getNumFirmas() {
		return numFirmas;
	}
	
	/**
     * Obtiene el listado de tipos de firma del documento de este tipo.
     * @return El listado de tipos de firma.
     */	
	public ArrayList<TipoFirma> getTiposFirma() {
		return tiposFirma;
	}
	
	/**
     * Establece el identificador del tipo de documento.
     * @param idTipoDocumento Identificador del tipo de documento.
     */	
	public void setIdTipoDocumento(String idTipoDocumento) {
		this.idTipoDocumento = idTipoDocumento;
	}
	
	/**
     * Establece el modo de firma.
     * @param modoFirma El modo de firma.
     */	
	public void setModoFirma(FirmaPendiente.ModoFirma modoFirma) {
		this.modoFirma = modoFirma;
	}
	
	/**
     * Establece el nombre del tipo de documento.
     * @param nombreTipoDocumento El nombre tipo de documento.
     */	
	public void setNombreTipoDocumento(String nombreTipoDocumento) {
		this.nombreTipoDocumento = nombreTipoDocumento;
	}
	
	/**
     * Establece el número de firmas de este tipo de documento.
     * @param numFirmas El número de firmas.
     */	
	public void setNumFirmas(int numFirmas) {
		this.numFirmas = numFirmas;
	}
	
	/**
     * Establece el listado de las firmas de este tipo de dcoumento.
     * @param tiposFirma El listado de tipos de firma.
     */	
	public void setTiposFirma(ArrayList<TipoFirma> tiposFirma) {
		this.tiposFirma = tiposFirma;
	}
	
}
