/*
 * Shows the signing list screen, with pending and signed documents, drafts and templates, and
 * handles documents and drafts passed in by an external launcher request. Background threads
 * report back through the static listHandler. Message 16 saves the downloaded documents and asks
 * for drafts. Message 18 prunes and saves the drafts, then checks the request queue for a launcher
 * document to open. Drafts are stored encrypted: editing decrypts one to a temp file and opens it
 * in an external PDF app, and saveEditedDraft encrypts it back on return. Sending decrypts the
 * draft and posts message 15. State is shared through static fields and the AppState and
 * LauncherHelper globals, and createHandler must run before the controller is built.
 */
package com.mobile.biosign;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.biosign.adapters.BorradorAdapter;
import com.mobile.biosign.adapters.DocumentoAdapter;
import com.mobile.biosign.adapters.PlantillaAdapter;
import com.mobile.biosign.events.DocumentRequest;
import com.mobile.biosign.events.RequestQueue;
import com.mobile.biosign.sync.DocumentsResponse;
import com.mobile.biosign.sync.DraftsResponse;
import com.mobile.biosign.sync.TemplatesResponse;
import com.mobile.biosign.data.Acceso;
import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.LauncherRequest;
import com.mobile.biosign.data.SignApplication;
import com.mobile.biosign.data.Version;
import com.mobile.biosign.helpers.DialogHelper;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.ImageSizeUtils;
import com.mobile.biosign.helpers.LauncherHelper;
import com.mobile.biosign.helpers.ListScreenController;
import com.mobile.biosign.helpers.ListScreenController.ListFilter;
import com.mobile.biosign.helpers.database.AccesoTable;
import com.mobile.biosign.helpers.database.BorradorTable;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.TemplateStore;
import com.radaee.reader.PDFReaderAct;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

/**
 * The adapters, the handler and the documents list are static, so ListadoActions and the adapters
 * can reach them without holding this activity.
 */
public class Activity_Listado extends MasterActivity {
	/**
	 * Built in loadListing after createHandler. The filter, reload and open paths below all use
	 * it, so they need onCreate to have finished.
	 */
	public ListScreenController loader;
	/**
	 * Replaced on every createHandler call. Worker threads and ListadoActions post to it, and it
	 * is built on the main thread, so its handleMessage runs there.
	 */
	public static Handler listHandler;
	public static PlantillaAdapter plantillaAdapter;
	public static DocumentoAdapter documentoAdapter;
	public static BorradorAdapter borradorAdapter;
	public static ArrayList<Documento> documentos;
	Thread loadThread;
	/**
	 * Kept only while it is showing. showSendDialog drops a dismissed instance and builds a new
	 * one, so a second call never stacks two dialogs.
	 */
	private Dialog sendDialog;
	/**
	 * Held here, as a FileObserver that is only a local is collected and stops watching.
	 */
	private FileObserver observer;
	

	/**
	 * Anonymous listeners and Runnables use this field where a plain this would mean the inner
	 * object.
	 */
	Activity_Listado self = this;

	/**
	 * Paints the side bar, the refresh button, the title bars, the four filter markers and the
	 * header text with one parsed colour. The draft and template title bars are optional and are
	 * skipped when the layout lacks them.
	 */
	private void applyThemeColor(ImageView barraIzquierda,
			Button btnRefrescar, String color) {
		// For example "#336699" parses to an opaque colour int. A string that does not parse
		// throws IllegalArgumentException before any view is painted, and applyCorporateColors
		// catches it and logs it.
		int colorId = Color.parseColor(color);
		// Modificamos color
		barraIzquierda.setBackgroundColor(colorId);
		btnRefrescar.setBackgroundColor(colorId);
		LinearLayout messageLayout = (LinearLayout) findViewById(R.id.barra_titulos_documentos_firma);
		messageLayout.setBackgroundColor(colorId);

		LinearLayout layout_barra_titulos_borradores = (LinearLayout) findViewById(R.id.barra_titulos_borradores);
		if (layout_barra_titulos_borradores != null)
			layout_barra_titulos_borradores.setBackgroundColor(colorId);
		LinearLayout layout_barra_titulos_plantillas = (LinearLayout) findViewById(R.id.barra_titulos_plantillas);
		if (layout_barra_titulos_plantillas != null)
			layout_barra_titulos_plantillas.setBackgroundColor(colorId);

		LinearLayout layout_barra_menu = (LinearLayout) findViewById(R.id.barra_menu);
		ImageView filtroactivadoPendientes = (ImageView) layout_barra_menu
				.findViewById(R.id.filtroactivadoPendientes);
		ImageView filtroactivadoFirmados = (ImageView) layout_barra_menu
				.findViewById(R.id.filtroactivadoFirmados);
		ImageView filtroactivadoPlantillas = (ImageView) layout_barra_menu
				.findViewById(R.id.filtroactivadoPlantillas);
		ImageView filtroactivadoDocumentos = (ImageView) layout_barra_menu
				.findViewById(R.id.filtroactivadoDocumentos);

		filtroactivadoPendientes.setBackgroundColor(colorId);
		filtroactivadoFirmados.setBackgroundColor(colorId);
		filtroactivadoPlantillas.setBackgroundColor(colorId);
		filtroactivadoDocumentos.setBackgroundColor(colorId);


		TextView tv_cabecera_listado = (TextView) findViewById(R.id.tv_cabecera_listado);
		tv_cabecera_listado.setTextColor(colorId);

	}

	/**
	 * Corporate colours are applied only when the side bar view exists and the stored colour is
	 * non-empty. Otherwise the layout colours stay, and any failure is only logged.
	 */
	private void applyCorporateColors(GeneralData generalData) {
		ImageView barraIzquierda = (ImageView) findViewById(R.id.espacioinferior2);
		Button btnRefrescar = (Button) findViewById(R.id.bt_actualizar);
		if (barraIzquierda != null) {
			try {
				if ((generalData.getColorCorporativo() != null)
						&& (!generalData.getColorCorporativo().equals(""))) {
					String color = generalData.getColorCorporativo();
					applyThemeColor(barraIzquierda, btnRefrescar, color);
				}
			} catch (Exception ex) {
				Log.w(Activity_Listado.class.getName(), "Error init colores "
						+ ex.getMessage());
			}
		}
	}

