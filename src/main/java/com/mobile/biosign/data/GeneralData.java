package com.mobile.biosign.data;

import android.content.Context;
import android.util.Base64;

import com.mobile.biosign.helpers.database.GeneralDataDb;
import com.mobile.biosign.sync.CompanyDataResponse;

/**
 * Datos generales de la empresa: la única fila de la tabla datos_empresa, que llega con
 * GetGeneralDataV2.
 */
public class GeneralData {

    private int idEmpresa = -1;
    private String nombre;
    private String titulo1;
    private String titulo2;
    private Boolean tienePlantillas = false;
    private Boolean tieneLocalizacion = false;
    private String colorCorporativo;
    private byte[] imagenLogo;
    private Boolean permiteOffline = false;

    /**
     * Datos vacíos, con idEmpresa -1.
     */
    private GeneralData() {
    }

    /**
     * Toma los datos de la respuesta del servidor; Other1 es el id de la empresa.
     */
    public GeneralData(CompanyDataResponse response) {
        this.idEmpresa = response.getCompanyId();
        this.nombre = response.getName();
        this.titulo1 = response.getTitle1();
        this.titulo2 = response.getTitle2();
        this.tienePlantillas = response.getHasTemplates();
        this.tieneLocalizacion = response.getHasLocation();
        this.colorCorporativo = response.getCorporateColor();
        this.imagenLogo = response.getLogoImage();
        this.permiteOffline = response.getAllowsOffline();
    }

    /**
     * @param imagenlogo El logo en Base64, como se guarda en la base de datos.
     */
    public GeneralData(int idempresa, String nombre, String titulo1, String titulo2, Boolean tieneplantillas,
                       Boolean tienelocalizacion, String colorcorporativo, String imagenlogo, Boolean permiteOffline) {
        this.idEmpresa = idempresa;
        this.nombre = nombre;
        this.titulo1 = titulo1;
        this.titulo2 = titulo2;
        this.tienePlantillas = tieneplantillas;
        this.tieneLocalizacion = tienelocalizacion;
        this.colorCorporativo = colorcorporativo;
        this.imagenLogo = imagenlogo == null ? null : Base64.decode(imagenlogo, Base64.DEFAULT);
        this.permiteOffline = permiteOffline;
    }

    /**
     * Lee los datos guardados. Nunca devuelve null: con la tabla vacía devuelve datos vacíos con
     * idEmpresa -1.
     */
    public static GeneralData getGeneralDataFromBD(Context context) {
        GeneralData gd = new GeneralDataDb().getGeneralData(context);
        return gd != null ? gd : new GeneralData();
    }

    public int getIdEmpresa() {
        return idEmpresa;
    }

    public String getNombre() {
        return nombre;
    }

    public String getTitulo1() {
        return titulo1;
    }

    public String getTitulo2() {
        return titulo2;
    }

    public Boolean getTienePlantillas() {
        return tienePlantillas;
    }

    public Boolean getTieneLocalizacion() {
        return tieneLocalizacion;
    }

    public String getColorCorporativo() {
        return colorCorporativo;
    }

    public void setColorCorporativo(String colorCorporativo) {
        this.colorCorporativo = colorCorporativo;
    }

    public byte[] getImagenLogo() {
        return imagenLogo;
    }

    /**
     * @return El logo en Base64 para la base de datos, o null si no hay logo.
     */
    public String getImagenLogoAsString() {
        return imagenLogo == null ? null : Base64.encodeToString(imagenLogo, Base64.DEFAULT);
    }

    public Boolean getPermiteOffline() {
        return permiteOffline;
    }
}
