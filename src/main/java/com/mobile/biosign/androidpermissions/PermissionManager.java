package com.mobile.biosign.androidpermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.mobile.biosign.MasterActivity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Pide en tiempo de ejecución los permisos que aún no están concedidos y avisa al listener del
 * resultado. La petición se hace desde la actividad en primer plano (MasterActivity.instance)
 * con un fragmento sin vista que recibe la respuesta.
 */
public class PermissionManager {

    public interface PermissionListener {
        void permissionsGranted();

        void permissionsDenied();
    }

    private final Context context;

    private PermissionManager(Context context) {
        this.context = context;
    }

    public static PermissionManager getInstance(Context context) {
        return new PermissionManager(context);
    }

    /**
     * Si todos los permisos están concedidos avisa al momento; si no, pide los que faltan.
     */
    public void checkPermissions(Collection<String> permisos, PermissionListener listener) {
        ArrayList<String> pendientes = new ArrayList<>();
        for (String permiso : permisos) {
            if (ContextCompat.checkSelfPermission(context, permiso) != PackageManager.PERMISSION_GRANTED) {
                pendientes.add(permiso);
            }
        }
        if (pendientes.isEmpty()) {
            listener.permissionsGranted();
            return;
        }
        PermissionRequest peticion = new PermissionRequest();
        peticion.permisos = pendientes.toArray(new String[0]);
        peticion.listener = listener;
        MasterActivity.instance.getSupportFragmentManager().beginTransaction()
                .add(peticion, PermissionRequest.class.getName()).commitAllowingStateLoss();
    }

    /**
     * Fragmento sin vista que pide los permisos al crearse y se quita al recibir la respuesta. Se
     * conserva en los cambios de configuración para no perder el listener.
     */
    public static class PermissionRequest extends Fragment {
        String[] permisos;
        PermissionListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (savedInstanceState == null) {
                requestPermissions(permisos, 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean concedidos = grantResults.length > 0;
            for (int resultado : grantResults) {
                concedidos &= resultado == PackageManager.PERMISSION_GRANTED;
            }
            if (concedidos) {
                listener.permissionsGranted();
            } else {
                listener.permissionsDenied();
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
