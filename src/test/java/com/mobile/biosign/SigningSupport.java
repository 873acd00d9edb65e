package com.mobile.biosign;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.events.RequestQueue;
import com.mobile.biosign.helpers.LauncherHelper;
import com.mobile.biosign.helpers.MyService;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.EndpointsDb;
import com.mobile.biosign.helpers.database.GeneralDataDb;
import com.mobile.biosign.helpers.database.TipoDocumentoDao;
import com.mobile.biosign.sync.GetAddressesRequest;
import com.mobile.biosign.sync.GetDocumentTypesRequest;
import com.mobile.biosign.sync.GetDocumentsRequest;
import com.mobile.biosign.sync.GetGeneralDataRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import companyserver.CompanyServer;
import companyserver.State;

/** Issue 8 (signing): what the signing tests share. */
final class SigningSupport {

    private SigningSupport() {
    }

    /** Clears the static state the signing code keeps between tests (FileProvider's roots too: each test has its own files dir). */
    static void reset() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AppState.setPreferencias(null);
        AppState.selectedDocumento = null;
        LauncherHelper.reset();
        Activity_Firma.firmaPendienteActual = null;
        Activity_Firma.ultimaExcepcion = null;
        RequestQueue.activity = null;
        MyService.connected = false;
    }

    /** Ana's session as the login leaves it: endpoints, company data, document types, documents. */
    static void sincronizar() {
        Context c = RuntimeEnvironment.getApplication();
        AppState.savePreferencias(c, new Preferencias("DEMO", "ana", "clave", "es"));
        new EndpointsDb().saveEndpoints(c, new EndPointsEmpresa(new GetAddressesRequest().execute(c)));
        GeneralDataDb.saveGeneralData(c, new GeneralData(new GetGeneralDataRequest().execute(c)));
        new TipoDocumentoDao().saveTiposDocumento(c, new GetDocumentTypesRequest().execute(c));
        DocumentoDb.saveDocumentos(c, GeneralData.getGeneralDataFromBD(c), new GetDocumentsRequest().execute(c).getDocuments(), true, true);
    }

    static Documento documento(int id) {
        return DocumentoDb.getDocumentosById(RuntimeEnvironment.getApplication(), id).get(0);
    }

    static State.Documento enServidor(CompanyServer server, int id) {
        for (State.Documento d : server.state.documents) if (d.id == id) return d;
        return null;
    }

    /** A temporary file with these bytes. */
    static File fichero(byte[] bytes) throws Exception {
        File f = File.createTempFile("firma", ".pdf");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /** Activity_Firma for a server document, with the PDF decrypted as the viewer leaves it. */
    static Activity_Firma firmar(CompanyServer server, int id) throws Exception {
        return firmar(id, fichero(enServidor(server, id).pdf).getPath());
    }

    /** Activity_Firma for a document, with the extras PDFReaderAct gives it. */
    static Activity_Firma firmar(int id, String pdf) {
        AppState.selectedDocumento = documento(id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Firma.class);
        intent.putExtra("decrypted_file_path", pdf);
        intent.putExtra("decrypted_file_is_firmado", false);
        intent.putExtra("decrypted_file_id", id);
        return Robolectric.buildActivity(Activity_Firma.class, intent).setup().get();
    }
}
