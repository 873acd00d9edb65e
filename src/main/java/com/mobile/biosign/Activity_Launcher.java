package com.mobile.biosign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobile.biosign.data.Acceso;
import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Plantilla;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.data.SignApplication;
import com.mobile.biosign.error.ConnectionState;
import com.mobile.biosign.error.ErrorState;
import com.mobile.biosign.events.DocumentRequest;
import com.mobile.biosign.events.RequestQueue;
import com.mobile.biosign.helpers.AppUtils;
import com.mobile.biosign.helpers.DialogHelper;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.ImageSizeUtils;
import com.mobile.biosign.helpers.LauncherHelper;
import com.mobile.biosign.helpers.MyService;
import com.mobile.biosign.helpers.database.AccesoTable;
import com.mobile.biosign.helpers.database.BorradorTable;
import com.mobile.biosign.helpers.database.DatabaseHelper;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.EndpointsDb;
import com.mobile.biosign.helpers.database.GeneralDataDb;
import com.mobile.biosign.helpers.database.TemplateStore;
import com.mobile.biosign.helpers.database.TipoDocumentoDao;
import com.mobile.biosign.sync.CompanyDataResponse;
import com.mobile.biosign.sync.DocumentTypesResponse;
import com.mobile.biosign.sync.DocumentsResponse;
import com.mobile.biosign.sync.DraftSync;
import com.mobile.biosign.sync.DraftsResponse;
import com.mobile.biosign.sync.EndpointsResponse;
import com.mobile.biosign.sync.GetAddressesRequest;
import com.mobile.biosign.sync.GetDocumentTypesRequest;
import com.mobile.biosign.sync.GetDocumentsRequest;
import com.mobile.biosign.sync.GetDraftsRequest;
import com.mobile.biosign.sync.GetGeneralDataRequest;
import com.mobile.biosign.sync.GetTemplatesRequest;
import com.mobile.biosign.sync.DraftSendResponse;
import com.mobile.biosign.sync.TemplatesResponse;
import com.radaee.reader.PDFReaderAct;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

public class Activity_Launcher extends MasterActivity {
    /**
     * Log tag for most messages of this class; a few calls use fixed tags instead.
     */
    private static final String logTag = Activity_Launcher.class.getName();

    /**
     * Set by SignOfflineTask. onResume reports it with code 114 only when it is greater than 0.
     * Being static, it outlives this activity instance, so onCreate clears it for each request.
     */
    private static int offlineDocumentoId = -1;
    /**
     * Template chosen by name in downloadPlantillaByName or MakeDraftTask, set to null before each
     * search. SignOnlineTask passes its id to sendDocument, so MakeDraftTask must have set it
     * before an online signing starts.
     */
    private Plantilla plantilla;
    /**
     * Draft handed to the external PDF editor by openPdfEditor and taken back, then cleared, by
     * finishPdfEdition. Being static, it is shared by every instance of this activity, not only
     * the one that opened the editor.
     */
    private static Borrador pendingBorrador;
    /**
     * Handler built on the main thread by createMessageHandler in onCreate, so each new instance
     * replaces it. Background work posts 900 after a template download and 950 when a decrypted
     * file is ready to view.
     */
    private static Handler messageHandler;

    /**
     * Runs on SyncTask's background thread after the templates step. A failed call reports 37 with
     * the server's message, or with the unknown-error text when that message is empty; a
     * successful call updates the local drafts from the received list.
     */
    private void fetchBorradores() {
        DraftsResponse response = new GetDraftsRequest().execute(instance);
        if (response.getCallStatus().hasAnyError()) {
            String error = response.getErrorMessage(instance);
            finishWithCode(37, error.equals("") ? getString(R.string.error_desconocido) : error);
        } else {
            GeneralData generalData = GeneralData.getGeneralDataFromBD(instance);
            // Deletion runs before saveBorradores, so local rows the server no longer lists are
            // gone before the received drafts are merged in.
            BorradorTable.deleteDraftsNotOnServer(instance, generalData, response.getDrafts());
            saveBorradores(response);
        }
    }

    /**
     * Must be the first sync step. It copies the stored preference credentials into AppState's
     * session credentials, then overwrites the preferences with the request's company, user and
     * password. fetchEndPoints, fetchGeneralData and fetchTipos restore that snapshot with
     * saveCredentials when a call fails, so swapping these two steps would lose the previous
     * credentials.
     */
    private void initSession() {
        Preferencias pref = AppState.getPreferencias(instance);
        AppState.setSessionCredentials(
                pref.getCodigo(),
                pref.getLogin(),
                pref.getPass());

        saveCredentials(
                LauncherHelper.request.getEmpresa(),
                LauncherHelper.request.getUsuario(),
                LauncherHelper.request.getPassword());

        // Checked only after the request's credentials have been written; a true result wipes the
        // database through DatabaseHelper before any data is fetched.
        boolean sessionChanged = AppUtils.hasDifferentSession(instance);
        if (sessionChanged) {
            DatabaseHelper.getInstance(instance).resetDatabase(instance);
        }
    }

    /**
     * Called from onResume when the app returns from the background with AppState.selectedBorrador
     * set, that is, after the editor opened by openPdfEditor. It takes the pending draft, encrypts
     * the edited plaintext at its temporary path with the draft's id, copies the result over the
     * draft's stored file, inserts the draft row and opens the send confirmation. Exceptions are
     * rethrown to onResume, which logs them; in that case the temporary directory is not removed.
     */
    private void finishPdfEdition() throws Exception {
        Thread.sleep(1000);
        Log.d(logTag, "finishPdfEdition: ");

        // Cleared first so a later onResume does not run this method again, since onResume
        // requires selectedBorrador to be non-null.
        AppState.selectedBorrador = null;
        Borrador borrador = null;
        if (pendingBorrador != null) {
            // busy was set by openPdfEditor; it is cleared here only when a pending draft exists.
            LauncherHelper.busy = false;
            borrador = pendingBorrador;
            pendingBorrador = null;
        }

        if (borrador != null) {
            try {
                GeneralData gd = GeneralData.getGeneralDataFromBD(instance);
                File targetFilePath = borrador.getFichero(instance, gd);

                int idBorrador = borrador.getIdInt();
                // The encrypted File is copied to the path getFichero gives for this draft, so the
                // sign tasks, which decrypt from that path, read the edited content.
                File archivoEncriptado = FilesManager.encryptFile(borrador.getRutaFicheroTemporal(), gd, idBorrador);
                FilesManager.copyFile(archivoEncriptado, targetFilePath);

                Log.d(logTag, "finishPdfEdition: encriptamos y movemos de " + archivoEncriptado.getAbsolutePath() + " a " + targetFilePath.getAbsolutePath() );
                pendingBorrador = null;
                BorradorTable bt = new BorradorTable();
                bt.insertBorrador(this, borrador, gd);
                // The dialog's buttons start a sign task or report 1000, so this method returns
                // before the user answers.
                confirmSendDialog(borrador);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                throw e;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                throw e;
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } catch (Exception e){
                e.printStackTrace();
                throw e;
            }
        }
        // Deletes the temporary decrypted files even when no draft was pending.
        FilesManager.removeTempDir(instance);
    }

    /**
     * Downloads the file of a document that SignOnlineTask has looked up in the local database,
     * and returns the same object. A null document reports 0 with an empty message and returns
     * null. If the download throws after a file was created, that file is deleted and the
     * exception rethrown; if no file exists, the error is only logged and the document is returned
     * unchanged.
     */
    private Documento downloadSentDocument(GeneralData gd, Preferencias pref, Documento documento) {
        File docFile = null;

        try {
            if (documento == null) {
                //documento no encontrado en el bd, así que no lo podemos descargar
                finishWithCode(0,"");
            } else {
                // No progress dialog is passed, so the download shows no progress of its own;
                // SignOnlineTask publishes stage messages around it.
                docFile = FilesManager.downloadDocument(documento, /*progressDialog*/null, pref, gd, instance);
                Log.d(logTag, "descargarBorradorEnviado: ruta " + docFile.getAbsolutePath());
            }
        } catch (Exception e) {
            if (docFile != null && docFile.exists()) {
                FilesManager.deleteRecursive(docFile);
                throw e;
            } else {
                Log.e("Activity_Listado", "launchThreadDownloadDocument: error descargando el documento");
            }
        }

        return documento;
    }

