/*
 * Holds one access record as strings: the company, user and document it links, plus its own id and
 * access date.
 */
package com.mobile.biosign.data;

public class Acceso {

    String id;
    String fechaAcceso;
    String idEmpresa;
    String idUsuario;
    String idDocumento;

    /**
     * Sets id and fechaAcceso to empty strings rather than null. The class has no setter for id,
     * so id stays whatever a constructor gave it, and here that is empty.
     */
    public Acceso(String idEmpresa, String idUsuario, String idDocumento) {
        this.id = "";
        this.fechaAcceso = "";
        this.idEmpresa = idEmpresa;
        this.idUsuario = idUsuario;
        this.idDocumento = idDocumento;
    }

    public Acceso(String id, String fechaAcceso, String idEmpresa, String idUsuario, String idDocumento) {
        this.id = id;
        this.fechaAcceso = fechaAcceso;
        this.idEmpresa = idEmpresa;
        this.idUsuario = idUsuario;
        this.idDocumento = idDocumento;
    }

    public String getFechaAcceso() {
        return fechaAcceso;
    }

    public String getId() {
        return id;
    }

    public String getIdDocumento() {
        return idDocumento;
    }

    public String getIdEmpresa() {
        return idEmpresa;
    }

    public String getIdUsuario() {
        return idUsuario;
    }

    public void setFechaAcceso(String fechaAcceso) {
        this.fechaAcceso = fechaAcceso;
    }

    public void setIdDocumento(String idDocumento) {
        this.idDocumento = idDocumento;
    }

    public void setIdEmpresa(String idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public void setIdUsuario(String idUsuario) {
        this.idUsuario = idUsuario;
    }


}
