package es.dorrodor.sealsignbss;

import com.mobile.biosign.Activity_Panel_Firma;

/**
 * Panel de firma offline: el de Activity_Panel_Firma sin estado del servidor. Devuelve la
 * instancia recibida y el estado capturado.
 */
public class SealSignBSSPanel extends Activity_Panel_Firma {

    @Override
    protected boolean isStateRequired() {
        return false;
    }
}