    /**
     * Builds the endpoint set from the response and stores it. A failed store shows a message and
     * returns false, and no result is reported here.
     */
    private Boolean saveEndPoints(EndpointsResponse response) {
        EndpointsDb table = new EndpointsDb();
        EndPointsEmpresa endPoints = new EndPointsEmpresa(response);
        boolean saved = table.saveEndpoints(instance, endPoints);
        if (!saved) {
            DialogHelper.showMessage(getString(R.string.error_guardado_bd_endpoints), false, this);
        }
        return saved;
    }

    /**
     * Stores the company data from the response; a failed store shows a message and reports no
     * result.
     */
    private void saveGeneralData(CompanyDataResponse response) {
        GeneralData gd = new GeneralData(response);
        boolean saved = GeneralDataDb.saveGeneralData(instance, gd);
        if (!saved) {
            DialogHelper.showMessage(getString(R.string.error_guardado_bd_general_data), false, this);
        }
    }

    /**
     * Same pattern for document types: a failed store only shows a message.
     */
    private void saveDocTypes(DocumentTypesResponse response) {
        TipoDocumentoDao tipoDocumentoTable = new TipoDocumentoDao();
        Boolean saved = tipoDocumentoTable.saveTiposDocumento(instance, response);
        if (!saved) {
            DialogHelper.showMessage(getString(R.string.error_guardado_bd_doc_types), false, this);
        }
    }

