package com.mobile.biosign;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.dorrodor.sealsignbss.SealSignBSSConstants;
import es.dorrodor.sealsignbss.SealSignBSSView;

/**
 * Actividad para realizar Firmas digitales
 */
public class Activity_Panel_Firma extends Activity {

    private static String logTag = "Panel_Firma";
	private static final String className = Activity_Panel_Firma.class.getSimpleName();
    private TextView signatureTextView = null;

    private SealSignBSSView signatureView = null; 
    private Button cancelButton = null;
    private Button signButton = null;
    private Button clearButton = null;
    private String text = "";
    private String biometricInstance = "";
    private byte[] biometricState = null;

    /** Inicializa los botones y los textos de la vista **/
    private void initViews() {

        this.signatureTextView = (TextView) findViewById(R.id.textSignaturePanel);

        this.signatureView = (SealSignBSSView) findViewById(R.id.signatureView);
        this.cancelButton = (Button) findViewById(R.id.cancelButton);
        this.clearButton = (Button) findViewById(R.id.clearButton);
        this.signButton = (Button) findViewById(R.id.signButton);

        //Tras personalizar el TextView con un texto de firma mostrarlo
        if (this.text == null || this.text.equals("")) {
            // A missing or empty text hides the label. INVISIBLE keeps its space in the layout.
            this.signatureTextView.setVisibility(TextView.INVISIBLE);
        } else {
            this.signatureTextView.setText(this.text);
        }

        //Poner la firma transparente
        this.signatureView.setTransparentSignature(true);
    }

    /**
     * Inicializa la actividad. Inicializa las vistas y los botones y si faltan datos requeridos
     * cierra la actividad y devuelve error
     *
     * @param savedInstanceState Instance of the activity.
     */
    private void initActivity(Bundle savedInstanceState) {

        Log.d(logTag,"initActivity");
        //Lock portrait orientation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            // Portrait is locked only below Android O; from O on the screen may rotate.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_panel_firma);

        Intent intent = this.getIntent();
        //Obtener parámetros de la vista  
        Bundle extras = intent.getExtras();
        // Intent extras take precedence over the saved bundle. The saved bundle is read only when
        // the activity was started with no extras at all.
        if (extras != null) {
            this.text = extras.getString(SealSignBSSConstants.R);
            this.biometricInstance = extras.getString(SealSignBSSConstants.BIOMETRIC_INSTANCE);
            this.biometricState = extras
                    .getByteArray(SealSignBSSConstants.BIOMETRIC_STATE);


        }//Si no hay datos anteriores y se ha girado la pantalla tomar los datos del
        //bundle de ejecución anterior
        else if (savedInstanceState != null) {
            this.text = savedInstanceState.getString(SealSignBSSConstants.R);
            this.biometricInstance = savedInstanceState
                    .getString(SealSignBSSConstants.BIOMETRIC_INSTANCE);
            this.biometricState = savedInstanceState
                    .getByteArray(SealSignBSSConstants.BIOMETRIC_STATE);
        }

        // Views are set up before the check, so the layout exists even when the check finishes the
        // activity straight away.
        initViews();
        this.checkRequiredData();
    }

    /** Comprobar si se han recibido todos los datos necesarios y si no cerrar la actividad **/
    private void checkRequiredData() {
        boolean error = false;

        //Comprobación de parámetros necesarios
        if (this.biometricInstance == null || this.biometricInstance.equals("")
                || isStateRequired() && (this.biometricState == null || this.biometricState.length == 0)) {
            // A null or empty instance string, or a null or zero-length state array, counts as
            // missing. The caller then gets RESULT_CANCELED with no data.
            error = true;
        }

        if (error) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /** El panel online necesita el estado del servidor; el offline (SealSignBSSPanel) no **/
    protected boolean isStateRequired() {
        return true;
    }

    /** Respuesta al pulsar el botón Cancelar. Comunica a la actividad llamanda error y cancela **/
    public void buttonCancel_onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** Respuesta al pulsar el botón Borrar. Borra el Dibujo actual **/
    public void buttonClear_onClick(View v) {
        // Clears only the drawing; the instance and state passed in stay as they were.
        this.signatureView.cleanSignature();
    }

    /**
     * Respuesta al pulsar el botón Firma. Comprueba si hay firma, añade el estado obtenido al intent
     * y lo envía
     **/
    public void buttonSign_onClick(View v) {

        byte[] biometricBuffer = null;
        boolean signSuccess = false;

        try {
            biometricBuffer = this.signatureView.getSignature(this.biometricInstance,
                    this.biometricState);
            signSuccess = true;
        } catch (Exception ex) {
            // Any exception from the capture is logged and ends in RESULT_CANCELED below, the same
            // as a null or zero-length buffer.
            Log.d(className, "buttonSign_onClick: getSignature error:", ex);

        }

        //Gestionar si la captura se ha realizado o no.
        //Independientemente de su resultado ejecutaremos la clase principal
        if (signSuccess && biometricBuffer != null && biometricBuffer.length != 0) {
            // The result reuses the launching intent, so it still carries the incoming text and
            // instance extras; only BIOMETRIC_STATE is replaced by the captured buffer.
            Intent returnIntent = this.getIntent();

            //Adjuntar la instancia al intent y el estado
            returnIntent.putExtra(SealSignBSSConstants.BIOMETRIC_STATE, biometricBuffer);
            setResult(RESULT_OK, returnIntent);
        } else {
            this.setResult(RESULT_CANCELED);
        }

        // The panel closes after every sign attempt, successful or not; there is no retry within
        // the same screen.
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        initActivity(savedInstanceState);
    }

}
