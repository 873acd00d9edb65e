/*
 * Abstract base activity for the app's screens. It shows two kinds of progress dialog and a dialog
 * asking whether to open an incoming push request. It also keeps two broadcast receivers
 * registered only while the activity is alive: one follows screen on/off, the other uploads stored
 * file-access records when a connection appears. Each created or resumed activity is published
 * through the static instance and RequestQueue.activity. onPause clears RequestQueue.activity and
 * onResume sets it again.
 */
package com.mobile.biosign;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.mobile.biosign.data.Acceso;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.events.DocumentRequest;
import com.mobile.biosign.events.RequestQueue;
import com.mobile.biosign.helpers.AppUtils;
import com.mobile.biosign.helpers.ScreenStateReceiver;
import com.mobile.biosign.helpers.database.AccesoTable;
import com.mobile.biosign.sync.AccessRecordSync;
import com.mobile.biosign.sync.AccessRecordsResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase madre
 */
public abstract class MasterActivity extends AppCompatActivity {

	/**
	 * Holds the activity whose onCreate ran most recently; it is assigned only in onCreate.
	 */
	public static MasterActivity instance;

	public ProgressDialog progressDialog;
	List<Integer> pendingIds = new ArrayList<Integer>();
	private Handler handler;

	public SwipeRefreshLayout swipeRefreshLayout = null;

	/**
	 * Called from the accept button of showPushDialog with the same request and isDocument flag it
	 * was shown with.
	 */
	public abstract void onPushAccepted(DocumentRequest request, Boolean isDocument);

