package com.mobile.biosign.data;

import android.util.Log;

import com.mobile.biosign.helpers.ValueParser;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * Objeto que almacena datos relativo a un tipo de firma.
 */

public class TipoFirma {
	
	/**
	 * Codes are this prefix followed by the position, e.g. position 3 gives "f3".
	 */
	private static String PREFIJO = "f";
	private String codigo;
	private String texto;
	
	public final String RESPONSE_PARAM_CODIGO = "Codigo";
	public final String RESPONSE_PARAM_TEXTO = "Texto";
	public final String RESPONSE_PARAM_ID_USUARIO = "Usuario";
	
	/**
	 * Constructor de TipoFirma.
	 * @param codigo Código del tipo de firma.
	 * @param texto Texto mostrado del tipo de firma.
	 */
	public TipoFirma(String codigo, String texto) {
		this.codigo = codigo;
		this.texto = texto;
	}

	/**
	 * Constructor de TipoFirma para poder cargarlo desde un objeto Soap.
	 * @param tipoFirmaSoap Tipo de firma del documento en objeto Soap.
	 */
	public TipoFirma(SoapObject tipoFirmaSoap) {

		String codTmp = (tipoFirmaSoap.getProperty(RESPONSE_PARAM_CODIGO)).toString();
		this.codigo = ValueParser.cleanAnyType(codTmp);
		
		String textoTmp = (tipoFirmaSoap.getProperty(RESPONSE_PARAM_TEXTO)).toString();
		this.texto = ValueParser.cleanAnyType(textoTmp);
	}
	
	/**
	 * Obtiene el código del tipo de firma según su posición.
	 * @param posicion La posición.
	 * @return El código del tipo de firma.
	 */ 
	public static String getCodigoByPosicion(int posicion) {
		return PREFIJO+String.valueOf(posicion);
	}
	
	/**
	 * Obtiene el código del tipo de firma según su posición actual dentro del flujo de firma.
	 * @param documento El documento pendiente de firmar.
	 * @return El código del tipo de firma.
	 */ 
	public static String getCodigoByPosicion(Documento documento) {
		// Same format, using the document's current signature position.
		return PREFIJO+String.valueOf(documento.getPosicionFirmaActual());
	}
	
	/**
	 * Obtiene el texto descriptivo del tipo de firma segun la posición dentro del listado correspondiente al tipo de documento al que pertenece.
	 * @param tiposDoc El listado de todos los tipos de documentos.
	 * @param documento El documento pendiente de firmar. 
	 * @param posicion La posición.
	 * @return El texto descriptivo del tipo de firma.
	 */
	public static String getTextoByPosicion(ArrayList<TipoDocumento> tiposDoc, Documento documento, int posicion) {
		// Stays "" when no document type matches or the lookup fails.
		String texto = "";
		int idTipoDoc = documento.getIdTipoDocumento();
		try {
			// There is no break, so if several types share the id the last match wins. An
			// exception stops the loop but keeps any text already found.
			for (TipoDocumento tipoDocumento: tiposDoc) {
				//Tipo de documento coincidente: tomamos el texto de la firma en la posición indicada.
				if (Integer.valueOf(tipoDocumento.getIdTipoDocumento()) == idTipoDoc) {
					texto = tipoDocumento.getTiposFirma().get(posicion).getTexto();
				}
			}
		} catch (Exception e) {
			//Id de tipo de documento no numérico,
			//o bien no hay tipo de firma en la posición indicada.
			Log.i("ERROR", "Error obteniendo texto firma "+posicion);
		}
		
		return texto;
	}
	
	/**
	 * Obtiene el código de tipo de firma
	 * @return El código del tipo de firma
	 */
	public String getCodigo() {
		return this.codigo;
	}
	
	/**
	 * Obtiene el texto descriptivo del tipo de firma.
	 * @return El texto descriptivo del tipo de firma.
	 */
	public String getTexto() {
		return this.texto;
	}
	
	/**
	 * Establece el código del tipo de firma.
	 * @param codigo El código del tipo de firma.
	 */
	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	
	/**
	 * Establece el texto descriptivo del tipo de firma.
	 * @param texto El texto del tipo de firma.
	 */
	public void setTexto(String texto) {
		this.texto = texto;
	}
}
