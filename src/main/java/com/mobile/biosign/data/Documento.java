/*
 * Holds one document to be signed, built from a SOAP response or filled through setters, and
 * answers questions about its signing progress. The counters numFirmaActual and numFirmas drive
 * faltanFirmas and getIsFirmado, and give the next signing order (numFirmaActual + 1) that
 * canBeSignedOffline and puedeFirmarElUsuarioActual look up in PendingSignatureStore. Pending and
 * offline signatures are read from the local stores at call time, not kept on the object.
 * increaseContadorFirmasDocAndRefresh writes the incremented counter back through DocumentoDb and
 * returns a reloaded copy. getAccount and getProvider build pipe-separated strings from the user's
 * preferences and this document's id.
 */
package com.mobile.biosign.data;

import android.content.Context;
import android.util.Log;

import com.mobile.biosign.AppState;
import com.mobile.biosign.MasterActivity;
import com.mobile.biosign.R;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.ValueParser;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.FirmaOfflineDb;
import com.mobile.biosign.helpers.database.PendingSignatureStore;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class Documento {
	
	/**
	 * Values of estado as received in the Estado property; isFirmado and getIsFirmado compare
	 * against ESTADO_FIRMADO.
	 */
	public static int ESTADO_PENDIENTE_FIRMA = 2;
	public static int ESTADO_FIRMADO_PARCIAL = 5;
	public static int ESTADO_FIRMADO = 6;
	
	/**
	 * Property names read by the SoapObject constructor; the first nine are read without a guard,
	 * while FlujoFirma and Firmas are each read inside a try and fall back when absent.
	 */
	private final static String RESPONSE_PARAM_ID_INT = "IdInt";
	private final static String RESPONSE_PARAM_TITULO_1 = "Titulo1";
	private final static String RESPONSE_PARAM_TITULO_2 = "Titulo2";
	private final static String RESPONSE_PARAM_NOMBRE_ARCHIVO = "NombreArchivo";
	private final static String RESPONSE_PARAM_NUM_FIRMAS = "NumFirmas";
	private final static String RESPONSE_PARAM_ID_TIPO = "IdTipoDocumento";
	private final static String RESPONSE_PARAM_ESTADO = "Estado";
	private final static String RESPONSE_PARAM_NUM_FIRMA_ACTUAL = "NumFirmaActual";
	private final static String RESPONSE_PARAM_TIPO_DOCUMENTO = "TipoDocumento";
	private final static String RESPONSE_PARAM_FLUJO_FIRMA = "FlujoFirma";
	private final static String RESPONSE_PARAM_FIRMAS_PENDIENTES = "Firmas";
	
	
    /**
     * SECUENCIAL is chosen when FlujoFirma parses to 0 or is absent, any other number gives
     * ALEATORIA; only SECUENCIAL documents pass the offline check, and the two flows search
     * pending signatures differently in puedeFirmarElUsuarioActual.
     */
    public enum FlujoFirma
    {
        SECUENCIAL,
        ALEATORIA
    }
    
    private String fileDisplayName;
    private String fileRealName;
    private int idInt;
    private String tipoDocumento;
    private String titulo1;
    private String titulo2;
    private int numFirmas;
    private int numFirmaActual;
    private int idTipoDocumento;
    private int estado;
    private String idExterno;
    private String mailDestino;
    private Boolean generadoOffline;
    
    private Boolean tieneFirmasOnline;
    
    private FlujoFirma flujoFirma;
    
    /**
     * Filled from the Firmas property; getListaFirmasPendientes hands out this same list object,
     * so changes made through it change the document.
     */
    ArrayList<FirmaPendiente> listaFirmasPendientes = new ArrayList<>();
    ArrayList<FirmaBiometricaOffline> listaFirmasOffline = new ArrayList<>();
    
	public Documento()
	{
		super();
	}
	
    /**
     * Linear search returning the first document with a matching idInt, or null when none matches,
     * including for an empty list.
     */
    public static Documento getDocumentoById(ArrayList<Documento> documentos, int idInt)
    {
        for (Documento documento : documentos)
        {
            if (documento.getIdInt() == idInt)
                return documento;
        }
        return null;
    }
    
    /**
     * Indica si es posible firmar el documento sin conexión.<br>
     * Se han de cumplir las condiciones:<br>
     * - El flujo de firma ser secuencial<br>
     * - No se ha firmado con certificados online<br>
     * - Esta que toca firmar biométricamente
     * @param context
     * @return <b>null</b> si es posible firmar offline el documento<br>
     *  el mensaje de error si no es posible firmar offline el documento<br>
     */
    public String canBeSignedOffline(Context context) {
        String msg;
    	FlujoFirma flujo = this.getFlujoFirma();
    	// The offline permission from GeneralData is checked first, so when it is off the answer
    	// is offline_no_permitido whatever the document's state.
    	if(GeneralData.getGeneralDataFromBD(context).getPermiteOffline()){
    		if(!this.faltanFirmas()) {
                msg = context.getString(R.string.no_hay_firmas_pendientes_error);
                return msg;
            }
            else if(this.getTipoDocumento().equals("saas1") || this.getTipoDocumento().equals("ss1")){
                return null;
            }else{
    			if(flujo == FlujoFirma.SECUENCIAL){
    				if(!this.tieneFirmasOnline){
    					// The next signature is the one at order done count plus one, e.g.
    					// numFirmaActual 2 asks for order 3; the query uses the id of
    					// AppState.selectedDocumento.
    					int fidOrden = this.getContadorFirmas() + 1;
    					ArrayList<FirmaPendiente> firmasPendientes =
    						PendingSignatureStore.getPendingSignaturesByOrden(context, AppState.selectedDocumento.getIdInt(), fidOrden, null);
                        // Only the first signature found at that order decides: BIOMETRICA allows
                        // offline signing, another mode gives the biometric-only message, and none
                        // found gives the no-pending message.
                        if (firmasPendientes.size() > 0) {
                            if (firmasPendientes.get(0).getModoFirma() == FirmaPendiente.ModoFirma.BIOMETRICA) {
                                msg = null;
                            } else
                                msg = context.getString(R.string.error_no_disponible_offline_solo_bio);
                        } else {
                            msg = context.getString(R.string.no_hay_firmas_pendientes_error);
                        }
                    } else
                        msg = context.getString(R.string.error_no_disponible_offline_tiene_firmas_online);
    			} else
                    msg = context.getString(R.string.error_no_disponible_offline_solo_secuencial);
    		}
    	} else
            msg = context.getString(R.string.offline_no_permitido);
        return msg;
    }
    
    /** 
     * @return true si quedan firmas pendientes
     * **/
    public boolean faltanFirmas(){
    	// True whenever the done count differs from the total; with numFirmas 3, a count of 3
    	// gives false and 2 gives true.
    	if(this.numFirmaActual == this.numFirmas)
    		return false;
    	else
    		return true;
    }
	
    /**Obtiene el account que será usado para firmar con la unidad SC o con el servidor del certificado a partir de los datos del documento y sus firmas pendientes*/
    public String getAccount(GeneralData GD, Preferencias p, FirmaPendiente firma)
    {
    	String account;
    	// Fields are joined with a pipe, and a given signature appends its order; code C, login u,
    	// encrypted pass p, document 7 and order 2 give C|u|p|7|2, or C|u|p|7 when firma is null.
    	if ( firma == null )		// Se usa la firma por defecto
    		account = p.getCodigo()+"|"+ p.getLogin()+"|"+p.getEncryptedPass()+"|"+this.getIdInt();
    	else      
    		account = p.getCodigo()+"|"+ p.getLogin()+"|"+p.getEncryptedPass()+"|"+this.getIdInt()+"|"+firma.getOrden();
    	
		Log.i("Global", "account: documento "+this.getIdInt());
    	return account;
    }
    
    /**
     * Obtiene contador de firmas.
     * @return el numero de firmas realizadas
     */
    public int getContadorFirmas()
    {
    	return this.numFirmaActual;
    }
    public int getEstado()
    {
    	return estado;
    }
    public String getFileDisplayName() {
		return fileDisplayName;
	}
	/**
	 * Devuelve la ruta correspondiente al fichero del documento.
	 * @return ruta del documento
	 */
    public String getFilePath(GeneralData GD){
    	return FilesManager.getCompanyDirPath(GD, this.fileRealName);
    }
	public String getFileRealName() {
		return fileRealName;
	}
	
	public FlujoFirma getFlujoFirma() {
		return flujoFirma;
	}
	
    public Boolean getGeneradoOffline() {
		return generadoOffline;
	}
	public String getIdExterno() {
		return idExterno;
	}
	public int getIdInt() {
		return idInt;
	}
	public int getIdTipoDocumento() {
		return idTipoDocumento;
	}
	public Boolean getIsDownloaded(GeneralData GD){
		String fileName = this.getFileRealName();
		// The .pdf suffix is removed before asking FilesManager for the company PDF path; any
		// exception on the way, including a null fileRealName, makes the document count as not
		// downloaded.
		try{
			String dirPath = FilesManager.getCompanyPdfPath(GD,fileName.replace(
					".pdf", ""));
			return FilesManager.ensureFileExists(dirPath, GD);
			
		}catch (Exception e){
			return false;
		}		
	}
	
	/**
	 * Indica si el documento actual se encuentra en estado firmado o si ya se han realizado todas sus firmas
	 * @return <b>true</b> si esta firmado, <b>false</b> en caso contrario
	 */
	public Boolean getIsFirmado(Context context)
	{
		// Either signal is enough: estado equals ESTADO_FIRMADO, or the done count has reached the
		// total; estado 5 with 3 of 3 done returns true here while isFirmado returns false.
		Boolean firmadoByState = this.estado == com.mobile.biosign.data.Documento.ESTADO_FIRMADO;

		Boolean firmadoByFirmas = (this.getNumFirmaActual(context) == this.numFirmas);
		return (firmadoByState || firmadoByFirmas);
	}
	
	public ArrayList<FirmaBiometricaOffline> getListaFirmasOffline(Context context) {
		return FirmaOfflineDb.getFirmasByDoc(context, this.idInt);
	}
	
	public ArrayList<FirmaPendiente> getListaFirmasPendientes() {
		return listaFirmasPendientes;
	}
	public String getMailDestino() {
		return mailDestino;
	}
	
	/**Obtiene el número de firmas realizadas en el documento (empieza en cero)*/
	public int getNumFirmaActual(Context context) {
		return this.numFirmaActual;
	}
	
	public int getNumFirmas() {
		return numFirmas;
	}
	
	/**Obtiene la posición de la firma a partir del número de firmas actual*/
	public int getPosicionFirmaActual() {
		// One-based position of the next signature; with 2 done this returns 3, the order the
		// offline and current-user checks query.
		return numFirmaActual+1;
	}
	
	/**Obtiene el proveedor para realizar la firma usando la unidad SC o el servidor del certificado a partir de los datos del documento y sus firmas pendientes*/
	public String getProvider(GeneralData GD, Preferencias p, FirmaPendiente firma)
	{
		String provider;
		// Same layout as getAccount plus the language: without firma the fourth field is the
		// TipoFirma code for this document, with firma it is f and the order, e.g. C|u|p|f2|7|es.
		if ( firma == null )		// Se usa la firma por defecto
			provider = p.getCodigo()+"|"+ p.getLogin()+"|"+p.getEncryptedPass()+"|"+TipoFirma.getCodigoByPosicion(this)+"|"+this.getIdInt()+"|"+p.getIdioma();
		else
			provider = p.getCodigo()+"|"+ p.getLogin()+"|"+p.getEncryptedPass()+"|f"+firma.getOrden()+"|"+this.getIdInt()+"|"+p.getIdioma();
	
		Log.i("Global", "getProvider: documento "+this.getIdInt());
		return provider;
	}
    public Boolean getTieneFirmasOnline() {
		return tieneFirmasOnline;
	}
	public String getTipoDocumento() {
		return tipoDocumento;
	}
	public String getTitulo1() {
		return titulo1;
	}
	public String getTitulo2() {
		return titulo2;
	}

	public String getUri()
	{
		// The literal yields two backslashes, so tipoDocumento abc gives abc:\\ and a null type
		// gives null:\\.
		return this.tipoDocumento+":\\\\";
	}
	

	/**
	 * The counter is incremented before the save so the stored row gets the new count; the result
	 * is taken from the reloaded list via getDocumentoById and is null if that list lacks this id.
	 */
	public Documento increaseContadorFirmasDocAndRefresh() 
	{
		this.setContadorFirmasNext();
		
		ArrayList<Documento> arrDoc = new ArrayList<>();
		arrDoc.add(this);
		GeneralData generalData = GeneralData.getGeneralDataFromBD(MasterActivity.instance);
		DocumentoDb.saveDocumentos(MasterActivity.instance, generalData, arrDoc, false, false);
		ArrayList<Documento> nuevosDocumentos = DocumentoDb.getAllDocumentos(MasterActivity.instance);
		
		return getDocumentoById(nuevosDocumentos, this.getIdInt());

	}


    	
	/**
	 * These four helpers pair the file check with isFirmado, which looks only at estado, so a
	 * completed counter with another estado counts as pending; each call goes to the file system.
	 */
	public boolean isDownloadedAndFirmado(GeneralData GD)
	{
		return  this.getIsDownloaded(GD) && this.isFirmado();
	}
	
	public boolean isDownloadedAndPendiente(GeneralData GD)
	{
		return  this.getIsDownloaded(GD) && !this.isFirmado();
	}
	
	
	public boolean isFirmado()
	{
		 return this.estado == Documento.ESTADO_FIRMADO;
	}
	
	public boolean isNotDownloadedAndFirmado(GeneralData GD)
	{
		return  !this.getIsDownloaded(GD) && this.isFirmado();
	}
	
	public boolean isNotDownloadedAndPendiente(GeneralData GD)
	{
		return !this.getIsDownloaded(GD) && !this.isFirmado();
	}
	
	
	/**
	 * For ALEATORIA any pending signature of the document counts; otherwise only one at order
	 * numFirmaActual + 1 counts.
	 */
	public boolean puedeFirmarElUsuarioActual(Context c){
		ArrayList<FirmaPendiente> firmasPendientes = new ArrayList<>();
		Boolean haySiguienteFirma = false;
		int fidOrden = 0;
		if (this.getFlujoFirma() == FlujoFirma.ALEATORIA) {
			firmasPendientes = PendingSignatureStore.getPendingSignatures(c, this.idInt);
			 if(firmasPendientes == null || firmasPendientes.size()== 0)
				 haySiguienteFirma = false;
			 else
				 haySiguienteFirma = true;
		}else{
			try{
				FirmaPendiente f;
				fidOrden = this.getNumFirmaActual(c) + 1;
				firmasPendientes = PendingSignatureStore.getPendingSignaturesByOrden(c, this.idInt, fidOrden, null);
				// An empty result makes get(0) throw, which the empty catch turns into false; e.g.
				// 1 done and nothing stored at order 2 returns false.
				f = firmasPendientes.get(0);
				if(f != null)
					haySiguienteFirma = true;
			}catch(Exception e){}
		}
		return haySiguienteFirma;
	}
	
	public void setContadorFirmasNext()
	{
		this.numFirmaActual++;
	}
    public void setEstado(int estado) {
		this.estado = estado;
	}
	public void setFileDisplayName(String fileDisplayName) {
		this.fileDisplayName = fileDisplayName;
	}
	public void setFileRealName(String fileRealName) {
		this.fileRealName = fileRealName;
	}
	public void setFlujoFirma(FlujoFirma flujoFirma) {
		this.flujoFirma = flujoFirma;
	}
	public void setGeneradoOffline(Boolean generadoOffline) {
		this.generadoOffline = generadoOffline;
	}
	public void setIdExterno(String idExterno) {
		// Null is stored as an empty string.
		this.idExterno = (idExterno == null)? "" : idExterno;
	}
	public void setIdInt(int idInt) {
		this.idInt = idInt;
	}
	public void setIdTipoDocumento(int idTipoDocumento) {
		this.idTipoDocumento = idTipoDocumento;
	}
	
	public void setListaFirmasPendientes(ArrayList<FirmaPendiente> firmas){
		this.listaFirmasPendientes = firmas;
	}
	public void setMailDestino(String mailDestino) {
		this.mailDestino = mailDestino;
	}
	
	public void setNumFirmaActual(int numFirmasActual) {
		this.numFirmaActual = numFirmasActual;
	}
	public void setNumFirmas(int numFirmas) {
		this.numFirmas = numFirmas;
	}
    
	public void setTieneFirmasOnline(Boolean tieneFirmasOnline) {
		this.tieneFirmasOnline = tieneFirmasOnline;
	}
	
	public void setTipoDocumento(String tipoDocumento) {
		this.tipoDocumento = tipoDocumento;
	}
    public void setTitulo1(String titulo1) {
		this.titulo1 = titulo1;
	}
	public void setTitulo2(String titulo2) {
		this.titulo2 = titulo2;
	}
	/**
	 * Numbers go through ValueParser.parseIntOrZero and strings through cleanAnyType; an exception
	 * while reading the nine required properties leaves the constructor. NombreArchivo fills only
	 * fileDisplayName, so fileRealName and the other fields not read here keep their defaults.
	 */
	public Documento(SoapObject obj){
		String idInt = obj.getProperty(RESPONSE_PARAM_ID_INT).toString();
		String titulo1 = obj.getProperty(RESPONSE_PARAM_TITULO_1).toString();
		String titulo2 = obj.getProperty(RESPONSE_PARAM_TITULO_2).toString();
		String nombreArchivo = obj.getProperty(RESPONSE_PARAM_NOMBRE_ARCHIVO).toString();
		String numFirmas = obj.getProperty(RESPONSE_PARAM_NUM_FIRMAS).toString();
		String idTipoDoc = obj.getProperty(RESPONSE_PARAM_ID_TIPO).toString();
		String estado = obj.getProperty(RESPONSE_PARAM_ESTADO).toString();
		String numFirmaActual = obj.getProperty(RESPONSE_PARAM_NUM_FIRMA_ACTUAL).toString();
		String tipoDocumento = obj.getProperty(RESPONSE_PARAM_TIPO_DOCUMENTO).toString();
		
		
		
		this.idInt = ValueParser.parseIntOrZero(idInt);
		this.titulo1 = ValueParser.cleanAnyType(titulo1);
		this.titulo2 = ValueParser.cleanAnyType(titulo2);
		this.fileDisplayName = ValueParser.cleanAnyType(nombreArchivo);
		this.numFirmas = ValueParser.parseIntOrZero(numFirmas);
		this.idTipoDocumento = ValueParser.parseIntOrZero(idTipoDoc);
		this.estado = ValueParser.parseIntOrZero(estado);
		this.numFirmaActual = ValueParser.parseIntOrZero(numFirmaActual);
		this.tipoDocumento = ValueParser.cleanAnyType(tipoDocumento);
		try{
			String flujoFirma =  obj.getProperty(RESPONSE_PARAM_FLUJO_FIRMA).toString();
			this.flujoFirma = (ValueParser.parseIntOrZero(flujoFirma) == 0) ? FlujoFirma.SECUENCIAL : FlujoFirma.ALEATORIA;
		}catch(Exception e){
			// Si no viene flujo de firma será secuencial
			this.flujoFirma = FlujoFirma.SECUENCIAL;
		}
		
		
		ArrayList<FirmaPendiente> listaFirmasPendientes = new ArrayList<>();
		try{
			// Read inside the try, so a missing Firmas or a non-SoapObject value is logged below
			// and the initial empty list remains.
			SoapObject firmas = (SoapObject) obj.getProperty(RESPONSE_PARAM_FIRMAS_PENDIENTES);
			if (firmas != null){
				// Each entry is parsed on its own, so one that throws, such as one with an unknown
				// fidescenario, is logged and skipped and the list can end shorter than
				// getPropertyCount.
				for (int i = 0; i < firmas.getPropertyCount(); i++) {
					try{
						FirmaPendiente firma = new FirmaPendiente((SoapObject)firmas.getProperty(i));
						listaFirmasPendientes.add(firma);				
					}catch (Exception e) {
						Log.e("Documento", "No se puede procesar la firma" + e.getMessage());
						} 
					
				}
				// Replaced only when Firmas is present, even if every entry failed and the list is
				// empty.
				this.setListaFirmasPendientes(listaFirmasPendientes);
			}else {
				Log.i("Documento", "Recibido documento sin firmas pendientes!");
			}
		}catch(Exception e){
			Log.i("Documento", "NO SE ENCUENTRAN FIRMAS PENDIENTES!");
		}
	}

	public boolean tieneFirmasOffline(Context context) {
		// Queries FirmaOfflineDb on each call; null or empty means no offline signatures.
		ArrayList<FirmaBiometricaOffline> firmas = FirmaOfflineDb.getFirmasByDoc(context, this.idInt);
		return firmas != null && !firmas.isEmpty();
	}

	@Override
	public String toString() {
		return this.fileDisplayName + " " + this.titulo1 + " " + this.titulo2;
	}
}