	void showProgressDialog(String message) {
		// Any dialog still showing is dismissed first, so a new call replaces the old dialog and
		// never stacks on it.
		hideProgressDialog();
		progressDialog = null;
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes only the first back key event (repeat count zero) by returning true;
				// repeated back events and all other keys return false.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		Drawable myDrawable = getResources().getDrawable(R.drawable.mi_barra_progreso);
		progressDialog.setProgressDrawable(myDrawable);

		// The dialog is built in any case, but it is shown only if the activity is not finishing,
		// and show is posted to the UI thread.
		if (!isFinishing()){
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.show();
				}
			});
		}
	}

	public void showPushDialog(final DocumentRequest request, final Boolean isDocument) {
		// isDocument picks the text: true gives nuevo_push, false gives nuevo_push_borrador.
		String message = getString(isDocument ? R.string.nuevo_push : R.string.nuevo_push_borrador);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
				.setTitle(getString(R.string.app_name))
				.setMessage(message)
				.setPositiveButton(getString(R.string.boton_aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onPushAccepted(request,isDocument);
					}
				})

				.setNegativeButton(getString(R.string.boton_cancelar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Declining the push only wakes the screen through checkPendingRequests;
						// onPushAccepted is not called.
						checkPendingRequests();
					}
				});

		// show is posted to the UI thread, and any exception it throws is caught here and not
		// passed on to the caller.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					builder.show();
				} catch (Exception e) {
					e.getMessage();
				}
			}
		});
	}

	public void showProgressMessage(String title, final String message) {
		try {
			if (!isFinishing()) {
				final Runnable updateMessage = new Runnable() {

					@Override
					public void run() {
						progressDialog.setMessage(message);
					}
				};

				//Si ya hay dialogo de progreso sólo cambiar el mensaje. Si no, crearlo
				if (progressDialog != null && progressDialog.isShowing()) {
					this.runOnUiThread(updateMessage);
				} else {

					// Unlike showProgressDialog, this dialog is indeterminate and has no custom
					// progress drawable.
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(message);
					progressDialog.setCancelable(false);
					progressDialog.setIndeterminate(true);
					// title must not be null; a null title throws here, and the outer catch only
					// logs it, so the dialog is not shown.
					if (!title.equals("")) {
						progressDialog.setTitle(title);
					}

					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.show();
						}
					});
				}
			}
		} catch (Exception ex) {
			Log.e("MasterActivity", "mostrarProgreso error " + ex.getMessage());
			Log.e("MasterActivity", "mostrarProgreso error " + ex.getStackTrace());
		}
	}

	public void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};
	}

	public void checkPendingRequests() {
		AppUtils.wakeScreen(this);
	}

	/**
	 * The network receiver is registered before this activity is published as instance and
	 * RequestQueue.activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHandler();

		registerNetworkReceiver();

		instance = this;
		RequestQueue.activity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The unregister helpers check for null and reset their fields, so calling them here after
		// onStop has already run does nothing.
		unregisterScreenReceiver();

		unregisterNetworkReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterNetworkReceiver();
		// RequestQueue only points at this activity between onResume and onPause, plus the stretch
		// after onCreate.
		RequestQueue.activity = null;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// registerNetworkReceiver does nothing while a receiver is already registered, so the
		// repeated calls in onStart and onResume add no duplicates.
		registerNetworkReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause unregisters it, also when the activity is not stopped.
		registerNetworkReceiver();
		checkPendingRequests();

		RequestQueue.activity = this;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered here, as onStop unregisters it, so screen events are followed after a restart.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenStateReceiver();
		registerReceiver(screenReceiver, filter);
		registerNetworkReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here keeps the dialog from staying attached once the activity is no longer
		// visible.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		unregisterNetworkReceiver();
		unregisterScreenReceiver();
	}

	/**
	 * Reads every stored access record. An empty table only logs and sends nothing, and errors
	 * while reading are logged as warnings.
	 */
	private void sendPendingAccesses(Context context) {
		try {
			ArrayList<Acceso> accesos = AccesoTable.getAccesos(getApplicationContext());
			if (!accesos.isEmpty()){
				sendAccesses(accesos, context);
			}else{
				Log.i("FILE", "No hay registros de acceso a fichero almacenados");
			}
		} catch (Exception e) {
			String error = e.getMessage();
			Log.w(MasterActivity.class.getName(), "Error enviando registros " + error);
		}
	}

	private void sendAccesses(final List<Acceso> accesos, final Context context){

		// The network sends run on a new worker thread so they stay off the UI thread. Records
		// whose response is null or reports an error stay stored and are sent again on the next
		// connectivity broadcast.
		Thread t = new Thread() {
			public void run() {
				AccessRecordSync request = new AccessRecordSync();

				Preferencias preferencias = AppState.getPreferencias(getApplicationContext());
				for (int accessIndex = 0; accessIndex < accesos.size(); accessIndex++){
					AccessRecordsResponse response = request.sendAccessRecords(accesos.get(accessIndex), preferencias,
							getApplicationContext());
					// Records are sent one by one. A record whose send succeeded is deleted from
					// the table, so it is not sent again.
					if (response != null && !response.getErrorState().hasAnyError()){
						// The record id is kept as a string and must be numeric for
						// Integer.parseInt to delete the row.
						AccesoTable.deleteAccesoById(getApplicationContext(), Integer.parseInt(accesos.get(accessIndex).getId()));
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Desregistra el broadcast receiver de recuperar los accesos pendientes.
	 */
	private void unregisterNetworkReceiver() {
		try {
			// Setting the field back to null marks the receiver as unregistered, so onPause,
			// onStop and onDestroy can each call this in any order.
			if (networkReceiver != null) {
				unregisterReceiver(networkReceiver);
				networkReceiver = null;
			}
		} catch (Exception e) {
			Log.w(MasterActivity.class.getName(), "Error anulando registro receiver " + e.getMessage());
		}
	}

	/**
	 * Desregistra el broadcast receiver que determina si la pantalla está encendida o apagada.
	 */
	private void unregisterScreenReceiver(){
		try{
			if (screenReceiver != null){
				unregisterReceiver(screenReceiver);
				screenReceiver = null;
			}
		}catch (Exception e){
			Log.w(MasterActivity.class.getName(), "Error anulando registro receiver pantalla " + e.getMessage());
		}
	}

	/**
	 * Both fields are null whenever their receiver is not registered; the register and unregister
	 * methods use that null state to track registration.
	 */
	private BroadcastReceiver networkReceiver;
	private ScreenStateReceiver screenReceiver;

	/**
	 * Registra un broadcast receiver que al detectar conexión a internet envía los registros de acceso a fichero pendientes.
	 */
	private void registerNetworkReceiver(){
		try{
			if (networkReceiver == null) {
				networkReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						ConnectivityManager cm =
								(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
						// isConnectedOrConnecting counts a network that is still connecting as
						// connected. Any disconnected or missing network leaves the stored records
						// untouched.
						boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
						if (isConnected) {
							Log.i("CStateListener", "Enviando accesos pendientes");
							sendPendingAccesses(context);
						}
					}
				};

				// The receiver listens for ConnectivityManager.CONNECTIVITY_ACTION broadcasts
				// only.
				registerReceiver(networkReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
			}
		}catch (Exception e){
		}
	}


	/**
	 * Oculta el mensaje de progreso
	 */
	public void hideProgressDialog() {

		// Acts only on a dialog that is showing. A dialog that was created but never shown stays
		// referenced, and the swipe refresh spinner keeps running.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
				// Clearing the reference makes later calls to showProgressMessage build a new
				// dialog instead of changing the message of this one.
				progressDialog = null;

				if (swipeRefreshLayout != null){
					swipeRefreshLayout.setRefreshing(false);
				}
			} catch (Exception ex) {
				Log.e("CStateListenerActivity", "ocultarProgreso error " + ex.getMessage());
				Log.e("CStateListenerActivity", "ocultarProgreso error " + ex.getStackTrace());
			}
		}

	}
}