    /**
     * Shows the company logo from general data at the height R.dimen.altura_logo_foldersign, with
     * the width ImageSizeUtils.scaleWidthForHeight gives for that height; without logo bytes the
     * portafirmas drawable is sized the same way. Called from showStageMessage at GET_TIPOS, the
     * stage after general data has been stored. Any exception is only printed.
     */
    private void showLogo(GeneralData generalData) {
        ImageView iv = (ImageView) findViewById(R.id.iv_main_logo);

        try {
            if (generalData != null && generalData.getImagenLogo() != null) {
                byte[] logo = generalData.getImagenLogo();
                Bitmap bitmap = BitmapFactory.decodeByteArray(logo, 0, logo.length);

                // Hidden while its size changes and shown again once the bitmap is set.
                iv.setVisibility(View.GONE);

                int logoHeight = (int) getResources().getDimension(R.dimen.altura_logo_foldersign);
                int logoWidth = ImageSizeUtils.scaleWidthForHeight(bitmap, logoHeight);

                RelativeLayout.LayoutParams rlParams =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                iv.getLayoutParams().width = logoWidth;
                iv.getLayoutParams().height = logoHeight;

                // The background is cleared so only the decoded bitmap shows; the fallback branch
                // does the opposite, clearing the bitmap and using the drawable as background.
                iv.setBackgroundDrawable(null);
                iv.setImageBitmap(bitmap);

                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setImageBitmap(null);
                Drawable drawable = getResources().getDrawable(R.drawable.portafirmas);
                int logoHeight = (int) getResources().getDimension(R.dimen.altura_logo_foldersign);
                int logoWidth = ImageSizeUtils.scaleWidthForHeight(drawable, logoHeight);

                RelativeLayout.LayoutParams rlParams =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                iv.getLayoutParams().width = logoWidth;
                iv.getLayoutParams().height = logoHeight;

                iv.setBackgroundDrawable(drawable);
            }

        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread from onProgressUpdate of SignOfflineTask, MakeDraftTask and SyncTask,
     * and reads only the first element. A null array, which publishProgress(null) delivers, or a
     * null first element hides the dialog; for example new ProgressStage[]{GET_PLANTILLAS} shows
     * the templates message, while publishProgress(null) closes it.
     */
    private void showStageMessage(ProgressStage[] progress) {
        if (progress != null && progress[0] != null) {
            switch (progress[0]) {
                case GET_ENDPOINTS:
                    showProgressMessage("", getString(R.string.dialog_mensaje_getEndPointsEmpresa));
                    break;

                case GET_GENERAL_DATA:
                    showProgressMessage("", getString(R.string.dialog_mensaje_getGeneralData));
                    break;

                case GET_TIPOS:
                    // This stage follows fetchGeneralData in SyncTask, so the logo is read from
                    // the general data just stored.
                    GeneralData generalData = GeneralData.getGeneralDataFromBD(this);
                    showLogo(generalData);
                    showProgressMessage("", getString(R.string.dialog_mensaje_getTiposDocumento));
                    break;

                case GET_DOCUMENTOS:
                    showProgressMessage("", getString(R.string.dialog_mensaje_getDocumentos));
                    break;

                case GET_PLANTILLAS:
                    showProgressMessage("", getString(R.string.dialog_mensaje_getPlantillas));
                    break;

                case GET_BORRADORES:
                    showProgressMessage("", getString(R.string.dialog_mensaje_getBorradores));
                    break;

                case CREAR_BORRADOR:
                    showProgressMessage("", getString(R.string.visualizar_carga_plantilla_pdf));
                    break;

                case ENVIAR_BORRADOR:
                    showProgressMessage("", getString(R.string.dialog_mensaje_sendDocument));
                    break;

                case DESCARGAR_DOCUMENTO:
                    showProgressMessage("", getString(R.string.dialog_mensaje_getDocumento));
                    break;

                case CIFRANDO:
                    showProgressMessage("", getString(R.string.dialog_mensaje_cargando));
                    break;

                case DESCARGAR_FICHERO_DOCUMENTO:
                    showProgressDialog(getString(R.string.visualizar_descarga_documento_mensaje));
                    break;

                case DESCARGAR_FICHERO_PLANTILLA:
                    showProgressDialog(getString(R.string.visualizar_descarga_plantilla_mensaje));
                    break;

                case ENVIAR_FICHERO_DOCUMENTO:
                    showProgressDialog("", getString(R.string.dialog_mensaje_sendDocument));
                    hideProgressDialog();
                    break;
            }
        } else {
            hideProgressDialog();
        }
    }

    /**
     * Runs on MakeDraftTask's background thread once the named template is known to be downloaded.
     * It copies the request's draft values into a map, lets the template build an encrypted draft
     * from them, tags the draft with the template id, then decrypts it to a temporary path kept on
     * the draft for the editor. Crypto and IO failures while building report 111 with the
     * exception message, other exceptions -100, and a failed decryption deletes the draft file and
     * reports 112; every failure returns null.
     */
    private Borrador makeBorrador(Plantilla plantilla) {
        int errorCode = 111;
        String errorMessage = "";

        Log.w(Activity_Launcher.class.getName(), "Buscando plantilla");

        Log.d(logTag, "makeBorrador:  rellenando plantilla");
        try {
            GeneralData generalData = GeneralData.getGeneralDataFromBD(this);
            Bundle campos = LauncherHelper.request.getDraftValues();
            HashMap<String,String> values = new HashMap<>();
            for (String k : campos.keySet()) {
                // Each value is cast to String, so an Integer or other non-String extra in the
                // bundle throws ClassCastException and ends in the -100 branch.
                String v = (String) campos.get(k);
                values.put(k, v);
            }
            Borrador borrador = plantilla.makeBorradorFromTemplateWithValues(this, generalData, values);
            File f = borrador.getFichero(this, generalData);
            String ruta = f.getAbsolutePath();
            Log.d(logTag, "makeBorrador: después de crear borrador, rellenar y cifrar. Ruta " + ruta);
            // The template id must parse as a decimal integer: "12" gives 12, while a non-numeric
            // id throws NumberFormatException and reports -100.
            borrador.setIdPlantilla(Integer.parseInt(plantilla.getId()));
            if (borrador != null) {
                // desciframos el fichero en una ruta temporal
                try {
                    String rutaEncriptada = borrador.getFichero(instance, generalData).getAbsolutePath();
                    Log.d(logTag, "makeBorrador:  antes del descifrado ruta " + rutaEncriptada);
                    // This plaintext copy is what openPdfEditor hands to the editor and what
                    // finishPdfEdition encrypts back afterwards.
                    String rutaDesencriptado = FilesManager.decryptToTemp(rutaEncriptada, generalData, borrador.getIdInt());
                    Log.d(logTag, "makeBorrador: desciframos en " + rutaDesencriptado);
                    borrador.setRutaFicheroTemporal(rutaDesencriptado);
                    return borrador;
                } catch (Exception e) {
                    Log.d(logTag, "makeBorrador: error " + e.getMessage());
                    //borramos el archivo
                    try {
                        // Removes the encrypted draft created above so the draft file does not
                        // outlive the failed decryption; a failure here is only logged or ignored.
                        if (!FilesManager.deleteRecursive(borrador.getFichero(instance, generalData)))
                            Log.w(Activity_Listado.class.getName(), "Error borrando fichero borrador");
                    } catch (Exception ignore) {}
                }
            }
            // Reached after a failed decryption, since the success path returns inside the inner
            // try.
            finishWithCode(112,"");
            return null;
        } catch (InvalidKeyException e) {
            errorMessage = e.getMessage();
        } catch (NoSuchAlgorithmException e) {
            errorMessage = e.getMessage();
        } catch (NoSuchPaddingException e) {
            errorMessage = e.getMessage();
        } catch (IOException e) {
            errorMessage = e.getMessage();
        } catch (Exception e) {
            errorCode = -100;
            errorMessage = e.getMessage();
        }
        finishWithCode(errorCode, errorMessage);
        return null;
    }

    /**
     * Non-cancelable confirmation shown after the editor returns. Accepting with a null draft
     * reports 21; otherwise the request's offline flag picks SignOfflineTask or SignOnlineTask.
     * Cancelling reports 1000 with the draft id as text, for example id 42 gives "42".
     */
    private void confirmSendDialog(final Borrador borrador) {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.confirm_send_document))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.boton_aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (borrador == null) {
                            // no ha podido recuperar el borrador
                            String msg = getString(R.string.listado_error_documento_launcher_no_valido);
                            finishWithCode(21, msg);
                        } else if (!LauncherHelper.request.getFirmarOffline()) {
                            new SignOnlineTask().execute(borrador);
                        } else {
                            new SignOfflineTask().execute(borrador);
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.boton_cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        String idTexto = Integer.toString(borrador.getIdInt());
                        finishWithCode(1000, idTexto);
                    }
                })
                .show();
    }

    /**
     * Starts MyService only when AppUtils says it is not already running, so recreating this
     * activity does not issue another start.
     */
    private void startMyService() {
        boolean isServiceRunning = AppUtils.isServiceRunning(MyService.class, this);
        if (!isServiceRunning) {
            Intent mIntent = new Intent(this, MyService.class);
            startService(mIntent);
        }
    }

    /**
     * Installs the handler that continues work begun off the main thread. Message 900 comes from
     * downloadPlantilla when a download ends, whether or not it succeeded: operation 1 reruns
     * SyncTask, whose true result starts MakeDraftTask again to check whether the template is now
     * downloaded, and operation 2 reports 1000 with the template name. Message 950 carries a
     * decrypted file from a sign task to openVisorDocumentos. Other codes and other operation
     * types are ignored.
     */
    private void createMessageHandler() {
        // Made with the default constructor during onCreate, so it is bound to the main thread's
        // Looper and handleMessage runs there, where AsyncTasks are started and activities
        // launched.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();

                switch (msg.what) {
                    case 900:
                        switch (LauncherHelper.request.getTipoOperacion()) {
                            case 1:
                                new SyncTask().execute();
                                break;

                            case 2:
                                String sPlantilla = LauncherHelper.request.getParametroOperacion();
                                Activity_Launcher.this.finishWithCode(1000, sPlantilla);
                                break;
                        }
                        return;
                    case 950:
                        break;
                    default:
                        return;
                }

                // Only message 950 gets here, with the decrypted_file_* keys set by the sign tasks.
                String filePath = bundle.getString("decrypted_file_path");
                Boolean isFirmado = bundle.getBoolean("decrypted_file_is_firmado");
                int docId = bundle.getInt("decrypted_file_id");
                openVisorDocumentos(filePath,isFirmado, docId);
            }
        };
    }

    /**
     * Operation 1 needs a template name; a null or empty one reports 101. Offline signing goes
     * straight to MakeDraftTask with the templates already stored, while online signing runs
     * SyncTask first, which starts MakeDraftTask when it returns true.
     */
    private void startOperation() {
        String sPlantilla = LauncherHelper.request.getParametroOperacion();
        if (sPlantilla == null || sPlantilla.equals("")) {
            finishWithCode(101,"");
        } else {
            if (LauncherHelper.request.getFirmarOffline()) {
                new MakeDraftTask().execute();
            } else {
                new SyncTask().execute();
            }
        }
    }

    /**
     * Operation 2 looks the template up among those already stored, by exact, case-sensitive name,
     * taking the first match; no sync runs first. A found template is downloaded on a worker
     * thread whose 900 message then reports 1000; a missing one reports 110.
     */
    private void downloadPlantillaByName() {
        Log.w(Activity_Launcher.class.getName(), "Buscando plantilla");

        ArrayList<Plantilla> plantillas = TemplateStore.getAllTemplates(this);
        plantilla = null;
        for (Plantilla p : plantillas) {
            String nombreParametro = LauncherHelper.request.getParametroOperacion();
            if (p.getNombre().equals(nombreParametro)) {
                Log.w(Activity_Launcher.class.getName(), p.getNombre() + " -> " + nombreParametro);
                plantilla = p;
                Log.w(Activity_Launcher.class.getName(), "Plantilla encontrada");
                break;
            }
        }

        if (plantilla != null) {
            Log.d(logTag, "descargarPlantilla:  descargando plantilla");
            //mostrar el progress
            showProgressDialog(getString(R.string.visualizar_descarga_plantilla_mensaje));
            downloadPlantilla(plantilla);
        } else {
            Log.w(AccesoTable.class.getName(), "Plantilla NO encontrada");
            finishWithCode(110,"");
        }
    }

    /**
     * First sync step. On success the endpoints are stored. On failure the sync can go on only if
     * stored endpoints exist and none is missing; otherwise it reports 34 for an authentication
     * error or 32 for any other, and shows the same message.
     */
    private void fetchEndPoints() {
        GetAddressesRequest addresses = new GetAddressesRequest();
        EndpointsResponse response = addresses.execute(instance);
        ErrorState error = response.getCallStatus();
        if (!error.hasAnyError()) {
            saveEndPoints(response);
        } else {
            EndPointsEmpresa endPoints = EndpointsDb.getEndpoints(instance);
            boolean hayEndPoints = endPoints != null && !endPoints.faltanEndPoints();
            if (!hayEndPoints) {
                int result = 32;
                String msg = getString(R.string.error_comunicacion);
                if (error.hasAuthenticationError()) {
                    result = 34;
                    msg = getString(R.string.error_autenticacion);
                }
                finishWithCode(result, msg);
                DialogHelper.showMessage(msg, LauncherHelper.active, this);
            }
            // Both failure paths restore the credentials snapshotted by initSession, so the stored
            // preferences go back to what they were before the request.
            String[] credentials = AppState.getSessionCredentials();
            saveCredentials(credentials[0], credentials[1], credentials[2]);
        }
    }

    /**
     * On success a changed session first clears local data through AppUtils.resetLocalData, and
     * the company data is then stored. On failure an authentication error restores the snapshotted
     * credentials and reports 34 with the server's message; any other error reports -100 with that
     * message, or with the unknown-error text when it is empty. The message is shown in both
     * failure cases.
     */
    private void fetchGeneralData() {
        CompanyDataResponse response = new GetGeneralDataRequest().execute(instance);
        ErrorState error = response.getCallStatus();
        boolean isSuccess = !error.hasAnyError();
        if (isSuccess) {
            boolean sessionChanged = AppUtils.hasDifferentSession(instance);
            if (sessionChanged) {
                AppUtils.resetLocalData(instance);
            }
            saveGeneralData(response);
        } else {
            String msg = response.getErrorMessage(instance);
            int resultCode = -100;
            if (error.hasAuthenticationError()) {
                String[] credentials = AppState.getSessionCredentials();
                saveCredentials(credentials[0], credentials[1], credentials[2]);
                resultCode = 34;
            } else {
                if (msg.equals("")) {
                    msg = getString(R.string.error_desconocido);
                    finishWithCode(resultCode, msg);
                }
            }
            finishWithCode(resultCode, msg);
            DialogHelper.showMessage(msg, LauncherHelper.active, this);
        }
    }

    /**
     * On success a changed session clears local data before the types are stored. On failure the
     * message is shown; an empty message is replaced by the unknown-error text and reported as
     * -100, and an authentication error restores the snapshotted credentials and reports 34. Any
     * other failure only shows the message here.
     */
    private void fetchTipos() {
        DocumentTypesResponse response = new GetDocumentTypesRequest().execute(instance);
        ErrorState error = response.getCallStatus();
        if (error.hasAnyError()) {
            String msg = response.getErrorMessage(instance);
            if (msg.equals("")) {
                msg = getString(R.string.error_desconocido);
                finishWithCode(-100, msg);
            }
            DialogHelper.showMessage(msg, false, this);
            if (error.hasAuthenticationError()) {
                // ha fallado la autenticación
                String[] credentials = AppState.getSessionCredentials();
                saveCredentials(credentials[0], credentials[1], credentials[2]);
                finishWithCode(34, msg);
            }
        } else {
            boolean sessionChanged = AppUtils.hasDifferentSession(instance);
            if (sessionChanged) {
                AppUtils.resetLocalData(instance);
            }
            saveDocTypes(response);
        }
    }

    /**
     * Called by SignOnlineTask after a send. A failed call reports 35. A successful one with an
     * empty list changes nothing locally; otherwise documents missing from the server or with
     * differing signatures are deleted, the list is saved, and orphan and old files are cleaned,
     * in that order.
     */
    private void fetchDocumentos() {
        DocumentsResponse response = new GetDocumentsRequest().execute(this);
        if (response.getCallStatus().hasAnyError()) {
            String msg = response.getErrorMessage(instance);
            finishWithCode(35, msg.equals("") ? getString(R.string.error_desconocido) : msg);
        } else {
            if (!response.getDocuments().isEmpty()) {
                GeneralData generalData = GeneralData.getGeneralDataFromBD(this);
                DocumentoDb.deleteDocsNotOnServer(instance, generalData, response.getDocuments());
                DocumentoDb.deleteDocsWithDifferentSignatures(instance, generalData, response.getDocuments());
                DocumentoDb.saveDocumentos(instance, generalData, response.getDocuments(), true, true);
                FilesManager.cleanOrphanFiles(instance);
                FilesManager.cleanOldFiles(generalData);
            }
        }
    }

    /**
     * Fetches templates for SyncTask. A failed call reports 36. On success local templates missing
     * from the server are deleted, the received ones saved, and outdated template files removed,
     * in that order.
     */
    private void fetchPlantillas() {
        TemplatesResponse response = new GetTemplatesRequest().execute(this);
        if (response.getCallStatus().hasAnyError()) {
            String msg = response.getErrorMessage(instance);
            finishWithCode(36, msg.equals("") ? getString(R.string.error_desconocido) : msg);
        } else {
            GeneralData generalData = GeneralData.getGeneralDataFromBD(instance);
            TemplateStore.deleteTemplatesNotOnServer(instance, generalData, response.getTemplates());
            savePlantillas(response);
            FilesManager.deleteOutdatedTemplates(instance, generalData);
        }
    }

    /**
     * Clears mainPending and hands the code and message to LauncherHelper before closing.
     * SyncTask reads LauncherHelper.resultSent between steps to decide whether to go on.
     */
    public void finishWithCode(int code, String message) {
        LauncherHelper.mainPending = false;
        LauncherHelper.reportResult(code,message);
        finish();
        finish();
        finish();
    }
    /**
     * Sends the decrypted draft at pathOrigen through DraftSync on the calling thread, which is
     * SignOnlineTask's background thread. On an error the message, or the unknown-error text when
     * empty, is shown and reported with code 0. On success the decrypted file, the draft row and
     * the encrypted draft file are deleted, AppState.reloadPending is set, and the document takes
     * the id carried in the response's error text.
     */
    void sendDocument(Activity ac, Documento documento, String firmante, Borrador borrador, String pathOrigen, Boolean remoto, int idTemplate) {
        File docFile;
        DraftSendResponse response;
        GeneralData gd = GeneralData.getGeneralDataFromBD(ac);
        Preferencias pref = AppState.getPreferencias(ac);

        DraftSync sync = new DraftSync();
        docFile = new File(pathOrigen);

        response = sync.sendDocument(documento, firmante, docFile, pathOrigen, null, gd, pref, remoto, ac, idTemplate);

        if (response.getErrorState().hasAnyError()) {
            String errorResponse = response.describeError(ac);
            if (errorResponse.equals(""))
                errorResponse = getString(R.string.error_desconocido);
            DialogHelper.showMessage(errorResponse, false, this);
            finishWithCode(0,errorResponse);
        } else {
            FilesManager.deleteFile(docFile.getPath());
            // Uses the document's id before it is replaced below; SignOnlineTask set it to the
            // draft's id.
            BorradorTable.deleteBorrador(ac, documento.getIdInt());
            try {
                File f = borrador.getFichero(this,gd);
                String ruta = f.getAbsolutePath();
                FilesManager.deleteFile(ruta);
            } catch (Exception ignored) {
            }
            AppState.reloadPending = true;
            // The id arrives as text: "57" becomes 57, and a non-numeric text throws
            // NumberFormatException, which SignOnlineTask turns into -100.
            documento.setIdInt(Integer.valueOf(response.getErrorText()));
        }
    }
    /**
     * Stores the drafts received from the server. Each received draft that already has a local row
     * with the same id first gets that row's real file name, so the stored name carries over. An
     * empty list skips the insert and counts as saved; insertBorradores returning -1 shows an
     * error message.
     */
    void saveBorradores(DraftsResponse response) {
        BorradorTable borradorTable = new BorradorTable();
        List<Borrador> borradores = response.getDrafts();
        for (final Borrador borrador : borradores) {
            // conservamos el nombre real del borrador ya guardado
            Borrador borradorPreexistente = BorradorTable.getBorradorById(MasterActivity.instance, borrador.getIdInt());
            if (borradorPreexistente != null) {
                borrador.setNombreArchivoReal(borradorPreexistente.getNombreArchivoReal());
            }
        }
        Boolean saved = true;
        if (!response.getDrafts().isEmpty()) {
            long ret = borradorTable.insertBorradores(
                    instance,
                    response);
            saved = ret != -1;
        }
        if (!saved) {
            DialogHelper.showMessage(getString(R.string.error_guardado_bd_borradores), false, this);
        }
    }
    @Override
    public void onPushAccepted(DocumentRequest request, Boolean isDocument) {
        RequestQueue.addOutgoing(request);
        finish();
    }
    /**
     * An empty template list skips the store and counts as saved; only a failed store shows a
     * message.
     */
    void savePlantillas(TemplatesResponse response) {
        TemplateStore table = new TemplateStore();
        Boolean saved = true;
        if (!response.getTemplates().isEmpty()) {
            saved = table.saveTemplates(instance, response);
        }
        if (!saved) {
            DialogHelper.showMessage(getString(R.string.error_guardado_bd_plantillas), false, this);
        }
    }
    /**
     * Hands the draft's decrypted temporary file to an external editor. The draft is kept in
     * pendingBorrador and AppState.selectedBorrador and busy is set, so onResume later runs
     * finishPdfEdition. The editor is started for result with request code 100. When the package
     * has no launch intent, ActivityNotFoundException is thrown to MakeDraftTask, which shows the
     * error and the Play Store dialog.
     */
    void openPdfEditor(Borrador borrador) {
        Log.d(logTag, "openPDF: ");
        String packageName = "com.adobe.reader";

        Activity_Launcher.pendingBorrador = borrador;
        LauncherHelper.busy = true;

        try {
            String rutaPdf = borrador.getRutaFicheroTemporal();
            File file = new File(rutaPdf);
            AppState.selectedBorrador = borrador;
            Activity_Launcher.pendingBorrador = borrador;
            LauncherHelper.busy = true;

            Log.d(logTag, "openPDF: ruta -> " + rutaPdf);
            Uri pdfFileUri = Uri.fromFile(file);
            // Read permission on the file URI is granted to the editor package before it is
            // started.
            instance.grantUriPermission(packageName, pdfFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The package's launch intent is reused and turned into an ACTION_EDIT on the PDF; a
            // null intent means no launchable activity was found for that package.
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.setAction(Intent.ACTION_EDIT);
                intent.setDataAndType(pdfFileUri, "application/pdf");
                showProgressMessage("", getString(R.string.visualizar_carga_plantilla_pdf));
                startActivityForResult(intent, 100);
            } else {
                throw new ActivityNotFoundException();
            }
        } catch(ActivityNotFoundException e){
            e.printStackTrace();
            throw e;
        } catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Downloads the template on a new thread, passing the activity's progressDialog to
     * FilesManager. Preferences and general data are read on the calling thread before the thread
     * starts. Errors are recorded through ConnectionState and logged, not reported; message 900 is
     * posted either way, so createMessageHandler decides what follows.
     */
    public void downloadPlantilla(final Plantilla plantilla) {
        FilesManager.cancelRequested = false;
        final Preferencias pref = AppState.getPreferencias(this);
        final GeneralData generalData = GeneralData.getGeneralDataFromBD(this);
        final Context launcher = this;

        new Thread() {
            public void run() {
                try {
                    FilesManager.downloadTemplate(plantilla, progressDialog, generalData, pref, launcher);
                } catch (Exception e) {
                    ConnectionState.recordError(e);
                    Log.e("ListadoActivity", "launchThreadDownloadDocument: error descargando el documento: " + e.getMessage());
                }
                messageHandler.sendEmptyMessage(900);
            }
        }
                .start();
    }
    /**
     * Opens the decrypted file in PDFReaderAct with request code 100, passing the same three
     * extras that message 950 carries. For online signing an access row is stored first, under the
     * company and user from the preferences, or from the request when LauncherHelper.pendingIntent
     * is set. The first document found by id becomes AppState.selectedDocumento; if none is found
     * the list access throws and, like any other failure here, reports 21 with the id.
     */
    void openVisorDocumentos(String filePath, Boolean isFirmado, int id) {
        try {
            Log.d(logTag, "launchActivityVisorDocumentos: ");
            // registrar el acceso al documento en el bd
            String empresa = AppState.getPreferencias(instance).getCodigo();
            String usuario = AppState.getPreferencias(instance).getLogin();
            if (LauncherHelper.pendingIntent != null) {
                empresa = LauncherHelper.request.getEmpresa();
                usuario = LauncherHelper.request.getUsuario();
            }
            if (!LauncherHelper.request.getFirmarOffline()) {
                Acceso acceso = new Acceso(empresa, usuario, String.valueOf(id));
                AccesoTable.insertAcceso(instance, acceso);
            }
            AppState.selectedDocumento = DocumentoDb.getDocumentosById(instance, id).get(0);

            Intent intent = new Intent(instance, PDFReaderAct.class);

            intent.putExtra("decrypted_file_id", id);
            intent.putExtra("decrypted_file_path", filePath);
            intent.putExtra("decrypted_file_is_firmado", isFirmado);
            hideProgressDialog();
            startActivityForResult(intent,100);
        } catch (Exception e) {
            finishWithCode(21, String.valueOf(id));
        }
    }
    /**
     * Builds a new non-cancelable horizontal progress dialog with the mi_barra_progreso drawable
     * and stores it in progressDialog, replacing the previous reference. show() is posted with
     * runOnUiThread, so it runs on the UI thread whichever thread calls this.
     */
    void showProgressDialog(String titulo, String mensaje) {
        //fijar el mensaje
        progressDialog = new ProgressDialog(this);

        progressDialog.setCancelable(false);
        progressDialog.setMessage(mensaje);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        Drawable customProgress = getResources().getDrawable(R.drawable.mi_barra_progreso);
        progressDialog.setProgressDrawable(customProgress);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
    }
    /**
     * Overwrites the stored preferences with the given company, user and password. AppState's
     * cached preferences are set to null before being read again, then the three fields are
     * changed and saved; initSession and the fetch methods use this to switch to the request's
     * credentials and back.
     */
    public void saveCredentials(String empresa, String usuario, String password) {
        AppState.setPreferencias(null);
        //obtenemos las preferencias
        Preferencias pref = AppState.getPreferencias(instance);
        pref.setCodigo(empresa);
        pref.setPass(password);
        pref.setLogin(usuario);
        //salvamos de nuevo las preferencias
        AppState.savePreferencias(instance, pref);
    }
    /**
     * Offers to open the store page for AppState.getAdobeReaderPackage(). The market: URI is tried
     * first; if no activity handles it, the same page is opened as a web URL. Cancel only closes
     * the dialog.
     */
    public void showPlayStoreDialog() {
        new AlertDialog.Builder(Activity_Launcher.this)
                .setMessage(getResources().getString(R.string.abrir_play_store))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.boton_aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppState.getAdobeReaderPackage())));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + AppState.getAdobeReaderPackage())));
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.boton_cancelar), null)
                .show();
    }
    /**
     * Request code 100 is used by both openPdfEditor and openVisorDocumentos, so a return from
     * either hides any progress dialog still showing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            //resultados del editor o del visor de pdf
            hideProgressDialog();
            try {
                Boolean documentoHaCambiado = data.getBooleanExtra("DOC_HA_CAMBIADO", false);
                Boolean firmaOK = data.getBooleanExtra("FIRMA_OK", false);
            } catch (Exception x) {

            }
        }
    }

    /**
     * The handler is created before the operation switch because the tasks started there post 900
     * and 950 to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked only below API 26; from that level on this call is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_launcher);
        startMyService();
        createMessageHandler();
        Log.d(logTag, "onCreate: Inicio");
        offlineDocumentoId = -1;
        // Operation types: 1 signs a draft, 2 downloads a template, 3 syncs, 4 looks up a
        // generated id; any other value reports 100 with the type as text, for example 7 gives
        // "7".
        int tipoOperacion = LauncherHelper.request.getTipoOperacion();
        switch (tipoOperacion) {
            case 1:
                // crear borrador -> firmar
                startOperation();
                break;
            case 2:
                // descargar
                downloadPlantillaByName();
                break;
            case 3:
                // sincronizar
                new SyncTask().execute();
                break;
            case 4:
                // recuperar el id real generado
                String plantillaBorrador = LauncherHelper.request.getParametroOperacion();
                if (plantillaBorrador == null || plantillaBorrador.equals("")) {
                    finishWithCode(101,"");
                } else {
                    // An empty result reports 116; any other value is reported as the message with
                    // 115.
                    final String idPlantilla = Preferencias.recuperarIdRealGenerado(this, plantillaBorrador);
                    if (idPlantilla.equals("")) {
                        finishWithCode(116,"");
                    } else {
                        finishWithCode(115,idPlantilla);
                    }
                }
                break;
            default:
                finishWithCode(100, String.valueOf(tipoOperacion));
                break;
        }
    }
    /**
     * Dismisses any progress dialog still showing as the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgressDialog();
    }
    /**
     * Starts the application's transition timer; onResume reads app.wasInBackground before
     * stopping it, and uses that flag to tell a return from the external editor from an ordinary
     * resume.
     */
    @Override
    public void onPause() {
        Log.d(logTag, "onPause: ");
        super.onPause();
        SignApplication app = (SignApplication) getApplication();
        app.startActivityTransitionTimer();
    }
    @Override
    public void onRestart() {
        Log.d(logTag, "onRestart: ");
        super.onRestart();
    }
    /**
     * When isLauncherDone() is true, reports 114 with the offline document id if one exists;
     * otherwise it only finishes. In the other case all three flags are cleared.
     */
    @Override
    public void onResume() {
        Log.d(logTag, "onResume: ");
        super.onResume();
        // Hides any dialog left from before the activity lost focus.
        hideProgressDialog();
        if (LauncherHelper.isLauncherDone()) {
            Log.d(logTag, "onResume: hayQueSalirDelLauncherHelper");
            if (offlineDocumentoId > 0)
                finishWithCode(114, String.valueOf(offlineDocumentoId));
            else {
                Log.d(logTag, "onResume: finish");
                finish();
            }
        } else {
            Log.d(logTag, "onResume: poner a false las banderias");
            LauncherHelper.mainPending = false;
            LauncherHelper.listadoPending = false;
            LauncherHelper.launcherPending = false;
        }
        SignApplication app = (SignApplication) getApplication();
        // True after the editor opened by openPdfEditor, with selectedBorrador set, sent the app
        // to the background; finishPdfEdition then saves the edit, and its errors are only logged.
        if (app.wasInBackground && AppState.selectedBorrador != null) {
            Log.d(logTag, "la app estaba en background");
            try {
                finishPdfEdition();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(logTag, "onResume: error " + e.getMessage());
            }
        } else {
            Log.d(logTag, "la app no estaba en background");
        }
        // Stopped only after wasInBackground has been read above.
        app.stopActivityTransitionTimer();
    }


    /**
     * Stages published by the tasks through publishProgress; showStageMessage and
     * SignOnlineTask.publishStage turn each into a progress message or dialog.
     */
    public enum ProgressStage {
        GET_ENDPOINTS,
        GET_GENERAL_DATA,
        GET_TIPOS,
        GET_DOCUMENTOS,
        GET_PLANTILLAS,
        GET_BORRADORES,
        CREAR_BORRADOR,
        ENVIAR_BORRADOR,
        DESCARGAR_DOCUMENTO,
        CIFRANDO,
        DESCARGAR_FICHERO_DOCUMENTO,
        ENVIAR_FICHERO_DOCUMENTO,
        DESCARGAR_FICHERO_PLANTILLA,
    }

    /**
     * Stores a draft as an offline document without contacting the server. It decrypts the draft
     * to a temporary path, converts it into a local document whose id is kept in
     * offlineDocumentoId, decrypts that document's file and posts 950 so the viewer opens it.
     * getFichero throwing reports 112, a failed draft decryption 111, a missing converted document
     * 113 and a later failure -100.
     */
    private class SignOfflineTask extends AsyncTask<Object, ProgressStage, Void> {

        @Override
        protected Void doInBackground(Object[] params) {
            return signOffline(params);
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(ProgressStage[] progress) {
            publishStage(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            onSigned(result);
        }

        protected Void signOffline(Object[] params) {
            // CIFRANDO shows the loading message while the draft is decrypted and converted.
            publishProgress(new ProgressStage[]{ProgressStage.CIFRANDO});

            GeneralData generalData = GeneralData.getGeneralDataFromBD(Activity_Launcher.this);
            Borrador borrador = (Borrador) params[0];

            File ficheroEncriptado = null;
            try {
                ficheroEncriptado = borrador.getFichero(instance,generalData);
            } catch (Exception x) {
                // A null progress array hides the dialog before the error is reported.
                publishProgress(null);
                finishWithCode(112,"");
                return null;
            }

            // The document's two titles and e-mail come from the request, not from the draft.
            String titulo1 = LauncherHelper.request.getCampo1();
            String titulo2 = LauncherHelper.request.getCampo2();
            String email = LauncherHelper.request.getEmail();

            String rutaFicheroEncriptado = ficheroEncriptado.getAbsolutePath();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                Log.d(logTag, "doInBackground: decrypt pathOrigen" + rutaFicheroEncriptado );
                String rutaDesencriptado = FilesManager.decryptFile(rutaFicheroEncriptado, generalData, borrador.getIdInt());
                borrador.setRutaFicheroTemporal(rutaDesencriptado);
                Log.d(logTag, "doInBackground: decrypt rutaDesencriptado" + rutaDesencriptado );
            } catch (IOException e) {
                Log.d(logTag, "SignDraftOperationOffline IOException: " + e.getMessage());
                finishWithCode(111,"");
                return null;
            } catch (NoSuchAlgorithmException e) {
                Log.d(logTag, "SignDraftOperationOffline NoSuchAlgorithmException: " + e.getMessage());
                finishWithCode(111,"");
                return null;
            } catch (NoSuchPaddingException e) {
                Log.d(logTag, "SignDraftOperationOffline NoSuchPaddingException: " + e.getMessage());
                finishWithCode(111,"");
                return null;
            } catch (InvalidKeyException e) {
                Log.d(logTag, "SignDraftOperationOffline InvalidKeyException: " + e.getMessage());
                finishWithCode(111,"");
                return null;
            } catch (Exception e) {
                Log.d(logTag, "SignDraftOperationOffline Exception: " + e.getMessage());
                finishWithCode(111,"");
                return null;
            }

            // Written on this background thread and read later by onResume on the main thread. The
            // conversion runs after the decrypted path has been set on the draft.
            offlineDocumentoId = borrador.convertToOfflineDocument(titulo1, titulo2, email, Activity_Launcher.this);
            // The converted document is searched for in the full local list; a null result reports
            // 113.
            Documento docOff = Documento.getDocumentoById(DocumentoDb.getAllDocumentos(Activity_Launcher.this), offlineDocumentoId);
            if (docOff == null) {
                finishWithCode(113,"");
            } else {
                try {
                    String filePath = docOff.getFilePath(generalData);
                    String decryptedFilePath = FilesManager.decryptFile(filePath, generalData, offlineDocumentoId);
                    Bundle b = new Bundle();
                    b.putInt("decrypted_file_id", docOff.getIdInt());
                    b.putString("decrypted_file_path", decryptedFilePath);
                    b.putBoolean("decrypted_file_is_firmado", false);
                    Message msg = new Message();
                    msg.what = 950;
                    msg.setData(b);
                    // The handler runs openVisorDocumentos on the main thread it was created on,
                    // rather than here.
                    messageHandler.sendMessage(msg);
                } catch (Exception e) {
                    finishWithCode(-100, e.getMessage());
                }
            }
            return null;
        }

        protected void onSigned(Void result) {
            hideProgressDialog();
        }

        protected void publishStage(ProgressStage[] progress) {
            showStageMessage(progress);
        }
    }
    /**
     * Sends a filled draft to the server and opens the resulting document. The draft is decrypted
     * and wrapped in a new Documento that takes the draft id, the request's titles and the draft's
     * display name and type, then sent with the request's e-mail as firmante and the template id.
     * After sendDocument assigns the server id, the document list is refreshed and the sent
     * document downloaded, encrypted, decrypted to a temporary path and posted with 950.
     * getFichero throwing reports 112, decryption failures 111 and any other exception -100.
     */
    private class SignOnlineTask extends AsyncTask<Object, ProgressStage, Void> {
        @Override
        protected Void doInBackground(Object[] params) {
            return signOnline(params);
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(ProgressStage[] progress) {
            publishStage(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            onSignedOnline(result);
        }

        protected Void signOnline(Object[] params) {
            GeneralData generalData = GeneralData.getGeneralDataFromBD(Activity_Launcher.this);
            Borrador borrador = (Borrador) params[0];

            File ficheroEncriptado = null;
            try {
                ficheroEncriptado = borrador.getFichero(instance,generalData);
            } catch (Exception x) {
                publishProgress(null);
                finishWithCode(112,"");
                return null;
            }

            String titulo1 = LauncherHelper.request.getCampo1();
            String titulo2 = LauncherHelper.request.getCampo2();
            String email = LauncherHelper.request.getEmail();

            String rutaDesencriptado = "";
            try {
                // The draft is decrypted from its stored encrypted file, not taken from the
                // temporary path makeBorrador set.
                rutaDesencriptado = FilesManager.decryptFile(ficheroEncriptado.getAbsolutePath(), generalData, borrador.getIdInt());
                Log.d(logTag, "SignDraftOperationOnline doInBackground: desciframos de  " + ficheroEncriptado.getAbsolutePath() + " a " + rutaDesencriptado);
            } catch (IOException e) {
                Log.d(logTag, "SignDraftOperationOnline IOException: " + e.getMessage());
                finishWithCode(111,"");
                return null;
            } catch (NoSuchAlgorithmException e) {
                Log.d(logTag, "SignDraftOperationOnline NoSuchAlgorithmException: " + e.getMessage());
                finishWithCode(111,"");
                return null;
            } catch (NoSuchPaddingException e) {
                Log.d(logTag, "SignDraftOperationOnline NoSuchPaddingException: " + e.getMessage());
                finishWithCode(111,"");
                return null;
            } catch (InvalidKeyException e) {
                Log.d(logTag, "SignDraftOperationOnline InvalidKeyException: " + e.getMessage());
                finishWithCode(111,"");
                return null;
            } catch (Exception e) {
                Log.d(logTag, "SignDraftOperationOnline Exception: " + e.getMessage());
                finishWithCode(111,"");
                return null;

            }
            // The document to send is made from the draft and the request's titles, as
            // Borrador.convertToOfflineDocument does offline.
            Documento doc = new Documento();
            doc.setIdInt(borrador.getIdInt());
            doc.setTitulo1(titulo1);
            doc.setTitulo2(titulo2);
            doc.setFileDisplayName(borrador.getNombreArchivoDisplay());
            doc.setIdTipoDocumento(borrador.getIdTipoDocumento());
            if (doc == null) {
                finishWithCode(113,"");
            } else {
                try {
                    // In this task's publishStage, ENVIAR_BORRADOR opens the horizontal progress
                    // dialog.
                    publishProgress(new ProgressStage[]{ProgressStage.ENVIAR_BORRADOR});
                    Activity_Launcher.this.sendDocument(Activity_Launcher.this, doc, email, borrador, rutaDesencriptado, false, Integer.valueOf(plantilla.getId()));
                    // A send error has already been reported with code 0.
                    if (LauncherHelper.resultSent) {
                        return null;
                    }
                    publishProgress(new ProgressStage[]{ProgressStage.GET_DOCUMENTOS});
                    // Refreshes local documents so the sent one can be found under the id
                    // sendDocument assigned.
                    Activity_Launcher.this.fetchDocumentos();
                    Preferencias pref = AppState.getPreferencias(instance);
                    // doc now holds the server id; if no local document has it,
                    // downloadSentDocument reports 0 and returns null.
                    final Documento documento = downloadSentDocument(generalData, pref, Documento.getDocumentoById(DocumentoDb.getAllDocumentos(instance), doc.getIdInt()));
                    publishProgress(new ProgressStage[]{ProgressStage.CIFRANDO});
                    File fichero = FilesManager.encryptFile(documento.getFilePath(generalData), generalData, documento.getIdInt());
                    String rutaEncriptada = fichero.getAbsolutePath();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //desencriptamos el fichero descargado
                    rutaEncriptada = documento.getFilePath(generalData);
                    rutaDesencriptado = "";
                    try {
                        Log.d(logTag, "doInBackground: decrypt pathOrigen" + rutaEncriptada );
                        // The downloaded document is decrypted to a temporary path for the viewer;
                        // failures report 111 as they do for the draft.
                        rutaDesencriptado = FilesManager.decryptFile(rutaEncriptada, generalData, documento.getIdInt());
                        Log.d(logTag, "doInBackground: decrypt rutaDesencriptado" + rutaDesencriptado );
                    } catch (IOException e) {
                        Log.d(logTag, "SignDraftOperationOnline IOException: " + e.getMessage());
                        finishWithCode(111,"");
                        return null;
                    } catch (NoSuchAlgorithmException e) {
                        Log.d(logTag, "SignDraftOperationOnline NoSuchAlgorithmException: " + e.getMessage());
                        finishWithCode(111,"");
                        return null;
                    } catch (NoSuchPaddingException e) {
                        Log.d(logTag, "SignDraftOperationOnline NoSuchPaddingException: " + e.getMessage());
                        finishWithCode(111,"");
                        return null;
                    } catch (InvalidKeyException e) {
                        Log.d(logTag, "SignDraftOperationOnline InvalidKeyException: " + e.getMessage());
                        finishWithCode(111,"");
                        return null;
                    } catch (Exception e) {
                        Log.d(logTag, "SignDraftOperationOnline Exception: " + e.getMessage());
                        finishWithCode(111,"");
                        return null;
                    }
                    // Same bundle keys as SignOfflineTask uses, read by the handler for message
                    // 950.
                    Bundle b = new Bundle();
                    b.putInt("decrypted_file_id", documento.getIdInt());
                    b.putString("decrypted_file_path", rutaDesencriptado);
                    b.putBoolean("decrypted_file_is_firmado", false);
                    Message msg = new Message();
                    msg.what = 950;
                    msg.setData(b);
                    messageHandler.sendMessage(msg);
                } catch (Exception e) {
                    finishWithCode(-100, e.getMessage());
                }
            }

            return null;
        }

        protected void onSignedOnline(Void result) {
            hideProgressDialog();
        }

        /**
         * Differs from showStageMessage: ENVIAR_BORRADOR and DESCARGAR_DOCUMENTO open
         * showProgressDialog instead of a message, and any stage not listed, such as
         * DESCARGAR_FICHERO_PLANTILLA, hides the dialog.
         */
        protected void publishStage(ProgressStage[] progress) {
            if (progress != null && progress[0] != null) {
                switch (progress[0]) {
                    case GET_ENDPOINTS:
                        showProgressMessage("", getString(R.string.dialog_mensaje_getEndPointsEmpresa));
                        break;

                    case GET_GENERAL_DATA:
                        showProgressMessage("", getString(R.string.dialog_mensaje_getGeneralData));
                        break;

                    case GET_TIPOS:
                        GeneralData generalData = GeneralData.getGeneralDataFromBD(Activity_Launcher.this);
                        showLogo(generalData);
                        showProgressMessage("", getString(R.string.dialog_mensaje_getTiposDocumento));
                        break;

                    case GET_DOCUMENTOS:
                        showProgressMessage("", getString(R.string.dialog_mensaje_getDocumentos));
                        break;

                    case GET_PLANTILLAS:
                        showProgressMessage("", getString(R.string.dialog_mensaje_getPlantillas));
                        break;

                    case GET_BORRADORES:
                        showProgressMessage("", getString(R.string.dialog_mensaje_getBorradores));
                        break;

                    case CREAR_BORRADOR:
                        showProgressMessage("", getString(R.string.visualizar_carga_plantilla_pdf));
                        break;

                    case ENVIAR_BORRADOR:
                        showProgressDialog("", getString(R.string.dialog_mensaje_sendDocument));
                        break;

                    case DESCARGAR_DOCUMENTO:
                        showProgressDialog(getString(R.string.dialog_mensaje_getDocumento));
                        break;

                    case CIFRANDO:
                        showProgressMessage("", getString(R.string.dialog_mensaje_cargando));
                        break;

                    default:
                        hideProgressDialog();
                        break;
                }
            } else {
                hideProgressDialog();
            }
        }
    }
    /**
     * Builds the draft for operation 1 from a stored template named by the request, and builds
     * nothing once a result has been sent. A downloaded template is filled by makeBorrador; the
     * draft is returned for signing when request.getFirmar() is true, or opened in the external
     * editor otherwise, in which case null is returned and the flow resumes in onResume. A
     * template not yet downloaded is fetched on a worker thread whose 900 message reruns SyncTask;
     * an unknown name reports 110 and any exception -100.
     */
    private class MakeDraftTask extends AsyncTask<Void, ProgressStage, Borrador> {
        protected Borrador makeDraft(Void... params) {
            try {
                if (!LauncherHelper.resultSent) {
                    publishProgress(new ProgressStage[]{ProgressStage.CREAR_BORRADOR});
                    Borrador borrador = null;
                    ArrayList<Plantilla> plantillas = TemplateStore.getAllTemplates(Activity_Launcher.this);
                    plantilla = null;
                    for (Plantilla p : plantillas) {
                        String nombreParametro = LauncherHelper.request.getParametroOperacion();
                        if (p.getNombre().equals(nombreParametro)) {
                            Log.w(Activity_Launcher.class.getName(), p.getNombre() + " -> " + nombreParametro);
                            plantilla = p;
                            Log.w(Activity_Launcher.class.getName(), "Plantilla encontrada");
                            break;
                        }
                    }

                    GeneralData gd = GeneralData.getGeneralDataFromBD(Activity_Launcher.this);
                    if (plantilla != null ) {
                        Boolean plantillaEstaDescargada = plantilla.isDescargada(gd);
                        if (plantillaEstaDescargada) {
                            Log.d(logTag, "MakeDraftOperation:  No hay que descargar la plantilla");
                            borrador = makeBorrador(plantilla);
                            Log.d(logTag, "MakeDraftOperation: plantilla rellena");
                            if (LauncherHelper.request.getFirmar()) {
                                Log.d(logTag, "MakeDraftOperation: el usuario no tiene que rellenar nada");
                                return borrador;
                            } else {
                                try {
                                    Log.d(logTag, "MakeDraftOperation: Lanzando adobe para rellenar");
                                    AppState.selectedBorrador = borrador;
                                    openPdfEditor(borrador);
                                    return null;
                                } catch (ActivityNotFoundException e) {
                                    // Dialogs are built on the UI thread; this task runs in the background.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogHelper.showMessage(getString(R.string.error_abrir_pdf), false, Activity_Launcher.this);
                                            showPlayStoreDialog();
                                        }
                                    });
                                } catch (Exception e) {
                                    // Any other failure to open the editor is rethrown to the
                                    // outer catch, which reports -100.
                                    Log.i("Activity_Listado", "Error abriendo pdf reader " + e.getMessage());
                                    throw e;
                                }
                            }
                        } else {
                            Log.d(logTag, "MakeDraftOperation:  Hay que descargar la plantilla");
                            publishProgress(new ProgressStage[]{ProgressStage.DESCARGAR_FICHERO_PLANTILLA});
                            downloadPlantilla(plantilla);
                        }
                    } else {
                        finishWithCode(110,"");
                    }
                    // Hides the dialog on the paths that return no draft;
                    // ActivityNotFoundException also ends here after its messages are queued for
                    // the UI thread.
                    publishProgress(null);
                    return null;
                } else {
                    return null;
                }

            } catch (Exception e) {
                finishWithCode(-100, e.getMessage());
                return null;
            }
        }

        /**
         * For online signing a null draft only hides the dialog. For offline signing a null draft
         * reports 21, unless the editor was opened for it.
         */
        protected void onDraftReady(Borrador borrador) {
            hideProgressDialog();

            if (!LauncherHelper.request.getFirmarOffline()) {
                if (borrador != null) {
                    new SignOnlineTask().execute(borrador);
                }
            } else {
                if (borrador == null && !LauncherHelper.busy) {
                    String msg = getString(R.string.listado_error_documento_launcher_no_valido);
                    finishWithCode(21,msg);
                } else if (borrador != null) {
                    if (!LauncherHelper.request.getFirmarOffline()) {
                        new SignOnlineTask().execute(borrador);
                    } else {
                        new SignOfflineTask().execute(borrador);
                    }
                }
            }

        }

        @Override
        protected Borrador doInBackground(Void[] params) {
            return makeDraft(params);
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(ProgressStage[] progress) {
            publishStage(progress);
        }

        @Override
        protected void onPostExecute(Borrador result) {
            onDraftReady(result);
        }

        protected void publishStage(ProgressStage[] progress) {
            showStageMessage(progress);
        }
    }
    /**
     * Runs the server steps in order, stopping once a result has been sent. Templates and drafts
     * are fetched only when general data says the company has templates. Type 3 ends with 1000,
     * and the other types return true so MakeDraftTask runs next. Any exception reports -100.
     */
    private class SyncTask extends AsyncTask<Void, ProgressStage, Boolean> {
        /**
         * Runs on the UI thread after the sync; true starts MakeDraftTask, while false leaves the
         * outcome to whatever the sync already reported.
         */
        private void onSyncDone(Boolean nextOperation) {
            hideProgressDialog();
            if (nextOperation) {
                new MakeDraftTask().execute();
            }
        }

        private Boolean syncAll(Void... params) {
            Boolean result = false;
            try {
                // initSession comes first so the previous credentials are snapshotted before any
                // request is made.
                initSession();
                publishProgress(new ProgressStage[]{ProgressStage.GET_ENDPOINTS});
                fetchEndPoints();
                if (!LauncherHelper.resultSent) {
                    publishProgress(new ProgressStage[]{ProgressStage.GET_GENERAL_DATA});
                    fetchGeneralData();
                    if (!LauncherHelper.resultSent) {
                        publishProgress(new ProgressStage[]{ProgressStage.GET_TIPOS});
                        fetchTipos();
                        // General data is read back from the database after the types step, so the
                        // templates flag is the one fetchGeneralData just stored.
                        GeneralData gd = GeneralData.getGeneralDataFromBD(Activity_Launcher.this);
                        //hay plantillas, las descargamos
                        if (gd.getTienePlantillas()) {
                            if (!LauncherHelper.resultSent) {
                                publishProgress(new ProgressStage[]{ProgressStage.GET_PLANTILLAS});
                                fetchPlantillas();
                                if (LauncherHelper.resultSent) {
                                    publishProgress(null);
                                    finishWithCode(100,"");
                                } else {
                                    publishProgress(new ProgressStage[]{ProgressStage.GET_BORRADORES});
                                    fetchBorradores();
                                    if (!LauncherHelper.resultSent) {
                                        // Example: operation 1 with templates and no errors goes
                                        // endpoints, general data, types, templates, drafts, then
                                        // returns true; operation 3 in the same case ends here
                                        // with 1000.
                                        if (LauncherHelper.request.getTipoOperacion() == 3) {
                                            finishWithCode(1000,"");
                                        } else {
                                            result = true;
                                        }
                                    }
                                }
                            } else {
                                publishProgress(null);
                                finishWithCode(100,"");
                            }
                        } else if (LauncherHelper.request.getTipoOperacion() == 3) {
                            finishWithCode(1000,"");
                        } else {
                            result = true;
                        }
                    }
                }
            } catch (Exception e) {
                finishWithCode(-100,e.getMessage());
            }
            return result;
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            return syncAll(params);
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(ProgressStage[] progress) {
            publishStage(progress);
        }

        @Override
        protected void onPostExecute(Boolean nextOperation) {
            onSyncDone(nextOperation);
        }

        protected void publishStage(ProgressStage[] progress) {
            showStageMessage(progress);
        }
    }
}
