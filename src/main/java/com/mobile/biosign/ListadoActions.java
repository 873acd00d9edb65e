package com.mobile.biosign;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Plantilla;
import com.mobile.biosign.error.ErrorState;
import com.mobile.biosign.helpers.DialogHelper;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.LauncherHelper;
import com.mobile.biosign.helpers.database.BorradorTable;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.TemplateStore;
import com.mobile.biosign.sync.DocumentsResponse;
import com.mobile.biosign.sync.DraftSync;
import com.mobile.biosign.sync.DraftsResponse;
import com.mobile.biosign.sync.GetDocumentsRequest;
import com.mobile.biosign.sync.GetDraftsRequest;
import com.mobile.biosign.sync.GetTemplatesRequest;
import com.mobile.biosign.sync.DraftSendResponse;
import com.mobile.biosign.sync.TemplatesResponse;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Acciones de la pantalla de listado. Las llamadas al servidor, descargas y descifrados corren en
 * hilos que devuelven el resultado al handler con un código; los demás métodos públicos atienden
 * esos códigos en el hilo de la interfaz. Códigos enviados: 1 y 25 lista cargada, 3 error (texto en
 * "mensaje"), 6 error de autenticación, 13 plantillas, 16 documentos y 18 borradores (respuesta en
 * "respuesta"), 17 borrador enviado, 27 descarga o descifrado terminado, 28 error de envío.
 */
public class ListadoActions {

