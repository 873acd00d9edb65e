/*
 * Holds one company's general data from a SOAP reply: display name, two titles, template and
 * location flags, a corporate color and a Base64 logo. Failures of the call itself go into the
 * shared ErrorState through recordException. A reply goes to parseResponse, which reads Code and
 * ErrorText first and fills the data fields only when Code is 0; other codes set an error on the
 * ErrorState instead. getErrorMessage later turns that ErrorState, or the server's ErrorText, into
 * a localized text. The getters return whatever parseResponse left, so the defaults stand until a
 * Code 0 reply is parsed.
 */
package com.mobile.biosign.sync;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.mobile.biosign.R;
import com.mobile.biosign.error.AuthenticationException;
import com.mobile.biosign.error.ErrorState;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class CompanyDataResponse implements Serializable {

    /**
     * Server result code; -3 means the Code property was missing or not an integer.
     */
    private int code = 0;
    private String errorText = "";
    /**
     * Stays -1 until a Code 0 reply supplies Other1.
     */
    private Integer companyId = -1;
    /**
     * One instance is written by both recordException and parseResponse and exposed by
     * getCallStatus.
     */
    private final ErrorState callStatus;
    private String name = "";
    private String title1 = "";
    private String title2 = "";
    private Boolean hasTemplates;
    private Boolean hasLocation;
    private String corporateColor = "";
    /**
     * Null when no Code 0 reply was parsed or when decoding ImagenLogo threw.
     */
    private byte[] logoImage;
    private Boolean allowsOffline;

    public CompanyDataResponse() {
        callStatus = new ErrorState();
    }

    public Boolean getAllowsOffline() {
        return allowsOffline;
    }

    /**
     * Error kinds are checked in a fixed order: communication, then parse, then authentication.
     * There is no generic-error branch, so a generic error set by parseResponse reaches the
     * ErrorText check. For example, Code 500 with ErrorText "X" yields "X", and with an empty
     * ErrorText it yields the unknown-error text.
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
        } else if(errorText != null && !errorText.equals("")){
            result = errorText;
        } else {
            result = context.getString(R.string.error_desconocido);
            String temp = callStatus.getErrorMessage();
            if (!temp.equals("")) result += ": " + temp;
        }
        return result;
    }

    /**
     * Lets getErrorMessage report a failed call even when parseResponse never ran.
     */
    public void recordException(Exception e) {
        callStatus.routeException(e);
    }

    public void parseResponse(SoapObject response) {
        try {

            // An empty reply keeps every default, and parseResponse records no error for it.
            if (response.getPropertyCount() == 0) {
                return;
            }
            Log.i("GetEndPointsEmpresa","Recoger Datos Generales. "+response.getPropertyCount());
            for(int i=0;i<response.getPropertyCount();i++){
                Log.i("GetEndPointsEmpresa","Texto: "+response.getPropertyAsString(i));
            }
            try{
                // A missing or non-numeric Code becomes -3, which falls to the default branch and
                // records a generic error.
                code = Integer.parseInt(response.getPrimitivePropertyAsString("Code"));
            }catch(Exception e){
                code = -3;
            }
            try{
                // String.valueOf turns a null value into the text "null", which the check below
                // turns back into an empty string.
                errorText = String.valueOf(response.getPrimitivePropertyAsString("ErrorText"));
            }catch(Exception e){
                errorText = "";
            }
            if(errorText.equals("null")){
                errorText = "";
            }
            // Only Code 0 fills the data fields. 401 and 801 mark an authentication error, with
            // 801 carrying ErrorText as its message; any other code marks a generic error with no
            // exception.
            switch(code){
                case 0:
                    // If Integer.valueOf throws on Other1, the outer catch records a generic error
                    // and the remaining fields keep their defaults.
                    companyId = Integer.valueOf(response.getPrimitivePropertyAsString("Other1"));
                    name = String.valueOf(response.getPrimitivePropertyAsString("Nombre"));
                    title1 = String.valueOf(response.getPrimitivePropertyAsString("Titulo1"));
                    title2 = String.valueOf(response.getPrimitivePropertyAsString("Titulo2"));
                    // Boolean.valueOf gives true only for the text "true", ignoring case, so any
                    // other value gives false.
                    hasTemplates = Boolean.valueOf(response.getPrimitivePropertyAsString("TienePlantillas"));
                    hasLocation = Boolean.valueOf(response.getPrimitivePropertyAsString("TieneLocalizacion"));
                    corporateColor = String.valueOf(response.getPrimitivePropertyAsString("ColorCorporativo"));
                    // allowsOffline is set to false on every successful parse and stays null
                    // otherwise.
                    allowsOffline = false;
                    try{
                        // A decoding failure leaves logoImage null but does not fail the parse.
                        logoImage = Base64.decode(String.valueOf(response.getPrimitivePropertyAsString("ImagenLogo")), Base64.DEFAULT);
                    }catch(Exception e){
                        logoImage = null;
                    }
                    break;
                case 401:
                    // Error de autentificación.
                    callStatus.setAuthenticationError(null);
                    break;
                case 801:
                    AuthenticationException ee = new AuthenticationException(errorText);
                    callStatus.setAuthenticationError(ee);
                    break;
                default:
                    callStatus.setGenericError(null); // No specific
            }
        }
        catch (Exception e) {
            // Any other exception while reading the reply becomes a generic error that carries it.
            callStatus.setGenericError(e);
        }
    }

    public String getCorporateColor() {
        return corporateColor;
    }

    public ErrorState getCallStatus() {
        return callStatus;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public byte[] getLogoImage() {
        return logoImage;
    }

    public String getName() {
        return name;
    }

    public Boolean getHasLocation() {
        return hasLocation;
    }

    public Boolean getHasTemplates() {
        return hasTemplates;
    }

    public String getTitle1() {
        return title1;
    }

    public String getTitle2() {
        return title2;
    }
}
