/*
 * Holds the outcome of one SOAP call: an ErrorState for failures, plus the numeric code and text
 * read from the server's resultado element. The sync classes create one, then call setException
 * when the call fails or parseResponse with the reply. Callers then ask getErrorMessage for a
 * localized message.
 */
package com.mobile.biosign.sync;

import android.content.Context;
import android.util.Log;

import com.mobile.biosign.R;
import com.mobile.biosign.error.ErrorState;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class ServiceResponse implements Serializable {



    /**
     * Zero means success; -3 marks a resultado without a readable codigoError.
     */
    private int errorCode;
    private String errorText;
    private final ErrorState status;




    public ServiceResponse (){
        super();
        this.status = new ErrorState();
        this.errorCode = 0;
        this.errorText = "";
    }




    public ErrorState getStatus(){
        return this.status;
    }
    
    /**
     * Checks the status flags in a fixed priority: communication or network, parsing,
     * authentication, draft, then documents. Only when none of these is set does it use the
     * server's text; failing that, it uses the generic message with the status's own detail
     * appended after a colon.
     */
    public String getErrorMessage(Context context){
        String message = "";

        if (this.status.hasConnectionError() || this.status.hasNetworkError()){
            message = context.getString(R.string.error_comunicacion);
        }else if (this.status.hasParseError()){
            message = context.getString(R.string.error_parsing);
        }else if (this.status.hasAuthenticationError()){
            message = context.getString(R.string.error_autenticacion);
        }else if (this.status.hasDraftError()){
            message = context.getString(R.string.error_desconocido_send_borrador);
        }else if (this.status.hasDocumentsError()){
            message = context.getString(R.string.error_desconocido_get_documentos);
        }else if (this.errorText != null && !this.errorText.equals("")){
            message = this.errorText;
        }else{
            message = context.getString(R.string.error_desconocido);
            String errorMessage = this.status.getErrorMessage();
            if (!errorMessage.equals("")){
                message += ": " + errorMessage;
            }
        }
        return message;
    }

    public void setException(Exception cause){
        this.status.routeException(cause);
    }



    public void parseResponse(SoapObject response){


        try{



            // An empty reply returns with errorCode 0 and no error set, so it counts as success. A
            // null reply throws here and is caught below as a generic error.
            if (response.getPropertyCount() == 0){
                return;
            }



            Log.i("Response_AllowSignature", "Envio firma. " + response.getPropertyCount());
            for (int pos = 0; pos < response.getPropertyCount(); pos++){
                Log.i("Response_AllowSignature", "Texto: " + response.getPropertyAsString(pos));
            }

            SoapObject resultado = (SoapObject) response.getProperty("resultado");
            try{
                // A missing or non-numeric codigoError, such as "abc", becomes -3, which then
                // raises the generic error below.
                this.errorCode = Integer.parseInt(resultado.getPrimitivePropertyAsString("codigoError"));

            }catch(Exception error) {
                this.errorCode = -3;
            }

            try{
                this.errorText = String.valueOf(resultado.getPrimitivePropertyAsString("texto"));
            }catch(Exception error) {
                this.errorText = "";
            }

            // String.valueOf turns a null texto into the text "null". Resetting it to empty keeps
            // getErrorMessage from showing that word to the user.
            if (this.errorText.equals("null")) this.errorText = "";

            if (errorCode != 0){
                // any non-zero code from the server is reported as a generic error
                this.status.setGenericError(null);
            }



        }catch (Exception e){
            this.status.setGenericError(e);
        }
    }
}
