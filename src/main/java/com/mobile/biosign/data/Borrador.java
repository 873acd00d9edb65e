/*
 * Models a draft PDF awaiting signatures. It can be built from a template, from a SOAP response,
 * or from a local file whose name carries the document type and id. It tracks the total and
 * current signature counts and finds its file on demand, choosing the draft or pdfs folder by
 * isFromServer. convertToOfflineDocument turns the draft into an offline Documento. It first
 * stores the document and one pending signer per signature required by the draft's TipoDocumento,
 * then encrypts and moves the temporary file set by setRutaFicheroTemporal, and only then removes
 * the draft row.
 */
package com.mobile.biosign.data;

import android.content.Context;
import android.util.Log;

import com.mobile.biosign.helpers.AppUtils;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.ValueParser;
import com.mobile.biosign.helpers.database.BorradorTable;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.TipoDocumentoDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.ksoap2.serialization.SoapObject;

public class Borrador {

    /**
     * SOAP property names read by the SoapObject constructor. It calls toString on each
     * getProperty result, so every one of these names is expected in the response.
     */
    private final String RESPONSE_PARAM_ID_INT = "IdInt";
    private final String RESPONSE_PARAM_NOMBRE_ARCHIVO = "NombreArchivo";
    private final String RESPONSE_PARAM_NUM_FIRMAS = "NumFirmas";
    private final String RESPONSE_PARAM_ID_TIPO = "IdTipoDocumento";
    private final String RESPONSE_PARAM_ESTADO = "Estado";
    private final String RESPONSE_PARAM_NUM_FIRMA_ACTUAL = "NumFirmaActual";
    private final String RESPONSE_PARAM_TIPO_DOCUMENTO = "TipoDocumento";
    private final String RESPONSE_PARAM_ID_PLANTILLA_ORIGEN = "IdPlantillaOrigen";

    /**
     * The file is cached once resolved by getFichero or set by setFichero. rutaFicheroTemporal is
     * only read by convertToOfflineDocument, as the source of the PDF it moves.
     */
    private File fichero;
    private String rutaFicheroTemporal;
    private int idInt;
    private String nombreArchivoReal;
    private String nombreArchivoDisplay;
    private int numFirmas;
    private int idTipoDocumento;
    private int estado;
    private int numFirmaActual;
    private String tipoDocumento;
    private int idPlantilla = -1;

    /**
     * Picks the folder used by getFichero and getIsDownloaded. Only the SOAP constructor and
     * setIsFromServer make it true.
     */
    private Boolean isFromServer = false;


    public Borrador() {

    }


    /**
     * Sets only the type and display name. idInt stays 0 and idPlantilla stays -1, and no file is
     * attached.
     */
    public Borrador(Plantilla plantilla) {
        this.idTipoDocumento = Integer.valueOf(plantilla.getIdTipoFirma());
        setNombreArchivoDisplay(plantilla.getFilename());
    }

    public Borrador(int IdInt, String NombreArchivo, String TipoDocumento, String nombreDisplay, int numFirmas,
                    int NumFirmaActual, boolean HaveOffline, int intEstado, String rutaFicheroTemporal) {
    }

    /**
     * Fills the counters, state and template id from the server reply and marks the draft as
     * coming from the server. nombreArchivoReal stays null, so getFichero returns null until a
     * real name or file is set.
     */
    public Borrador(SoapObject object) {
        this.idInt = ValueParser.parseIntOrZero(object.getProperty(RESPONSE_PARAM_ID_INT).toString());
        this.nombreArchivoDisplay = ValueParser.cleanAnyType(object.getProperty(RESPONSE_PARAM_NOMBRE_ARCHIVO).toString());
        this.numFirmas = ValueParser.parseIntOrZero(object.getProperty(RESPONSE_PARAM_NUM_FIRMAS).toString());
        this.idTipoDocumento = ValueParser.parseIntOrZero(object.getProperty(RESPONSE_PARAM_ID_TIPO).toString());
        this.estado = ValueParser.parseIntOrZero(object.getProperty(RESPONSE_PARAM_ESTADO).toString());
        this.numFirmaActual = ValueParser.parseIntOrZero(object.getProperty(RESPONSE_PARAM_NUM_FIRMA_ACTUAL).toString());
        this.tipoDocumento = ValueParser.cleanAnyType(object.getProperty(RESPONSE_PARAM_TIPO_DOCUMENTO).toString());
        this.idPlantilla = ValueParser.parseIntOrZero(object.getProperty(RESPONSE_PARAM_ID_PLANTILLA_ORIGEN).toString());
        this.isFromServer = true;
    }

