package com.mobile.biosign;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.biosign.adapters.FirmaPendienteAdapter;
import com.mobile.biosign.error.MessageException;
import com.mobile.biosign.events.DocumentRequest;
import com.mobile.biosign.events.RequestQueue;
import com.mobile.biosign.sync.GetCurrentSignRequest;
import com.mobile.biosign.sync.ServiceResponse;
import com.mobile.biosign.sync.SignCounterResponse;
import com.mobile.biosign.sync.SignDocumentRequest;
import com.mobile.biosign.data.ContadorFirmasEnServidor;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.FirmaBiometricaOffline;
import com.mobile.biosign.data.FirmaPendiente;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.data.TipoDocumento;
import com.mobile.biosign.data.TipoFirma;
import com.mobile.biosign.helpers.LauncherHelper;
import com.mobile.biosign.helpers.database.TipoDocumentoDao;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.EndpointsDb;
import com.mobile.biosign.helpers.database.FirmaOfflineDb;
import com.mobile.biosign.helpers.database.GeneralDataDb;
import com.mobile.biosign.helpers.database.PendingSignatureStore;
import com.mobile.biosign.helpers.DialogHelper;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.AppUtils;

import es.dorrodor.sealsignbss.SealSignBSSConstants;
import es.dorrodor.sealsignbss.SealSignBSSPanel;
import es.dorrodor.sealsignbssfrontend.BiometricSignatureContext;
import es.dorrodor.sealsignbssfrontend.IBiometricSignatureServiceBasic;
import es.dorrodor.sealsignbssservice.Configuration;

import java.io.File;
import java.security.Security;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 *
 * La clase Activity_Firma es el Activity que se encarga de controlar la
 * ejecución de firma.
 * Recibe mensajes desde el interfaz y se comunica con la capa de servicio.
 * Los servicios se acceden siempre mediante mensajes en un hilo independiente.
 *
 *
 */
public class Activity_Firma extends MasterActivity {

	private final int indiceInicial = 0;
	private final int indiceFinal   = 1;
	
	private FirmaPendiente firmaAnterior;
	private byte[] estadoBiometrico;
	protected Location ultimaUbicacion;
	private LocationManager locationManager;
	private LocationListener networkLocationListener;
	private LocationListener gpsLocationListener;
	private Thread localizacionTimeoutThread;

	// Servicio de firma a llamar.
	private final IBiometricSignatureServiceBasic servicioFirma = new IBiometricSignatureServiceBasic();
	private BiometricSignatureContext contextoFirma = null;

	// Documento que se está firmando
	Documento documento=null;
	
	// Última excepción registrada durante la firma
	public static MessageException ultimaExcepcion;

	public static FirmaPendiente firmaPendienteActual;
	
	//Handler para manejar resultados de procesos asincronos
	private static Handler firmaHandler;

