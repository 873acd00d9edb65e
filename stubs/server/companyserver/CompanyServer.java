/*
 * Stand-in for the company's server, written for this project's tests and runs (not the real
 * server): the .asmx SOAP services and the getfile.aspx / getplantilla.aspx downloads the app
 * calls, served on 127.0.0.1. Every answer is computed from, and changes, the State it holds.
 */
package companyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Usage: {@code CompanyServer server = CompanyServer.start(0); server.baseUrl(); server.stop();}.
 * SOAP calls are told apart by the local name of the body element, whatever the path or the
 * namespace; they are answered the .asmx way, with a Fault for a malformed request.
 */
public class CompanyServer {

    private static final String AUTH = "Empresa, usuario o contraseña incorrectos";
    private static final String CLIENT = "soap:Client", SERVER = "soap:Server";

    /** The data; calls lock it while they run, so tests should too when they change it. */
    public final State state;
    private final HttpServer http;

    private CompanyServer(HttpServer http, State state) {
        this.http = http;
        this.state = state;
    }

    /** Starts the server with the seed data on 127.0.0.1; port 0 takes any free port. */
    public static CompanyServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        CompanyServer server = new CompanyServer(http, State.seed());
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Runs the server on port 8089, or on the port given, until the process is stopped. */
    public static void main(String[] args) throws IOException {
        CompanyServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Company server stand-in at " + server.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            boolean get = ex.getRequestMethod().equals("GET");
            synchronized (state) {
                if (get && path.endsWith("/getfile.aspx")) download(ex, true);
                else if (get && path.endsWith("/getplantilla.aspx")) download(ex, false);
                else if (ex.getRequestMethod().equals("POST")) post(ex);
                else send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    /** getfile.aspx (a document or draft) or getplantilla.aspx: the PDF, or 400/401/404. */
    private void download(HttpExchange ex, boolean documento) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String par : raw == null ? new String[0] : raw.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) q.put(par.substring(0, i), decode(par.substring(i + 1)));
        }
        State.User u = state.user(q.get("emp"), q.get("user"), q.get("pass"));
        int id = toInt(q.get(documento ? "idDocument" : "idPlantilla"));
        byte[] pdf = null;
        if (u != null && documento) {
            State.Documento d = state.document(u, id);
            State.Borrador b = state.draft(u, id);
            pdf = d != null ? d.pdf : b != null ? b.pdf : null;
        } else if (u != null) {
            State.Plantilla p = state.template(u.company, id);
            pdf = p != null ? p.pdf : null;
        }
        int status = u == null ? 401 : id < 0 ? 400 : pdf == null ? 404 : 200;
        send(ex, status, "application/pdf", status == 200 ? pdf : new byte[0]);
    }

    private void post(HttpExchange ex) throws IOException {
        try {
            send(ex, 200, "text/xml; charset=utf-8", soap(ex.getRequestBody()));
        } catch (Fault f) {
            send(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>" + f.code + "</faultcode><faultstring>"
                    + esc(f.getMessage()) + "</faultstring><detail /></soap:Fault>"));
        }
    }

    private byte[] soap(InputStream in) throws Fault {
        Element metodo;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element env = f.newDocumentBuilder().parse(in).getDocumentElement();
            metodo = "Envelope".equals(env.getLocalName()) ? child(child(env, "Body"), null) : null;
        } catch (Exception e) {
            throw new Fault(CLIENT, "Petición SOAP mal formada: " + e.getMessage());
        }
        if (metodo == null) throw new Fault(CLIENT, "Petición SOAP sin método");
        String m = metodo.getLocalName(), ns = metodo.getNamespaceURI() == null ? "" : metodo.getNamespaceURI();
        String result;
        try {
            result = call(m, metodo);
        } catch (RuntimeException e) {
            throw new Fault(SERVER, e.toString());
        }
        return envelope("<" + m + "Response xmlns=\"" + esc(ns) + "\"><" + m + "Result>" + result + "</" + m + "Result></" + m + "Response>");
    }

    /** The content of the XResult element for method m. */
    private String call(String m, Element r) throws Fault {
        State.User u = state.user(any(r, "emp", "codEmpresa", "codigoEmpresa"), any(r, "user", "usuario", "login"), any(r, "pass", "password"));
        StringBuilder x = new StringBuilder();
        switch (m) {
            case "GetDirecciones":
                if (state.company(v(r, "emp")) == null) return code(401, AUTH);
                return code(0, "") + el("Endpointfirma", baseUrl() + "BiometricService/")
                        + el("Endpointsyncdevices", baseUrl() + "SyncDevices/") + el("Endpointfirmaelectronica", baseUrl() + "ElectronicService/");
            case "GetGeneralDataV2": {
                if (u == null) return code(401, AUTH);
                State.Company c = state.company(u.company);
                return code(0, "") + el("Other1", c.id) + el("Nombre", c.nombre) + el("Titulo1", c.titulo1) + el("Titulo2", c.titulo2)
                        + el("TienePlantillas", c.tienePlantillas) + el("TieneLocalizacion", c.tieneLocalizacion)
                        + el("ColorCorporativo", c.color) + el("ImagenLogo", c.logo);
            }
            case "GetDocumentTypesAndSignDetailsV2":
                if (u == null) return code(401, AUTH);
                for (State.DocType t : state.docTypes) {
                    if (!t.company.equals(u.company)) continue;
                    StringBuilder f = new StringBuilder();
                    for (int i = 0; i < t.firmas.size(); i++) f.append(xml("TipoFirma", el("Codigo", "f" + (i + 1)) + el("Texto", t.firmas.get(i))));
                    x.append(xml("TipoDocumento", el("IdTipoDocumento", t.id) + el("NombreTipoDocumento", t.nombre)
                            + el("NumFirmas", t.firmas.size()) + el("ModoFirma", t.modoFirma) + xml("SignDetails", f)));
                }
                return code(0, "") + xml("DocumentsTypes", x);
            case "GetDocumentsV2":
                if (u == null) return code(401, AUTH);
                for (State.Documento d : state.documents) if (state.visible(d, u)) x.append(documento(d));
                return code(x.length() > 0 ? 200 : 201, "") + xml("Documentos", x);
            case "GetDrafts":
                if (u == null) return code(401, AUTH);
                for (State.Borrador b : state.drafts) {
                    if (!b.company.equals(u.company) || !b.login.equals(u.login)) continue;
                    x.append(xml("Borrador", el("IdInt", b.id) + el("NombreArchivo", b.nombreArchivo) + el("NumFirmas", b.numFirmas)
                            + el("IdTipoDocumento", b.idTipoDocumento) + el("Estado", b.estado) + el("NumFirmaActual", b.numFirmaActual)
                            + el("TipoDocumento", b.tipoDocumento) + el("IdPlantillaOrigen", b.idPlantilla)));
                }
                return code(0, "") + xml("Borradores", x);
            case "GetPlantillas":
                if (u == null) return code(401, AUTH);
                if (!state.company(u.company).tienePlantillas) return code(1101, "La empresa no tiene plantillas");
                for (State.Plantilla p : state.templates) {
                    if (!p.company.equals(u.company)) continue;
                    x.append(xml("Plantilla", el("Id", p.id) + el("Nombre", p.nombre) + el("Filename", p.filename)
                            + el("IdTipoFirma", p.idTipoFirma) + el("FechaAct", p.fechaAct)));
                }
                return code(0, "") + xml("Plantillas", x);
            case "RegisterDeviceForPush": {
                if (u == null) return code(-401, AUTH);
                String token = v(r, "token");
                if (token.isEmpty()) return code(-1, "Falta el identificador del dispositivo");
                state.devices.removeIf(d -> d.token.equals(token));
                State.Dispositivo d = new State.Dispositivo();
                d.company = u.company; d.login = u.login; d.token = token;
                d.sistemaOperativo = v(r, "sistemaOperativo"); d.version = v(r, "version");
                state.devices.add(d);
                return code(0, "");
            }
            case "SetAccessRecords": {
                if (u == null) return code(-401, AUTH);
                int id = toInt(v(r, "idAcceso"));
                if (id < 0) return code(-1, "Registro de acceso no válido");
                State.Acceso a = new State.Acceso();
                a.company = u.company; a.login = u.login; a.idAcceso = v(r, "idAcceso"); a.idDocumento = v(r, "idDocumentoA");
                a.idEmpresa = v(r, "idEmpresaA"); a.idUsuario = v(r, "idUsuarioA"); a.fecha = v(r, "fechaAccesoA");
                state.accessRecords.add(a);
                return code(id, "");
            }
            case "SendBorradorAutogenerado":
            case "SendDraftToFlujos": {
                if (u == null) return code(401, AUTH);
                State.DocType t = state.docType(u.company, toInt(v(r, "idTipoDocumento")));
                State.Borrador b = state.draft(u, toInt(v(r, "idFichero")));
                byte[] pdf = pdf(v(r, "fichero"));
                if (t == null) return code(403, "Tipo de documento desconocido");
                if (pdf == null) return code(405, "El fichero no es un PDF");
                if (m.equals("SendDraftToFlujos") && b == null) return code(404, "Borrador no encontrado");
                state.drafts.remove(b);
                State.Documento d = state.newDocument(state.nextId++, u, t, v(r, "titulo1"), v(r, "titulo2"), v(r, "nombreFichero"), pdf);
                d.mailDestino = v(r, "mailDestino");
                d.idPlantilla = toInt(v(r, "nIdPlantilla"));
                // The app reads the new document's id from ErrorText (Activity_Launcher.sendDocument).
                return code(0, String.valueOf(d.id));
            }
            case "GetCurrentSignV2": {
                if (u == null) return code(401, AUTH);
                State.Documento d = state.document(u, toInt(v(r, "idDocument")));
                if (d == null) return code(601, "Documento no encontrado");
                if (d.estado == State.FIRMADO) return code(603, "El documento no necesita más firmas");
                return code(0, "") + el("CurrentSign", d.numFirmaActual);
            }
            case "SkipSignatureV2": {
                if (u == null) return code(401, AUTH);
                State.Documento d = state.document(u, toInt(v(r, "idDoc")));
                if (d == null) return code(404, "Documento no encontrado");
                String error = state.sign(d, toInt(v(r, "orden").replaceFirst("^f", "")), u, "omitida", "");
                return error == null ? code(200, "") : code(409, error);
            }
            case "SyncOfflineSignedDoc":
            case "SyncOfflineSignaturesOnExistingDoc": {
                if (u == null) return code(401, AUTH);
                List<Element> firmas = children(child(r, "firmasOffline"));
                byte[] pdf = pdf(v(r, "documento"));
                State.Documento d;
                if (m.equals("SyncOfflineSignedDoc")) {
                    // The document made offline: a slot for each uploaded signature, on the first type with as many.
                    State.DocType t = null;
                    for (State.DocType y : state.docTypes) {
                        if (y.company.equals(u.company) && (t == null || y.firmas.size() == firmas.size() && t.firmas.size() != firmas.size())) t = y;
                    }
                    if (t == null) return code(403, "Tipo de documento desconocido");
                    if (pdf == null) return code(405, "El fichero no es un PDF");
                    d = state.newDocument(state.nextId++, u, t, v(r, "titulo1"), v(r, "titulo2"), v(r, "nombreFichero"), pdf);
                    d.firmas.clear();
                    d.numFirmas = firmas.size();
                    for (Element f : firmas) d.firmas.add(new State.Slot(toInt(v(f, "Orden")), u.login, State.BIOMETRICA, false, "", ""));
                } else {
                    d = state.document(u, toInt(v(r, "idDocumento")));
                    if (d == null) return code(404, "Documento no encontrado");
                    if (pdf != null) d.pdf = pdf;
                }
                for (Element f : firmas) {
                    String error = state.sign(d, toInt(v(f, "Orden")), u, "offline", v(child(f, "OfflineBiometricSignature"), "offlineBiometricState"));
                    if (error != null) return code(409, error);
                }
                return code(0, "") + (m.equals("SyncOfflineSignedDoc") ? el("IdDocGenerado", d.id) : "");
            }
            case "allowDocumentElectronicSignatureV2": {
                State.Documento d = u == null ? null : state.document(u, toInt(v(r, "idDocumento")));
                String[] provider = v(r, "provider").split("\\|", -1);
                int codigo = u == null ? 401 : d == null ? 404 : v(r, "passwordCertificado").isEmpty() ? 403 : 0;
                String error = codigo == 401 ? AUTH : codigo == 404 ? "Documento no encontrado" : codigo == 403 ? "PIN del certificado incorrecto"
                        : state.sign(d, at(provider, 3).startsWith("f") ? toInt(at(provider, 3).substring(1)) : state.nextOrden(d, u), u, "electronica", v(r, "provider"));
                if (codigo == 0 && error != null) codigo = 409;
                return xml("resultado", el("codigoError", codigo) + el("texto", error == null ? "Documento firmado" : error));
            }
            case "BeginSignature":
            case "BeginSignatureFromArray": {
                Target t = target(v(r, "account"), v(r, "providerParameter"));
                String error = state.check(t.d, t.orden, t.u, "biometrica");
                if (error != null) throw new Fault(SERVER, error);
                State.Sesion s = new State.Sesion();
                s.instance = UUID.randomUUID().toString(); s.idDocumento = t.d.id; s.orden = t.orden; s.user = t.u;
                state.sessions.put(s.instance, s);
                byte[] estado = ("instance=" + s.instance + ";document=" + s.idDocumento + ";orden=" + s.orden).getBytes(StandardCharsets.UTF_8);
                return el("biometricState", b64(estado)) + el("instance", s.instance);
            }
            case "EndSignature":
            case "EndSignatureToArray": {
                State.Sesion s = state.sessions.get(v(r, "instance"));
                if (s == null) throw new Fault(SERVER, "Instancia de firma desconocida");
                State.Documento d = state.document(s.user, s.idDocumento);
                firmar(d, s.orden, s.user, "biometrica", v(r, "biometricState"));
                state.sessions.remove(s.instance);
                return b64(d.pdf);
            }
            case "SyncOfflineSignature":
            case "SyncOfflineSignatureToArray":
            case "SyncOfflineSignatures":
            case "SyncOfflineSignaturesToArray": {
                // One signature in the request itself, or a list of OfflineBiometricSignature items.
                List<Element> items = m.startsWith("SyncOfflineSignatures") ? children(child(r, "offlineSignatures")) : Collections.singletonList(r);
                if (items.isEmpty()) throw new Fault(CLIENT, "No hay firmas offline");
                byte[] pdf = pdf(v(r, "document") + v(r, "signingDocument"));
                State.Documento d = null;
                for (Element f : items) {
                    Target t = target(v(f, "account"), v(f, "providerParameter"));
                    firmar(t.d, t.orden, t.u, "offline", v(f, "offlineBiometricState"));
                    d = t.d;
                    if (pdf != null) d.pdf = pdf;
                }
                return b64(d.pdf);
            }
            case "Verify": {
                String estado = b64(Base64.getMimeDecoder().decode(v(r, "biometricState")));
                boolean valido = false;
                for (State.Firma f : state.signatures) valido |= !estado.isEmpty() && estado.equals(f.detalle);
                return el("Valid", valido);
            }
            default:
                throw new Fault(CLIENT, "Método desconocido: " + m);
        }
    }

    private String documento(State.Documento d) {
        StringBuilder f = new StringBuilder();
        for (State.Slot s : d.firmas) {
            if (s.done) continue;
            State.User firmante = state.userByLogin(d.company, s.login);
            f.append(xml("FirmaPendiente", el("fiddocumento", d.id) + el("fidorden", s.orden) + el("fidusuario", firmante == null ? 0 : firmante.id)
                    + el("omitible", s.omitible) + el("loginUsuario", s.login) + el("nombreCertificado", s.nombreCertificado)
                    + el("fidescenario", s.escenario) + el("literalFirma", s.literal)));
        }
        return xml("Documento", el("IdInt", d.id) + el("Titulo1", d.titulo1) + el("Titulo2", d.titulo2) + el("NombreArchivo", d.nombreArchivo)
                + el("NumFirmas", d.numFirmas) + el("IdTipoDocumento", d.idTipoDocumento) + el("Estado", d.estado)
                + el("NumFirmaActual", d.numFirmaActual) + el("TipoDocumento", d.tipoDocumento) + el("FlujoFirma", d.flujoFirma) + xml("Firmas", f));
    }

    /** A biometric signature: its state must come; the service answers a refusal with a Fault. */
    private void firmar(State.Documento d, int orden, State.User u, String modo, String estado) throws Fault {
        byte[] bytes = Base64.getMimeDecoder().decode(estado);
        if (bytes.length == 0) throw new Fault(CLIENT, "Falta el estado biométrico");
        String error = state.sign(d, orden, u, modo, b64(bytes));
        if (error != null) throw new Fault(SERVER, error);
    }

    private static final class Target {
        State.User u;
        State.Documento d;
        int orden;
    }

    /**
     * The user, document and slot of a biometric call, from the app's strings: account is
     * emp|user|pass|idDoc[|orden], providerParameter emp|user|pass|fN|idDoc|idioma|...
     */
    private Target target(String account, String provider) throws Fault {
        String[] a = account.split("\\|", -1), p = provider.split("\\|", -1);
        boolean conProvider = p.length > 4;
        String[] cred = conProvider ? p : a;
        Target t = new Target();
        t.u = state.user(at(cred, 0), at(cred, 1), at(cred, 2));
        if (t.u == null) throw new Fault(CLIENT, AUTH);
        int id = toInt(conProvider ? p[4] : at(a, 3));
        t.d = state.document(t.u, id);
        if (t.d == null) throw new Fault(CLIENT, "Documento no encontrado: " + id);
        t.orden = conProvider && p[3].startsWith("f") ? toInt(p[3].substring(1)) : a.length > 4 ? toInt(a[4]) : state.nextOrden(t.d, t.u);
        return t;
    }

    private static final class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static String code(int code, String text) {
        return el("Code", code) + el("ErrorText", text);
    }

    /** An element with a text value; an empty value gives an empty element, never a nil one. */
    private static String el(String name, Object value) {
        return xml(name, value == null ? "" : esc(String.valueOf(value)));
    }

    private static String xml(String name, CharSequence inner) {
        return inner.length() == 0 ? "<" + name + " />" : "<" + name + ">" + inner + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The first child element with this local name (any, when name is null). */
    private static Element child(Element e, String name) {
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    /** The text of a parameter, "" when it is missing or nil. */
    private static String v(Element e, String name) {
        Element c = child(e, name);
        return c == null ? "" : c.getTextContent().trim();
    }

    /** The first of these parameters that came: the services name the credentials differently. */
    private static String any(Element e, String... names) {
        for (String n : names) if (!v(e, n).isEmpty()) return v(e, n);
        return "";
    }

    private static String at(String[] a, int i) {
        return i < a.length ? a[i] : "";
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** The PDF in a base64 parameter, or null when it isn't one. */
    private static byte[] pdf(String base64) {
        try {
            byte[] b = Base64.getMimeDecoder().decode(base64);
            return b.length > 5 && new String(b, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-") ? b : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
