/*
 * Calls the two biometric SOAP clients, frontend and service, against endpoints of the ServerRule
 * server. The first two tests check that a begin followed by an end returns PDF bytes and changes
 * the document's state there. Each of them points its client at a URL with the static
 * Configuration.setConfiguration before building it. The third test serializes image parameters
 * with SoapSerializationEnvelope and checks their XML element names.
 */
package es.dorrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mobile.biosign.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.robolectric.RobolectricTestRunner;

import companyserver.State;
import es.dorrodor.sealsignbssfrontend.BiometricSignatureContext;
import es.dorrodor.sealsignbssservice.BiometricImageParameters;
import es.dorrodor.sealsignbssservice.BiometricSignatureBeginResponseBasic;
import es.dorrodor.sealsignbssservice.BiometricSignatureParameters;

/**
 * The biometric service SOAP clients against the company server stand-in: each begins a
 * signature and ends it, which signs the document there.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricClientsTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void frontend() throws Exception {
        // The URL is set statically before the client is created, so the client built next sends
        // its calls to this server.
        es.dorrodor.sealsignbssfrontend.Configuration.setConfiguration(serverRule.server.baseUrl() + "BiometricService/BiometricFrontend.svc");
        es.dorrodor.sealsignbssfrontend.IBiometricSignatureServiceBasic cliente = new es.dorrodor.sealsignbssfrontend.IBiometricSignatureServiceBasic();
        String proveedor = "DEMO|ana|clave|f2|103|es||||||tablet";
        // The pipe-separated strings name company DEMO, user ana and document 103. The context
        // returned here supplies the instance and biometric state that the end call needs.
        BiometricSignatureContext contexto = cliente.beginSignature("", "DEMO|ana|clave|103|2", "saas2:\\\\", proveedor);
        byte[] pdf = cliente.endSignatureToArray(contexto.getInstance(null), contexto.getBiometricState(null), "saas2:\\\\", proveedor);
        assertTrue(ServerRule.isPdf(pdf));
        // After the end call, the document on the server is FIRMADO.
        assertEquals(State.FIRMADO, serverRule.document(103).estado);
    }

    @Test
    public void servicio() throws Exception {
        es.dorrodor.sealsignbssservice.Configuration.setConfiguration(serverRule.server.baseUrl() + "BiometricService/BiometricService.svc");
        es.dorrodor.sealsignbssservice.IBiometricSignatureServiceBasic cliente = new es.dorrodor.sealsignbssservice.IBiometricSignatureServiceBasic();
        BiometricSignatureBeginResponseBasic inicio = cliente.beginSignature("", "", "", "DEMO|ana|clave|101", "", null, "", null, null, new byte[0]);
        assertTrue(ServerRule.isPdf(cliente.endSignature(inicio.getInstance(null), inicio.getBiometricState(null))));
        // Document 101 ends as FIRMADO_PARCIAL after this single begin and end, not FIRMADO.
        assertEquals(State.FIRMADO_PARCIAL, serverRule.document(101).estado);
    }

    /** The image parameters go with the element names of the service's data contract. */
    @Test
    public void servicioParametrosDeImagen() {
        BiometricImageParameters imagen = new BiometricImageParameters();
        imagen.setOnPage(2);
        BiometricSignatureParameters parametros = new BiometricSignatureParameters();
        parametros.setImageParameters(imagen);
        SoapObject peticion = new SoapObject("http://tempuri.org/", "BeginSignature");
        peticion.addProperty("biometricParameters", parametros);
        // 110 is SoapEnvelope.VER11, and write builds the XML string with no network call.
        SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(110);
        sobre.bodyOut = peticion;
        String xml = sobre.write();
        // The XML string is passed as the assertion message, so a failure shows the whole body.
        assertTrue(xml, xml.contains("<ImageParameters ") && xml.contains("<OnPage>2</OnPage>"));
    }
}
