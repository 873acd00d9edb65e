package es.dorrodor.sealsignbss;

/**
 * Claves de los extras de los paneles de firma (Activity_Panel_Firma y SealSignBSSPanel).
 */
public final class SealSignBSSConstants {

    /** Estado biométrico (byte[]): el del servidor al entrar, el capturado al salir. */
    public static final String BIOMETRIC_STATE = "BIOMETRIC_STATE";
    /** Instancia de la firma (GUID). */
    public static final String BIOMETRIC_INSTANCE = "BIOMETRIC_INSTANCE";
    /** Texto mostrado sobre el cuadro de firma. */
    public static final String R = "R";
    /** Opción del panel (siempre true). */
    public static final String C = "C";
    /** Ancho y alto del cuadro de firma, por orientación. */
    public static final String E = "E";
    public static final String F = "F";
    public static final String G = "G";
    public static final String H = "H";
    /** Separaciones entre los botones y el cuadro. */
    public static final String I = "I";
    public static final String J = "J";
    public static final String K = "K";
    /** Textos de los botones guardar y borrar. */
    public static final String L = "L";
    public static final String M = "M";
    /** Título y mensaje mientras se guarda la firma. */
    public static final String N = "N";
    public static final String O = "O";
    /** Fecha mostrada en el panel. */
    public static final String Q = "Q";

    private SealSignBSSConstants() {
    }
}
