/*
 * Holds the template list from a SOAP reply, read from the reply's Plantillas element.
 * parseResponse checks Code and ErrorText, then on Code 0 builds each Plantilla from five text
 * properties of a child, looked up by the tag-name fields. Other codes record an authentication or
 * generic error on the ErrorState that recordException also writes to. getErrorMessage maps that
 * state, or ErrorText, to a localized text. The list starts empty, so getTemplates does not return
 * null.
 */
package com.mobile.biosign.sync;

import android.content.Context;
import android.util.Log;

import com.mobile.biosign.R;
import com.mobile.biosign.data.Plantilla;
import com.mobile.biosign.error.AuthenticationException;
import com.mobile.biosign.error.ErrorState;

import java.io.Serializable;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class TemplatesResponse implements Serializable {

    private int code = 0;
    private String errorText = "";
    /**
     * Written by recordException and parseResponse, and read through getCallStatus.
     */
    private ErrorState callStatus;
    private ArrayList<Plantilla> templates;

    // Tag Names
    private String idKey = "Id";
    /**
     * Property names read from each Plantilla child. Any exception from these lookups stops the
     * rest of the parse and records a generic error.
     */
    private String nameKey = "Nombre";
    private String filenameKey = "Filename";
    private String signTypeKey = "IdTipoFirma";
    private String updatedDateKey = "FechaAct";

    public TemplatesResponse() {
        templates = new ArrayList<>();
        callStatus = new ErrorState();
    }

    /**
     * Checks communication, parse, authentication and generic errors in that order, so ErrorText
     * alone is returned only when none matched and it is non-empty. Otherwise the unknown-error
     * text is used, followed by the ErrorState message after a colon when there is one.
     */
    public String getErrorMessage(Context context) {
        String result = "";
        if (callStatus.hasConnectionError() || callStatus.hasNetworkError()) {
            result = context.getString(R.string.error_comunicacion);
        } else if (callStatus.hasParseError()) {
            result = context.getString(R.string.error_parsing);
        } else if (callStatus.hasAuthenticationError()) {
            result = context.getString(R.string.error_autenticacion);
            String temp = callStatus.getErrorMessage();
            if (!temp.equals("")) result += ": " + temp;
        } else if (callStatus.hasGenericError()) {
            result = context.getString(R.string.error_desconocido);
            String temp = callStatus.getErrorMessage();
            if (!temp.equals("")) result += ": " + temp;
        } else if(errorText != null && !errorText.equals("")){
            result = errorText;
        } else {
            result = context.getString(R.string.error_desconocido);
            String temp = callStatus.getErrorMessage();
            if (!temp.equals("")) result += ": " + temp;
        }
        return result;
    }

    public ArrayList<Plantilla> getTemplates() {
        return templates;
    }

    public void recordException(Exception e) {
        callStatus.routeException(e);
    }

    public void parseResponse(SoapObject response) {
        try {

            if (response.getPropertyCount() == 0) {
                return;
            }
            Log.i("Response_GetGeneralData","Recoger Datos Generales. "+response.getPropertyCount());
            for(int i=0;i<response.getPropertyCount();i++){
                Log.i("Response_GetGeneralData","Texto: "+response.getPropertyAsString(i));
            }
            try{
                // -3 marks a missing or non-integer Code and reaches the default branch.
                code = Integer.parseInt(response.getPrimitivePropertyAsString("Code"));
            }catch(Exception e){
                code = -3;
            }
            try{
                // A null value turns into "null" here and is cleared below.
                errorText = String.valueOf(response.getPrimitivePropertyAsString("ErrorText"));
            }catch(Exception e){
                errorText = "";
            }
            if(errorText.equals("null")){
                errorText = "";
            }
            // Code 0 fills the list. 401 records an authentication error and 1101 a generic error,
            // both carrying ErrorText; any other code records a generic error with no exception.
            switch (code) {
                case 0:
                    // If Plantillas is not a complex element, the cast throws and the outer catch
                    // records a generic error. The list is then left as it was, because it is
                    // replaced only after this line.
                    SoapObject myPlantillas = (SoapObject) response.getProperty("Plantillas");
                    int countPl = myPlantillas.getPropertyCount();
                    // A repeat parse starts from an empty list, and templates added before a child
                    // fails remain in it.
                    templates = new ArrayList<>();
                    for (int i = 0; i < countPl; i++) {
                        SoapObject myPlantilla = (SoapObject) myPlantillas.getProperty(i);
                        // String.valueOf gives the text "null" for a null value, and that text is
                        // passed to Plantilla unchanged.
                        String id = String.valueOf(myPlantilla.getPrimitivePropertyAsString(idKey));
                        String name = String.valueOf(myPlantilla.getPrimitivePropertyAsString(nameKey));
                        String filename = String.valueOf(myPlantilla.getPrimitivePropertyAsString(filenameKey));
                        String idTipoFirma = String.valueOf(myPlantilla.getPrimitivePropertyAsString(signTypeKey));
                        String fechamodificacion = String.valueOf(myPlantilla.getPrimitivePropertyAsString(updatedDateKey));
                        templates.add(new Plantilla(id, name, filename, idTipoFirma, fechamodificacion));
                    }
                    break;

                case 401:
                    // Error de autentificación.
                    AuthenticationException ae = new AuthenticationException(errorText);
                    callStatus.setAuthenticationError(ae);
                    break;

                case 1101:
                    Exception e = new Exception(errorText);
                    callStatus.setGenericError(e);
                    break;

                default:
                    callStatus.setGenericError(null); // No specific
            }
        }
        catch (Exception e) {
            // Any exception while reading the reply becomes a generic error that carries it.
            callStatus.setGenericError(e);
        }
    }

    public ErrorState getCallStatus() {
        return callStatus;
    }

}
