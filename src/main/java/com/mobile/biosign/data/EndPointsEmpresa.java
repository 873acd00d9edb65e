/*
 * Holds the three service endpoint addresses for the company, set either directly or copied from
 * an EndpointsResponse, and reports whether any is missing.
 */
package com.mobile.biosign.data;

import com.mobile.biosign.sync.EndpointsResponse;

/**Clase que contiene la información necesaria de los diferentes endpoints*/
public class EndPointsEmpresa {
	private String epFirma;
    private String epFirmaElectronica;
    private String epSyncDevices;
    
	public EndPointsEmpresa(String epSyncDevices, String epFirma, String epFirmaElectronica)
    {
    	this.epSyncDevices = epSyncDevices;
        this.epFirma = epFirma;
        this.epFirmaElectronica = epFirmaElectronica;
    }
	
	/**
	 * The three values are copied as given, so empty or null ones pass through to faltanEndPoints.
	 */
	public EndPointsEmpresa(EndpointsResponse endpointsResponse)
    {
        this.setEpFirma(endpointsResponse.getFirmaEndpoint());
        this.setEpSyncDevices(endpointsResponse.getSyncDevicesEndpoint());
        this.setEpFirmaElectronica(endpointsResponse.getElectronicSignatureEndpoint());
    }
	
	public boolean faltanEndPoints()
	{
		// True if any one of the three is null or an empty string; all three must be non-empty for
		// false.
		if(this.epFirma == null || this.epFirma.equals("") || this.epFirmaElectronica == null ||
		   this.epFirmaElectronica.equals("") || this.epSyncDevices == null || this.epSyncDevices.equals("")
		   )
			return true;
		else
			return false;
	}
	
	public String getEpFirma() {
		return epFirma;
	}
	
	public String getEpFirmaElectronica() {
		return epFirmaElectronica;
	}
	
	public String getEpSyncDevices() {
		return epSyncDevices;
	}
	
	public void setEpFirma(String epFirma) {
		this.epFirma = epFirma;
	}
	
	public void setEpFirmaElectronica(String epFirmaElectronica) {
		this.epFirmaElectronica = epFirmaElectronica;
	}
	
	public void setEpSyncDevices(String epSyncDevices) {
		this.epSyncDevices = epSyncDevices;
	}
}
