/*
 * Drives Activity_Main through Robolectric against the local server that ServerRule starts for
 * each test. Each test types a company code, user and password into the three fields, clicks the
 * entry button, and checks what the app stored and started. The helpers work as a chain: start
 * builds a fresh activity, login fills the fields and clicks, started drains the queue of started
 * activities, and waitForListado polls the main looper until Activity_Listado appears. Cases
 * covered are a first login, an old version-82 database, refused credentials, an unreachable
 * configuration URL, the language menu, push registration, the screen-state receiver and the
 * password eye.
 */
package com.mobile.biosign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.helpers.DialogHelper;
import com.mobile.biosign.helpers.MyService;
import com.mobile.biosign.helpers.ScreenStateReceiver;
import com.mobile.biosign.helpers.database.EndpointsDb;
import com.mobile.biosign.helpers.database.TipoDocumentoDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The login screen, Activity_Main, against the company server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Before each test the rule starts the server and resets the app's static state, so no test
     * depends on another running first.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * setup runs the activity through create, start and resume, and the live instance is returned.
     */
    private Activity_Main start() {
        return Robolectric.buildActivity(Activity_Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private void login(Activity_Main activity, String codigo, String user, String pass) {
        ((EditText) activity.findViewById(R.id.et_codigo)).setText(codigo);
        ((EditText) activity.findViewById(R.id.et_nombre)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(pass);
        // The click starts the login work on the app's own threads, so callers must poll with
        // waitForListado or ServerRule.waitFor before asserting anything.
        activity.findViewById(R.id.boton_entrada).performClick();
    }

    /** The activities started since the last call (the permission request is one of them). */
    private static List<String> started(Activity_Main activity) {
        List<String> clases = new ArrayList<>();
        // Each getNextStartedActivity call removes one intent from Robolectric's queue, so a later
        // call sees only newer intents. Intents without a component are recorded by their action
        // instead of a class name.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            clases.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        }
        return clases;
    }

    private void waitForListado(Activity_Main activity) throws Exception {
        List<String> clases = new ArrayList<>();
        // started drains the queue on every poll, so the names are gathered across polls. addAll
        // returns false when a poll finds nothing new, and that short-circuits the check until
        // something else starts.
        ServerRule.waitFor(() -> clases.addAll(started(activity)) && clases.contains(Activity_Listado.class.getName()));
    }

    private SharedPreferences prefs() {
        // This is the same preferences file the app loads, so tests can seed or read codigo, user,
        // pass, idioma and gcmId directly.
        return ctx.getSharedPreferences(PreferencesLoader.prefsFileName, Context.MODE_PRIVATE);
    }

    private static int color(Activity_Main activity, int id) {
        // The cast assumes the view's background is a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void loginStoresCompanyDataOpensListadoAndFillsFieldsAtNextStart() throws Exception {
        Activity_Main activity = start();
        // No company data yet: portafirmas as the logo's background.
        ImageView logo = activity.findViewById(R.id.iv_main_logo);
        // Before any company data exists, the logo's drawable has a null bitmap and a background
        // is set.
        assertNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
        assertNotNull(logo.getBackground());
        login(activity, "DEMO", "ana", "clave");
        waitForListado(activity);

        // Each server answer from the login is persisted: the endpoints, general data with the
        // corporate colour and a company id other than -1, and document type 1.
        assertNotNull(EndpointsDb.getEndpoints(ctx).getEpSyncDevices());
        GeneralData gd = GeneralData.getGeneralDataFromBD(ctx);
        assertEquals("#1565c0", gd.getColorCorporativo());
        assertTrue(gd.getIdEmpresa() != -1);
        assertNotNull(TipoDocumentoDao.findTipoDocumento(1, ctx));
        // The company's colour on the button and the lower bar, its logo as the image.
        assertEquals(Color.parseColor("#1565c0"), color(activity, R.id.boton_entrada));
        assertEquals(Color.parseColor("#1565c0"), color(activity, R.id.espacioinferior2));
        assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
        assertNull(logo.getBackground());

        // Clearing the cached preferences makes the next activity read them from storage, so the
        // fields checked below come from what the login saved.
        AppState.setPreferencias(null);
        Activity_Main next = start();
        assertEquals("DEMO", ((EditText) next.findViewById(R.id.et_codigo)).getText().toString());
        assertEquals("ana", ((EditText) next.findViewById(R.id.et_nombre)).getText().toString());
        assertEquals("clave", ((EditText) next.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void loginWorksOnADatabaseKeptFromBeforeVersion83() throws Exception {
        // The database gets the app's file name, a bare documentos table and version 82, so
        // opening it at start must run the upgrade before the login can store company data.
        SQLiteDatabase old = ctx.openOrCreateDatabase("3GMS_DB", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE documentos (id_int integer primary key, titulo1 text)");
        old.setVersion(82);
        old.close();
        Activity_Main activity = start();
        login(activity, "DEMO", "ana", "clave");
        waitForListado(activity);
        assertEquals("#1565c0", GeneralData.getGeneralDataFromBD(ctx).getColorCorporativo());
        assertNotNull(TipoDocumentoDao.findTipoDocumento(1, ctx));
    }

    @Test
    public void unknownCompanyOrUserGivesAuthenticationMessageOnceAndNoList() throws Exception {
        // Stored credentials are seeded first so each round can check that a refused login leaves
        // them unchanged.
        prefs().edit().putString("codigo", "DEMO").putString("user", "ana").putString("pass", "vieja").commit();
        Activity_Main activity = start();
        String mensaje = activity.getString(R.string.error_autenticacion);
        // Unknown company: GetDirecciones refuses it and there are no stored endpoints.
        // Unknown user: GetGeneralDataV2 refuses it.
        for (String[] cred : new String[][]{{"NADA", "ana", "x"}, {"DEMO", "nadie", "x"}}) {
            // Resetting the shown-dialog list for each round makes the alert count cover only this
            // attempt.
            ShadowDialog.reset();
            login(activity, cred[0], cred[1], cred[2]);
            ServerRule.waitFor(() -> DialogHelper.currentDialog != null);
            // Idling after the first dialog appears lets any second alert show up before the count
            // is taken.
            shadowOf(Looper.getMainLooper()).idle();
            int alerts = 0;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // ProgressDialog extends AlertDialog, so it is left out and only message alerts
                // are counted. A count of one means the refusal is shown exactly once.
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                    alerts++;
                }
            }
            assertEquals(1, alerts);
            AlertDialog alert = (AlertDialog) DialogHelper.currentDialog;
            // startsWith lets the message carry more text after the error string.
            assertTrue(shadowOf(alert).getMessage().toString().startsWith(mensaje));
            assertFalse(started(activity).contains(Activity_Listado.class.getName()));
            assertEquals(Arrays.asList("DEMO", "ana", "vieja"),
                    Arrays.asList(prefs().getString("codigo", ""), prefs().getString("user", ""), prefs().getString("pass", "")));
            // The alert is dismissed so the second credential pair starts from a clear screen.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void withoutDireccionesTheSyncGoesOnWithTheNewCredentials() throws Exception {
        Activity_Main activity = start();
        login(activity, "DEMO", "ana", "clave1");
        waitForListado(activity);
        // The configuration server is down: the stored endpoints are used.
        AppState.configUrl = "http://127.0.0.1:1/";
        login(activity, "DEMO", "ana", "clave2");
        waitForListado(activity);
        // The saved password must be the second one, which shows the fallback path still stores
        // the new credentials.
        assertEquals("clave2", prefs().getString("pass", ""));
    }

    @Test
    public void storedLanguageAppliedAtStartAndMenuStoresTheChoice() throws Exception {
        // The stored value english must give Locale.ENGLISH at start without finishing the
        // activity.
        prefs().edit().putString("idioma", "english").commit();
        Activity_Main activity = start();
        assertEquals(Locale.ENGLISH, activity.getResources().getConfiguration().locale);
        assertFalse(activity.isFinishing());

        // Choosing Italian in the menu sets the locale, stores italian, finishes this activity and
        // starts a new Activity_Main.
        shadowOf(activity).clickMenuItem(R.id.it);
        assertEquals(Locale.ITALIAN, activity.getResources().getConfiguration().locale);
        assertEquals("italian", prefs().getString("idioma", ""));
        assertTrue(activity.isFinishing());
        assertTrue(started(activity).contains(Activity_Main.class.getName()));
    }

    @Test
    public void withPushIdTheDeviceIsRegisteredAndTheFlagStored() throws Exception {
        // A stored push token makes the login register the device. The test waits for the
        // registered flag because that call runs off the main thread.
        prefs().edit().putString("gcmId", "token-1").commit();
        Activity_Main activity = start();
        login(activity, "DEMO", "ana", "clave");
        ServerRule.waitFor(() -> prefs().getBoolean(Preferencias.PREFS_PARAMETER_GCM_REGISTERED_AT_SYNC_DEVICES, false));
        // The first registered device is read under the server's lock through state.
        assertEquals("token-1", serverRule.state(s -> s.devices.get(0).token));
        assertEquals("ana", serverRule.state(s -> s.devices.get(0).login));
    }

    @Test
    public void screenEventsAreFollowedAgainAfterTheUserComesBack() {
        ActivityController<Activity_Main> main = Robolectric.buildActivity(Activity_Main.class, new Intent(Intent.ACTION_MAIN)).setup();
        // After pause, stop, restart and resume, exactly one ScreenStateReceiver for SCREEN_OFF
        // must be registered. A count of zero means it was not registered again, and two means a
        // duplicate.
        main.pause().stop().restart().resume();
        assertEquals(1, shadowOf((Application) ctx).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof ScreenStateReceiver && r.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)).count());
    }

    @Test
    public void startAsksPermissionsStartsServiceAndEyeShowsPasswordWhilePressed() {
        Activity_Main activity = start();
        // Start must request READ_PHONE_STATE among its permissions and start MyService.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.READ_PHONE_STATE"));
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        EditText password = activity.findViewById(R.id.et_password);
        // The touch lands one pixel inside the field's right edge, the area the eye toggle answers
        // to.
        float x = password.getRight() - 1;
        long t = SystemClock.uptimeMillis();
        // Pressing down shows plain text through HideReturnsTransformationMethod, and lifting the
        // finger brings back password masking.
        password.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        password.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 5, 0));
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