    /**
     * Linear scan that returns the first draft with a matching idInt, or null when none matches or
     * the list is empty. It logs every comparison on the way.
     */
    public static Borrador getBorradorById(ArrayList<Borrador> list, int id) {
        Borrador value = null;
        Iterator<Borrador> iterator = list.iterator();

        while (iterator.hasNext()) {
            Borrador b = iterator.next();

            Log.d("getBorradorByID", " "
                    + "id " + b.getIdInt()
                    + " id buscado " + id
                    + " son iguales?" + (b.getIdInt()==id));

            if (b.getIdInt() == id) {
                value = b;
                break;
            }
        }
        return value;
    }

    /**
     * idInt is the text between the last underscore and ".pdf". idTipoDocumento is the
     * third-from-last underscore segment. Both are taken after a trailing "_d.pdf" is turned into
     * ".pdf". Example: a_7_5_123.pdf gives idInt 123 and type 7. Too few underscores or non-digit
     * segments throw.
     */
    public Borrador(String nombreArchivo, File fichero) {
        idInt = -1;

        // The id is cut from the full path and the type from the bare name below. With "_d.pdf"
        // normalised first, x_7_5_123_d.pdf and x_7_5_123.pdf give the same idInt 123.
        String pathFichero = fichero.getAbsolutePath().replace("_d.pdf", ".pdf");
        String idIntTipoDoc = pathFichero.substring(pathFichero.lastIndexOf("_") + 1, pathFichero.lastIndexOf(".pdf"));
        idInt = Integer.valueOf(idIntTipoDoc);

        this.nombreArchivoReal = fichero.getName();

        numFirmas = 0;
        idTipoDocumento = -1;


        String aux = fichero.getName().replace("_d.pdf", ".pdf");

        // The segment just before the id, 5 in a_7_5_123.pdf, is skipped. The type is the one
        // before it.
        String aux2 = aux.substring(0, aux.lastIndexOf("_"));
        String aux3 = aux2.substring(0, aux2.lastIndexOf("_"));
        String aux4 = aux3.substring(aux3.lastIndexOf("_") + 1, aux3.length());
        idTipoDocumento = Integer.valueOf(aux4);
        // Must run after idInt and idTipoDocumento are set, because makeDisplayName appends both.
        this.nombreArchivoDisplay = makeDisplayName();

        // Locally built drafts start with estado 12, no counted signatures and an empty
        // tipoDocumento.
        estado = 12;
        numFirmaActual = 0;
        tipoDocumento = "";

        this.fichero = fichero;

    }

    /**
     * Takes the id and type as given instead of parsing the name. The display name stays null, so
     * getNombreArchivoDisplay falls back to the real file name.
     */
    public Borrador(String nombreArchivo, File fichero, int id, int idTipoDocumento) {

        this.idInt = id;
        this.nombreArchivoReal = fichero.getName();
        numFirmas = 0;
        this.idTipoDocumento = idTipoDocumento;
        estado = 12;
        numFirmaActual = 0;
        tipoDocumento = "";

        this.fichero = fichero;

    }


    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The current timestamp serves as both the offline document id and its PDF name, e.g. 1700000
     * becomes 1700000.pdf. The returned id is the same value whether or not the save succeeds;
     * when it fails, no document with that id is stored.
     */
    public int convertToOfflineDocument(String titulo, String descripcion, String destinatario, Context context) {

        int offlineId = AppUtils.getTimestamp();
        GeneralData general = GeneralData.getGeneralDataFromBD(context);

        // Computed before the save so that the catch below can roll back by offlineId alone.
        String destinationFilePath = FilesManager.getCompanyPdfPath(general, String.valueOf(offlineId));

        Documento documentoOffline = new Documento();

        documentoOffline.setIdInt(offlineId);
        documentoOffline.setTitulo1(titulo);
        documentoOffline.setTitulo2(descripcion);
        documentoOffline.setMailDestino(destinatario);
        documentoOffline.setFileRealName(offlineId + ".pdf");
        documentoOffline.setFileDisplayName(getNombreArchivoDisplay());
        documentoOffline.setNumFirmas(getNumFirmas());
        documentoOffline.setIdTipoDocumento(getIdTipoDocumento());
        documentoOffline.setEstado(Documento.ESTADO_PENDIENTE_FIRMA);
        documentoOffline.setNumFirmaActual(0);
        documentoOffline.setFlujoFirma(Documento.FlujoFirma.SECUENCIAL);
        documentoOffline.setTipoDocumento("saas2");
        documentoOffline.setGeneradoOffline(true);

        //Generate the document signers
        TipoDocumento tipo = TipoDocumentoDao.findTipoDocumento(getIdTipoDocumento(), context);
        int numFirmas = tipo.getNumFirmas();
        // Replaces the draft's count set above with the document type's count. The signer loop
        // uses this value.
        documentoOffline.setNumFirmas(numFirmas);

        UserData user = new Preferencias().getStoredUserData(context);
        ArrayList<TipoFirma> tiposFirmas = tipo.getTiposFirma();
        ArrayList<FirmaPendiente> firmas = new ArrayList<FirmaPendiente>();


        // Both flags go to saveDocumentos. requiredEnvio also sets every signer's omitible flag,
        // which is false here.
        boolean requiredEnvio = false;
        boolean requiredSubida = false;

        // Builds one biometric signer per required signature, all for the stored user, with orden
        // counting from 1. Example: numFirmas 2 gives orden 1 and 2 with the texts of
        // tiposFirmas[0] and [1]. tiposFirmas needs at least numFirmas entries, or get(i) throws.
        for (int i = 0; i < numFirmas; i++) {
            FirmaPendiente f = new FirmaPendiente();
            f.setLoginUsuario(user.getUser());
            f.setOrden((i + 1));
            f.setIdDoc(offlineId);
            f.setLiteralFirma(tiposFirmas.get(i).getTexto());
            f.setModoFirma(FirmaPendiente.ModoFirma.BIOMETRICA);
            f.setOmitible(requiredEnvio);
            firmas.add(f);
        }

        documentoOffline.setListaFirmasPendientes(firmas);


        ArrayList<Documento> documentos = new ArrayList<Documento>();
        documentos.add(documentoOffline);

        //We save the document in the DB

        if (DocumentoDb.saveDocumentos(context, general, documentos, requiredEnvio, requiredSubida)) {
            // Runs only after the database save succeeds. A failure to encrypt or move the PDF
            // (a failed move throws too) removes the saved document again, so no document is left
            // without its PDF, and the file and draft row stay in place.
            try {
                // A null temporary path makes new File throw NullPointerException. The catch then
                // deletes the saved document.
                File original = new File(getRutaFicheroTemporal());
                File encripted = FilesManager.encryptFile(original.getAbsolutePath(), general, offlineId);
                if (!encripted.renameTo(new File(destinationFilePath))) throw new Exception(destinationFilePath);

                //elimino local

                original.delete();

                //elimino el borrador de la bd
                BorradorTable.deleteBorrador(context, getIdInt());
            } catch (Exception e) {
                e.getMessage();
                DocumentoDb.deleteDocumento(context, offlineId);
            }
        }
        return offlineId;

    }