	static {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Position 1 puts this provider ahead of the platform ones for the algorithms it
				// supplies. It runs once per class load, and a failure is only logged.
				Security.insertProviderAt(new BouncyCastleProvider(), 1);
			}
		} catch (Exception e) {
			Log.d(Activity_Firma.class.getSimpleName(), "proveedor de seguridad: ", e);
		}
		ultimaExcepcion = null;
	}
	
	
	/**
	 * This sets the result but does not call finish().
	 */
	private void finalizarConDocumentoCambiado() {

		// Borra los ficheros temporales.
		GeneralData generalData = GeneralData.getGeneralDataFromBD(MasterActivity.instance);
		FilesManager.deleteDocumentFile(documento, generalData);

		// Vuelve a la actividad anterior.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("DOC_HA_CAMBIADO", true);
		returnIntent.putExtra("decrypted_file_id", getIntent().getExtras().getInt("decrypted_file_id"));
		setResult(RESULT_OK, returnIntent);

	}

	private void finalizarFirmaCancelada() {
		Log.d("ActivityFirma","handleActivityResultFirmaCancelada");
		
		// Cancelling is reported with code 0. The caller still gets RESULT_OK, with FIRMA_OK set
		// to false.
		LauncherHelper.reportResult(0, getString(R.string.firma_error_cancelar));
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra("FIRMA_OK", false);
		returnIntent.putExtra("decrypted_file_id", getIntent().getExtras().getInt("decrypted_file_id"));
		setResult(RESULT_OK, returnIntent);
		Activity_Firma.this.finish();
	}

	private void lanzarHiloCambiarEstadoDocumento() {
		Log.d("ActivityFirma","launchThreadChangeDocumentState");
		//Informa al usuario de la espera
		showProgressMessage("", getString(R.string.dialog_mensaje_cargando));

		Thread t = new Thread() {

			public void run() {
				try {
					GeneralData generalData = GeneralData.getGeneralDataFromBD(instance);
					FilesManager.deleteFile(getIntent().getExtras().getString("decrypted_file_path"));
					// A document with offline signatures still missing is saved as partially
					// signed. In every other case it is marked as signed.
					if (documento.tieneFirmasOffline(instance) && (documento.faltanFirmas())) {
						documento.setEstado(Documento.ESTADO_FIRMADO_PARCIAL);
					} else {
						documento.setEstado(Documento.ESTADO_FIRMADO);
					}
					ArrayList<Documento>  documentoAux =new ArrayList<>();
					documentoAux.add(0,documento);
					DocumentoDb.saveDocumentos(instance, generalData, documentoAux, false,false);
					enviarMensajeAlHandler(3, true);
					// procesarFinCambioEstado reloads the document by id instead of reading this
					// field.
					documento=null;
				} catch (Exception e) {
					enviarMensajeAlHandler(3, false);
				}
			}
		};

		t.start();		
	}

	private void borrarFirmaOkDeBD() {
		Log.d("ActivityFirma","deleteSignatureOkFromBD");
		PendingSignatureStore.deletePendingSignature(instance,firmaPendienteActual);
	}

	private String obtenerInformacionPosicion(final Location ubicacion) {
		Log.d("ActivityFirma","getInformacionPosicionObtenida");
		// Four separators keep the same five fields (provider, accuracy, latitude, longitude,
		// time) even without a location, so the provider string has the same number of parts
		// either way.
		String r = 	"||||";
		
		if (ubicacion!=null) {
			String formato = "dd/MM/yyyy HH:mm:ss";
			// The location time is formatted with the device's default time zone.
			Date hora = new Date(ubicacion.getTime());
			SimpleDateFormat formateador = new SimpleDateFormat(formato);
			String cadenafecha = formateador.format(hora);

			r = 	ubicacion.getProvider() + "|" + ubicacion.getAccuracy() + "|" +
					ubicacion.getLatitude() + "|" +	ubicacion.getLongitude() + "|" +
					cadenafecha;
		}
		
		return r;
	}
	
	private void mostrarDialogoErrorPrevio(int numContadorAFirma, int recuperado) {
		Log.d("ActivityFirma","showDialogErrorPrevioFirma");
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String mensajeErrorFirma = 
					instance.getString(R.string.recuperar_contador_firmas_exito_recepcion) + " " + 
					this.obtenerTextoFirmaActual();
			mensajeErrorFirma += instance.getString(R.string.recuperar_contador_firmas_exito_recepcion_parte_2);
			mensajeErrorFirma += " " + this.obtenerTextoTipoFirma(documento.getNumFirmaActual(instance)+1);
			// The dialog cannot be dismissed. Accepting restarts selection through iniciarFirma
			// with the counter already updated.
			builder.setMessage(mensajeErrorFirma).setCancelable(false).setPositiveButton(
					this.getString(R.string.firma_aceptar),	new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int id) {
							iniciarFirma();							
						}// onclick
					});

			AlertDialog errorPrevioDialog = builder.create();
			errorPrevioDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * The result travels under the "result" key read by esMensajeOk.
	 */
	private void enviarMensajeAlHandler(int tipo, boolean resultado) {
		Log.d("ActivityFirma","sendSimpleMessageToHandler");
		Message myMessage=new Message();
		myMessage.what = tipo;
		Bundle myBundle=new Bundle();
		myBundle.putBoolean("result", resultado);
		myMessage.setData(myBundle);
		firmaHandler.sendMessage(myMessage);
	}
	
	private void procesarValorContadorServidor(Bundle bundle) { 
		Log.d("ActivityFirma","handleEndGetValorContadorFirmasEnServidor");
		// Code 603 means no signature is needed, and the activity returns DOC_HA_CAMBIADO. Any
		// other error shows the server message, or a generic one when that is empty.
		SignCounterResponse response = (SignCounterResponse) bundle.getSerializable("respuesta");
		//La respuesta devuelve el contador a firmar 
		if (response.getCallStatus().hasAnyError()) {
			//Estudiamos el codigo
			if (response.getCode()==603) {
				//La firma no es necesaria
				DialogHelper.showMessage(getString(R.string.no_hay_firmas_pendientes_ok), true, this);
				finalizarConDocumentoCambiado();
			} else {
				//Mensaje por defecto
				String errorFirmaDefecto = response.getErrorMessage(instance);
				// An empty server message is replaced by the generic unknown-error text.
				if (errorFirmaDefecto.equals("")) {
					errorFirmaDefecto = getString(R.string.error_desconocido);					
				}
				DialogHelper.showMessage(errorFirmaDefecto, true, this);
			}
		} else {
			//Compara el contador
			verificarCoherenciaContador(response.getCounter());
		}
	}
	
	private void procesarInicioFirma(Message ms) {
		Log.d("ActivityFirma","handleEndSignBegin");
		if (esMensajeOk(ms)) {
			Log.d("ActivityFirma","handleEndSignBeginOK");
			// Lanza el panel de firma.
			lanzarPanelFirma();

		} else { // Informa del error.
			
			Log.d("ActivityFirma","handleEndSignBeginError");
			
			// The exception is static and shared. It is cleared after being shown so a later
			// failure does not repeat its message.
			if (ultimaExcepcion!=null) {			
				String mensaje = ultimaExcepcion.getMessage();
				if (mensaje==null)
					mensaje = "";
				// Muestra el mensaje.
				DialogHelper.showMessage(mensaje,true, this);
				ultimaExcepcion = null;
				LauncherHelper.reportResult(31, mensaje);
	
			} else {
				// Muestra el error por defecto.
				DialogHelper.showMessage(getString(R.string.error_comunicacion), true, this);
				LauncherHelper.reportResult(30, getString(R.string.error_conexion));
			}

		}	
	}
	
	private void verificarCoherenciaContador(ContadorFirmasEnServidor contador) {
		Log.d("ActivityFirma","checkCoherenciaContadorLocalFirmas");
		// Compara el valor del contador recuperado del servidor, con lo almacenado en el documento.
		int siguienteAFirmar = contador.getCurrentSign();
		int contadorActual = documento.getContadorFirmas();
		// The server value is the index of the next signature to make. It is compared against the
		// total first, so with 3 signatures and a server value of 3 the document is reported as
		// fully signed and no counter update happens.
		int numeroFirmas = documento.getNumFirmas();
		
		obtenerDetalleTipoFirma(siguienteAFirmar);
				
		// Comparación numero de firmas.
		if (siguienteAFirmar >= numeroFirmas) {
			DialogHelper.showMessage(instance.getString(R.string.recuperar_contador_firmas_documento_totalmente_firmado), true, this);	
		} else if (contadorActual != siguienteAFirmar) {
			// Ha cambiado el contador de firmas
			// Actualiza el valor del contador en el documento.
			// Informa al usuario del cambio.
			int firmaContadorActual = documento.getContadorFirmas();
			//Si cambia el contador y el documento es ss1, o saas1, debemos asegurarnos que el usuario
			//entienda que lo que notifica el cambio es el avance de un numero de firma	
			if (documento.getTipoDocumento().equals("saas1") || documento.getTipoDocumento().equals("ss1")) {
				mostrarDialogoErrorPrevio(firmaContadorActual, siguienteAFirmar);				
			}
			//Y ahora actualizamos el contador del documento
			documento.setNumFirmaActual(siguienteAFirmar);
			ArrayList<Documento>  documentoAux =new ArrayList<>();
			documentoAux.add(0,documento);
			// Guardamos en la BD...
			GeneralData generalData = GeneralData.getGeneralDataFromBD(instance);
			DocumentoDb.saveDocumentos(instance, generalData, documentoAux, false,true);
			// For other types a changed counter means the document changed, and the activity
			// returns DOC_HA_CAMBIADO.
			if (!documento.getTipoDocumento().equals("saas1") && !documento.getTipoDocumento().equals("ss1")) {
				DialogHelper.showMessage(getString(R.string.doc_ha_cambiado), true, this);
				finalizarConDocumentoCambiado();
			}
		} else {
			//Las comprobaciones son correctas, se inicia la localización antes de firmar
			iniciarLocalizacionOFirma();
		}
	}

	private void seleccionarFirmaPendiente(final Documento doc, Boolean hayQueOmitir, int idDoc) {
		if (firmaPendienteActual!=null) {

			if (firmaPendienteActual.getModoFirma() == FirmaPendiente.ModoFirma.BIOMETRICA) {
				lanzarHiloIniciarFirmaBiometrica(firmaPendienteActual);
			} else {
				mostrarDialogoPinCertificado(firmaPendienteActual);
			}

		} else { //Recuperar las firmas
			ArrayList<FirmaPendiente> firmas = PendingSignatureStore.getPendingSignatures(instance, idDoc);
			
			//Si hay mas de una, presenta el desplegable para que el usuario elija.
			if (firmas.size()>1) {

				mostrarDialogoElegirFirma(firmas, doc);

			} else if (firmas.isEmpty()) { //No hay firmas pendientes... se informa al usuario
				DialogHelper.showMessage(getString(R.string.no_hay_firmas_pendientes_error), true, this);
				finalizarConDocumentoCambiado();
			} else { //En caso de que sea una, se comprueba si es omitible
				
				try {
					firmaPendienteActual = firmas.get(0);
					if (firmaPendienteActual.getOmitible()) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("DOC_TIENE_OMITIBLES", true);
						returnIntent.putExtra("decrypted_file_id", getIntent().getExtras().getInt("decrypted_file_id"));
						setResult(RESULT_OK, returnIntent);
						// finish() does not stop this method, so the flag is what keeps the code
						// below from starting a signature after the result has been set.
						hayQueOmitir = true;
						this.finish();
					}
				} catch (Exception ex) {
				}
				
				if (!hayQueOmitir) {
					//Puede ser biometrica o de certificado...
					firmaPendienteActual = firmas.get(0);
					if (firmaPendienteActual.getModoFirma() == FirmaPendiente.ModoFirma.BIOMETRICA) {
						lanzarHiloIniciarFirmaBiometrica(firmaPendienteActual);
					} else {
						mostrarDialogoPinCertificado(firmaPendienteActual);
					}

				}
			}
		}
	}

	/***
	 * Lanza en un nuevo hilo el inicio de la firma biométrica
	 * @param firmaCandidata
	 */
	private void lanzarHiloIniciarFirmaBiometrica(final FirmaPendiente firmaCandidata) {
		
		Log.d("ActivityFirma","launchThreadBeginBiometricSignature(final FirmaPendiente firmaPendiente)");
		showProgressMessage("", getString(R.string.dialog_mensaje_conectando));

		firmaPendienteActual = firmaCandidata;
		
		Thread t = new Thread() {

			public void run() {
				try {
					// The one-second pause happens before the service call. An interrupted sleep
					// just continues.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Inicia la firma en el servicio.
				try {
					GeneralData generalData = GeneralData.getGeneralDataFromBD(instance);
					Preferencias prefs = AppState.getPreferencias(instance);
					String sProvider = "";
					// saas1 and ss1 documents build provider and account without a pending
					// signature. All other types use the current one.
					if (!documento.getTipoDocumento().equals("saas1") && !documento.getTipoDocumento().equals("ss1")) {
						sProvider = documento.getProvider(generalData, prefs, firmaPendienteActual);
					} else {
						sProvider = documento.getProvider(generalData, prefs, null);
					}

					//Añade al provider la localizacion actual y el dispositivo
					sProvider += "|" + obtenerInformacionPosicion(ultimaUbicacion); 
					sProvider += "|" + AppUtils.getDeviceName();
					
					Log.i("Activity_Firma","BeginSignature: provider "+sProvider);

					String sAccount = "";
					//Si es una saas1 la cuenta de usuario es diferente a la cuenta de firma
					if (!documento.getTipoDocumento().equals("saas1") && !documento.getTipoDocumento().equals("ss1")) {
						sAccount = documento.getAccount(generalData, prefs, firmaPendienteActual);
					} else {
						sAccount= documento.getAccount(generalData, prefs, null);
					}
					
					String sURI = documento.getUri();
					String sPassword = "" ;
					//Obtiene la firma del servicio.
					contextoFirma = servicioFirma.beginSignature(sPassword, sAccount, sURI, sProvider);
					// contextoFirma is read by lanzarPanelFirma only after message 1 reports
					// success.
					enviarMensajeAlHandler(1, true);

				} catch (Exception ex) {
					enviarMensajeAlHandler(1, false);
				}

			}
		};
		t.start();
	}
	
	private void activarDesactivarLocalizacion (Boolean activar) {
		
		if (activar) {
			
			Log.d("ActivityFirma","activarLocalizacion");
			
			// Both providers report every second with no minimum distance. Whichever listener
			// fires last sets ultimaUbicacion.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					1000, 0, gpsLocationListener);
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 1000, 0,
					networkLocationListener);
			// si a los 15 segundos no hay resultados, se deja de buscar.
			localizacionTimeoutThread = new Thread() {
				public void run() {
					try {
						
						// After 15 seconds message 150 is posted whether or not a location has
						// arrived.
						Thread.sleep(15000);
						
					} catch (InterruptedException e) {
						
						e.printStackTrace();
						
					}
					firmaHandler.sendEmptyMessage(150);
				}
			};
			localizacionTimeoutThread.start();
		} else {
			
			Log.d("ActivityFirma","desactivarLocalizacion");
			
			if (locationManager != null) {
				locationManager.removeUpdates(networkLocationListener);
				locationManager.removeUpdates(gpsLocationListener);
			}
			if (localizacionTimeoutThread != null) {
				try {
					hideProgressDialog();
					// This runs from the handler for message 150, which the timeout thread sends
					// as its last step, so the join waits only for that thread to return.
					localizacionTimeoutThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		return;
	}

	private void seleccionarSiguienteFirma(Boolean hayQueOmitir, int idDoc) {
		//Se solicita la firma con orden igual al contador actual +1
		FirmaPendiente firmaCandidata;
		// Pending signatures use 1-based order, while the counter holds how many are already done.
		// With 2 signatures completed, order 3 is requested.
		int posicionNecesariaAFirmar = documento.getContadorFirmas() + 1;
		ArrayList<FirmaPendiente> firmas = 
				PendingSignatureStore.getPendingSignaturesByOrden(instance, idDoc, posicionNecesariaAFirmar, null);
		if (firmas.size()>0) {
			
			//Existe esta firma, es la actual.. Hay que comprobar si es omitible.
			try {
				// Omittable signatures are only checked after a signature has been completed in
				// this activity. The first signature reached in a session is never skipped here.
				if (firmaAnterior!=null) {
					firmaCandidata = firmas.get(0);
					firmaPendienteActual = firmaCandidata;
					if (firmaCandidata.getOmitible()) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("DOC_TIENE_OMITIBLES", true);
						returnIntent.putExtra("decrypted_file_id", getIntent().getExtras().getInt("decrypted_file_id"));
						setResult(RESULT_OK, returnIntent);
						hayQueOmitir = true;
						this.finish();
					}
				}
			} catch (Exception ex) {
			} finally {
				// si hay que omitir la firma, se termina aquí
				if (hayQueOmitir) {
					return;
				}
			}

			firmaCandidata = firmas.get(0);
			firmaPendienteActual = firmaCandidata;

			if (firmaCandidata!=null) {
				if (firmaCandidata.getModoFirma() == FirmaPendiente.ModoFirma.BIOMETRICA) {	
					//Realiza la firma biométrica
					lanzarHiloIniciarFirmaBiometrica(firmaPendienteActual);	
				} else {
					//Realiza la firma por certificado de nube
					mostrarDialogoPinCertificado(firmaPendienteActual);	
				}
			} else {		
					//No existe esa firma... se informa al usuario
					DialogHelper.showMessage(getString(R.string.no_hay_firmas_pendientes_error), true, this);	
					finalizarConDocumentoCambiado();							
			}

			
		} else {
			//No existe esa firma... se informa al usuario
			DialogHelper.showMessage(getString(R.string.no_hay_firmas_pendientes_error), true, this);	
			finalizarConDocumentoCambiado();			
			
		}
		
	}
	
	private void mostrarDialogoElegirFirma(ArrayList<FirmaPendiente> firmas, Documento documento) {
		Log.d("ActivityFirma","showDialogElegirrFirma");
		final Dialog dialog = new Dialog(this,	R.style.SendDocumentDialog);

		if (firmas.size() > 1) {
			dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.style.LargeTitleTheme);
			dialog.setTitle(getString(R.string.elegir_firma));
		} else {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		dialog.setContentView(R.layout.firmas_layout);
		dialog.setTitle(getString(R.string.elegir_firma));
		dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.style.LargeTitleTheme);
		dialog.setCancelable(false);

		final Button botonFirmar = (Button) dialog.findViewById(R.id.botonFirmar);
		final Button botonEnviar = (Button) dialog.findViewById(R.id.botonEnviar);
		Button botonCancel = (Button) dialog.findViewById(R.id.botonCancelar);
		final ListView listaFirmas = (ListView) dialog.findViewById(R.id.listaFirmas);


		ViewGroup.LayoutParams lp = listaFirmas.getLayoutParams();
		int alturaItemLista = (int) this.getResources().getDimension(R.dimen.listado_documento_altura);

		// The list shows at most 3 rows. With a row height of 48 and 5 signatures, the height is
		// 144 and the list scrolls.
		if (firmas.size() <= 3) {
			lp.height = alturaItemLista
					* firmas.size();
			listaFirmas.setLayoutParams(lp);
			listaFirmas.setMinimumHeight(alturaItemLista * firmas.size());
			listaFirmas.requestLayout();
		} else {
			lp.height = alturaItemLista * 3; 
			listaFirmas.setLayoutParams(lp); 
		}

		TipoDocumento tipoDocumento = TipoDocumentoDao.findTipoDocumento(documento.getIdTipoDocumento(), instance);

		final FirmaPendienteAdapter arrayAdapterFirmas = new FirmaPendienteAdapter(
				instance, R.layout.list_item_firma, this, firmas, tipoDocumento);
		listaFirmas.setSelection(0);
		listaFirmas.requestFocus();

		listaFirmas.setAdapter(arrayAdapterFirmas);
		listaFirmas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (firmas.size() <= 1) {
			dialog.setTitle(getString(R.string.elegir_firma));
			try {
				listaFirmas.setItemChecked(0, true);
				// Parte de la seleccion del item
				firmaPendienteActual = arrayAdapterFirmas.getItem(0);
				if (firmaPendienteActual.getOmitible()) {
					botonEnviar.setEnabled(true);
				} else {
					botonEnviar.setEnabled(false);
				}
			} catch (Exception ex) {
			}
		}

		// tema corporativo
		GeneralData general = GeneralData.getGeneralDataFromBD(instance);
		String colorCorporativo = general.getColorCorporativo();

		try {
			// Colocamos el color corporativo
			Log.d("ActivityFirma","restaurarColor");
			try {
				if (colorCorporativo != null
						&& !colorCorporativo.equals("")) {
					int colorResolved = Color
							.parseColor(colorCorporativo);
					botonFirmar.setBackgroundColor(colorResolved);
					botonEnviar.setBackgroundColor(colorResolved);
					botonCancel.setBackgroundColor(colorResolved);
				}
			} catch (IllegalArgumentException e) {
				// Un color no valido deja los botones con el color del diseño, y con sus funciones
			}

			// Colocamos las funciones de los botones

			Log.d("ActivityFirma","setListeners");
			// "Enviar" is enabled only for omittable signatures and skips them through
			// procesarSiguienteFirma.
			botonEnviar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// Si aplica, gestiona el cambio de firma y reacciona con la opcionalidad
						if (firmaPendienteActual != null) {
							procesarSiguienteFirma();
							dialog.dismiss();
						} else {
							Toast.makeText(MasterActivity.instance, getString(R.string.error_firma_no_seleccionada), Toast.LENGTH_SHORT).show();
		
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			botonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					try {
						dialog.dismiss();
						Activity_Firma.this.finish();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// "Firmar" re-checks the server counter before signing the chosen signature.
			botonFirmar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					lanzarHiloConsultarContador();
					dialog.dismiss();
				}
			});
		} catch (Exception e) {

			Log.d("ActivityFirma","showDialogElegirrFirma " + e.getMessage());

		}

		//Seleccion del item
		listaFirmas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				view.setSelected(true);
				firmaPendienteActual = arrayAdapterFirmas.getItem(position);
				if (firmaPendienteActual.getOmitible()) {
					botonEnviar.setEnabled(true);
				} else {
					botonEnviar.setEnabled(false);	
				}
			}
		});


		//Manera de resetear la firma pendiente.
		firmaPendienteActual= null;
		// The current signature is cleared before showing, so "Enviar" does nothing until the user
		// taps a row. The tapped row stays in firmaPendienteActual through the counter check that
		// "Firmar" starts, and seleccionarFirmaPendiente then uses it directly.
		dialog.show();
		listaFirmas.setSelection(0);
		listaFirmas.requestFocus();
	}

	private void procesarFinCambioEstado(boolean firmaOk) {
		Log.d("ActivityFirma","handleEndChangeDocumentState");
		
		// Vuelve a la actividad anterior.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("FIRMA_OK", firmaOk);

		// The file to delete is found by the id from the launching intent. The lookup expects the
		// document to still be in the database.
		int idDocumentoAFirmar = getIntent().getExtras().getInt("decrypted_file_id");

		//Si va firmado se borra el fichero
		if (firmaOk) {
			// borrar el fichero PDF
			ArrayList<Documento> documentos = DocumentoDb.getDocumentosById(instance, idDocumentoAFirmar);
			GeneralData generalData = GeneralData.getGeneralDataFromBD(instance);
			// Con firmas offline se guarda hasta que OfflineSignatureSync las sube con él.
			if (!documentos.get(0).tieneFirmasOffline(instance))
				FilesManager.deleteDocumentFile(documentos.get(0), generalData);
		}
		Log.d("ActivityFirma","Id "+getIntent().getExtras().getInt("decrypted_file_id"));
		returnIntent.putExtra("decrypted_file_id",getIntent().getExtras().getInt("decrypted_file_id"));
		setResult(RESULT_OK, returnIntent);
		Activity_Firma.this.finish();
	}
	
	private void procesarRespuestaCertificadoNube(Bundle b) {
		Log.d("ActivityFirma","handleEndAllowSignatureWithCloudCertificate");
		hideProgressDialog();
		ServiceResponse response = (ServiceResponse) b.getSerializable("respuesta");

		if (response.getStatus().hasAnyError()) {
			String errorFirmaDefecto = response.getErrorMessage(instance);
			if (errorFirmaDefecto.equals("")) {
				errorFirmaDefecto = getString(R.string.error_desconocido);
			}

			// Cancela el proceso si no puede servirse la acción de permitir firmar.
			DialogHelper.showMessage(errorFirmaDefecto, true, this);

		} else { // procesa la firma como si fuera un hilo de firma biométrica

			// A successful cloud certificate response goes through the same completion path as a
			// biometric one, including the draft deletion and counter increment.
			Bundle paquete = new Bundle();
			paquete.putBoolean("result", true);
			Message myMessage= new Message();
			myMessage.setData(paquete);
			this.procesarFinFirma(myMessage);

		}	
	}
	
	private void procesarFinFirma(Message ms) {
		Log.d("ActivityFirma","handleSignatureEnd");
		if (esMensajeOk(ms)) {			 
			
			if (!documento.getTipoDocumento().equals("saas1") && !documento.getTipoDocumento().equals("ss1")) {
				borrarFirmaOkDeBD(); //Borra la firma pendiente, si no es saas1 ni ss1
			}
	
			Log.d("ActivityFirma","handleEndSignEndOK");
			//Incrementa el contador de firmas del documento
			documento=documento.increaseContadorFirmasDocAndRefresh();
			//Marca como anterior esta firma
			firmaAnterior = firmaPendienteActual;
			firmaPendienteActual = null;
			// Each completed signature loops back through the server counter check, which then
			// selects the next signature. Only when none are missing is the document state
			// updated.
			if (documento.faltanFirmas()) {
				Log.d(Activity_Firma.class.getName(),"handleSignatureEnd: antes de launchThreadGetValorContadorFirmasEnServidor");
				lanzarHiloConsultarContador();
			} else {
				//Se ha completado el total de las firmas: se cambia el estado del documento
				lanzarHiloCambiarEstadoDocumento(); 
			}
		} else {
			Log.d("ActivityFirma","handleEndSignEndError");
			String errorFirmaDefecto;
			if (ultimaExcepcion!=null) {
				errorFirmaDefecto = ultimaExcepcion.getMessage();	
				if (errorFirmaDefecto==null) 
					errorFirmaDefecto = "";
				
				DialogHelper.showMessage(errorFirmaDefecto, true, this);	
				ultimaExcepcion = null;	
			} else {
				// Informa del error devuelto.
				DialogHelper.showMessage(getString(R.string.error_fin_firma), true, this);
				errorFirmaDefecto=getString(R.string.error_fin_firma);
			}
			LauncherHelper.reportResult(30, errorFirmaDefecto);
		}
	}
	
	private void mostrarDialogoPinCertificado(FirmaPendiente firmaPendiente) {
		Log.d("ActivityFirma","showDialogRequestCertificatePin");
		hideProgressDialog();
		
		final Dialog enterCertificatePinDialog = new Dialog(this, R.style.SendDocumentDialog);
		enterCertificatePinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		enterCertificatePinDialog.setContentView(R.layout.enter_certificate_pin_dialog);
		enterCertificatePinDialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.style.LargeTitleTheme);
		enterCertificatePinDialog.setCancelable(false);

		final TextView textoError = (TextView) enterCertificatePinDialog.findViewById(R.id.textoError);
		final Button botonFirmar = (Button) enterCertificatePinDialog.findViewById(R.id.botonEnviar);
		Button botonCancelar = (Button) enterCertificatePinDialog.findViewById(R.id.botonCancelar);

		//Se saca de la firma pendiente
		if (!documento.getTipoDocumento().equals("saas1") && !documento.getTipoDocumento().equals("ss1")) {
			TextView textoCertificado = (TextView) enterCertificatePinDialog.findViewById(R.id.tv_nombre_certificado);
			textoCertificado.setText(firmaPendiente.getNombreCertificado());
		}

		final EditText campoPin = (EditText) enterCertificatePinDialog.findViewById(R.id.txt_pin_certificado);
		
		campoPin.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction()==MotionEvent.ACTION_UP) {
					// Index 2 is the right-hand compound drawable. The PIN is shown in plain text
					// while that icon is held and masked again on release.
					if (event.getRawX() >= (campoPin.getRight() - campoPin.getCompoundDrawables()[2].getBounds().width())) {
						campoPin.setTransformationMethod(PasswordTransformationMethod.getInstance());


					}
				} else {
					if (event.getRawX() >= (campoPin.getRight() - campoPin.getCompoundDrawables()[2].getBounds().width())) {
						campoPin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					}
				}


				// Returning false lets the EditText still handle the touch for focus and the
				// cursor.
				return false;
			}

		});



		// tema corporativo
		GeneralData general = GeneralData.getGeneralDataFromBD(instance);
		String colorCorporativo = general.getColorCorporativo();
		
		int colorResolved=-1;
		// Colocamos el color corporativo
		if (colorCorporativo  != null && !colorCorporativo.equals(""))
			try {
				colorResolved = Color.parseColor(colorCorporativo);
			} catch (IllegalArgumentException e) {
				// Un color no valido deja los botones con el color del diseño
			}
		
		if (colorCorporativo  != null && !colorCorporativo.equals("") && !colorCorporativo.equals("#e91500") && colorResolved != -1) {						
			botonFirmar.setBackgroundColor(colorResolved);
			botonCancelar.setBackgroundColor(colorResolved);		
		} 
			

		botonCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				enterCertificatePinDialog.dismiss();
				enterCertificatePinDialog.cancel();
				
				Activity_Firma.this.finish();
				Activity_Firma.this.finish();
			}
		});

		// An empty PIN keeps the dialog open and shows the error text instead of calling the
		// service.
		botonFirmar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

					if (campoPin.getText().toString().equals("")) {
						textoError.setText(getString(R.string.dialog_mensaje_error_password_certificado));
						textoError.setVisibility(View.VISIBLE);
					} else {
						
						// 	Cierra el diálogo
						enterCertificatePinDialog.dismiss();
						String password = AppUtils.encryptWithCertificateKey(campoPin.getText().toString());//Para que lo que hay en memoria este encriptado
						
						//Solicita al servicio la validación del pin.
						lanzarHiloPermitirFirmaCertificadoNube(password);
						
					}
							
			}
		});

		// Avoids showing a dialog on an activity that is already finishing.
		if (!this.isFinishing())
			enterCertificatePinDialog.show();
	}
	
	private void lanzarHiloPermitirFirmaCertificadoNube(final String password) {
		Log.d("ActivityFirma","launchThreadAllowSignatureWithCloudCertificate");
		//Avisa al usuario en la UI de que hemos de esperar
		showProgressMessage("", getString(R.string.dialog_mensaje_enviando));
		
		Thread t = new Thread() {

			public void run() {
				
				//Obtiene el provider
				String sProvider = "";
				{
					GeneralData generalData = GeneralData.getGeneralDataFromBD(instance);
					Preferencias prefs = AppState.getPreferencias(instance);

					//Crea el provider en función de que sea o no un saas1 o ss1
					if (!documento.getTipoDocumento().equals("saas1") && !documento.getTipoDocumento().equals("ss1")) {
						sProvider = documento.getProvider(generalData, prefs, firmaPendienteActual);
					} else {
						sProvider = documento.getProvider(generalData, prefs, null);
					}
					
				}

				//Añade al provider la localizacion actual y el dispositivo
				sProvider += "|" + obtenerInformacionPosicion(ultimaUbicacion); 
				sProvider += "|" + AppUtils.getDeviceName();

				//Llama al servicio de firma con certificado
				ServiceResponse typedResponse = new SignDocumentRequest().signDocument(
						documento, 
						password, 
						sProvider,
						AppState.getPreferencias(MasterActivity.instance), 
						MasterActivity.instance);

				
				
				//Empaqueta la respuesta para el handler				
				final Bundle respuesta = new Bundle();
				respuesta.putSerializable("respuesta", typedResponse);			
				final Message msgAtadoAEvento = new Message();
				msgAtadoAEvento.what = 152;
				msgAtadoAEvento.setData(respuesta);
				
				//En el handler se procesa la respuesta.
				firmaHandler.sendMessage(msgAtadoAEvento);

			}
		};
		t.start();
	}
	
	private String obtenerDetalleTipoFirma(int posicion) {
        Log.d("ActivityFirma","getUsuarioDetalleFirma");
        String texDetalleFirma = "";
        try {
            TipoDocumento tipoDocumento = TipoDocumentoDao.findTipoDocumento(documento.getIdTipoDocumento(), instance);
            //Recupera un TipoFirma
            TipoFirma tipoFirma = tipoDocumento.getTiposFirma().get(posicion);
            texDetalleFirma = "";
		} catch (Exception e) {
			texDetalleFirma = "No encontrado";
		}
		return texDetalleFirma;
	}
	
	private void procesarResultadoPanelFirma(Intent data) {
		procesarFirmaOfflineOk(data);

		// A null result from canBeSignedOffline is read as allowing another offline signature,
		// which relaunches the offline panel. Any other value ends the session by saving the
		// document state.
		Boolean puedeFirmar = (documento.canBeSignedOffline(instance)==null);
		if (puedeFirmar) {

			lanzarPanelFirmaOffline();

		} else {
			lanzarHiloCambiarEstadoDocumento();
		}
	}

	//Comprueba el resultado del mensaje del handler
	private boolean esMensajeOk(Message ms) {
		Log.d("ActivityFirma","isMessageOK");
		// A message without the "result" key counts as a failure.
		return(ms.getData().containsKey("result")	&& ms.getData().getBoolean("result"));
	}
	
	private String obtenerTextoTipoFirma(int pos) {
		String textoFirma = "";
		
		try {
			Log.d("ActivityFirma","getTextoTipoFirma(int posicion)");
			TipoDocumento tipoDocumento = TipoDocumentoDao.findTipoDocumento(documento.getIdTipoDocumento(), instance);
			
			//Recupera la firma
			TipoFirma tipoFirma = tipoDocumento.getTiposFirma().get(pos);
			textoFirma = tipoFirma.getTexto();
					
		} catch (Exception e) {
			
			Log.w("getTexTipoFirma(pos) ", "error param posicion " + pos + " ex " + e.getMessage());
			
		}
		
		return textoFirma;
	}
		
	private void procesarFirmaOfflineOk(Intent data) {
		Log.d("ActivityFirma","handleActivityResultFirmaOfflineOK");
	

		byte[] firma = data.getByteArrayExtra(SealSignBSSConstants.BIOMETRIC_STATE);
		String instanciaBiometrica = data.getStringExtra(SealSignBSSConstants.BIOMETRIC_INSTANCE);
		GeneralData generalData = GeneralData.getGeneralDataFromBD(instance);
		Preferencias prefs = AppState.getPreferencias(instance);

		String sProvider = null;
		{
			sProvider = "";
			//Crea el provider en función de que sea o no un saas1 o ss1
			if (!documento.getTipoDocumento().equals("saas1") && !documento.getTipoDocumento().equals("ss1")) {
				sProvider = documento.getProvider(generalData, prefs, firmaPendienteActual);
			} else {
				sProvider = documento.getProvider(generalData, prefs, null);
			}
			
		}
		
		//Añade al provider la localizacion actual y el dispositivo
		sProvider += "|" + obtenerInformacionPosicion(ultimaUbicacion);
		sProvider += "|" + AppUtils.getDeviceName();

		Log.i("Activity_Firma","BeginSignature: provider "+sProvider);

		//Crea el account en función de que sea o no un saas1 o ss1
		String sAccount = "";
		if (!documento.getTipoDocumento().equals("saas1") && !documento.getTipoDocumento().equals("ss1")) {
			sAccount = documento.getAccount(generalData, prefs, firmaPendienteActual);
		} else {
			sAccount = documento.getAccount(generalData, prefs, null);
		}		

		documento.getUri();

		try {
			FilesManager.readFileBytes(documento.getFilePath(generalData));
		} catch (Exception e) {
		}
		
		try {
			//Creamos la firma offline
			ArrayList<FirmaBiometricaOffline> firmasOff = new ArrayList<>();
			FirmaBiometricaOffline firmaOffline =  new FirmaBiometricaOffline();
			
			// saas1 and ss1 documents have no pending signature, so one is built from the
			// document. Its order is the counter before setContadorFirmasNext below advances it.
			if (firmaPendienteActual != null) {
				firmaOffline = new FirmaBiometricaOffline(firmaPendienteActual);
			} else {
				firmaOffline.setIdDoc(documento.getIdInt());
				firmaOffline.setModoFirma(FirmaPendiente.ModoFirma.BIOMETRICA);
				firmaOffline.setOrden(documento.getContadorFirmas());
				firmaOffline.setProviderParameter(sProvider);
				firmaOffline.setLoginUsuario(prefs.getLogin());
				
			}

			String sPassword =	"";

			// Offline signatures are stored with a fixed URI and an empty password, unlike the
			// online path, which uses documento.getUri().
			firmaOffline.setOfflineBiometricSignature(sPassword, sAccount, "saas3://", sProvider, instanciaBiometrica,firma);

			firmasOff.add(firmaOffline);
			
			if (!FirmaOfflineDb.saveFirmas(this,	firmasOff, false)) {
				throw new Exception(FirmaOfflineDb.class.getSimpleName());
			}
			
			if (!documento.getTipoDocumento().equals("saas1") && !documento.getTipoDocumento().equals("ss1")) { 
				borrarFirmaOkDeBD(); //Borra la firma pendiente, si no es saas1 ni ss1
			}
			
			// The counter is advanced and saved only after the offline signature row is stored. An
			// exception before this point leaves the counter unchanged.
			documento.setContadorFirmasNext();
			ArrayList<Documento>  documentoAux =new ArrayList<>();
			documentoAux.add(0,documento);
			DocumentoDb.saveDocumentos(instance, generalData, documentoAux, false,false);
		
		} catch (Exception ex) {
			// Any failure while storing is shown with a "Signature End" prefix, and the counter is
			// not advanced.
			DialogHelper.showMessage("Signature End " + ex.getMessage(), true, this);
		}
	}

	//Configura los extras del panel de firma
	private void configurarExtrasPanel(Intent panelIntent) {
		int[] tamanios = AppUtils.getScreenSize(this);
		// The panel box is sized from the longer screen side, so rotation does not change it.
		// Integer division by 3 happens before the 1.2 factor: 1000 gives 333, so the width is
		// floor(399.6) = 399 and the height is 333.
		int screenSize = (tamanios[0] > tamanios[1]) ? tamanios[0] : tamanios[1];
		int ejeAuxiliarWidth = (int) Math.floor(1.2 * (double) (screenSize / 3));
		int ejeAuxiliarHeight = (int) Math.floor((double) (screenSize / 3));
		// Tamaño del cuadro de firma.
		panelIntent.putExtra(SealSignBSSConstants.G,  ejeAuxiliarWidth);
		panelIntent.putExtra(SealSignBSSConstants.H, ejeAuxiliarHeight);
		panelIntent.putExtra(SealSignBSSConstants.E,  ejeAuxiliarWidth);
		panelIntent.putExtra(SealSignBSSConstants.F, ejeAuxiliarHeight);
		// Separaciones entre los botones y el cuadro.
		panelIntent.putExtra(SealSignBSSConstants.I, 10);
		panelIntent.putExtra(SealSignBSSConstants.J, 10);
		panelIntent.putExtra(SealSignBSSConstants.K, 15);
		// Textos de los botones.
		panelIntent.putExtra(SealSignBSSConstants.L, getString(R.string.firma_cuadro_guardar));
		panelIntent.putExtra(SealSignBSSConstants.M, getString(R.string.firma_cuadro_borrar));
		// Mensajes mostrados mientras se guarda la firma.
		panelIntent.putExtra(SealSignBSSConstants.N, getString(R.string.firma_cuadro_guardando));
		panelIntent.putExtra(SealSignBSSConstants.O, getString(R.string.firma_cuadro_espere));
		// Fecha mostrada en el panel.
		panelIntent.putExtra(SealSignBSSConstants.Q, AppState.formatCurrentDate());
		panelIntent.putExtra(SealSignBSSConstants.C, true);
	}

	private void procesarFirmaOk(Intent data) {
		
		Log.d("ActivityFirma","handleActivityResultFirmaOK");
		byte[] firma = data.getByteArrayExtra(SealSignBSSConstants.BIOMETRIC_STATE);
		//Guarda el estado biometrico, para cargarlo en el thread
		estadoBiometrico =  firma;

		//Lanza la finalizacion de la firma
		lanzarHiloFinalizarFirma();
	}
	
	// Lanza el panel de firma en modo offline.
	private void lanzarPanelFirmaOffline() {
		// The offline panel is launched with request code 1.
		Intent panelIntent = new Intent(this,
				SealSignBSSPanel.class);
		
		configurarExtrasPanel(panelIntent);
		String etiquetaFirma = obtenerTextoFirmaActual();
		etiquetaFirma = etiquetaFirma + " (offline)";
		panelIntent.putExtra(SealSignBSSConstants.R, etiquetaFirma);

		panelIntent.putExtra(SealSignBSSConstants.C, true);

		Log.i("Activity_Firma","launchSealSignBSSPanel. Solicitando firma "
				+ (AppState.selectedDocumento.getContadorFirmas()+1) + " de " + AppState.selectedDocumento.getNumFirmas());

		//Guardo la actual, antes de actualizar
		firmaAnterior = firmaPendienteActual;
		
		int idDocumento = documento.getIdInt();
		int orden;
		orden = documento.getContadorFirmas() + 1;

		ArrayList<FirmaPendiente> firmas = 
				PendingSignatureStore.getPendingSignaturesByOrden(instance, idDocumento, orden, null);
		
		// The next pending signature by order becomes current, and the previous one is kept in
		// firmaAnterior. saas1 and ss1 documents have none, and go on with null.
		firmaPendienteActual = firmas.isEmpty() ? null : firmas.get(0);
		

		try {
			String localPath = getIntent().getExtras().getString("decrypted_file_path");
			File signingdocumentInternal= new File(getFilesDir(),"export");
			signingdocumentInternal=new File(signingdocumentInternal,"signingdocument.pdf");
			// The copy is deleted and recreated so the panel never reads a copy left from an
			// earlier document.
			signingdocumentInternal.delete();
			signingdocumentInternal.getParentFile().mkdirs();
			signingdocumentInternal.createNewFile();
			FilesManager.copyFile(new File(localPath),signingdocumentInternal);
			panelIntent.putExtra(SealSignBSSConstants.BIOMETRIC_INSTANCE, "00000000-0000-0000-0000-000000000000");
			panelIntent.putExtra(SealSignBSSConstants.BIOMETRIC_STATE, (String) null);
			Uri contentUri = FileProvider.getUriForFile(this, "es.elevenpaths.fileprovider", signingdocumentInternal);
			// The read grant lets the panel open the content URI of the private copy.
			panelIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			panelIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
			startActivityForResult(panelIntent, 1);   // Loads the biometric signature panel.
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_LONG).show();
		}	
	}

	private void inicializarActividad() {
		// The document comes from the "decrypted_file_id" extra. The handler is created before any
		// worker thread can post to it.
		Log.d("ActivityFirma","initActivity");
		//Parte de la identificacion del documento con el que se ejecuta
		documento = DocumentoDb.getDocumentosById(instance, getIntent().getExtras().getInt("decrypted_file_id")).get(0);
				
		//Crea Handler 
		initHandler();
		
		ultimaUbicacion=null;

		EndPointsEmpresa endpoint = EndpointsDb.getEndpoints(instance);
		// Both configuration classes get the same signing endpoint.
		Configuration.setConfiguration(endpoint.getEpFirma());
		es.dorrodor.sealsignbssfrontend.Configuration.setConfiguration(endpoint.getEpFirma());
		
		restaurarColorCorporativo();
		
	}

	private void restaurarColorCorporativo() {
		Log.d("ActivityFirma", "restaurarColorCorporativo");
		final Button botonFirmar = (Button) findViewById(R.id.bt_firmar);
		if (botonFirmar!=null) { 
			try {
				GeneralDataDb db = new GeneralDataDb();
				GeneralData general = db.getGeneralData(instance);
				String colorCorporativo = general.getColorCorporativo();
				botonFirmar.setBackgroundColor(Color.parseColor(colorCorporativo));
			} catch (Exception ex) {
				String e = ex.getMessage();
				Log.w(Activity_Firma.class.getName(), "Error restaurarColorCorporativo " + e);
			}
		}		
	}
	
	private void iniciarLocalizacion() {
		Log.d("ActivityFirma","inicializarListenersCambioEventosLocalizacion");

		showProgressMessage("", getString(R.string.localizando));
		inicializarListenersLocalizacion();
		activarDesactivarLocalizacion(true);
	}

	/*** Recupera el texto  ***/
	private String obtenerTextoFirmaActual() { 
		Log.d("ActivityFirma","getTextoTipoFirma()");
		
		String textoFirma = ""; 
		
		try {
			ArrayList<TipoFirma>  tipoFirma = TipoDocumentoDao.findTipoDocumento(
					documento.getIdTipoDocumento(), instance).getTiposFirma();
			
			// For saas1 and ss1 the text is indexed by getNumFirmaActual. Other types use the
			// literal of the current pending signature.
			if (documento.getTipoDocumento().equals("saas1") || documento.getTipoDocumento().equals("ss1")) {
				TipoFirma tp = tipoFirma.get(documento.getNumFirmaActual(instance));
				textoFirma = tp.getTexto();
			} else {
				try {
					textoFirma = firmaPendienteActual.getLiteralFirma();
				} catch (Exception e) {					
					//No se ha inicializado... hay que pedirlo a la BD
					ArrayList<FirmaPendiente> firmas = PendingSignatureStore.getPendingSignatures(instance, documento.getIdInt());
					FirmaPendiente firmaOrden = documento.getFlujoFirma()==	Documento.FlujoFirma.ALEATORIA ? 
							firmaPendienteActual : firmas.get(0);
					
					// Orders are 1-based and the type list is 0-based, so order 2 reads entry 1.
					// In the ALEATORIA flow with no current signature, the null reference throws
					// here, the outer catch takes it, and "" is returned.
					TipoFirma tp = tipoFirma.get(firmaOrden.getOrden()-1);
					textoFirma = tp.getTexto();
				}
			}
					
		} catch (Exception e) {	
			Log.w("getTexTipoFirma() ", "error param posicion " + e.getMessage());
		} 
		
		return textoFirma;
	}
		
	private void procesarSiguienteFirma() {
		Boolean mostrarAviso = false;
		if (firmaPendienteActual!=null) {
			
			if (firmaPendienteActual.getModoFirma() == FirmaPendiente.ModoFirma.BIOMETRICA) {

				try {
					if (firmaPendienteActual.getOmitible()) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("DOC_TIENE_OMITIBLES", true);
						returnIntent.putExtra("decrypted_file_id", getIntent().getExtras().getInt("decrypted_file_id"));
						setResult(RESULT_OK, returnIntent);
						mostrarAviso = true;
						this.finish();
					}
				} catch (Exception ex) {
				} 
				
				if (!mostrarAviso) {
					//si es obligatoria, empieza el proceso de firma
					lanzarHiloIniciarFirmaBiometrica(firmaPendienteActual);
				}

			} else { //pide el certificado.. tambien debe tener en cuenta la opcionalidad

				try {

					// An omittable previous signature means the current one is signed regardless.
					// If firmaAnterior is null, the exception is caught and the PIN dialog is
					// shown.
					if (firmaAnterior.getOmitible()) { // se rompe el flujo, da igual cual sea ahora

					} else {
						if (firmaPendienteActual.getOmitible()) { //se rompe el flujo
							Intent returnIntent = new Intent();
							returnIntent.putExtra("DOC_TIENE_OMITIBLES", true);
							returnIntent.putExtra("decrypted_file_id", getIntent().getExtras().getInt("decrypted_file_id"));
							setResult(RESULT_OK, returnIntent);
							mostrarAviso = true;
							this.finish();
						}
					}
									
				} catch (Exception ex) {
				} 

				if (!mostrarAviso) {
					//Pide el pin...
					mostrarDialogoPinCertificado(firmaPendienteActual);	
				}
			}
		}
	}
	
	private void lanzarHiloFinalizarFirma() {
		Log.d("ActivityFirma","launchThreadEndSignature");
		
		showProgressMessage("", getString(R.string.dialog_mensaje_enviando));

		//Acciona el thread que envia el estado biométrico al servicio.
		Thread t = new Thread(new Runnable() {

			String sProvider = "";
			
			@Override
			public void run() {
				
				try {
					
					GeneralData generalData = GeneralData.getGeneralDataFromBD(instance);
					Preferencias prefs = AppState.getPreferencias(instance);
					
					//Crea el provider en función de que sea o no un saas1 o ss1
					if (!documento.getTipoDocumento().equals("saas1") && !documento.getTipoDocumento().equals("ss1")) {
						sProvider = documento.getProvider(generalData, prefs, firmaPendienteActual);
					} else {
						sProvider = documento.getProvider(generalData, prefs, null);
					}
					
					sProvider += "|" + obtenerInformacionPosicion(ultimaUbicacion); 
					sProvider += "|" + AppUtils.getDeviceName();
					
					Log.i("Activity_Firma","EndSignature: provider "+sProvider);
					String sURI = documento.getUri();

					//Finaliza la firma
					servicioFirma.endSignature(contextoFirma.getInstance(null), estadoBiometrico, sURI, sProvider);

					//EXITO
					enviarMensajeAlHandler(2, true);
					// Returning here keeps the failure message below from also being sent after a
					// success.
					return;

				} catch (MessageException ex) {
				} catch (Exception e) {
					e.printStackTrace();
				
				}

				// A MessageException and any other exception both end here as a failed code 2.
				enviarMensajeAlHandler(2, false);
			}
		});
		t.start();
	}
	
	private void lanzarHiloConsultarContador() { 
		Log.d("ActivityFirma","launchThreadGetValorContadorFirmasEnServidor");
		
		Thread t = new Thread() {
			public void run() {
				
				SignCounterResponse typedResponse = new GetCurrentSignRequest().execute(MasterActivity.instance, documento);
				
				final Bundle respuesta = new Bundle();
				respuesta.putSerializable("respuesta", typedResponse);			
				final Message msgAtadoAEvento = new Message();
				msgAtadoAEvento.what = 4; //Handler de contador
				msgAtadoAEvento.setData(respuesta);
				
				// The response is handled on the handler's thread under code 4.
				firmaHandler.sendMessage(msgAtadoAEvento);
			}
		};
		t.start();
	}

	private void iniciarLocalizacionOFirma() {
		Log.d("ActivityFirma","startLocatingOrSigning");
		//comprobar si la aplicacion tiene localizacion
		if (new GeneralDataDb().getGeneralData(instance).getTieneLocalizacion()) {
			iniciarLocalizacion();
		} else {
			iniciarFirma(); 
		}
	}
	
	// Inicia el panel de firma.
	private void lanzarPanelFirma() {
		Log.d("ActivityFirma","launchSealSignBSSPanel");

		Intent panelIntent = new Intent(instance,
				Activity_Panel_Firma.class);

		configurarExtrasPanel(panelIntent);
		panelIntent.putExtra(SealSignBSSConstants.BIOMETRIC_INSTANCE, contextoFirma.getInstance(null));
		panelIntent.putExtra(SealSignBSSConstants.BIOMETRIC_STATE, contextoFirma.getBiometricState(null));
		String etiquetaFirma = obtenerTextoFirmaActual();
		panelIntent.putExtra(SealSignBSSConstants.R, etiquetaFirma);

		Log.i("Activity_Firma","launchSealSignBSSPanel. Solicitando firma "
				+ (documento.getContadorFirmas()+1) + " de " + documento.getNumFirmas()); 
		startActivityForResult(panelIntent, 0);
	}
	
	private void iniciarFirma() {
		Log.d("ActivityFirma","launchThreadBeginSignature");
		
		// Obtiene el tipo de documento de la BBDD.
		Documento document = this.documento;
		TipoDocumento tipoDocumento = TipoDocumentoDao.findTipoDocumento(document.getIdTipoDocumento(), instance);

		// A document type missing from the database stops signing with a message.
		if (tipoDocumento != null){
			
			if (!document.getTipoDocumento().equals("saas1") && !document.getTipoDocumento().equals("ss1")) {
					boolean hayQueOmitirFirma = false;
					
					// The ALEATORIA flow lets any pending signature be chosen. Any other flow
					// takes only the next one by order.
					Documento.FlujoFirma flujoFirma = document.getFlujoFirma();
					int idDocumentoAFirmar = document.getIdInt();
	
					if (flujoFirma ==
							Documento.FlujoFirma.ALEATORIA) {
						//Obtiene firma
						seleccionarFirmaPendiente(document, hayQueOmitirFirma, idDocumentoAFirmar);
					} else { 
						seleccionarSiguienteFirma(hayQueOmitirFirma, idDocumentoAFirmar);
					}
			} else if (tipoDocumento.getModoFirma() == FirmaPendiente.ModoFirma.BIOMETRICA) {	
				// saas1 and ss1 take the signature mode from the document type and start without a
				// pending signature.
				lanzarHiloIniciarFirmaBiometrica(null);
			} else {
				mostrarDialogoPinCertificado(null);
			}
			
		} else { // Informa del error.
			DialogHelper.showMessage(getString(R.string.tipo_doc_no_encontrado), true, this);
		}

	}
	
	/**********************************************************************************************/
	/**********************************************************************************************/
	
	///Información de acciones de eventos de interfaz
	@Override
	public void onPushAccepted(DocumentRequest dr, Boolean isDocument) {
		// A null request is ignored.
		if (dr!=null){
			RequestQueue.addOutgoing(dr);
		}
	}

	@Override
	public void initHandler() {
		// Message codes posted by the worker threads: 1 begin signature, 2 end signature, 3
		// document state saved, 4 server counter, 150 location timeout, 152 cloud certificate
		// response. The handler is static and replaced here, so posts go to the most recently
		// created handler.
		Log.d("ActivityFirma","crearHandler");
		// Handle and route service responses.
		firmaHandler  = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// Every message hides the progress dialog first, because each worker thread shows
				// one before starting.
				hideProgressDialog();

				// General message parameters.
				Bundle b = msg.getData();
				
				// Retrieve the message result.
				switch (msg.what) {
				case 1: // Fin del inicio de la firma.
					procesarInicioFirma(msg);
					
					break;

				case 2:   // Called at the end of the signature process.
						procesarFinFirma(msg);
					
					break;

				case 3: //Cambiar estado del documento
					procesarFinCambioEstado(esMensajeOk(msg));
					break;

				case 4: //ValorContadorServidor 
					procesarValorContadorServidor(b);
					break;
					
				case 150: //Para la localizacion se activa un TIMEOUT de 15 segundos
					activarDesactivarLocalizacion(false);
					iniciarFirma();
					break;
				case 152:
					procesarRespuestaCertificadoNube(b);		
					break;

				}
			}
		};
	};

	public void initListeners() {
	}

	protected void inicializarListenersLocalizacion() {
		Log.d("ActivityFirma","inicializarListenersEventosLocalizacion");
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		networkLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				Log.w("LocAndroid", "onLocationChanged");
				// Both listeners only store the latest fix. Nothing here waits for one.
				ultimaUbicacion = location;
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		gpsLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				ultimaUbicacion = location;
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ActivityFirma","onActivityResult");
		Log.i("Activity_Firma","onActivityResult: Request" + requestCode + ". Result" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the online panel launched by lanzarPanelFirma, and 1 is the offline
		// panel launched by lanzarPanelFirmaOffline. Other request codes, and result codes other
		// than OK or CANCELED, are ignored. A cancel from either panel ends in
		// finalizarFirmaCancelada.
		if (requestCode != 0) {
			if (requestCode != 1) {
				return;
			}
			// Panel de firma offline
			if (resultCode == RESULT_OK) {
				procesarResultadoPanelFirma(data);
				return;
			}
			if (resultCode != RESULT_CANCELED) {
				return;
			}
		} else {
			// Panel de firma online
			if (resultCode == RESULT_OK) {
				procesarFirmaOk(data);
				return;
			}
			if (resultCode != RESULT_CANCELED) {
				return;
			}
		}
		finalizarFirmaCancelada();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("ActivityFirma","onCreate");
		super.onCreate(savedInstanceState);
		// Portrait is forced only below API 26.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inicializarActividad();
		// In offline mode, a document that already has offline signatures or was generated offline
		// goes straight to the offline panel. Every other case checks the server counter first.
		if (LauncherHelper.modoOffline && (documento.tieneFirmasOffline(instance) || documento.getGeneradoOffline())) {
			lanzarPanelFirmaOffline();
		} else {
			lanzarHiloConsultarContador();
		}
	}

}
