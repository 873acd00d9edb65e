package es.util.prefs;

/** Settings of the signature pad: hands new values on to the settings store. */
public class Prefs {

    public static void update(String[] values) {
        es.settings.store.Prefs.setStoredValue(values);
    }
}