	/**
	 * createHandler must run before the controller is built, because the controller keeps the
	 * listHandler instance it receives. Any exception here finishes the activity.
	 */
	private void loadListing(ListFilter filter) {
		try {

			createHandler();
			loader = new ListScreenController(this, listHandler);
			loader.applyFilter(filter, MasterActivity.instance);

			GeneralData generalData = GeneralData
					.getGeneralDataFromBD(MasterActivity.instance);
			// A company id of -1 means there is no usable general data, so an error message is
			// shown and no download is started.
			if (generalData.getIdEmpresa() != -1) {
				// Colores corporativos
				applyCorporateColors(generalData);
				// A launcher request that names a document hides the list window and shows the
				// logo background while the data loads.
				if (LauncherHelper.active
						&& LauncherHelper.request.getDocumento() != null
						&& !LauncherHelper.request.getDocumento().equals("")) {
					// Launcher
					LinearLayout fondoLogo = (LinearLayout) findViewById(R.id.layoutRellenoFondo);
					View ventana = findViewById(R.id.ventanaContainer);
					fondoLogo.setVisibility(View.VISIBLE);
					ventana.setVisibility(View.GONE);
					// Carga logo
					showLogo(generalData);

				}

				// Show Dialog
				ListadoActions.launchGetDocumentosWithDialog(
						Activity_Listado.this, MasterActivity.instance,
						listHandler);
			} else {
				DialogHelper
						.showMessage(
								this.getString(R.string.error_recuperar_bd_general_data),
								true, this);
			}
		} catch (Exception e) {
			finish();
		}

	}

