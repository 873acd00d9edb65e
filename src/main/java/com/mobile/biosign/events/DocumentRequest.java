/*
 * Reads the company code, user login and document id from an incoming intent's extras.
 */
package com.mobile.biosign.events;

import android.content.Intent;
import android.os.Bundle;

public class DocumentRequest {
	private String companyCode = "";
	private String userLogin = "";
	private int documentId = -1;

	public DocumentRequest(Intent intent) {				
		try {			
			// If the intent has no extras, the next call throws NullPointerException, and the
			// catch rethrows it unchanged.
			Bundle extras = intent.getExtras();			
			
			extras.getBundle("data");
			extras.getString("message");
			
			this.companyCode = extras.getString("CodEmpresa");
			this.userLogin = extras.getString("LoginUsuario");
			// Bundle.getInt returns 0, not the field's -1 default, when IdDocumento is absent.
			this.documentId = extras.getInt("IdDocumento");
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	
	public int getDocumentId() {
		return documentId;		
	}
}
