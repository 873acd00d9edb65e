/*
 * Sends a document's offline biometric signatures to the server through a chain of worker threads
 * that report back to one shared Handler. trySyncOfflineSignatures takes the static syncInProgress
 * guard. It then either downloads and encrypts the document, which posts message 2, or goes
 * straight to decrypting it, which posts message 1. The handler turns message 2 into a decrypt and
 * message 1 into launchOfflineSync, which reads the decrypted bytes and uploads either the whole
 * document or only its signatures. On success, message 3 makes the handler delete the local
 * signature and document rows, refresh the list and, if a full pass was requested, run
 * syncAllOfflineSignatures again. Failure paths free the guard so the next document can start.
 */
package com.mobile.biosign.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.mobile.biosign.ListadoActions;
import com.mobile.biosign.Activity_Listado;
import com.mobile.biosign.AppState;
import com.mobile.biosign.MasterActivity;
import com.mobile.biosign.R;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.FirmaBiometricaOffline;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.error.ErrorState;
import com.mobile.biosign.events.RequestQueue;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.FirmaOfflineDb;
import com.mobile.biosign.sync.OfflineSignaturesSync;
import com.mobile.biosign.sync.SendDocumentResponse;
import com.mobile.biosign.sync.OfflineSignaturesResponse;
import com.mobile.biosign.sync.SignedDocSync;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * clase para sincronizar las firmas offline capturadas por la aplicación
 */
public class OfflineSignatureSync {
    /**
     * Static and reassigned by each constructor call, so messages from all worker threads go to
     * the handler of the most recently created instance, which uses that instance's context and
     * resyncRequested.
     */
    public static Handler handler;
    private final Context context;
    /**
     * Guard shared by all instances: set in trySyncOfflineSignatures and cleared by whichever step
     * ends or aborts the chain. volatile makes a clear done on a worker thread visible to other
     * threads; the combined check-and-set is done under the class lock.
     */
    private static volatile boolean syncInProgress;
    private static Thread syncThread;
    
    private boolean resyncRequested;//si está activo, al terminar una sincronización se vuelven a sincronizar todos los docs pendientes

    public OfflineSignatureSync(Context context) {
        super();
        this.context = context;

        //Handler para manejar los mensajes que vienen del hilo de sincronización y ejecutar los puntos correspondientes a cada tipo de mensaje
        initHandler();
    }

    private void initHandler() {
        // The no-argument Handler binds to the Looper of the thread running the constructor, so
        // the instance must be created on a thread that has a Looper; the toasts and dialogs
        // posted through it run on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 3 carries only the id, so path is null there. A missing id reads as 0,
                // which case 2 treats as not found.
                Bundle bu = msg.getData();
                final String path = bu.getString("decrypted_file_path");
                final int fileId = bu.getInt("decrypted_file_id");

                // Cases 2 and 1 return without touching the guard because the chain goes on in
                // another thread. Case 3, and a case 2 with no id, break to the cleanup after the
                // switch.
                switch (msg.what) {
                    case 2: //documento descargado
                        if (fileId > 0) {
                            // Reloads the document by id and starts decrypting its newly
                            // downloaded file; the guard stays set.
                            ArrayList<Documento> docs = DocumentoDb.getDocumentosById(context, fileId);
                            Documento document = docs.get(0);

                            OfflineSignatureSync.decryptDocument(context, document);
                            return;
                        } else {
                            Log.e(OfflineSignatureSync.class.getName(), "HANDLER_WHAT_DOWNLOAD no se encuentra el doc? ");
                        }
                        break;
            
                    case 1: //documento descifrado
                        Log.i(OfflineSignatureSync.class.getName(), "Fin descifrado");
                        //enviar las firmas offline al servidor
                        launchOfflineSync(fileId, path);
                        return;

                    case 3: //firmas sincronizadas
                        //actualiza la lista de documentos en la app y muestra un toast para informar al usuario
                        try {
                            // Removes the offline signature rows for the document and keeps the
                            // count for the toast. For example, 2 deleted rows give
                            // "Sincronizada(s) 2 firma(s) offline".
                            int eliminadas = FirmaOfflineDb.deleteFirmasByDoc(context, fileId);


                            // For a document generated offline, the worker deletes this row itself
                            // right after posting message 3, so this lookup may find nothing and
                            // the delete is then skipped.
                            ArrayList<Documento> docs = DocumentoDb.getDocumentosById(context, fileId);
                            if (docs != null && docs.size() > 0) {
                                GeneralData.getGeneralDataFromBD(context);

                                final Documento document = docs.get(0);

                                //borramos el documento de la base de datos local
                                DocumentoDb.deleteDocumento(context, document.getIdInt());
                            }


                            Log.i(OfflineSignatureSync.class.getName(), "Eliminadas firmas offline " + eliminadas);
                            // Posted on the same handler, so the toast appears once this message
                            // has been handled.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Sincronizada(s) " + eliminadas + " firma(s) offline", Toast.LENGTH_LONG).show();
                                }
                            });