	/**
	 * Draws the stored logo bytes when there are any, and otherwise uses the bundled drawable. In
	 * both cases the height comes from a dimension resource and the width from
	 * ImageSizeUtils.scaleWidthForHeight for that height.
	 */
	private void showLogo(GeneralData generalData) {
		Bitmap bitmap = null;

		ImageView logoIv = (ImageView) findViewById(R.id.iv_main_logo);
		try {
			// Guardada en BBDD
			if ((generalData != null) && (generalData.getImagenLogo() != null)) {
				byte[] imageAsByte = generalData.getImagenLogo();
				bitmap = BitmapFactory.decodeByteArray(imageAsByte, 0,
						imageAsByte.length);

				// The view is hidden while its size and bitmap change, then shown again once the
				// new image is set.
				logoIv.setVisibility(View.GONE);

				int h = (int) getResources().getDimension(
						R.dimen.altura_logo_foldersign);
				int w = ImageSizeUtils.scaleWidthForHeight(bitmap, h);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);

				logoIv.getLayoutParams().width = w;
				logoIv.getLayoutParams().height = h;
				// The background is cleared so the default drawable does not show behind the
				// stored logo.
				logoIv.setBackgroundDrawable(null);
				logoIv.setImageBitmap(bitmap);
				logoIv.setVisibility(View.VISIBLE);

			} else {
				// The fallback clears any earlier bitmap and shows the drawable as the background.
				logoIv.setImageBitmap(null);
				Drawable logoDrawable = getResources().getDrawable(
						R.drawable.portafirmas);

				int h = (int) getResources().getDimension(
						R.dimen.altura_logo_foldersign);
				int w = ImageSizeUtils.scaleWidthForHeight(logoDrawable, h);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);

				logoIv.getLayoutParams().width = w;
				logoIv.getLayoutParams().height = h;
				logoIv.setBackgroundDrawable(logoDrawable);
			}

		} catch (Exception e) {
			// A failed decode or resize leaves the logo as it was and is only printed.
			e.printStackTrace();
		}

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that calls this, which is the main
	 * thread, because onCreate calls it through loadListing.
	 */
	private void createHandler() {
		// Handler para el listado de documentos
		listHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				switch (msg.what) {
				// Cases 1 and 25 both mean a finished list load, and the code is passed on so
				// onListCompleted can tell them apart.
				case 1:
				case 25:
					ListadoActions.onListCompleted(self, msg.what);
					break;
				case 2:
					ListadoActions.cancelDocumentoDownload(self);
					break;
				case 3:
					ListadoActions.showLoadDataError(self, msg.getData());
					break;
				case 6:
					ListadoActions.onListUpdatedNoSession(self,
							MasterActivity.instance, bundle);
					break;
				case 7:
					ListadoActions.onFilesCleaned(self);
					break;
				case 10:
					ListadoActions.openDecryptedBorrador(self, msg.getData());
					break;
				case 13:
					ListadoActions.onPlantillasRecuperadas(self, bundle);
					break;
				case 15:
					ListadoActions.sendDecryptedDraft(self, msg.getData());
					break;
				// The document download result is saved, then the draft download starts, which
				// makes this the first link of the sync chain. On error the progress is hidden and
				// the chain stops.
				case 16: {
					DocumentsResponse response = (DocumentsResponse) bundle
							.getSerializable("respuesta");
					if (!response.getCallStatus().hasAnyError()) {
						// Si no hay error guardamos la lista
						GeneralData generalData = GeneralData
								.getGeneralDataFromBD(MasterActivity.instance);
						DocumentoDb.saveDocumentos(MasterActivity.instance,
								generalData, response.getDocuments(),
								true, true);
						ListadoActions.launchGetBorradores(MasterActivity.instance, listHandler);
					} else {
						hideProgressDialog();
					}
					break;
				}
				case 17:
					ListadoActions.onBorradorSent(self, bundle);
					break;
				// Drafts that are no longer on the server are deleted before the new list is
				// saved, so the local table follows the server list. Only then does
				// loadLauncherDocument look for a queued launcher document.
				case 18: {
					DraftsResponse response = (DraftsResponse) bundle
							.getSerializable("respuesta");

					if (!response.getCallStatus().hasAnyError()) {

						GeneralData generalData = GeneralData
								.getGeneralDataFromBD(MasterActivity.instance);
						BorradorTable.deleteDraftsNotOnServer(
								MasterActivity.instance, generalData,
								response.getDrafts());
						// guardamos en BBDD la lista de borradores al estilo de
						// plantillas
						saveBorradores(response);
						// Directamente vemos la plantilla rellena Launcher
						loadLauncherDocument(self, MasterActivity.instance,
								bundle);
					} else {
						hideProgressDialog();
					}
					break;
				}
				case 26:
					ListadoActions.cancelPlantillaOrBorradorDownload(self);
					break;
				case 27:
					ListadoActions.reloadListAndOpen(self, listHandler, bundle);
					break;
				case 28:
					ListadoActions.showSendError(self, msg.getData());
					break;
				}
			}
		};
	}

	/**
	 * AppState.selectedBorrador is taken and cleared first. Both the file observer and onResume
	 * call this method, and the second call then finds no draft and only clears the temp dir. A
	 * failed save puts the draft back and keeps the temp dir, so the next call tries again.
	 */
	private void saveEditedDraft() {
		Borrador borrador = null;
		if (AppState.selectedBorrador != null) {
			// Guardamos una copia
			borrador = AppState.selectedBorrador;

			// Limpiamos la variable en AppState
			AppState.selectedBorrador = null;
		}
		// Encriptamos y reemplazamos el borrador, y guardamos la ruta
		if (borrador != null) {
			boolean guardado = false;
			try {
				Log.w("FileObserver", "--ENCRYPT");
				GeneralData generalData = GeneralData
						.getGeneralDataFromBD(MasterActivity.instance);
				// The stored encrypted location of the draft, which the re-encrypted temp file
				// will overwrite.
				File encryptedFile = borrador
						.getFichero(MasterActivity.instance, generalData);

				// Ahora vamos a encriptar
				int idBorrador = borrador.getIdInt();
				// The key and the file are tied to the draft's int id, the same id
				// decryptDraftToHandler used to decrypt it.
				File fileEncriptado = FilesManager.encryptFile(
						borrador.getRutaFicheroTemporal(), generalData,
						idBorrador);

				// Copiamos el fichero reemplazando el original
				try {
					FilesManager.copyFile(fileEncriptado, encryptedFile);
				} catch (IOException e) {
					// encryptFile cifra el temporal en su sitio: se descifra otra vez, para que la
					// siguiente vuelta no lo cifre dos veces
					borrador.setRutaFicheroTemporal(FilesManager.decryptFile(
							fileEncriptado.getAbsolutePath(), generalData, idBorrador));
					throw e;
				}
				// Set only after the copy over the stored file succeeds, so any exception above
				// leads to the retry branch.
				guardado = true;

				// Limpiamos la referencia al borrador seleccionado en AppState
				AppState.selectedBorrador = null;
				Log.w("FileObserver", "--REFRESH");

				// Forzamos un refresco del adapter, tanto si estamos en la
				// lista
				// de borradores como si estamos en pendientes o firmados
				Log.w("FileObserver", "--NOTIFY");
				// Message 27 reloads the list on the main thread, so it can be sent from the file
				// observer thread.
				listHandler.sendEmptyMessage(27);
				Log.w("FileObserver", "--PARANDO WATCHER");
				Log.w("FileObserver", "--GUARDADOOO");
				// busy is set by openPdfForEdit. In launcher mode, a saved edit leads straight to
				// the offer to send the draft.
				if (LauncherHelper.active && LauncherHelper.busy) {
					// Preguntar para enviar
					self.runOnUiThread(new Runnable() {
						public void run() {
							showConfirmSendDialog();
						}
					});
				}

			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Sin guardar, el borrador sigue seleccionado y el temporal editado se conserva: la
			// siguiente vuelta a la app lo vuelve a guardar
			if (!guardado) {
				AppState.selectedBorrador = borrador;
				self.runOnUiThread(new Runnable() {
					public void run() {
						DialogHelper.showMessage(getString(R.string.error_guardado_bd_borradores),
								false, Activity_Listado.this);
					}
				});
				return;
			}
		}

		// Borramos el temporal
		FilesManager.removeTempDir(MasterActivity.instance);

	}

	/**
	 * Accept looks up the draft that matches the launcher request's numeric document id and opens
	 * the send dialog, or reports result 21 when no draft matches. Cancel reports 0 and closes the
	 * activity.
	 */
	private void showConfirmSendDialog() {
		new AlertDialog.Builder(this)
				.setMessage(
						getResources()
								.getString(R.string.confirm_send_document))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.boton_aceptar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ArrayList<Borrador> borradores = null;
								int selectedIdDoc = Integer
										.valueOf(LauncherHelper.request
												.getDocumento());
								// Guardamos el borrador para verificar y
								// enviar el mensaje
								borradores = BorradorTable
										.getBorradores(MasterActivity.instance);

								Borrador selectedBorrador = Borrador
										.getBorradorById(borradores,
												selectedIdDoc);
								if (selectedBorrador == null) {
									// Can't open
									LauncherHelper
											.reportResult(
													21,
													getString(R.string.listado_error_documento_launcher_no_valido));
								} else
									showSendDialog(selectedBorrador);

							}
						})
				.setNegativeButton(getResources().getString(R.string.boton_cancelar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								LauncherHelper.reportResult(0, "");
								finish();
							}
						}).show();
	}

	/**
	 * Runs on a worker thread. A queued incoming request is handled first and opened through
	 * openLauncherSelection. Otherwise an outgoing request's id is tried first as a document and
	 * then as a draft, and onPushAccepted gets the matching flag on the UI thread.
	 */
	public void loadLauncherDocument(Activity_Listado listActivity,
			final Context appContext, Bundle bundle) {
		Thread t = new Thread() {

			public void run() {

				// Consultamos la cola y lanzamos el evento push notification
				final DocumentRequest documentoPush = RequestQueue.pollIncoming();
				// The UI work is posted with runOnUiThread, because this code runs off the main
				// thread.
				if (documentoPush != null) {
					self.runOnUiThread(new Runnable() {
						public void run() {
							hideProgressDialog();
							openLauncherSelection(documentoPush);
						}
					});
				} else {
					// Consultamos si esta el editor cerrado en la cola
					final DocumentRequest outgoingRequest = RequestQueue.pollOutgoing();
					// The documents are read here on the worker thread, so the lookup does not
					// block the UI.
					ArrayList<Documento> documentos = DocumentoDb
							.getAllDocumentos(appContext);
					if (outgoingRequest != null) {
						// An id of -1 means the request names no document. It goes straight to
						// hiding the progress dialog.
						if (outgoingRequest.getDocumentId() != -1) {

							if (documentoAdapter == null) {
								return;
							}

							int idDoc = outgoingRequest.getDocumentId();
							try {
								Documento selectedDocumento = Documento
										.getDocumentoById(documentos, idDoc);
								// Si existe el documento es Pendiente o Firmado
								if (selectedDocumento != null) {
									// Intercambio de variables
									AppState.selectedDocumento = selectedDocumento;
									self.runOnUiThread(new Runnable() {
										public void run() {
											hideProgressDialog();
											onPushAccepted(outgoingRequest,
													true);
										}
									});
									return;
								}
								if (outgoingRequest != null) {
									if (outgoingRequest.getDocumentId() != -1) {

										if (documentoAdapter == null) {
											return;
										}

										int idBorrador = outgoingRequest
												.getDocumentId();
										try {
											// The same id is then looked up as a draft, for the
											// case where it is not a pending or signed document.
											final Borrador selectedBorrador = BorradorTable.getBorradorById(
													appContext, idBorrador);
											if (selectedBorrador != null) {
												// Intercambio de variables
												AppState.selectedBorrador = selectedBorrador;

												self.runOnUiThread(new Runnable() {
													public void run() {
														hideProgressDialog();
														onPushAccepted(
																outgoingRequest,
																false);
													}
												});
												return;
											}
											hideProgressDialog();
											return;
										} catch (Exception e) {
										}
									}
									hideProgressDialog();
								}
								return;
							} catch (Exception e) {
							}
						}
						hideProgressDialog();
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Copies the real file name of the cached row onto each incoming draft with the same int id,
	 * so the insert keeps the locally known name.
	 */
	void saveBorradores(DraftsResponse response) {
		BorradorTable bt = new BorradorTable();

		for (Borrador b : response.getDrafts()) {
			Borrador borradorCacheado = BorradorTable.getBorradorById(
					MasterActivity.instance, b.getIdInt());
			if (borradorCacheado != null) {
				b.setNombreArchivoReal(borradorCacheado.getNombreArchivoReal());
			}
		}

		// An empty draft list inserts nothing and shows no error.
		if (!response.getDrafts().isEmpty()) {
			long lCount = bt.insertBorradores(MasterActivity.instance,
					response);

			// insertBorradores returns -1 on failure, and the user is then told the drafts could
			// not be saved.
			Boolean ok = lCount != -1;

			if (!ok)
				DialogHelper.showMessage(
						getString(R.string.error_guardado_bd_borradores), false,
						this);

		}
	}

	/**
	 * An empty template list is not written. A false result from saveTemplates shows the template
	 * save error.
	 */
	void savePlantillas(TemplatesResponse response) {
		if (!response.getTemplates().isEmpty()) {
			TemplateStore model = new TemplateStore();
			boolean ok = model.saveTemplates(MasterActivity.instance, response);

			if (!ok)
				DialogHelper.showMessage(
						getString(R.string.error_guardado_bd_plantillas), false,
						this);

		}
	}

	/**
	 * Looks the pushed id up among the documents first and then among the drafts. When it matches
	 * neither, or the lookup throws, the invalid-document message is shown. Otherwise
	 * showPushDialog gets whether it matched a document.
	 */
	public void openLauncherSelection(DocumentRequest documentoPush) {
		ArrayList<Documento> documentos = DocumentoDb
				.getAllDocumentos(MasterActivity.instance);

		if (documentoPush != null && documentoPush.getDocumentId() != -1) {

			if (documentoAdapter == null) {
				return;
			}

			int idDocPush = documentoPush.getDocumentId();

			try {
				Documento documento = Documento.getDocumentoById(documentos,
						idDocPush);
				Boolean isDocumento = true;

				if (documento == null) {

					if (BorradorTable.getBorradorById(MasterActivity.instance,
							idDocPush) == null) {
						// No encontrado
						DialogHelper.showMessage(
								getString(R.string.listado_error_documento_launcher_no_valido),
								false, this);
						return;
					}
					isDocumento = false;
				}

				showPushDialog(documentoPush, isDocumento);

			} catch (Exception e) {
				// Documento no encontrado
				DialogHelper.showMessage(
						getString(R.string.listado_error_documento_launcher_no_valido),
						false, this);
			}

		}

	}

	/**
	 * For a document, the pending filter is applied before the adapter opens it by id. For a
	 * draft, the row is read again and set as the selected draft before openBorrador. A draft that
	 * no longer exists does nothing.
	 */
	@Override
	public void onPushAccepted(DocumentRequest request, Boolean isDocument) {
		// El usuario acepta
		if (isDocument) {
			loader.applyFilter(ListFilter.pendientes, this);
			documentoAdapter.openDocumento(request.getDocumentId());
		} else {
			Borrador borrador = BorradorTable.getBorradorById(
					MasterActivity.instance, request.getDocumentId());
			if (borrador != null) {
				loader.applyFilter(ListFilter.borradores, this);
				AppState.selectedBorrador = borrador;
				borradorAdapter.openBorrador(borrador);
			}
		}

	}

	/**
	 * The selected draft and the busy flag are set before the external editor starts, so
	 * saveEditedDraft and onResume know an edit is running. Any failure is logged and rethrown to
	 * the caller.
	 */
	void openPdfForEdit(Borrador elemento) {
		try {
			String ruta = elemento.getRutaFicheroTemporal();
			File file = new File(ruta);
			AppState.selectedBorrador = elemento;
			// Flag para controlar que se esta editando para el observer
			LauncherHelper.busy = true;

			Uri path = Uri.fromFile(file);
			// The PDF app gets read permission on the file URI of the decrypted temp file.
			instance.grantUriPermission("com.adobe.reader", path,
					Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Intent pdfIntent = null;
			PackageManager packageManager = this.getPackageManager();
			String PDF_READER_PACKAGE_NAME = "com.adobe.reader";
			// getLaunchIntentForPackage returns null when the package is not installed. That case
			// throws ActivityNotFoundException to the caller.
			Intent intent = packageManager
					.getLaunchIntentForPackage(PDF_READER_PACKAGE_NAME);
			String version = "";

			if (intent != null) {
				// The app's launch intent is reused with the EDIT action and the PDF data and
				// type. It is started with request code 100, which onActivityResult handles.
				intent.setAction(Intent.ACTION_EDIT);
				intent.setDataAndType(path, "application/pdf");
				pdfIntent = intent;
				showProgressMessage("", getString(R.string.visualizar_carga_plantilla_pdf));
				startActivityForResult(pdfIntent, 100);

				Log.w("FileObserver", "ARRANCAMOS EL OBSERVER");
				// Si no se encuentra el lector observamos cuando se cierra el
				// PDF para encriptarlo
				boolean readerNotAvailable = false;
				// The reader's version name is read through getPackageInfo. Only a
				// NameNotFoundException here starts the file observer on the temp file.
				try {
					version = packageManager.getPackageInfo(
							PDF_READER_PACKAGE_NAME, 0).versionName;

					Version.getVersionFromVersionName(version);
					Log.w("FileObserver", "sversion" + version);
				} catch (PackageManager.NameNotFoundException e) {
					readerNotAvailable = true;
				}

				if (readerNotAvailable) {
					observer = new FileObserver(
							elemento.getRutaFicheroTemporal()) {
						@Override
						public void onEvent(int event, String path) {
							String msg;
							switch (event) {
							// Only close events trigger a save: the draft is re-encrypted once the
							// editor has released the file, and then watching stops. Every other
							// event is ignored.
							case FileObserver.CLOSE_WRITE:
								msg = "CLOSE_WRITE";
								break;
							case FileObserver.CLOSE_NOWRITE:
								msg = "CLOSE_NOWRITE";
								break;
							default:
								return;
							}
							Log.w("FileObserver", msg);
							saveEditedDraft();
							stopWatching();
						}
					};
					observer.startWatching();
				}

			} else {
				throw new android.content.ActivityNotFoundException();
			}

		} catch (android.content.ActivityNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Decrypts the draft to a temp file on a worker thread and posts the message code that the
	 * caller chose. In createHandler, code 10 opens the decrypted draft.
	 */
	public void decryptDraftToHandler(final Borrador borrador,
			final Handler handler, final int what) {

		try {
			showProgressMessage("", getString(R.string.visualizar_carga_mensaje));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The general data is read on the calling thread and captured for the worker.
		final GeneralData generalData = GeneralData
				.getGeneralDataFromBD(MasterActivity.instance);
		new Thread() {
			public void run() {
				try {

					// Pausa user exp
					sleep(1000);

					File encryptedFile = borrador.getFichero(
							MasterActivity.instance, generalData);
					String encryptedPath = encryptedFile.getAbsolutePath();
					String fileName = FilesManager.decryptToTemp(encryptedPath,
							generalData, borrador.getIdInt());
					// The temp path is recorded on the draft, so a later saveEditedDraft encrypts
					// this same file back.
					borrador.setRutaFicheroTemporal(fileName);

					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString(
							"borrador_desencriptado_filename",
							fileName);
					data.putInt("borrador_desencriptado_id_int",
							borrador.getIdInt());
					data.putBoolean(
							"borrador_desencriptado_is_from_server",
							borrador.getIsFromServer());
					data.putInt(
							"borrador_desencriptado_id_plantilla_origen",
							borrador.getIdPlantilla());

					msg.setData(data);
					msg.what = what;
					handler.sendMessage(msg);

				} catch (Exception e) {

					// A draft that cannot be decrypted is reported, its stored encrypted file is
					// deleted, and the list is refreshed.
					Log.e("Activity_Listado",
							"launchThreadDecryptDraft: " + e.getMessage());

					try {
						self.runOnUiThread(new Runnable() {
							public void run() {
								DialogHelper
										.showMessage(
												getString(R.string.listado_error_no_desencriptable),
												false, Activity_Listado.this);
							}
						});
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						Boolean filedeleted = FilesManager
								.deleteRecursive(borrador.getFichero(
										MasterActivity.instance, generalData));
						if (!filedeleted) {
							Log.w(Activity_Listado.class.getName(),
									"Error borrando fichero borrador");
						}
					} catch (Exception e1) {
						// If getFichero throws, the file is reported as missing instead.
						self.runOnUiThread(new Runnable() {
							public void run() {
								DialogHelper.showMessage(
										getString(R.string.error_no_existe_fichero),
										false, Activity_Listado.this);
							}
						});
					}

					// FORCE REFRESH (27 hides the progress and reloads on the UI thread)
					listHandler.sendEmptyMessage(27);

				}
			}
		}.start();

	}

	/**
	 * On accept, the encrypted file is deleted and then the row. A failed file delete shows the
	 * missing-file message, but the row is still removed.
	 */
	public void confirmDeleteDraft(final Borrador borrador,
			final GeneralData generalData) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(getString(R.string.confirm_borrar_documento))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.boton_aceptar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Eliminamos fichero encr
								try {
									FilesManager.deleteRecursive(borrador
											.getFichero(
													MasterActivity.instance,
													generalData));
								} catch (Exception e) {
									// No existe el fichero
									DialogHelper.showMessage(
											getString(R.string.error_no_existe_fichero),
											false, Activity_Listado.this);
								}

								// Borramos de BBDD
								int deleted = BorradorTable.deleteBorrador(
										MasterActivity.instance,
										borrador.getIdInt());
								
								if (deleted == 1){
									// A draft that came from the server starts a full sync with
									// the server. A local-only draft just refreshes the adapter.
									// Both then apply the drafts filter again.
									if (borrador.getIsFromServer())
										ListadoActions.launchSyncWithServer(Activity_Listado.this, MasterActivity.instance, listHandler);
									else
										borradorAdapter.notifyDataSetChanged();
									
									loader.applyFilter(ListFilter.borradores, MasterActivity.instance);
								} else
									DialogHelper.showMessage(
											getString(R.string.error_borrado_documento), false,
											Activity_Listado.this);
							}
						})
				.setNegativeButton(getString(R.string.boton_cancelar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//Nothing
							}
						});
		builder.create().show();

	}

	/**
	 * Like decryptDraftToHandler, but it uses decryptFile, adds the titles, the email, the display
	 * name and the type id from the send dialog, and has no pause. showSendDialog passes code 15,
	 * which createHandler maps to sendDecryptedDraft.
	 */
	public void decryptDocumentForSend(final Borrador borrador,
			final String titulo1, final String titulo2, final String email,
			final Handler handler, final int what) {
		showProgressMessage("", getString(R.string.visualizar_carga_mensaje));

		final GeneralData generalData = GeneralData
				.getGeneralDataFromBD(MasterActivity.instance);

		new Thread() {
			public void run() {
				// Declared outside the try, so the catch block can delete the encrypted file after
				// a failed decrypt.
				File encryptedFile = null;
				try {

					encryptedFile = borrador.getFichero(
							MasterActivity.instance, generalData);
					String encryptedPath = encryptedFile.getAbsolutePath();
					String fileName = FilesManager.decryptFile(encryptedPath,
							generalData, borrador.getIdInt());

					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString(
							"borrador_desencriptado_real_name",
							borrador.getNombreArchivoDisplay());
					data.putString("borrador_desencriptado_filename",
							fileName);
					data.putString(
							"borrador_desencriptado_titulo1",
							titulo1);
					data.putString(
							"borrador_desencriptado_titulo2",
							titulo2);
					data.putString(
							"borrador_desencriptado_email",
							email);
					data.putBoolean(
							"borrador_desencriptado_is_from_server",
							borrador.getIsFromServer());
					data.putInt(
							"borrador_desencriptado_id_plantilla_origen",
							borrador.getIdPlantilla());
					data.putInt("borrador_desencriptado_id_tipo",
							borrador.getIdTipoDocumento());
					data.putInt("borrador_desencriptado_id_int",
							borrador.getIdInt());

					msg.setData(data);
					msg.what = what;
					handler.sendMessage(msg);

				} catch (Exception e) {

					Log.e("Activity_Listado",
							"launchThreadDecryptDraft: " + e.getMessage());

					try {
						self.runOnUiThread(new Runnable() {
							public void run() {
								DialogHelper
										.showMessage(
												getString(R.string.listado_error_no_desencriptable),
												false, Activity_Listado.this);
							}
						});
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					FilesManager.deleteRecursive(encryptedFile);

					// FORCE REFRESH (27 hides the progress and reloads on the UI thread)
					listHandler.sendEmptyMessage(27);

				}
			}
		}.start();

	}

	/**
	 * Records an access with the stored code and login, or with the company and user of the
	 * launcher request when a pending intent exists. It then opens the decrypted file in the
	 * Radaee reader with request code 100.
	 */
	void openPdfReader(String ficheroTemporal, Boolean isFirmado,
			int documentoId) {
		String cod = "";
		String email = "";

		cod = AppState.getPreferencias(MasterActivity.instance).getCodigo();
		email = AppState.getPreferencias(MasterActivity.instance).getLogin();

		if (LauncherHelper.pendingIntent != null) {
			cod = LauncherHelper.request.getEmpresa();
			email = LauncherHelper.request.getUsuario();
		}

		Acceso acceso = new Acceso(cod, email, String.valueOf(documentoId));
		AccesoTable.insertAcceso(MasterActivity.instance, acceso);

		ArrayList<Documento> documentos = DocumentoDb.getDocumentosById(
				MasterActivity.instance, documentoId);
		// Expects at least one document with this id. An empty result throws
		// IndexOutOfBoundsException.
		AppState.selectedDocumento = documentos.get(0);

		// Launch Radaee Reader
		Intent intent = new Intent(MasterActivity.instance, PDFReaderAct.class);
		intent.putExtra("decrypted_file_id", documentoId);
		intent.putExtra("decrypted_file_path", ficheroTemporal);
		intent.putExtra("decrypted_file_is_firmado", isFirmado);
		hideProgressDialog();
		startActivityForResult(intent, 100);

	}

	/**
	 * A progress dialog that cannot be cancelled and has no back-key handling.
	 */
	void showMessageProgress(String title, String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressDrawable(getResources().getDrawable(
				R.drawable.mi_barra_progreso));
		progressDialog.show();
	}

	@Override
	void showProgressDialog(String message) {

		progressDialog = null;
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);

		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				boolean handled = false;
				// getRepeatCount() == 0 makes a held back key act only once. On the document lists
				// it cancels the sync, deletes the selected document's file and sends 2. On the
				// other lists it sends 26.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					if (loader.getCurrentFilter() == ListFilter.firmados
							|| loader.getCurrentFilter() == ListFilter.pendientes) {

						/* Cerrar la pantalla de cargar lista documentos */
						AppState.pendingSync = false;
						GeneralData generalData = GeneralData
								.getGeneralDataFromBD(MasterActivity.instance);
						FilesManager.deleteDocumentFile(
								AppState.selectedDocumento, generalData);
						listHandler.sendEmptyMessage(2);
					} else {
						listHandler.sendEmptyMessage(26);
					}
					handled = true;
				}
				return handled;
			}
		});
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressDrawable(getResources().getDrawable(
				R.drawable.mi_barra_progreso));

		// show is posted to the UI thread, so worker threads can call this. It is skipped while
		// the activity is finishing, because a dialog cannot be shown on a closing window.
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					progressDialog.show();
				}
			});
		}

	}

	public void showSendDialog(final Borrador borrador) {
		final GeneralData generalData = GeneralData
				.getGeneralDataFromBD(MasterActivity.instance);

		// A dialog that still exists but is no longer showing is dropped, so a new one is built.
		if (sendDialog != null && !sendDialog.isShowing()) {
			sendDialog = null;
		}

		if (sendDialog == null) {
			sendDialog = new Dialog(this, R.style.SendDocumentDialog);
			sendDialog.setContentView(R.layout.send_document_dialog);
			sendDialog.setTitle(getString(R.string.dialog_send_document));
			sendDialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.style.LargeTitleTheme);
			sendDialog.setCancelable(false);

			if (!isFinishing()) {
				sendDialog.show();
			}

			final EditText titulo1Field = (EditText) sendDialog
					.findViewById(R.id.textTitulo1);
			final EditText titulo2Field = (EditText) sendDialog
					.findViewById(R.id.textTitulo2);
			final EditText emailField = (EditText) sendDialog
					.findViewById(R.id.textEmail);
			final TextView errorText = (TextView) sendDialog
					.findViewById(R.id.textoError);
			Button enviarButton = (Button) sendDialog
					.findViewById(R.id.botonEnviar);
			Button cancelarButton = (Button) sendDialog
					.findViewById(R.id.botonCancelar);

			// TITULOS 1 y 2
			TextView tvTitulo1 = (TextView) sendDialog
					.findViewById(R.id.tv_titulo1);
			TextView tvTitulo2 = (TextView) sendDialog
					.findViewById(R.id.tv_titulo2);

			// Titulos
			if (generalData.getTitulo1() != null
					&& !generalData.getTitulo1().equals("")) {
				tvTitulo1.setText(generalData.getTitulo1());
			}

			if (generalData.getTitulo2() != null
					&& !generalData.getTitulo2().equals("")) {
				tvTitulo2.setText(generalData.getTitulo2());
			}

			// -1 stays as the value for "no colour parsed", and the buttons are recoloured only
			// when parsing changed it.
			int newColor = -1;
			String colorCorporativo = null;

			colorCorporativo = generalData.getColorCorporativo();
			if (colorCorporativo != null && !colorCorporativo.equals(""))
				try {
					newColor = Color.parseColor(colorCorporativo);
				} catch (IllegalArgumentException e) {
					// Un color no valido deja los botones con el color del diseño
				}

			if (colorCorporativo != null && !colorCorporativo.equals("")
					&& !colorCorporativo.equals("#e91500")) {
				// Modificamos color
				if (newColor != -1) {
					enviarButton.setBackgroundColor(newColor);
					cancelarButton.setBackgroundColor(newColor);
				}
			}

			cancelarButton.setOnClickListener(new View.OnClickListener() {

				// In launcher mode, cancelling sending also closes the activity.
				public void onClick(View v) {
					sendDialog.dismiss();
					sendDialog = null;
					if (LauncherHelper.active)
						finish();
					return;

				}
			});

			enviarButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String titulo1 = titulo1Field.getText().toString();
					String titulo2 = titulo2Field.getText().toString();
					String email = emailField.getText().toString();

					// An empty email is allowed. A non-empty one must pass isValidEmail, or the
					// error is shown and the dialog stays open.
					if (!email.equals("") && !AppState.isValidEmail(email)) {
						errorText
								.setText(getString(R.string.dialog_mensaje_error_correo));
						errorText.setVisibility(View.VISIBLE);
					} else {
						sendDialog.dismiss();
						sendDialog = null;
						// busy is cleared before sending, so onResume may finish the activity once
						// the launcher flow is done.
						LauncherHelper.busy = false;
						// Procedemos a enviar
						decryptDocumentForSend(borrador, titulo1, titulo2,
								email, listHandler, 15);
					}
				}

			});
		}
	}

	@Override
	public void checkPendingRequests() {
		// The base class's checks run first. The queued requests are then started through
		// listHandler only when the queue has entries.
		super.checkPendingRequests();
		if (RequestQueue.hasPending()) {
			ListadoActions.launchPendingRequests(instance, listHandler);
		}
	}

	public void syncOrProcessLauncherRequest() {
		// Actualizar datos del servidor
		if (!AppState.isCancelDownload()) {
			ListadoActions.launchSyncWithServer(this, instance, listHandler);
		} else {
			loader.reloadList(this);
			processLauncherRequest();
		}
	}

	/**
	 * A new draft adapter always replaces the static one, but it is attached to the list and the
	 * search box only when the drafts filter is current.
	 */
	void rebuildBorradorAdapter() {
		ArrayList<Borrador> borradores = BorradorTable
				.getBorradores(MasterActivity.instance);
		if (borradores != null) {
			borradorAdapter = new BorradorAdapter(MasterActivity.instance,
					R.layout.list_item_borrador, this, borradores);

			if (loader.getCurrentFilter() == ListFilter.borradores) {
				ListView listView = (ListView) findViewById(R.id.tl_listado);
				// The adapter is cleared first, so the ListView drops its old views before the new
				// adapter is set.
				listView.setAdapter(null);
				listView.setAdapter(borradorAdapter);
				AutoCompleteTextView autocomplete = (AutoCompleteTextView) findViewById(R.id.et_busqueda);
				if (autocomplete != null) {
					autocomplete.setAdapter(borradorAdapter);
				}
			}
		}

	}

	void cleanFiles() {
		// Limpiar ficheros
		showProgressMessage("", getString(R.string.dialog_mensaje_checkFichero));
		// Orphan and old files are cleaned on a worker thread. Failures are only printed, and
		// message 7 is sent in every case.
		Thread t = new Thread() {
			public void run() {
				try{
					FilesManager.cleanOrphanFiles(MasterActivity.instance);
					GeneralData generalData = GeneralData
							.getGeneralDataFromBD(MasterActivity.instance);
					FilesManager.cleanOldFiles(generalData);
					
				}
				catch (Exception e){
					e.printStackTrace();
				}
				listHandler.sendEmptyMessage(7);
			}
		};
		t.start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 100 comes from both the external PDF editor and the Radaee reader. If data
		// is null, for example after a plain back, the exception is caught and only the progress
		// dialog is hidden.
		case 100:
			hideProgressDialog();

			// Refresco lista si ha habido cambios guardando el documento
			try {
				Boolean documentoCambiado = data
						.getBooleanExtra("DOC_HA_CAMBIADO", false);
				// A changed document starts a new document download. A successful signing switches
				// to the signed filter.
				if (documentoCambiado) {
					ListadoActions.launchGetDocumentosWithDialog(this, instance, listHandler);
				}
				Boolean operacionOk = data.getBooleanExtra(
						"FIRMA_OK", false);
				// Load tabs
				if (operacionOk) {
					loader.applyFilter(ListFilter.firmados,
							MasterActivity.instance);
				}
			} catch (Exception e1) {

			}
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listado);

		Log.i("Activity_Listado", "Inicio");
		// The listing opens on pending documents.
		loadListing(ListFilter.pendientes);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// wasInBackground
		((SignApplication) this.getApplication()).startActivityTransitionTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		hideProgressDialog();

		// HACK DE LAUNCHER PARA CIERRE EN ANDROID
		if (LauncherHelper.isListadoDone() && DialogHelper.currentDialog == null
				&& !LauncherHelper.busy) {
			finish();
		} else if (DocumentoDb.getAllDocumentos(MasterActivity.instance) != null)
			loader.reloadList(this);

		// MasterActivity.onResume has already run checkPendingRequests once for this resume.
		LauncherHelper.listadoPending = false;
		// wasInBackground
		SignApplication mApp = (SignApplication) (this.getApplication());
		// Coming back from the background, for example from the external PDF editor, is the second
		// path that saves an edited draft, besides the file observer.
		if (mApp.wasInBackground) {
			try {
				saveEditedDraft();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Stopped only after wasInBackground has been read above.
		mApp.stopActivityTransitionTimer();
	}

	/**
	 * hasDocBeenLaunched makes a request open only once, and it is set only after a document or
	 * draft has opened. A non-numeric document id such as "abc" throws before the inner try, so
	 * the outer catch reports -100.
	 */
	void processLauncherRequest() {
		try {
			LauncherRequest request = LauncherHelper.request;
			ArrayList<Documento> listaDocumentos = null;
			ArrayList<Borrador> listaBorradores = null;

			// Obtenemos el listado actual de documentos
			listaDocumentos = DocumentoDb.getAllDocumentos(MasterActivity.instance);
			// Obtenemos el listado de borradores
			listaBorradores = BorradorTable
					.getBorradores(MasterActivity.instance);

			if (request != null && !request.hasDocBeenLaunched
					&& request.getDocumento() != null
					&& !request.getDocumento().equals("")) {
				if (documentoAdapter == null) {
					return;
				}

				int idDoc = Integer.valueOf(request.getDocumento());
				Boolean notFound = false;

				try {
					// Conseguimos el elemento de la lista
					Documento selectedDocumento = Documento
							.getDocumentoById(listaDocumentos, idDoc);
					// A match in the document list opens it under the pending filter.
					if (selectedDocumento != null) {
						// Es Pendiente o Firmado
						loader.applyFilter(ListFilter.pendientes, MasterActivity.instance);
						documentoAdapter.openDocumento(idDoc);
					} else {
						// Es Plantilla ya que deberia ser el caso si no esta en
						// la lista de documentos
						Boolean showPlantillas = GeneralData
								.getGeneralDataFromBD(MasterActivity.instance)
								.getTienePlantillas();

						// When the company has no templates, an id that is not a document is
						// reported as invalid with result 21.
						if (!showPlantillas) {
							LauncherHelper
									.reportResult(
											21,
											getString(R.string.listado_error_documento_launcher_no_valido));
							return;
						} else {
							// The draft path runs only once downloading is cancelled, the same
							// state in which syncOrProcessLauncherRequest calls this directly.
							if (!AppState.cancelDownload)
								return;

							// Buscamos primero el borrador y luego la
							// plantilla, amb esto controlamos si es
							// plantilla o no
							BorradorTable
									.getBorradores(MasterActivity.instance);
							Borrador selectedBorrador = BorradorTable
									.getBorradorById(MasterActivity.instance,
											idDoc);
							// The notFound flag makes the catch below report 21 even when drafts
							// exist.
							if (selectedBorrador == null) {
								notFound = true;
								throw new Exception();
							}
							// Borrrador
							borradorAdapter.openBorrador(selectedBorrador);

						}
					}
					request.hasDocBeenLaunched = true;
				} catch (Exception e) {
					// Result 21 is reported only when the draft was not found or there are no
					// drafts. Other failures stay silent and leave hasDocBeenLaunched false, so a
					// later call can try again.
					if (listaBorradores == null
							|| listaBorradores.isEmpty()
							|| notFound) {
						LauncherHelper
								.reportResult(
										21,
										getString(R.string.listado_error_documento_launcher_no_valido));
					}
				}
			}
		} catch (Exception e) {
			LauncherHelper
					.reportResult(
							-100,
							getString(R.string.error_desconocido));
		}

	}

	public void showPlayStoreDialog() {
		new AlertDialog.Builder(this)
				.setMessage(
						getResources().getString(
								R.string.abrir_play_store))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.boton_aceptar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									// Tries the Play Store app URI for the reader package first.
									// When no app handles it, ActivityNotFoundException leads to
									// the web store page.
									Intent goToMarket = new Intent(
											Intent.ACTION_VIEW).setData(Uri
											.parse("market://details?id="
													+ AppState
															.getAdobeReaderPackage()));
									startActivity(goToMarket);
								} catch (ActivityNotFoundException e) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id="
													+ AppState
															.getAdobeReaderPackage())));
								}

							}
						})
				.setNegativeButton(
						getResources().getString(R.string.boton_cancelar),
						null).show();
	}

	void confirmSignDocument() {
		hideProgressDialog();
		// The flag is reset so that processLauncherRequest will open the document again. Accept
		// runs it, and cancel reports result 0 and closes the activity. LauncherHelper.request
		// must be non-null here.
		LauncherHelper.request.hasDocBeenLaunched = false;

		new AlertDialog.Builder(this)
				.setMessage(
						getResources()
								.getString(R.string.confirm_sign_document))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.boton_aceptar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								processLauncherRequest();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.boton_cancelar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								LauncherHelper.reportResult(0, "");
								finish();
							}
						}).show();
	}

}
