/*
 * Stand-in for the company's server, written for this project's tests and runs (not the real
 * server). The data it holds and the changes the calls make to it; tests may read and seed it.
 */
package companyserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Companies, users, document types, documents, templates, drafts and what the devices sent. */
public class State {

    public static final int PENDIENTE = 2, FIRMADO_PARCIAL = 5, FIRMADO = 6;
    /** Signature scenarios as GetDocumentsV2 sends them (fidescenario). */
    public static final int BIOMETRICA = 1, ELECTRONICA = 4;

    public static class Company {
        public int id;
        public String code, nombre, titulo1 = "", titulo2 = "", color = "#1565c0", logo = "";
        public boolean tienePlantillas = true, tieneLocalizacion;
    }

    public static class User {
        public int id;
        public String company, login, nombreCertificado;

        public User(int id, String company, String login, String nombreCertificado) {
            this.id = id; this.company = company; this.login = login; this.nombreCertificado = nombreCertificado;
        }
    }

    /** A document type: modoFirma 1 is certificate, 0 biometric; one text per signature slot. */
    public static class DocType {
        public int id, modoFirma;
        public String company, nombre;
        public List<String> firmas;

        public DocType(int id, String company, String nombre, int modoFirma, String... firmas) {
            this.id = id; this.company = company; this.nombre = nombre; this.modoFirma = modoFirma;
            this.firmas = new ArrayList<>(Arrays.asList(firmas));
        }
    }

    /** A signature slot of a document; done once signed or skipped. */
    public static class Slot {
        public int orden, escenario;
        public String login, nombreCertificado, literal;
        public boolean omitible, done;

        public Slot(int orden, String login, int escenario, boolean omitible, String nombreCertificado, String literal) {
            this.orden = orden; this.login = login; this.escenario = escenario; this.omitible = omitible;
            this.nombreCertificado = nombreCertificado; this.literal = literal;
        }
    }

    public static class Documento {
        public int id, idTipoDocumento, numFirmas, numFirmaActual, estado = PENDIENTE, flujoFirma, idPlantilla;
        public String company, titulo1, titulo2, nombreArchivo, tipoDocumento = "saas2", mailDestino = "";
        public List<Slot> firmas = new ArrayList<>();
        public byte[] pdf;
    }

    public static class Plantilla {
        public int id, idTipoFirma;
        public String company, nombre, filename;
        public long fechaAct;
        public byte[] pdf;
    }

    public static class Borrador {
        public int id, idTipoDocumento, numFirmas, numFirmaActual, estado = 12, idPlantilla;
        public String company, login, nombreArchivo, tipoDocumento = "saas2";
        public byte[] pdf;
    }

    public static class Acceso {
        public String company, login, idAcceso, idDocumento, idEmpresa, idUsuario, fecha;
    }

    public static class Dispositivo {
        public String company, login, token, sistemaOperativo, version;
    }

    /** A signature made, skipped or uploaded; detalle is the biometric state or the provider. */
    public static class Firma {
        public int idDocumento, orden;
        public String login, modo, detalle;
        public long fecha = System.currentTimeMillis();
    }

    /** An online biometric signature between BeginSignature and EndSignature. */
    public static class Sesion {
        public String instance;
        public int idDocumento, orden;
        public User user;
    }

    public final List<Company> companies = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    public final List<DocType> docTypes = new ArrayList<>();
    public final List<Documento> documents = new ArrayList<>();
    public final List<Plantilla> templates = new ArrayList<>();
    public final List<Borrador> drafts = new ArrayList<>();
    public final List<Acceso> accessRecords = new ArrayList<>();
    public final List<Dispositivo> devices = new ArrayList<>();
    public final List<Firma> signatures = new ArrayList<>();
    public final Map<String, Sesion> sessions = new HashMap<>();
    /** Next id for the documents that calls make. */
    public int nextId = 1000;

    public Company company(String code) {
        for (Company c : companies) if (c.code.equals(code)) return c;
        return null;
    }

