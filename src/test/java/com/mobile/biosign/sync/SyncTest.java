/*
 * Drives the sync requests for document types, templates and documents as a logged-in user, and
 * checks what they parse and what the store classes then hold. Every test starts from logIn, which
 * saves preferences for a user and stores the endpoints returned by GetAddressesRequest. Later
 * calls read those endpoints back from EndpointsDb, so that step has to come first. ServerRule
 * holds the server state, which tests read through state(...) to get expected counts.
 */
package com.mobile.biosign.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mobile.biosign.AppState;
import com.mobile.biosign.ServerRule;
import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.data.TipoDocumento;
import com.mobile.biosign.error.ErrorState;
import com.mobile.biosign.error.ValidationException;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.EndpointsDb;
import com.mobile.biosign.helpers.database.PendingSignatureStore;
import com.mobile.biosign.helpers.database.TemplateStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The sync requests against the company server stand-in, through SoapCaller and the SOAP client,
 * and the tables they fill.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    private Context context;

    @Before
    public void logIn() {
        context = RuntimeEnvironment.getApplication();
        // Order matters here: preferences are saved, then the addresses are fetched, then they are
        // stored. Every test method runs only after all three steps.
        setUser("ana");
        EndpointsResponse endpoints = new GetAddressesRequest().execute(context);
        assertFalse(endpoints.getCallStatus().hasAnyError());
        // The endpoints are stored so that later calls, such as EndpointsDb.getEndpoints in the
        // fault test, find them.
        new EndpointsDb().saveEndpoints(context, new EndPointsEmpresa(endpoints));
    }

    private void setUser(String login) {
        // The held preferences are set to null before saving, so the values saved next replace
        // whatever AppState held from an earlier login.
        AppState.setPreferencias(null);
        AppState.savePreferencias(context, new Preferencias("DEMO", login, "secreto", "ES-es"));
    }

    @Test
    public void documentTypesComeParsedFromTheServer() {
        DocumentTypesResponse response = new GetDocumentTypesRequest().execute(context);
        assertFalse(response.getCallStatus().hasAnyError());
        // The expected count is read from the server state inside state(...), so it follows
        // whatever document types ServerRule seeds rather than a fixed number.
        assertEquals((int) serverRule.state(s -> s.docTypes.size()), response.getDocumentTypes().size());
        TipoDocumento contrato = response.getDocumentTypes().stream().filter(t -> t.getIdTipoDocumento().equals("1")).findFirst().get();
        assertEquals("Contrato", contrato.getNombreTipoDocumento());
        assertEquals(2, contrato.getNumFirmas());
    }

    @Test
    public void authenticationFailureAndFaultSetTheErrorState() throws Exception {
        // With a login the server does not know, the next request returns a response flagged with
        // an authentication error instead of throwing.
        setUser("nadie");
        DocumentTypesResponse rejected = new GetDocumentTypesRequest().execute(context);
        assertTrue(rejected.getCallStatus().hasAuthenticationError());

        DocumentTypesResponse faulted = new DocumentTypesResponse();
        // Calling an operation name the service lacks returns a SOAP Fault. The SoapFault is
        // caught and recorded by hand, so the test can check that it counts as an error but not as
        // an authentication error.
        try {
            new SoapCaller("http://devices.example/", EndpointsDb.getEndpoints(context).getEpSyncDevices(),
                    "NoSuchMethod", "SyncDevicesService.asmx", new String[0], new Object[0]).execute();
        } catch (SoapFault fault) {
            faulted.recordException(fault);
        }
        assertNotNull(faulted.getCallStatus().getSoapError());
        assertTrue(faulted.getCallStatus().hasAnyError());
        assertFalse(faulted.getCallStatus().hasAuthenticationError());

        // A ValidationException routed through ErrorState must also register as an error.
        ErrorState validation = new ErrorState();
        validation.routeException(new ValidationException());
        assertTrue(validation.hasAnyError());
    }

    @Test
    public void aDocumentWithoutFirmasAndAnEditedDraftFileAreRead() {
        SoapObject documento = new SoapObject("http://devices.example/", "Documento");
        // Every property, including NumFirmas, is set to the string 2, and no list of firmas is
        // added. The pending list must still come back empty rather than fail.
        for (String campo : new String[]{"IdInt", "Titulo1", "Titulo2", "NombreArchivo", "NumFirmas", "IdTipoDocumento",
                "Estado", "NumFirmaActual", "TipoDocumento"}) documento.addProperty(campo, "2");
        assertTrue(new Documento(documento).getListaFirmasPendientes().isEmpty());

        // The draft's ids are read from the file name. For contrato_7_5_123_d.pdf, the assertions
        // expect 7 as the document type id and 123 as IdInt.
        Borrador editado = new Borrador("contrato", new File("contrato_7_5_123_d.pdf"));
        assertEquals(123, editado.getIdInt());
        assertEquals(7, editado.getIdTipoDocumento());
    }

    @Test
    public void templatesAndPendingSignaturesAreStored() {
        TemplatesResponse templates = new GetTemplatesRequest().execute(context);
        assertTrue(new TemplateStore().saveTemplates(context, templates));
        assertEquals((int) serverRule.state(s -> s.templates.size()), TemplateStore.getAllTemplates(context).size());

        DocumentsResponse documents = new GetDocumentsRequest().execute(context);
        assertFalse(documents.getCallStatus().hasAnyError());
        // The documents are saved with the general data read from the database. Afterwards,
        // document 101 must have pending signatures stored.
        DocumentoDb.saveDocumentos(context, GeneralData.getGeneralDataFromBD(context), documents.getDocuments(), true, true);
        assertFalse(PendingSignatureStore.getPendingSignatures(context, 101).isEmpty());
    }
}