                            // The list is reloaded only when it is the screen in front.
                            if (RequestQueue.activity instanceof Activity_Listado)
                                ListadoActions.handleDocumentosUpdate((Activity_Listado) RequestQueue.activity, Activity_Listado.documentos, Activity_Listado.listHandler);

                            // Set by syncAllOfflineSignatures: the documents still pending go
                            // next, one at a time. This document is done, so the guard is freed
                            // here, as the send thread may not have freed it yet.
                            syncInProgress = false;
                            // resyncRequested is set only by syncAllOfflineSignatures, so a
                            // document synced on its own through trySyncOfflineSignatures ends
                            // here without a new pass.
                            if (resyncRequested)
                                syncAllOfflineSignatures(context);//vuelvo a sincronizar todos los docs pendientes

                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                        break;

                    default:
                        return;
                }

                // Reached after case 3 and after a case 2 with no id: frees the guard and hides
                // the progress dialog of the current activity.
                syncInProgress = false;
                hideProgressDialog();
            }
        };
    }
    /**
     * Oculta el progreso de la actividad en pantalla; desde MyService puede no haber ninguna.
     */
    private static void hideProgressDialog() {
        if (RequestQueue.activity != null)
            RequestQueue.activity.hideProgressDialog();
    }

    /**
     * Hilo para enviar las firmas offline al servidor
     *
     * @param fileId        identificador del fichero que se va a sincronizar con el servidor
     * @param decryptedFile ruta al fichero desencriptado en el dispositivo local
     */
    private void launchOfflineSync(final int fileId, final String decryptedFile) {
        // Runs on its own thread because it reads files and calls the server; results reach the UI
        // only through handler messages and posts.
        Thread t =
                new Thread() {
                    public void run() {
                        Log.i(OfflineSignatureSync.class.getName(), "launchThreadSyncOfflineSignatures " +
                                "empezando a sincronizar");
                        ArrayList<FirmaBiometricaOffline> firmas = FirmaOfflineDb.getFirmasByDoc(context, fileId);
                        Vector<Object> vectorFirmas = new Vector<>();
                        for (FirmaBiometricaOffline firma : firmas) {
                            vectorFirmas.add(firma.getOfflineBiometricSignature());
                        }

                        ArrayList<Documento> docs = DocumentoDb.getDocumentosById(context, fileId);
                        // If the document row is gone, nothing is sent and the guard is freed in
                        // the else branch below.
                        if (docs != null && docs.size() > 0) {
                            GeneralData generald = GeneralData.getGeneralDataFromBD(context);
                            Documento doc = docs.get(0);
                            try {
                                // decryptedFile is the path produced by decryptDocument and passed
                                // on through message 1.
                                byte[] fileBytes = FilesManager.readFileBytes(decryptedFile);
                                Preferencias pref = AppState.getPreferencias(context);

                                // Documents created offline are uploaded whole with
                                // sendSignedDocOffline; other documents only have their offline
                                // signatures sent with sendOfflineSignatures. Both branches handle
                                // the same four outcomes.
                                if (doc.getGeneradoOffline()) {
                                    SignedDocSync signedDocSync = new SignedDocSync();
                                    final SendDocumentResponse response = signedDocSync.sendSignedDocOffline(doc, fileBytes, null, pref, context);

                                    ErrorState state = response.getStatus();
                                    String errorMessage;

                                    // Success needs both no error state and code 0. An error state
                                    // comes first whatever the code, then code 2102 has its own
                                    // branch, and any other code falls to the last branch.
                                    if (!state.hasAnyError() && response.getCode() == 0) {
                                        Log.i(OfflineSignatureSync.class.getName(), "launchThreadSyncOfflineSignatures " +
                                                "DespuÃ©s del envio, no hay errores");
                                        // Message 3 carries only the local id, which the handler
                                        // uses to delete the signature rows and the document row.
                                        Message mensaje = new Message();
                                        Bundle bu = new Bundle();
                                        bu.putInt("decrypted_file_id", doc.getIdInt());
                                        mensaje.setData(bu);
                                        mensaje.what = 3;
                                        handler.sendMessage(mensaje);
                                        Log.i(OfflineSignatureSync.class.getName(), "launchThreadSyncOfflineSignatures " +
                                                "fin del hilo");
                                        syncInProgress = false;
                                        hideProgressDialog();

                                        // The server's new id (idDocGenerado) is stored against
                                        // the local id in preferences before the local file and
                                        // row are removed, so the mapping is kept after they are
                                        // gone.
                                        Preferencias.anyadirIdRealDocumentoFirmadoOffline(context,
                                                String.valueOf(doc.getIdInt()), response.idDocGenerado);

                                        // Deletes the local copy at the document's file path, then
                                        // its database row.
                                        FilesManager.deleteFile(doc.getFilePath(generald));
                                        //borramos localmente el documento subido
                                        DocumentoDb.deleteDocumento(context, doc.getIdInt());
                                        return;
                                    } else if (state.hasAnyError()) {
                                        // An empty server message is replaced by the generic
                                        // unknown-error string.
                                        errorMessage = response.getErrorMessage(context);

                                        errorMessage = errorMessage.equals("") ? context.
                                                getString(R.string.error_desconocido) : errorMessage;

                                        if (RequestQueue.activity != null)
                                            RequestQueue.activity.hideProgressDialog();

                                        LauncherHelper.reportResult(1, errorMessage);
                                    } else if (response.getCode() == 2102) {
                                        if (RequestQueue.activity != null)
                                            RequestQueue.activity.hideProgressDialog();

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, response.getErrorMessage(context), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        // For code 2102 the message is toasted, and this worker
                                        // then sleeps 180000 ms (3 minutes) before reaching the
                                        // guard reset below. During those 3 minutes,
                                        // trySyncOfflineSignatures calls are turned away as busy.
                                        SystemClock.sleep(180000L);
                                    } else {
                                        // Any other non-zero code: the toast shows the code, a
                                        // space and the message. For example, code 7 with message
                                        // "x" shows "7 x".
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, response.getCode() + " " + response.getErrorMessage(context), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        if (RequestQueue.activity != null) {
                                            RequestQueue.activity.hideProgressDialog();
                                        }
                                    }

                                } else {
                                    // Same outcome handling as the branch above, but on success
                                    // the worker only posts message 3; the handler then deletes
                                    // the signature rows and the document row.
                                    OfflineSignaturesSync offSync = new OfflineSignaturesSync();
                                    final OfflineSignaturesResponse result = offSync.sendOfflineSignatures(doc, fileBytes, null, pref, context);

                                    ErrorState state = result.getStatus();
                                    String errorMessage;

                                    if (!state.hasAnyError() && result.getCode() == 0) {
                                        Message mensaje = new Message();
                                        Bundle bu = new Bundle();
                                        bu.putInt("decrypted_file_id", doc.getIdInt());
                                        mensaje.setData(bu);
                                        mensaje.what = 3;
                                        handler.sendMessage(mensaje);
                                        Log.i(OfflineSignatureSync.class.getName(), "launchThreadSyncOfflineSignatures " +
                                                "fin del hilo");
                                        syncInProgress = false;

                                        if (RequestQueue.activity != null)
                                            RequestQueue.activity.hideProgressDialog();

                                        return;
                                    } else if (state.hasAnyError()) {
                                        errorMessage = result.getErrorMessage(context);

                                        errorMessage = errorMessage.equals("") ? context.
                                                getString(R.string.error_desconocido) : errorMessage;

                                        // Unlike the branch for documents generated offline, the
                                        // error is also shown as a dialog on the current activity,
                                        // through the handler.
                                        hideProgressDialog();
                                        final String mensajeFinal = errorMessage;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogHelper.showMessage(mensajeFinal, false, RequestQueue.activity);
                                            }
                                        });
                                        LauncherHelper.reportResult(1, errorMessage);
                                    } else if (result.getCode() == 2102) {
                                        hideProgressDialog();

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, result.getErrorMessage(context), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        // Same 3-minute pause as in the other branch, with the
                                        // guard still set.
                                        SystemClock.sleep(180000L);
                                    } else {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, result.getCode() + " " + result.getErrorMessage(context), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        if (RequestQueue.activity != null)
                                            RequestQueue.activity.hideProgressDialog();
                                    }

                                }

                                // Shared exit for the error, 2102 and other-code outcomes of both
                                // branches; the success outcomes have already returned.
                                syncInProgress = false;
                                return;
                            } catch (final Exception ex) {
                                // Covers failures reading the file or calling the server. The
                                // message is shown as a long toast when an activity exists, and it
                                // is logged.
                                final String errorMessage = ex.getMessage();


                                if (RequestQueue.activity != null) {
                                    try {
                                        // runOnUiThread has its own try, so a failure here does
                                        // not stop the log and the guard reset that follow.
                                        RequestQueue.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(RequestQueue.activity, errorMessage, Toast.LENGTH_LONG).show();

                                            }
                                        });
                                    } catch (Exception e) {

                                    }
                                }

                                Log.e(OfflineSignatureSync.class.getName(), "launchThreadSyncOfflineSignatures " +
                                        "error " + errorMessage);

                                syncInProgress = false;
                            }
                        } else {
                            syncInProgress = false;
                        }

                        // Reached only after the catch above or when the document row was not
                        // found, since every other path has returned. A null activity throws here,
                        // and the exception is ignored.
                        try {
                            RequestQueue.activity.hideProgressDialog();
                        } catch (Exception e) {

                        }
                    }
                };

        t.start();
    }

    /**
     * Hilo para descifrar el documento .bs y avisar al handler con la ruta del fichero descifrado
     */
    public static void decryptDocument(final Context context, final Documento documento) {
        Log.i(OfflineSignatureSync.class.getName(), "Descifrar...");
        // The settings and the document's signed state are read on the calling thread, before the
        // worker starts.
        final GeneralData generald = GeneralData.getGeneralDataFromBD(context);
        final Boolean firmado = documento.getIsFirmado(context);

        Thread t = new Thread() {
            public void run() {
                Log.i(OfflineSignatureSync.class.getName(), "Hilo descifrado...");
                try {
                    // Decrypts the stored file for this id and returns the path of the decrypted
                    // file, which message 1 carries to launchOfflineSync.
                    String path = FilesManager.decryptFile(documento.getFilePath(generald), generald, documento.getIdInt());

                    Message mensaje = new Message();
                    Log.i(OfflineSignatureSync.class.getName(), "Fin descifrado " + path);

                    Bundle bu = new Bundle();
                    bu.putString("decrypted_file_path", path);
                    bu.putBoolean("decrypted_file_is_firmado", firmado);
                    bu.putInt("decrypted_file_id", documento.getIdInt());

                    mensaje.setData(bu);
                    mensaje.what = 1;
                    handler.sendMessage(mensaje);

                } catch (Exception ex) {
                    // A failure ends the chain here: the guard is freed, the progress dialog is
                    // hidden and the download-path error dialog is shown on the current activity.
                    Log.e(OfflineSignatureSync.class.getName(), "launchThreadDecryptFile: " + ex.getMessage());

                    syncInProgress = false;
                    hideProgressDialog();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showMessage(context.getString(R.string.error_ruta_descarga), false, RequestQueue.activity);
                        }
                    });
                }
            }
        };
        t.start();
    }

    /**
     * Hilo para hacer la descarga de los documentos en segundo plano
     */
    public static void downloadDocument(final Context context, final Documento documento) {
        // Resets the shared cancel flag in FilesManager before a new download starts.
        FilesManager.cancelRequested = false;
        syncThread = new Thread() {
            public void run() {
                File file = null;
                try {
                    Preferencias pref = AppState.getPreferencias(context);
                    GeneralData generald = GeneralData.getGeneralDataFromBD(context);

                    // The progress dialog is taken from the context only when it is a
                    // MasterActivity; any other context makes the cast throw, and the download
                    // runs without one.
                    ProgressDialog progressDialog = null;
                    try {
                        progressDialog = ((MasterActivity) context).progressDialog;
                    } catch (Exception e) {
                        progressDialog = null;
                    }

                    //Descargar el documento con el servicio
                    file = FilesManager.downloadDocument(documento, progressDialog, pref, generald, context);
                    Log.i(OfflineSignatureSync.class.getName(), "Descarga completa");
                    // The downloaded file is encrypted at the document's path before message 2
                    // asks the handler to start decryption.
                    FilesManager.encryptFile(documento.getFilePath(generald), generald, documento.getIdInt());
                    Log.i(OfflineSignatureSync.class.getName(), "Encriptado");

                    Message mensaje = new Message();
                    Bundle bu = new Bundle();
                    bu.putInt("decrypted_file_id", documento.getIdInt());
                    mensaje.setData(bu);
                    mensaje.what = 2;
                    handler.sendMessage(mensaje);

                } catch (Exception ex) {
                    syncInProgress = false;
                    hideProgressDialog();

                    // file is null when the download call itself threw, so only a file that was
                    // already returned is deleted, for example when encryption fails after a
                    // completed download.
                    if (file != null && file.exists())//si hay error borra el fichero
                        FilesManager.deleteRecursive(file);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showMessage(context.getString(R.string.error_ruta_descarga), false, RequestQueue.activity);
                        }
                    });

                    Log.e(OfflineSignatureSync.class.getName(), "launchThreadDownloadDocument: error descargando el documento");
                }
            }
        };
        syncThread.start();
    }


    /**
     * Lanza un hilo que intenta sincronizar todos los documentos con firmas offline pendientes
     */
    protected void syncAllOfflineSignatures(final Context context) {
        // Set even when a sync is already running, so a full pass still follows once the current
        // document succeeds through message 3. It stays set on this instance, so each later
        // message 3 handled by this instance's handler starts another pass.
        this.resyncRequested = true;

        // Only a quick check; the guard itself is taken per document in trySyncOfflineSignatures.
        if (!syncInProgress) {
            try {
                Log.i(OfflineSignatureSync.class.getName(), "Antes del inicio del hilo de sincronizaciï¿½n de firmas offline");
                Thread t = new Thread() {
                    public void run() {
                        // Reads the ids of the documents that still have offline signature rows.
                        ArrayList<Integer> docsConFirmasOfflineIds = FirmaOfflineDb.getDocIdsWithFirmas(context);
                        Log.d(OfflineSignatureSync.class.getName(), "run: docsConFirmasOfflineIds hay? " + !docsConFirmasOfflineIds.isEmpty());

                        if (docsConFirmasOfflineIds != null && !docsConFirmasOfflineIds.isEmpty()) {
                            // Each id goes to trySyncOfflineSignatures. While the first document
                            // holds the guard, later calls in this loop only get the busy toast,
                            // and those documents are picked up by the pass that message 3 starts.
                            for (int idDoc : docsConFirmasOfflineIds) {
                                Log.d(OfflineSignatureSync.class.getName(), "Buscando por id " + idDoc);
                                ArrayList<Documento> documentosDB = DocumentoDb.getDocumentosById(context, idDoc);

                                if (documentosDB != null && !documentosDB.isEmpty()) {
                                    Documento doc = documentosDB.get(0);
                                    // Uses the instance's context field, not the parameter.
                                    trySyncOfflineSignatures(OfflineSignatureSync.this.context, doc);
                                } else {
                                    Log.d(OfflineSignatureSync.class.getName(), "No encuentro el doc en base de datos ");
                                }
                            }
                        }
                    }
                };
                t.start();
            } catch (Exception e) {
                syncInProgress = false;
                hideProgressDialog();
            }
        } else {
            Log.w(OfflineSignatureSync.class.getName(), "Ya se estï¿½n sincronizando las firmas offline");
        }
    }

    /**
     * Si el documento tiene firmas offline, se descarga o se descifra para sincronizarlo
     *
     * @param documento
     */
    public void trySyncOfflineSignatures(final Context context, final Documento documento) {
        // Checked and set in one step, on the calling thread before the worker starts, so a second
        // call made at the same time or in between sees it.
        boolean libre;
        synchronized (OfflineSignatureSync.class) {
            libre = !syncInProgress;
            syncInProgress = true;
        }
        if (libre) {
            try {
                // true means the current user can still sign this document, so its signatures are
                // not synced and the guard is released at once.
                Boolean pendiente = documento.puedeFirmarElUsuarioActual(context);
                if (!pendiente) {
                    Log.i(OfflineSignatureSync.class.getName(), "Antes del inicio del hilo de sincronizaciï¿½n de firmas offline");
                    Thread t =
                            new Thread() {
                                public void run() {
                                    // Checked on the worker thread: whether this document's id is
                                    // among those with offline signature rows.
                                    boolean tieneFirmas = FirmaOfflineDb.getDocIdsWithFirmas(context).contains(documento.getIdInt());

                                    if (tieneFirmas) {//tenemos firmas offline. Hay que descifrar el doc y sincronizar
                                        Log.i(OfflineSignatureSync.class.getName(), "Este doc tiene firmas offline " + documento.getIdInt());

                                        GeneralData generald = GeneralData.getGeneralDataFromBD(context);
                                        // A document not yet on the device is downloaded first,
                                        // and message 2 then leads to decryption; otherwise
                                        // decryption starts directly. Either way the guard stays
                                        // set.
                                        if (!documento.getIsDownloaded(generald)) {//si no se ha descargado hay que hacerlo
                                            Log.i(OfflineSignatureSync.class.getName(), "Descargar..");
                                            downloadDocument(context, documento);
                                        } else {
                                            Log.i(OfflineSignatureSync.class.getName(), "Descifrar...");
                                            decryptDocument(context, documento);
                                        }
                                    } else {
                                        // Nothing to send: the guard is freed and the current list
                                        // is reloaded. When the front activity is not an
                                        // Activity_Listado, the cast throws and the exception is
                                        // ignored.
                                        syncInProgress = false;

                                        hideProgressDialog();
                                        try {
                                            ((Activity_Listado) RequestQueue.activity).loader.loadCurrentList(RequestQueue.activity, Activity_Listado.listHandler);
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            };
                    t.start();

                } else {
                    Log.e(OfflineSignatureSync.class.getName(), "Aun le quedan firmas por hacer, no se puede sincronizar");
                    syncInProgress = false;
                }
            } catch (Exception e) {
                Log.e(OfflineSignatureSync.class.getName(), "trySyncOfflineSignatures error " + e.getMessage());
                syncInProgress = false;
            }
        } else {
            // Busy: the user is asked to wait with a toast made of two strings joined by ". ";
            // with no activity, nothing is shown.
            if (RequestQueue.activity != null) {
                RequestQueue.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OfflineSignatureSync.this.context, OfflineSignatureSync.this.context.getString(R.string.dialog_mensaje_enviando) + ". " + OfflineSignatureSync.this.context.getString(R.string.firma_cuadro_espere), Toast.LENGTH_SHORT).show();
                        Log.w(OfflineSignatureSync.class.getName(), "Ya se estï¿½n sincronizando las firmas offline");
                    }
                });
            }
        }
    }


}