    /** The user, when company and login are known and a password came; null otherwise. */
    public User user(String company, String login, String pass) {
        if (pass == null || pass.isEmpty() || company(company) == null) return null;
        for (User u : users) if (u.company.equals(company) && u.login.equals(login)) return u;
        return null;
    }

    public User userByLogin(String company, String login) {
        for (User u : users) if (u.company.equals(company) && u.login.equals(login)) return u;
        return null;
    }

    public DocType docType(String company, int id) {
        for (DocType t : docTypes) if (t.company.equals(company) && t.id == id) return t;
        return null;
    }

    /** A document is seen by the users of its slots; one without slots by all its company. */
    public boolean visible(Documento d, User u) {
        if (!d.company.equals(u.company)) return false;
        for (Slot s : d.firmas) if (s.login.equals(u.login)) return true;
        return d.firmas.isEmpty();
    }

    public Documento document(User u, int id) {
        for (Documento d : documents) if (d.id == id && visible(d, u)) return d;
        return null;
    }

    public Borrador draft(User u, int id) {
        for (Borrador b : drafts) if (b.id == id && b.company.equals(u.company) && b.login.equals(u.login)) return b;
        return null;
    }

    public Plantilla template(String company, int id) {
        for (Plantilla p : templates) if (p.id == id && p.company.equals(company)) return p;
        return null;
    }

    /** The user's lowest pending slot, or the next position when the document has no slots. */
    public int nextOrden(Documento d, User u) {
        int orden = Integer.MAX_VALUE;
        for (Slot s : d.firmas) if (!s.done && s.login.equals(u.login)) orden = Math.min(orden, s.orden);
        return orden == Integer.MAX_VALUE ? d.numFirmaActual + 1 : orden;
    }

    /** Why slot orden can't take this signature (modo: biometrica, electronica, offline, omitida), or null. */
    public String check(Documento d, int orden, User u, String modo) {
        if (d.estado == FIRMADO) return "El documento ya está firmado";
        Slot slot = null;
        boolean pendientes = false;
        for (Slot s : d.firmas) {
            if (s.done) continue;
            pendientes = true;
            if (s.orden == orden) slot = s;
        }
        if (slot == null && pendientes) return "La firma " + orden + " no está pendiente";
        if (slot != null && !slot.login.equals(u.login)) return "La firma " + orden + " corresponde a otro usuario";
        if (modo.equals("omitida")) return slot != null && slot.omitible ? null : "La firma " + orden + " no se puede omitir";
        if (slot != null && (slot.escenario == ELECTRONICA) != modo.equals("electronica")) return "Modo de firma incorrecto para la firma " + orden;
        return null;
    }

    /** Signs or skips slot orden: moves the counter and the state. Returns the error text or null. */
    public String sign(Documento d, int orden, User u, String modo, String detalle) {
        String error = check(d, orden, u, modo);
        if (error != null) return error;
        for (Slot s : d.firmas) if (!s.done && s.orden == orden) s.done = true;
        d.numFirmaActual++;
        d.estado = d.numFirmaActual >= d.numFirmas ? FIRMADO : FIRMADO_PARCIAL;
        Firma f = new Firma();
        f.idDocumento = d.id; f.orden = orden; f.login = u.login; f.modo = modo; f.detalle = detalle;
        signatures.add(f);
        return null;
    }

    /** A new pending document of type t, with one slot per signature of the type for user u. */
    public Documento newDocument(int id, User u, DocType t, String titulo1, String titulo2, String nombre, byte[] pdf) {
        Documento d = new Documento();
        d.id = id; d.company = u.company; d.idTipoDocumento = t.id; d.numFirmas = t.firmas.size();
        d.titulo1 = titulo1; d.titulo2 = titulo2; d.nombreArchivo = nombre.replaceAll("(?i)\\.pdf$", ""); d.pdf = pdf;
        for (int i = 0; i < t.firmas.size(); i++) {
            boolean cert = t.modoFirma == 1;
            d.firmas.add(new Slot(i + 1, u.login, cert ? ELECTRONICA : BIOMETRICA, false, cert ? u.nombreCertificado : "", t.firmas.get(i)));
        }
        documents.add(d);
        return d;
    }