    /**
     * True whenever the counter differs from the total. Example: 1 of 2 gives true, and 2 of 2
     * gives false.
     */
    public boolean faltanFirmas() {
        return !(numFirmaActual == numFirmas);
    }

    public int getContadorFirmas() {
        return numFirmaActual;
    }

    public int getEstado() {
        return estado;
    }

    /**
     * Returns the cached file if there is one. Otherwise it builds the file from nombreArchivoReal
     * and caches it, and it returns null when neither is set. Server drafts are taken from the
     * draft folder without an existence check. Local drafts must exist in the pdfs folder, or this
     * throws.
     */
    public File getFichero(Context context, GeneralData generalData) throws Exception {

        if (fichero != null) {
            return fichero;
        } else if (nombreArchivoReal != null) {

            File auxF = null;

            if (isFromServer) {
                auxF = new File(FilesManager.getDraftFilePath(generalData, nombreArchivoReal));

            } else {
                auxF = new File(FilesManager.getPdfsFilePath(generalData, nombreArchivoReal));

                    /*si no esta el fichero lo elimino de la bd*/
                if (!auxF.exists())
                {
                    // Removes the draft row before throwing, so a draft whose file is gone no
                    // longer shows up.
                    BorradorTable.deleteBorrador(context, getIdInt());
                    throw  new Exception();

                }
            }


            setFichero(auxF);

            return auxF;

        }

        return null;
    }

    public int getIdInt() {
        return idInt;
    }

    public int getIdPlantilla() {
        return idPlantilla;
    }

    public int getIdTipoDocumento() {
        return idTipoDocumento;
    }

    public Boolean getIsDownloaded(GeneralData generalData) {
        Boolean isDownloaded = false;

        try {

            // Strips every ".pdf" before building the path, so a_7_123.pdf becomes a_7_123. Any
            // exception, including a null nombreArchivoReal, yields false.
            String filePath = this.isFromServer ? FilesManager.getDraftPdfPath(generalData, nombreArchivoReal.replace(".pdf", "")) : FilesManager.getPdfFilePath(generalData, nombreArchivoReal.replace(".pdf", ""));
            isDownloaded = FilesManager.ensureFileExists(filePath, generalData);

        } catch (Exception ex) {
            isDownloaded = false;
        }
        return isDownloaded;
    }

    public Boolean getIsFromServer() {
        return isFromServer;
    }

    public String getNombreArchivoDisplay() {

        if (nombreArchivoDisplay != null) {
            return nombreArchivoDisplay;
        } else {
            return nombreArchivoReal;
        }
    }

    public String getNombreArchivoReal() {
        return nombreArchivoReal;
    }

