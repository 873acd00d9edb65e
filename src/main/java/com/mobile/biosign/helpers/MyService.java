/*
 * Watches connectivity broadcasts while the service runs and, when the device goes from offline to
 * online, syncs all stored offline signatures. The receiver is registered in onCreate and removed
 * in onDestroy, and the last known state is kept in the static connected flag.
 */
package com.mobile.biosign.helpers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

    /**
     * Starts false, so the first broadcast received while online triggers a sync.
     */
    public static boolean connected = false;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked for every broadcast, before the action is compared.
            boolean newIsConnected = AppUtils.isNetworkAvailable(context);


            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d(MyService.class.getName(), "Servicio Sincronizaci\u00c3\u00b3n on received ");
                Log.d(MyService.class.getName(), "Servicio Sincronizaci\u00c3\u00b3n isConnected " + connected + " newIsConnected " + newIsConnected);
                // Acts only on a change of state, so repeated broadcasts with the same state do
                // not sync again.
                if (connected != newIsConnected) {
                    Log.d(MyService.class.getName(), "onReceive: hay cambio de conexi\u00c3\u00b3n");
                    if (newIsConnected) {
                        Log.d(MyService.class.getName(), "Conectado");
                        OfflineSignatureSync offlineService = new OfflineSignatureSync(context);
                        offlineService.syncAllOfflineSignatures(context);

                    } else {
                        Log.d(MyService.class.getName(), "No Conectado");
                    }
                    // Updated after the sync call returns, on both connecting and disconnecting.
                    connected = newIsConnected;
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service it is not recreated until started again, so monitoring
        // stops until then.
        return START_NOT_STICKY;
    }
}