    private Documento seedDocument(int id, DocType t, String titulo1, String titulo2, String nombre, Slot... firmas) {
        User u = userByLogin(t.company, firmas[0].login);
        Documento d = newDocument(id, u, t, titulo1, titulo2, nombre, Pdf.documento(nombre, titulo1, titulo2, "Documento " + id));
        d.firmas = new ArrayList<>(Arrays.asList(firmas));
        for (Slot s : firmas) if (s.done) d.numFirmaActual++;
        d.estado = d.numFirmaActual == 0 ? PENDIENTE : d.numFirmaActual >= d.numFirmas ? FIRMADO : FIRMADO_PARCIAL;
        return d;
    }

    private static Slot done(Slot s) {
        s.done = true;
        return s;
    }

    /** The seed data: company DEMO with users ana and luis, types, documents, templates and a draft. */
    public static State seed() {
        State s = new State();
        Company c = new Company();
        c.id = 1; c.code = "DEMO"; c.nombre = "Empresa Demo"; c.titulo1 = "Cliente"; c.titulo2 = "Descripción";
        c.logo = Base64.getEncoder().encodeToString(Pdf.logo(c.color));
        s.companies.add(c);
        s.users.add(new User(11, "DEMO", "ana", "ANA GARCIA LOPEZ"));
        s.users.add(new User(12, "DEMO", "luis", "LUIS MARTIN RUIZ"));
        DocType contrato = new DocType(1, "DEMO", "Contrato", 0, "Firma del cliente", "Firma del empleado");
        DocType autorizacion = new DocType(2, "DEMO", "Autorización", 1, "Firma con certificado");
        DocType recibi = new DocType(3, "DEMO", "Recibí", 0, "Firma del receptor");
        s.docTypes.addAll(Arrays.asList(contrato, autorizacion, recibi));
        s.seedDocument(101, contrato, "Juan Pérez", "Contrato de mantenimiento", "Contrato de servicio",
                new Slot(1, "ana", BIOMETRICA, false, "", "Firma del cliente"), new Slot(2, "ana", BIOMETRICA, true, "", "Firma del empleado"));
        s.seedDocument(102, autorizacion, "María López", "Domiciliación bancaria", "Autorizacion de cargo",
                new Slot(1, "ana", ELECTRONICA, false, "ANA GARCIA LOPEZ", "Firma con certificado"));
        s.seedDocument(103, contrato, "Pedro Gómez", "Contrato de alquiler", "Contrato de alquiler",
                done(new Slot(1, "ana", BIOMETRICA, false, "", "Firma del cliente")), new Slot(2, "ana", BIOMETRICA, false, "", "Firma del empleado"));
        s.seedDocument(104, recibi, "Lucía Díaz", "Entrega de material", "Recibi de material",
                done(new Slot(1, "ana", BIOMETRICA, false, "", "Firma del receptor")));
        s.seedDocument(105, recibi, "Carlos Ruiz", "Entrega de llaves", "Recibi de llaves",
                new Slot(1, "luis", BIOMETRICA, false, "", "Firma del receptor"));
        String[][] plantillas = {{"201", "Solicitud", "solicitud.pdf", "1", "nombre", "dni"},
                {"202", "Alta de cliente", "alta_cliente.pdf", "3", "nombre", "email"}};
        for (String[] p : plantillas) {
            Plantilla t = new Plantilla();
            t.id = Integer.parseInt(p[0]); t.company = "DEMO"; t.nombre = p[1]; t.filename = p[2];
            t.idTipoFirma = Integer.parseInt(p[3]); t.fechaAct = 1700000000000L; t.pdf = Pdf.plantilla(p[1], p[4], p[5]);
            s.templates.add(t);
        }
        Borrador b = new Borrador();
        b.id = 301; b.company = "DEMO"; b.login = "ana"; b.nombreArchivo = "Solicitud Juan Perez"; b.idTipoDocumento = 1;
        b.numFirmas = 2; b.idPlantilla = 201; b.pdf = s.templates.get(0).pdf;
        s.drafts.add(b);
        return s;
    }
}
