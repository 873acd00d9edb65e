package es.settings.store;

/**
 * Settings store of the signature prompt: one value, kept for the life of the
 * process. While a value is stored, PromptActivity keeps the pad's mode
 * between launches.
 */
public class Prefs {

    private static Object storedValue = Boolean.TRUE;

    public static Object getStoredValue() {
        return storedValue;
    }

    public static void setStoredValue(Object value) {
        storedValue = value;
    }
}
