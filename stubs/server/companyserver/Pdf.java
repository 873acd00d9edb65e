/*
 * Stand-in for the company's server, written for this project's tests and runs (not the real
 * server). Makes the seed files in code: small valid PDFs and the company logo.
 */
package companyserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/** Minimal PDF writer: one A4 page of text, and optionally AcroForm text fields. */
public final class Pdf {

    private Pdf() { }

    /** A one-page document showing the given lines. */
    public static byte[] documento(String... lineas) {
        return build(lineas, new String[0]);
    }

    /** A one-page template with a text field (AcroForm widget) for each name in campos. */
    public static byte[] plantilla(String titulo, String... campos) {
        return build(new String[]{titulo}, campos);
    }

    private static byte[] build(String[] lineas, String[] campos) {
        StringBuilder texto = new StringBuilder("BT /Helv 16 Tf 50 780 Td");
        for (String l : lineas) texto.append(" (").append(esc(l)).append(") Tj 0 -24 Td");
        texto.append(" ET");
        List<String> obj = new ArrayList<>();
        StringBuilder refs = new StringBuilder();
        for (int i = 0; i < campos.length; i++) {
            int y = 700 - 40 * i;
            texto.append(" BT /Helv 12 Tf 50 ").append(y + 4).append(" Td (").append(esc(campos[i])).append(":) Tj ET");
            refs.append(6 + i).append(" 0 R ");
        }
        String fields = refs.toString().trim();
        obj.add("<< /Type /Catalog /Pages 2 0 R" + (campos.length == 0 ? "" : " /AcroForm << /Fields [" + fields
                + "] /DA (/Helv 0 Tf 0 g) /DR << /Font << /Helv 4 0 R >> >> >>") + " >>");
        obj.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        obj.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /Helv 4 0 R >> >> /Contents 5 0 R"
                + (campos.length == 0 ? "" : " /Annots [" + fields + "]") + " >>");
        obj.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        obj.add("<< /Length " + texto.length() + " >>\nstream\n" + texto + "\nendstream");
        for (int i = 0; i < campos.length; i++) {
            int y = 700 - 40 * i;
            obj.add("<< /Type /Annot /Subtype /Widget /FT /Tx /T (" + esc(campos[i]) + ") /V () /F 4 /P 3 0 R /Rect [150 "
                    + y + " 450 " + (y + 20) + "] /DA (/Helv 12 Tf 0 g) /MK << /BC [0 0 0] >> >>");
        }
        // Latin-1 text: one char is one byte, so the builder's length is the byte offset.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (obj.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < obj.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(obj.get(i)).append("\nendobj\n");
        }
        int inicioXref = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(obj.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(inicioXref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /** A small PNG logo in the given colour. */
    public static byte[] logo(String color) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, 48, 48);
        g.setColor(Color.WHITE);
        g.fillOval(12, 12, 24, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