	/**
	 * Pide los documentos al servidor con diálogo de progreso, los guarda y envía 1, o el error.
	 */
	public static void launchGetDocumentosWithDialog(final Activity_Listado activity,
			final Context context, final Handler handler) {
		activity.showProgressMessage("", activity.getString(R.string.dialog_mensaje_getDocumentos));
		new Thread() {
			public void run() {
				DocumentsResponse response = new GetDocumentsRequest().execute(context);
				if (!postError(handler, response.getCallStatus(), response.getErrorMessage(context))) {
					saveDocumentos(context, response.getDocuments());
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	/**
	 * Pide los documentos sin diálogo y envía la respuesta, con o sin error, con el código 16.
	 */
	public static void launchGetDocumentos(final Context context, final Handler handler) {
		new Thread() {
			public void run() {
				post(handler, 16, "respuesta", new GetDocumentsRequest().execute(context));
			}
		}.start();
	}

	/**
	 * Las peticiones en cola empiezan por refrescar los documentos (16); el handler sigue con los
	 * borradores (18) y abre la petición.
	 */
	public static void launchPendingRequests(Context context, Handler handler) {
		launchGetDocumentos(context, handler);
	}

	/**
	 * Pide los borradores sin diálogo y envía la respuesta con el código 18.
	 */
	public static void launchGetBorradores(final Context context, final Handler handler) {
		new Thread() {
			public void run() {
				post(handler, 18, "respuesta", new GetDraftsRequest().execute(context));
			}
		}.start();
	}

	/**
	 * Pide los borradores con diálogo de progreso; los guarda en el hilo de la interfaz, porque
	 * un fallo al guardar se avisa con un diálogo, y envía 25.
	 */
	public static void launchGetBorradoresWithDialog(final Activity_Listado activity,
			final Context context, final Handler handler) {
		activity.showProgressMessage("", activity.getString(R.string.dialog_mensaje_getBorradores));
		new Thread() {
			public void run() {
				final DraftsResponse response = new GetDraftsRequest().execute(context);
				if (!postError(handler, response.getCallStatus(), response.getErrorMessage(context))) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							saveBorradores(activity, response);
							handler.sendEmptyMessage(25);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Pide las plantillas con diálogo de progreso y envía la respuesta al listHandler con el código 13.
	 */
	public static void launchGetPlantillas(final Activity_Listado activity) {
		activity.showProgressMessage("", activity.getString(R.string.dialog_mensaje_getPlantillas));
		new Thread() {
			public void run() {
				TemplatesResponse response = new GetTemplatesRequest().execute(activity);
				if (!postError(Activity_Listado.listHandler, response.getCallStatus(), response.getErrorMessage(activity)))
					post(Activity_Listado.listHandler, 13, "respuesta", response);
			}
		}.start();
	}

	/**
	 * Refresca y guarda las plantillas sin avisar de nada, y después pide los borradores, que
	 * llegan con el código 18.
	 */
	public static void launchGetPlantillasCache(final Context context, final Handler handler) {
		new Thread() {
			public void run() {
				TemplatesResponse plantillas = new GetTemplatesRequest().execute(context);
				if (!plantillas.getCallStatus().hasAnyError()) {
					GeneralData generalData = GeneralData.getGeneralDataFromBD(context);
					TemplateStore.deleteTemplatesNotOnServer(context, generalData, plantillas.getTemplates());
					new TemplateStore().saveTemplates(context, plantillas);
					FilesManager.deleteOutdatedTemplates(context, generalData);
				}
				post(handler, 18, "respuesta", new GetDraftsRequest().execute(context));
			}
		}.start();
	}

	/**
	 * Sincronización completa: documentos y, si la empresa tiene plantillas, plantillas y
	 * borradores. Al terminar marca AppState.cancelDownload, así la siguiente vuelta de
	 * syncOrProcessLauncherRequest ya no sincroniza sino que atiende la petición del launcher, y envía
	 * 25 para recargar la lista.
	 */
	public static void launchSyncWithServer(final MasterActivity activity, final Context context,
			final Handler handler) {
		activity.showProgressMessage(activity.getString(R.string.listado_carga_titulo),
				activity.getString(R.string.dialog_mensaje_cargando));
		new Thread() {
			public void run() {
				DocumentsResponse documentos = new GetDocumentsRequest().execute(context);
				if (postError(handler, documentos.getCallStatus(), documentos.getErrorMessage(context)))
					return;
				saveDocumentos(context, documentos.getDocuments());
				if (GeneralData.getGeneralDataFromBD(context).getTienePlantillas()) {
					final TemplatesResponse plantillas = new GetTemplatesRequest().execute(context);
					if (postError(handler, plantillas.getCallStatus(), plantillas.getErrorMessage(context)))
						return;
					final DraftsResponse borradores = new GetDraftsRequest().execute(context);
					if (postError(handler, borradores.getCallStatus(), borradores.getErrorMessage(context)))
						return;
					// Runs on the UI thread before the 25 posted below is handled: both go to the
					// main looper in this order.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							savePlantillas((Activity_Listado) activity, plantillas);
							saveBorradores((Activity_Listado) activity, borradores);
						}
					});
				}
				AppState.setCancelDownload(true);
				handler.sendEmptyMessage(25);
			}
		}.start();
	}

	/**
	 * Descifra el documento seleccionado, ya descargado, y lo abre en el visor (código 27).
	 */
	public static void launchDecryptDocumento(final Activity_Listado activity) {
		final Documento documento = AppState.selectedDocumento;
		activity.showProgressMessage("", activity.getString(R.string.visualizar_carga_mensaje));
		new Thread() {
			public void run() {
				decryptToReader(activity, documento);
			}
		}.start();
	}

	/**
	 * Descarga el documento seleccionado con la barra de progreso (Back la cancela, códigos 2 y
	 * 26), lo guarda cifrado con su id y lo abre como launchDecryptDocumento.
	 */
	public static void launchDescargaDocumento(final Activity_Listado activity) {
		final Documento documento = AppState.selectedDocumento;
		activity.showProgressDialog(activity.getString(R.string.visualizar_descarga_documento_mensaje));
		FilesManager.cancelRequested = false;
		new Thread() {
			public void run() {
				GeneralData generalData = GeneralData.getGeneralDataFromBD(activity);
				try {
					FilesManager.downloadDocument(documento, activity.progressDialog,
							AppState.getPreferencias(activity), generalData, activity);
					// A failed or cancelled download leaves no file, so encryptFile throws.
					FilesManager.encryptFile(documento.getFilePath(generalData), generalData, documento.getIdInt());
				} catch (Exception e) {
					Log.e("ListadoActions", "launchDescargaDocumento: " + e.getMessage());
					postDownloadError(activity);
					return;
				}
				decryptToReader(activity, documento);
			}
		}.start();
	}

	/**
	 * Descarga un borrador del servidor, lo guarda cifrado con su id y guarda su nombre de fichero.
	 * El código 27 refresca la lista y, si el borrador es el seleccionado por una petición push o
	 * hay una petición del launcher, lo abre en el editor.
	 */
	public static void launchDescargaBorrador(final Activity_Listado activity, final Borrador borrador) {
		final boolean abrir = borrador == AppState.selectedBorrador || LauncherHelper.active;
		activity.showProgressDialog(activity.getString(R.string.visualizar_descarga_documento_mensaje));
		FilesManager.cancelRequested = false;
		new Thread() {
			public void run() {
				GeneralData generalData = GeneralData.getGeneralDataFromBD(activity);
				try {
					File fichero = FilesManager.downloadDraft(borrador, activity.progressDialog, generalData,
							AppState.getPreferencias(activity), activity);
					FilesManager.encryptFile(fichero.getAbsolutePath(), generalData, borrador.getIdInt());
					borrador.setFichero(fichero);
					borrador.setNombreArchivoReal(fichero.getName());
					new BorradorTable().insertBorrador(activity, borrador, generalData);
				} catch (Exception e) {
					Log.e("ListadoActions", "launchDescargaBorrador: " + e.getMessage());
					postDownloadError(activity);
					return;
				}
				Bundle data = new Bundle();
				data.putInt("borrador_id_int", borrador.getIdInt());
				data.putBoolean("borrador_abrir", abrir);
				post(Activity_Listado.listHandler, 27, data);
			}
		}.start();
	}

	/**
	 * Descarga el fichero de una plantilla; el código 27 refresca la lista.
	 */
	public static void launchDescargaPlantilla(final Activity_Listado activity, final Plantilla plantilla) {
		activity.showProgressDialog(activity.getString(R.string.visualizar_descarga_plantilla_mensaje));
		FilesManager.cancelRequested = false;
		new Thread() {
			public void run() {
				GeneralData generalData = GeneralData.getGeneralDataFromBD(activity);
				try {
					FilesManager.downloadTemplate(plantilla, activity.progressDialog, generalData,
							AppState.getPreferencias(activity), activity);
					if (plantilla.isDescargada(generalData)) {
						post(Activity_Listado.listHandler, 27, new Bundle());
						return;
					}
				} catch (Exception e) {
					Log.e("ListadoActions", "launchDescargaPlantilla: " + e.getMessage());
				}
				postDownloadError(activity);
			}
		}.start();
	}

	/**
	 * Códigos 1 y 25: recarga la lista. Con 1 limpia ficheros (cleanFiles, que sigue
	 * con 7); con 25 sigue sin limpiar otra vez, que borraría en Temp un documento que se abre.
	 */
	public static void onListCompleted(Activity_Listado activity, int code) {
		activity.hideProgressDialog();
		activity.loader.reloadList(activity);
		if (code == 25)
			activity.syncOrProcessLauncherRequest();
		else
			activity.cleanFiles();
	}

	/**
	 * Código 2: Back durante la descarga de un documento. Corta la descarga y recarga la lista.
	 */
	public static void cancelDocumentoDownload(Activity_Listado activity) {
		FilesManager.cancelRequested = true;
		activity.hideProgressDialog();
		activity.loader.reloadList(activity);
	}

	/**
	 * Código 26: Back durante la descarga de una plantilla o un borrador; se cancela igual.
	 */
	public static void cancelPlantillaOrBorradorDownload(Activity_Listado activity) {
		cancelDocumentoDownload(activity);
	}

	/**
	 * Código 3: muestra el error recibido en "mensaje".
	 */
	public static void showLoadDataError(Activity_Listado activity, Bundle bundle) {
		activity.hideProgressDialog();
		DialogHelper.showMessage(bundle.getString("mensaje"), false, activity);
	}

	/**
	 * Código 6: credenciales rechazadas. Se avisa y se cierra el listado para volver al login.
	 */
	public static void onListUpdatedNoSession(Activity_Listado activity, Context context, Bundle bundle) {
		activity.hideProgressDialog();
		LauncherHelper.reportResult(34, bundle.getString("mensaje"));
		DialogHelper.showMessage(bundle.getString("mensaje"), true, activity);
	}

	/**
	 * Código 7: ficheros limpiados; sigue con la sincronización o la petición del launcher.
	 */
	public static void onFilesCleaned(Activity_Listado activity) {
		activity.hideProgressDialog();
		activity.syncOrProcessLauncherRequest();
	}

	/**
	 * Código 10: abre en el editor externo el borrador descifrado por decryptDraftToHandler. Sin
	 * editor instalado ofrece instalarlo.
	 */
	public static void openDecryptedBorrador(Activity_Listado activity, Bundle bundle) {
		Borrador borrador = BorradorTable.getBorradorById(activity, bundle.getInt("borrador_desencriptado_id_int"));
		borrador.setRutaFicheroTemporal(bundle.getString("borrador_desencriptado_filename"));
		try {
			activity.openPdfForEdit(borrador);
		} catch (ActivityNotFoundException e) {
			activity.hideProgressDialog();
			activity.showPlayStoreDialog();
		}
	}

	/**
	 * Código 13: guarda las plantillas recibidas y recarga la lista.
	 */
	public static void onPlantillasRecuperadas(Activity_Listado activity, Bundle bundle) {
		activity.hideProgressDialog();
		savePlantillas(activity, (TemplatesResponse) bundle.getSerializable("respuesta"));
		activity.loader.reloadList(activity);
	}

	/**
	 * Código 15: envía el borrador descifrado con sus títulos y correo; un borrador del servidor
	 * va a SendDraftToFlujos y uno local a SendBorradorAutogenerado. Si va bien se borran el
	 * fichero descifrado, el borrador y su fichero (17); si no, se envía el error (28).
	 */
	public static void sendDecryptedDraft(final Activity_Listado activity, Bundle bundle) {
		activity.showProgressMessage("", activity.getString(R.string.dialog_mensaje_sendDocument));
		final Documento documento = new Documento();
		documento.setIdInt(bundle.getInt("borrador_desencriptado_id_int"));
		documento.setIdTipoDocumento(bundle.getInt("borrador_desencriptado_id_tipo"));
		// DraftSync adds ".pdf"; drafts made from a template carry the template's file name.
		documento.setFileDisplayName(bundle.getString("borrador_desencriptado_real_name").replaceAll("(?i)\\.pdf$", ""));
		documento.setTitulo1(bundle.getString("borrador_desencriptado_titulo1"));
		documento.setTitulo2(bundle.getString("borrador_desencriptado_titulo2"));
		final String email = bundle.getString("borrador_desencriptado_email");
		final String ruta = bundle.getString("borrador_desencriptado_filename");
		final boolean isFromServer = bundle.getBoolean("borrador_desencriptado_is_from_server");
		final int idPlantilla = bundle.getInt("borrador_desencriptado_id_plantilla_origen");
		new Thread() {
			public void run() {
				GeneralData generalData = GeneralData.getGeneralDataFromBD(activity);
				DraftSendResponse response = new DraftSync().sendDocument(documento, email, new File(ruta), ruta,
						null, generalData, AppState.getPreferencias(activity), isFromServer, activity, idPlantilla);
				if (response.getErrorState().hasAnyError()) {
					post(Activity_Listado.listHandler, 28, "mensaje", response.describeError(activity));
					return;
				}
				FilesManager.deleteFile(ruta);
				Borrador borrador = BorradorTable.getBorradorById(activity, documento.getIdInt());
				try {
					FilesManager.deleteRecursive(borrador.getFichero(activity, generalData));
				} catch (Exception ignored) {
				}
				BorradorTable.deleteBorrador(activity, documento.getIdInt());
				post(Activity_Listado.listHandler, 17, "respuesta", response);
			}
		}.start();
	}

	/**
	 * Código 17: borrador enviado y borrado; recarga la lista.
	 */
	public static void onBorradorSent(Activity_Listado activity, Bundle bundle) {
		activity.hideProgressDialog();
		activity.loader.reloadList(activity);
	}

	/**
	 * Código 27: termina una descarga o un descifrado. Recarga la lista y abre el documento
	 * descifrado en el visor, o el borrador descargado en el editor (código 10) si se pidió abrirlo.
	 */
	public static void reloadListAndOpen(Activity_Listado activity, Handler handler, Bundle bundle) {
		activity.hideProgressDialog();
		activity.loader.reloadList(activity);
		if (bundle.containsKey("decrypted_file_path")) {
			activity.openPdfReader(bundle.getString("decrypted_file_path"),
					bundle.getBoolean("decrypted_file_is_firmado"), bundle.getInt("decrypted_file_id"));
		} else if (bundle.getBoolean("borrador_abrir")) {
			activity.decryptDraftToHandler(
					BorradorTable.getBorradorById(activity, bundle.getInt("borrador_id_int")), handler, 10);
		}
	}

	/**
	 * Código 28: muestra el error del envío.
	 */
	public static void showSendError(Activity_Listado activity, Bundle bundle) {
		showLoadDataError(activity, bundle);
	}

	/**
	 * Tras sincronizar firmas offline el documento ya no está en local: se vuelve a pedir la lista
	 * de documentos al servidor.
	 */
	public static void handleDocumentosUpdate(Activity_Listado activity, ArrayList<Documento> documentos,
			Handler handler) {
		launchGetDocumentosWithDialog(activity, activity, handler);
	}

	/**
	 * Guarda los documentos del servidor como Activity_Launcher.fetchDocumentos: borra los que ya
	 * no están y los ficheros con otras firmas. No muestra diálogos, así que sirve en un hilo.
	 */
	private static void saveDocumentos(Context context, ArrayList<Documento> documentos) {
		GeneralData generalData = GeneralData.getGeneralDataFromBD(context);
		DocumentoDb.deleteDocsNotOnServer(context, generalData, documentos);
		DocumentoDb.deleteDocsWithDifferentSignatures(context, generalData, documentos);
		DocumentoDb.saveDocumentos(context, generalData, documentos, true, true);
	}

	private static void savePlantillas(Activity_Listado activity, TemplatesResponse response) {
		GeneralData generalData = GeneralData.getGeneralDataFromBD(activity);
		TemplateStore.deleteTemplatesNotOnServer(activity, generalData, response.getTemplates());
		activity.savePlantillas(response);
		FilesManager.deleteOutdatedTemplates(activity, generalData);
	}

	private static void saveBorradores(Activity_Listado activity, DraftsResponse response) {
		BorradorTable.deleteDraftsNotOnServer(activity, GeneralData.getGeneralDataFromBD(activity),
				response.getDrafts());
		activity.saveBorradores(response);
	}

	/**
	 * Descifra el documento a Temp y envía su ruta, id y estado con el código 27. Si no se puede
	 * descifrar, borra el fichero y envía el error.
	 */
	private static void decryptToReader(Activity_Listado activity, Documento documento) {
		GeneralData generalData = GeneralData.getGeneralDataFromBD(activity);
		try {
			Bundle data = new Bundle();
			data.putString("decrypted_file_path",
					FilesManager.decryptToTemp(documento.getFilePath(generalData), generalData, documento.getIdInt()));
			data.putInt("decrypted_file_id", documento.getIdInt());
			data.putBoolean("decrypted_file_is_firmado", documento.isFirmado());
			post(Activity_Listado.listHandler, 27, data);
		} catch (Exception e) {
			FilesManager.deleteDocumentFile(documento, generalData);
			post(Activity_Listado.listHandler, 3, "mensaje", activity.getString(R.string.listado_error_no_desencriptable));
		}
	}

	/**
	 * Avisa del fallo de una descarga con el código 3, salvo que el usuario la cancelara.
	 */
	private static void postDownloadError(Context context) {
		if (!FilesManager.cancelRequested)
			post(Activity_Listado.listHandler, 3, "mensaje", context.getString(R.string.error_ruta_descarga));
	}

	/**
	 * Si la llamada falló envía 6 (autenticación) o 3 con el mensaje, y devuelve true.
	 */
	private static boolean postError(Handler handler, ErrorState status, String mensaje) {
		if (!status.hasAnyError())
			return false;
		post(handler, status.hasAuthenticationError() ? 6 : 3, "mensaje", mensaje);
		return true;
	}

	private static void post(Handler handler, int what, String key, Serializable value) {
		Bundle data = new Bundle();
		data.putSerializable(key, value);
		post(handler, what, data);
	}

	private static void post(Handler handler, int what, Bundle data) {
		Message msg = handler.obtainMessage(what);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