    public int getNumFirmaActual() {
        return numFirmaActual;
    }

    public int getNumFirmas() {
        return numFirmas;
    }

    /**
     * One-based position of the next signature: numFirmaActual 0 gives 1.
     */
    public int getPosicionFirmaActual() {
        return numFirmaActual + 1;
    }

    public String getTipoDocumento() {
        return tipoDocumento;
    }

    public String getUri() {
        return "saas1:\\\\";
    }

    public String getRutaFicheroTemporal() {
        return rutaFicheroTemporal;
    }


    /**
     * Increments with no upper bound, so the counter can pass numFirmas.
     */
    public void setContadorFirmasNext() {

        numFirmaActual++;
    }

    public void setEstado(int i) {
        this.estado = i;
    }

    /**
     * Also replaces nombreArchivoReal with the file's name, which later path lookups use.
     */
    public void setFichero(File fichero) {
        this.fichero = fichero;
        this.nombreArchivoReal = fichero.getName();

    }

    public void setIdInt(int id) {
        this.idInt = id;
    }

    public void setIdPlantilla(int id) {
        this.idPlantilla = id;
    }

    public void setIdTipoDocumento(int id) {
        this.idTipoDocumento = id;
    }

    public void setIsFromServer(Boolean value) {
        isFromServer = value;
    }

    public void setNombreArchivoDisplay(String name) {
        this.nombreArchivoDisplay = name;
    }

    public void setNombreArchivoReal(String name) {

        nombreArchivoReal = name;
    }

    public void setNumFirmaActual(int num) {

        numFirmaActual = num;
    }

    public void setNumFirmas(int num) {

        numFirmas = num;
    }

    public void setRutaFicheroTemporal(String rutaFicheroTemporal) {

        this.rutaFicheroTemporal = rutaFicheroTemporal;
    }

    public void setTipoDocumento(String tipo) {

        tipoDocumento = tipo;
    }

    /**
     * Returns the display name field directly, so the result is null when it was never set.
     * getNombreArchivoDisplay falls back to the real name instead.
     */
    @Override
    public String toString() {
        return nombreArchivoDisplay;
    }


    public static int getIdFromFileName(File file)
    {
        // The id is the text between the last underscore and ".pdf". Example: a_7_123.pdf gives
        // 123, and 123.pdf with no underscore also gives 123. A name without ".pdf" throws
        // StringIndexOutOfBoundsException. The catch only rethrows NumberFormatException
        // unchanged.
        int IdDocumento = -1;
        try {
           String fileName = file.getName();
            //get IdDoc from filename is [name]_[tipoDocumento]_[IdDoc].pdf
           String aux2 = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.length());
            String aux3 = aux2.substring(0, aux2.lastIndexOf(".pdf"));
           IdDocumento =  Integer.valueOf(aux3);
        } catch (NumberFormatException nfe) {
            throw  nfe;
        }
        return IdDocumento;
    }


    public static int getIdFromFileName(String fileName)
    {
        // Same rule as the File overload, applied to a plain string. Because only the last
        // underscore is used, a full path works as well.
        int IdDocumento = -1;
        try {
            //get IdDoc from filename is [name]_[tipoDocumento]_[IdDoc].pdf
            String aux2 = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.length());
            String aux3 = aux2.substring(0, aux2.lastIndexOf(".pdf"));
            IdDocumento =  Integer.valueOf(aux3);
        } catch (NumberFormatException nfe) {
            throw  nfe;
        }
        return IdDocumento;
    }


    /**
     * Si el nombre del fichero no sigue la especificación [name]_[tipoDocumento]_[IdDoc].pdf se producen problemas
     */
    public static int getIdTipoDocumento(File file)
    {
        // Takes the second-to-last underscore segment: a_7_123.pdf gives 7. The File constructor
        // takes the third-from-last, so for a_7_5_123.pdf this returns 5 where the constructor
        // stores 7.
        int idTipoDocumento = -1;
        String fileName = file.getName();
        try
        {

           String aux2 = fileName.substring(0, fileName.lastIndexOf("_"));
            String aux3 = aux2.substring(aux2.lastIndexOf("_") + 1, aux2.length());
            idTipoDocumento = Integer.valueOf(aux3);

        }
        catch (NumberFormatException nfe)
        {
            throw nfe;
        }

        return idTipoDocumento;
    }


    //le añado al nombre del archivo (sin extensión) el tipo y el id
    private String makeDisplayName() {
        // Example: real name a_7_5_123.pdf with type 7 and id 123 gives a_7_5_123_7_123. A "_d"
        // suffix stays in, giving a_7_5_123_d_7_123.
        return nombreArchivoReal.substring(0, nombreArchivoReal.lastIndexOf('.')) + "_" + idTipoDocumento + "_" + idInt;
    }


}
