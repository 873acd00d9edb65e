package com.mobile.biosign.data;

import android.app.Activity;
import android.util.Log;

import com.mobile.biosign.Activity_Listado;
import com.mobile.biosign.R;
import com.mobile.biosign.helpers.AppUtils;
import com.mobile.biosign.helpers.DialogHelper;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.PdfFiller;
import com.mobile.biosign.helpers.database.BorradorTable;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.crypto.NoSuchPaddingException;

/**
 * Plantilla de documento (tabla plantillas, elemento de GetPlantillas). El fichero descargado se
 * guarda en el directorio Templates de la empresa con su filename.
 */
public class Plantilla {

    private String id;
    private String nombre;
    private String filename;
    private String idTipoFirma;
    /**
     * Fecha de la última actualización en el servidor, en milisegundos.
     */
    private long fechaAct;

    /**
     * @param fechaAct Fecha del servidor: milisegundos, o una fecha xsd:dateTime
     *                 (yyyy-MM-ddTHH:mm:ss); si no se entiende queda 0.
     */
    public Plantilla(String id, String nombre, String filename, String idTipoFirma, String fechaAct) {
        this(id, nombre, filename, idTipoFirma, parseFecha(fechaAct));
    }

    public Plantilla(String id, String nombre, String filename, String idTipoFirma, long fechaAct) {
        this.id = id;
        this.nombre = nombre;
        this.filename = filename;
        this.idTipoFirma = idTipoFirma;
        this.fechaAct = fechaAct;
    }

    private static long parseFecha(String fecha) {
        try {
            return Long.parseLong(fecha);
        } catch (NumberFormatException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(fecha).getTime();
            } catch (Exception ex) {
                return 0;
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getFilename() {
        return filename;
    }

    public String getIdTipoFirma() {
        return idTipoFirma;
    }

    public long getFechaAct() {
        return fechaAct;
    }

    /**
     * La fecha como texto numérico, para la columna fechaact.
     */
    public String getSFechaAct() {
        return String.valueOf(fechaAct);
    }

    public File getFile(GeneralData generalData) {
        return new File(FilesManager.getTemplatesDirPath(generalData) + filename);
    }

    public boolean isDescargada(GeneralData generalData) {
        return getFile(generalData).exists();
    }

    /**
     * Crea un borrador local a partir de la plantilla descargada, lo guarda y lo abre para
     * editarlo como el botón de editar de la lista de borradores.
     */
    public void copyPlantilla(Activity_Listado activity, GeneralData generalData) {
        try {
            Borrador borrador = makeBorradorFromTemplateWithValues(activity, generalData, null);
            new BorradorTable().insertBorrador(activity, borrador, generalData);
            activity.decryptDraftToHandler(borrador, Activity_Listado.listHandler, 10);
        } catch (Exception e) {
            Log.e("Plantilla", "copyPlantilla: " + e.getMessage());
            DialogHelper.showMessage(activity.getString(R.string.error_abrir_pdf), false, activity);
        }
    }

    /**
     * Copia la plantilla en un borrador local, rellena sus campos con los valores dados (sin
     * valores no rellena nada) y lo cifra con el id del borrador, que es la clave con la que se
     * descifra después. El id es un timestamp, para no coincidir con otros borradores locales.
     */
    public Borrador makeBorradorFromTemplateWithValues(Activity activity, GeneralData generalData, HashMap<String, String> values)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        String ruta = FilesManager.exportTemplate(this, generalData);
        if (values != null) {
            new PdfFiller().fillPdf(ruta, values, activity);
        }
        Borrador borrador = new Borrador(this);
        borrador.setIdInt(AppUtils.getTimestamp());
        borrador.setIdPlantilla(Integer.parseInt(id));
        borrador.setFichero(FilesManager.encryptFile(ruta, generalData, borrador.getIdInt()));
        return borrador;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
