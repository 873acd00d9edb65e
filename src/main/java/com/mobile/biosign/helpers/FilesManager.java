/*
 * Manages the app's files under a per-company folder tree on external storage. It downloads
 * documents, drafts and templates over HTTP, encrypts and decrypts PDFs with AES keys derived from
 * a numeric id, and copies, exports and deletes orphaned, stale or temporary files. Paths come
 * from the helper methods, which join basePath, the company id from GeneralData and a subfolder
 * (Drafts, Pdfs, Templates, Temp). downloadDraft, downloadDocument and downloadTemplate build a
 * URL from the sync endpoint and the Preferencias credentials, then pass it to downloadFile.
 * downloadFile records failures in ConnectionState and returns null. cleanOrphanFiles matches
 * files on disk to database rows by file name, so the names created here must be the ones stored
 * in those rows.
 */
package com.mobile.biosign.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.mobile.biosign.AppState;
import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Plantilla;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.error.AuthenticationException;
import com.mobile.biosign.error.ConnectionState;
import com.mobile.biosign.helpers.database.BorradorTable;
import com.mobile.biosign.helpers.database.DatabaseHelper;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.EndpointsDb;
import com.mobile.biosign.helpers.database.TemplateStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

public class FilesManager {

    private static final String TAG = "FilesManager";
    /**
     * Computed once when the class loads. Because it is public and not final, it can be
     * reassigned; the helpers that rebuild the path from Environment would then no longer agree
     * with it.
     */
    public static String basePath = Environment.getExternalStorageDirectory() + "/PortafirmasMF/";
    /**
     * Shared flag that the downloadFile loop checks before writing each chunk. Nothing in this
     * class resets it to false, so once it is set, every later download stops at its first chunk.
     */
    public static boolean cancelRequested = false;

    /**
     * Streams the body of a GET to destinoto and returns that File, or null on any failure. On
     * failure it deletes the partial file and leaves the cause in ConnectionState. It is the
     * single network path for drafts, documents and templates.
     */
    private static File downloadFile(ProgressDialog loadingBar, GeneralData data, String path, String destinoto) {
        File destino = null;
        Response response = null;
        Call call = null;
        InputStream is = null;
        FileOutputStream fos = null;
        boolean error = false;
        OkHttpClient httpClient = new OkHttpClient();

        try {

            Log.i(TAG, "Guardando archivo en: " + destinoto);


            // Spaces are stripped here. The URL builders have already turned spaces into %20, so
            // normally none remain.
            path = path.replace(" ", "");
            Request request =
                    new Request.Builder().url(path).header("Accept-Encoding", "identity").get().build();

            call = httpClient.newCall(request);



            Log.i(TAG, "Antes execute");
            response = call.execute();
            Log.i(TAG, "Después execute");

            // Called after the request returns but before the output stream opens, so the company
            // subfolders exist before the write.
            createDirectories(data);

            Log.i(TAG, "Guardando archivo en: " + destinoto);
            destino = new File(destinoto);

            // The file is created before the status code is checked. A non-200 reply leaves an
            // empty file, which the finally block removes because error is set.
            fos = new FileOutputStream(destino);


            if (response.code()==200) {
                is = response.body().byteStream();


                // contentLength is -1 when the server sent no length. The fallback reads the raw
                // header; if that parse fails, total stays -1.
                int total = (int) response.body().contentLength();

                if(total==-1) {
                    try {
                        total = Integer.parseInt(response.networkResponse().headers().get("Content-Length"));
                    } catch (Exception ex) {

                    }
                }
                Log.i("Docufirma Download", "Tamaño fichero: " + total);

                byte buffer[] = new byte[1024];

                long downloaded = 0;

                int count;

                try {
                    // Progress is counted in kilobytes. For example, a 5,000,000-byte body gives a
                    // max of 4882 and advances by one per 1024 bytes. A null loadingBar throws
                    // here, which the empty catch ignores.
                    loadingBar.setMax(total / 1024);
                } catch (Exception ex) {
                    //de momento no hacemos nada
                }

                while ((count = is.read(buffer)) != -1) {

                    if (cancelRequested) {
                        break;
                    }


                    downloaded += count;

                    int percentage = (int) (downloaded / 1024);

                    try {
                        loadingBar.setProgress(percentage);
                    } catch (Exception ex) {
                        //de momento no hacemos nada
                    }

                    fos.write(buffer, 0, count);

                }



                // A cancelled download counts as an error, so the partial file is removed and the
                // method returns null.
                if (cancelRequested) {
                    deleteFile(destinoto);
                    error = true;
                }else {
                    Log.i("Descarga correcta", destinoto);

                }
                // Set after any 200 reply, including a cancelled one.
                AppState.pendingSync = false;
            }

            else if(response.code()==404){
                ConnectionState.setNotFoundError(new Exception());
                error = true;
            }
            else if(response.code()==406){
                ConnectionState.setNotAcceptableError(new Exception());
                error = true;
            }
            else if(response.code()==400){
                ConnectionState.setBadRequestError(new Exception());
                error = true;
            }
            else if(response.code()==401){
                ConnectionState.setUnauthorizedError(new Exception());
                error = true;
            }

            else{
                throw new Exception();
            }


        } catch (ConnectException ce) {

            ConnectionState.reportError(ce);
            error = true;

        } catch (ClosedChannelException cce) {

            ConnectionState.reportError(cce);
            error = true;

        } catch (UnknownHostException ue) {

            ConnectionState.reportError(ue);
            error = true;

        } catch (SoapFault soapFault) {
            ConnectionState.reportError(soapFault);
            error = true;
        } catch (IOException e) {
            ConnectionState.reportError(e);
            error = true;
        } catch (XmlPullParserException e1) {
            ConnectionState.reportError(e1);
            error = true;
        } catch (AuthenticationException ae) {
            ConnectionState.reportError(ae);
            error = true;
        } catch (Exception e2) {
            ConnectionState.reportError(e2);
            error = true;
        } finally {
            // Both closes share one try. If fos or is was never opened, the NullPointerException
            // is only logged, and the file deletion above has already run.
            try {
                if (error && destino != null) {
                    destino.delete();
                }

                fos.close();


                is.close();
            } catch (Exception e) {
                Log.e("Error descarga fichero", e.getMessage());
            }
        }

        return error ? null : destino;
    }

    /**
     * Saves the draft under a fresh UUID name in Drafts. No database row is written here, so the
     * caller must record that name, or cleanOrphanFiles will later delete the file.
     */
    public static File downloadDraft(Borrador draft, ProgressDialog loadingBar, GeneralData data, Preferencias preferencias, Context context) {
        String url = buildFileUrl(draft.getIdInt(), preferencias, context);
        String fileAlias = AppUtils.generateUuid();
        String draftPath = getDraftPdfPath(data, fileAlias);

        return downloadFile(loadingBar, data, url, draftPath);
    }

    /**
     * Inserts the document row and downloads its PDF as one unit. The row is committed only when
     * the download returns a file; otherwise endTransaction rolls it back.
     */
    public static File downloadDocument(Documento doc, ProgressDialog loadingBar, Preferencias preferencias, GeneralData data, Context context) {
        SQLiteDatabase db = null;

        String url = buildFileUrl(doc.getIdInt(), preferencias, context);
        String fileAlias = AppUtils.generateUuid();
        String documentPath = getCompanyPdfPath(data, fileAlias);

        // The real name is set before the insert so the stored row carries the same UUID name as
        // the file on disk.
        doc.setFileRealName(fileAlias + ".pdf");

        // The returned database is expected to have a transaction open. The finally block calls
        // endTransaction on it unconditionally.
        db = DocumentoDb.insertNewDoc(context, data, doc, fileAlias);

        File downloadedFile = null;

        try {
            downloadedFile = downloadFile(loadingBar, data, url, documentPath);
            if (downloadedFile != null)
                db.setTransactionSuccessful();

        } catch (Exception ex) {
            throw ex;
        } finally {
            db.endTransaction();
            DatabaseHelper.closeQuietly(db);
        }

        return downloadedFile;
    }



    /**
     * Builds the AES key text by left-padding the decimal id with zeros, then adding a fixed
     * eight-character suffix. For id 42, "42" becomes "00000042", giving 16 bytes (an AES-128
     * key). An id with more than 8 digits is padded to 24 instead, giving 32 bytes (AES-256).
     */
    private  static String buildFullKey(long num) {
        int tam = 32;

        String cadena = "";
        String numerito = num + "";


        if (numerito.length() > 8) {
            tam = 24;
        } else {
            tam = 8;
        }

        // If the number has more digits than tam, faltan is negative and no zeros are added. The
        // key then has a length other than 16 or 32, which Cipher.init rejects.
        int faltan = tam - numerito.length();


        for (int i = 0; i < faltan; i++) {
            cadena += "0";
        }

        cadena += num + "CHANGEME";
        Log.d(TAG, "getFullKey");
        return cadena;
    }

    /**
     * Builds the getfile.aspx query from the sync endpoint and the stored company code, login and
     * encrypted password. Only spaces are escaped; other query characters go through unchanged.
     */
    private static String buildFileUrl(long fileId, Preferencias preferencias, Context context) {
        String epSyncDevices = EndpointsDb.getEndpoints(context).getEpSyncDevices();
        return (epSyncDevices+ "getfile.aspx?emp=" + preferencias.getCodigo() + "&user=" + preferencias.getLogin() + "&idDocument=" + fileId + "&pass=" +
                preferencias.getEncryptedPass()).replace(" ","%20");
    }

    /**
     * Deletes files that no database row refers to and returns how many it removed. Company-root
     * files are checked against documents, Drafts and Pdfs files against drafts, and Templates
     * files against templates. Every file in Temp is deleted.
     */
    public static int cleanOrphanFiles(Context context) {
        GeneralData data = GeneralData.getGeneralDataFromBD(context);

        // An empty idEmpresa gives the company root itself. Its subfolders are skipped below
        // because only plain files pass isFile.
        String companyDirPath = FilesManager.getCompanyDirPath(data, "");
        String draftsDirPath = FilesManager.getDraftsDirPath(data);
        String pdfsDirPath = FilesManager.getPdfsDirPath(data);
        String templatesDirPath = FilesManager.getTemplatesDirPath(data);
        String tempDirPath = FilesManager.getTempDirPath(data);

        File companyDir = new File(companyDirPath);
        File draftsDir = new File(draftsDirPath);
        File pdfsDir = new File(pdfsDirPath);
        File templatesDir = new File(templatesDirPath);
        File tempDir = new File(tempDirPath);

        ArrayList<File> companyFiles = new ArrayList<>();
        try {
            // listFiles returns null when a folder is missing. Collections.addAll then throws, and
            // the catch leaves that list empty.
            Collections.addAll(companyFiles, companyDir.listFiles());
        } catch (Exception ex) {
        }

        ArrayList<File> draftFiles = new ArrayList<>();

        try {

            Collections.addAll(draftFiles, draftsDir.listFiles());
        } catch (Exception ex) {

        }

        try {

            // PDFs exported to Pdfs are matched against the draft table by file name, so an
            // exported file survives only if a draft row stores its name.
            Collections.addAll(draftFiles, pdfsDir.listFiles());
        } catch (Exception ex) {

        }

        ArrayList<File> templateFiles = new ArrayList<>();
        try {
            Collections.addAll(templateFiles, templatesDir.listFiles());
        } catch (Exception ex) {

        }

        ArrayList<File> tempFiles = new ArrayList<>();
        try {
            Collections.addAll(tempFiles, tempDir.listFiles());
        } catch (Exception ex) {

        }

        int deleteCount = 0;

        for (File file : companyFiles) {
            if (file.isFile() && DocumentoDb.getDocumentosByRealName(context, file.getName()).size() == 0) {
                deleteRecursive(file);
                deleteCount++;
            }
        }

        for (File file : draftFiles) {
            if (file.isFile() && BorradorTable.getBorradoresByFileName(context, file.getName()).size() == 0) {
                deleteRecursive(file);
                deleteCount++;
            }
        }

        for (File file : templateFiles) {
            if (file.isFile() && TemplateStore.getTemplatesByFilename(context, file.getName()).size() == 0) {
                deleteRecursive(file);
                deleteCount++;
            }
        }

        for (File file : tempFiles) {
            if (file.isFile()) {
                deleteRecursive(file);
                deleteCount++;
            }
        }
        return deleteCount;
    }

    /**
     * Encrypts the file in place. It writes the ciphertext to a temp file in Temp, deletes the
     * original, then renames the temp file to the original path. It returns a File for that
     * original path. The same keyId must later be given to decryptFile or decryptToTemp.
     */
    public static File encryptFile(String rutaOrigen, GeneralData data, int keyId) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        File fInput;
        FileInputStream fis;
        File fOutput;
        FileOutputStream fos;
        String fullKey;
        SecretKeySpec sks;
        Cipher cipher = null;

        Log.d("FilesManager", "encrypt2: ");
        fInput = new File(rutaOrigen);
        fis = new FileInputStream(fInput);

        Log.d("FilesManager", "encrypt: rutaOrigen " + rutaOrigen);

        String destinoto = getTempDirPath(data);

        File destino = new File(destinoto);

        Log.d("FilesManager", "encrypt: destinoo " + destino.getAbsolutePath());

        destino.mkdirs();

        Log.d("FilesManager", "encrypt: 1");
        // A null suffix makes createTempFile use ".tmp". The UUID prefix meets its three-character
        // minimum.
        fOutput = File.createTempFile(AppUtils.generateUuid(), null, destino);

            fos = new FileOutputStream(fOutput);

            Log.d("FilesManager", "encrypt: 2");
            fullKey = buildFullKey(keyId);
            sks = new SecretKeySpec(fullKey.getBytes(), "AES");
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, sks);
            CipherOutputStream cos = new CipherOutputStream(fos, cipher);


            Log.d("FilesManager", "encrypt: 3");

            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                cos.write(buffer, 0, len);
            }


            Log.d("FilesManager", "encrypt: 4");

            // Closing the CipherOutputStream writes the final padded block. Without the close, the
            // last bytes of the file would be missing.
            cos.flush();

            cos.close();
            fis.close();


        Log.d("FilesManager", "encrypt: 5");

            fInput.delete();

        Log.d("FilesManager", "encrypt: 6");

        // The result of renameTo is not checked. If the rename fails, the original is already gone
        // and the ciphertext stays in Temp.
        fOutput.renameTo(fInput);

        Log.d("FilesManager", "encrypt  FINALIZADO ");

        return fInput;

    }


    /**
     * Documents sit directly in the company root as alias.pdf. cleanOrphanFiles checks that folder
     * against document rows.
     */
    public static String getCompanyPdfPath(GeneralData data, String fileAlias) {
        return basePath + data.getIdEmpresa() + "_dir/" + fileAlias + ".pdf";
    }

    /**
     * Copies the stored template file into Pdfs under a new UUID name and returns the new path.
     * The template file itself is left in place.
     */
    public static String exportTemplate(Plantilla plantilla, GeneralData data) throws IOException {
        String nombre = plantilla.getFilename();
        String origen = FilesManager.getTemplatesDirPath(data) + nombre;

        String name = plantilla.getNombre();

        //Comprobamos si tiene extensión
        int index = name.indexOf(".");
        if (index > -1) {
            String extension = name.substring(0, name.lastIndexOf("."));

        }
        String fileName = AppUtils.generateUuid() + ".pdf";

        String destino = FilesManager.getPdfsDirPath(data) + fileName;

        try {
            InputStream in = new FileInputStream(origen);
            OutputStream out = new FileOutputStream(destino);

            byte[] buf = new byte[1024];
            int len;
            // The loop stops on a read of 0 or -1. FileInputStream returns 0 only for an empty
            // buffer, so in practice it ends at end of file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        return destino;
    }

    /**
     * Same query shape as buildFileUrl, but for getplantilla.aspx. Any failure while building the
     * string, such as a null endpoint or preference value, is rethrown with a generic message.
     */
    private static String buildTemplateUrl(String plantillaId, Preferencias preferencias, Context context) throws Exception {

        EndPointsEmpresa endPoint = EndpointsDb.getEndpoints(context);

        try {
            return (endPoint.getEpSyncDevices() + "getplantilla.aspx?emp=" + preferencias.getCodigo() + "&user="
                    + preferencias.getLogin() + "&idPlantilla=" + plantillaId + "&pass=" +
                    preferencias.getEncryptedPass()).replace(" ","%20");
        } catch (Exception ex) {
            throw new Exception("No se ha podido recuperar la dirección de descarga");
        }
    }

    /**
     * Deletes a local template file when its modification time is older than the template's
     * fechaAct. downloadTemplate stamps each file with that value, so a file survives until the
     * server's fechaAct moves past it.
     */
    public static void deleteOutdatedTemplates(Context context, GeneralData data) {
        ArrayList<Plantilla> lista = TemplateStore.getAllTemplates(context);

        for (Plantilla p : lista) {
            File f = p.getFile(data);
            if (f.exists()) {
                //Obtenemos fecha del archivo y la comparamos
                long modDate = f.lastModified();
                if (modDate < p.getFechaAct()) {
                    deleteRecursive(f);
                }
            }
        }
    }

    /**
     * The result of each mkdirs is ignored. Creating the subfolders also creates the company
     * folder between basePath and them.
     */
    public static void createDirectories(GeneralData data) {
        File portafirmasDir = new File(basePath);
        File templates = new File(FilesManager.getTemplatesDirPath(data));
        File drafts = new File(FilesManager.getDraftsDirPath(data));
        File pdfs = new File(FilesManager.getPdfsDirPath(data));
        File temp = new File(FilesManager.getTempDirPath(data));

        portafirmasDir.mkdirs();
        drafts.mkdirs();
        templates.mkdirs();
        pdfs.mkdirs();
        temp.mkdirs();
    }

    public static void downloadTemplate(Plantilla p, ProgressDialog loadingBar, GeneralData data, Preferencias preferencias, Context context) throws Exception {
        File f = null;
        String url = buildTemplateUrl(p.getId(), preferencias, context);

        // The template is saved under its stored filename, which is the name cleanOrphanFiles and
        // deleteOutdatedTemplates look up.
        f = downloadFile(loadingBar, data, url, FilesManager.getTemplatesDirPath(data) + p.getFilename());

        if (f != null) {
            //Cambiamos la fecha de la última modificación
            f.setLastModified(p.getFechaAct());
        }

    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {


        InputStream ori = new FileInputStream(sourceFile);
        OutputStream des = new FileOutputStream(destFile);

        byte[] buf = new byte[1024];
        int len;
        while ((len = ori.read(buf)) > 0) {
            des.write(buf, 0, len);
        }
        ori.close();
        des.close();

    }

    public static boolean deleteDocumentFile(Documento doc, GeneralData data) {
        String path = doc.getFilePath(data);
        return deleteFile(path);
    }

    /**
     * Deletes depth-first, because File.delete fails on a folder that still has entries. The
     * return value reflects only whether the top item itself was deleted.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        Boolean res = false;

        try {
            if (fileOrDirectory.isDirectory()) {
                File[] children = fileOrDirectory.listFiles();

                //Obtenemos el contenido
                for (File file : children) {
                    // When listFiles returns null (unreadable folder), this loop throws and the
                    // method returns false.
                    deleteRecursive(file);
                }
            }


            //Eliminamos el directorio
            res = fileOrDirectory.delete();
        } catch (Exception ex) {
            res = false;
        }


        return res;
    }

    public static boolean deleteFile(String filePath) {
        // Any exception from the deletion is swallowed here.
        try {
            File file = new File(filePath);
            file.delete();
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Creates the company folder tree as a side effect before checking that the path exists.
     */
    public static boolean ensureFileExists(String path, GeneralData data) {
        createDirectories(data);

        File f = new File(path);

        if (f.exists()) return true;

        return false;
    }

    public static String getCompanyDirPath(GeneralData data, String idEmpresa) {
        return basePath + data.getIdEmpresa() + "_dir/" + idEmpresa;
    }

    /**
     * Decrypts into a new .tmp file in Temp and returns its absolute path, leaving the encrypted
     * source untouched. The caller owns the plaintext copy until cleanOrphanFiles or removeTempDir
     * clears Temp.
     */
    public static String decryptFile(String origen, GeneralData data, int keyId) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        File fInput;
        FileInputStream fis;
        File fOutput;
        FileOutputStream fos;
        String fullKey;
        SecretKeySpec sks;
        Cipher cipher = null;
        String destinoPath = null;

        Log.d(TAG, "decrypt: rutaOrigen " + origen);

        fInput = new File(origen);
        fis = new FileInputStream(fInput);

        String destinoto = getTempDirPath(data);

        File destino = new File(destinoto);
        destino.mkdirs();

        fOutput = File.createTempFile(AppUtils.generateUuid(), null, destino);
        fos = new FileOutputStream(fOutput);
        // The key is derived the same way as in encryptFile. A different keyId yields a different
        // key, so the output is garbage or the final read throws a padding error.
        fullKey = buildFullKey(keyId);
        sks = new SecretKeySpec(fullKey.getBytes(), "AES");
        cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        CipherInputStream cis = new CipherInputStream(fis, cipher);

        byte[] b = new byte[1024];
        int i = 0;
        while ((i = cis.read(b)) != -1) {
            fos.write(b, 0, i);
        }
        fos.flush();
        fos.close();
        cis.close();

        destinoPath = fOutput.getAbsolutePath();

        Log.d(TAG, "decrypt: rutaSalida " + destinoPath);

        return destinoPath;
    }

    /**
     * Starts a shell rm -r on the Temp folder and returns without waiting for the process. The
     * folder may therefore still exist right after this call. Every failure is ignored.
     */
    public static void removeTempDir(Context ctx) {
        try {
            GeneralData data = GeneralData.getGeneralDataFromBD(ctx);
            String path = getTempDirPath(data);

            File file = new File(path);

            if (file.exists()) {
                String deleteCmd = "rm -r " + path;
                Runtime runtime = Runtime.getRuntime();
                try {
                    runtime.exec(deleteCmd);
                } catch (IOException e) {

                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Deletes top-level entries of basePath whose age is at least 7 whole days.
     */
    public static void cleanOldFiles(GeneralData data) {
        try {
            createDirectories(data);


            File dir = new File(basePath);

            for (File f : dir.listFiles()) {
                Date lastModified = new Date(f.lastModified());
                Date now = new Date();

                long diffInMillisec = now.getTime() - lastModified.getTime();
                // Integer division truncates, so 6 days 23 hours gives 6 and the entry is kept.
                long diff = diffInMillisec / (24 * 60 * 60 * 1000);

                if (diff >= 7) {
                    // deleteFile uses a plain File.delete, so a non-empty company folder is not
                    // removed here.
                    FilesManager.deleteFile(FilesManager.basePath + f.getName());
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Reads the whole file into memory in 8 KB chunks. It returns null when an IOException occurs.
     */
    public static byte[] readFileBytes(File file) {
        byte[] fileData = null;
        try {
            InputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();

            int buffSize = 8192;
            byte[] buff = new byte[buffSize];

            int len = 0;
            while ((len = inputStream.read(buff)) != -1) {
                byteBuff.write(buff, 0, len);
            }

            fileData = byteBuff.toByteArray();

            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileData;
    }

    public static byte[] readFileBytes(String filePath) {
        return FilesManager.readFileBytes(new File(filePath));
    }

    public static String getDraftsDirPath(GeneralData data) {
        // Matches basePath plus the company folder and Drafts, as long as basePath has not been
        // reassigned.
        return Environment.getExternalStorageDirectory() + "/PortafirmasMF/" + data.getIdEmpresa() + "_dir/Drafts/";
    }

    public static String getDraftPdfPath(GeneralData data, String fileAlias) {
        return basePath + data.getIdEmpresa() + "_dir/Drafts/" + fileAlias + ".pdf";
    }

    /**
     * Like decryptFile, but the output gets a UUID name with a .pdf suffix instead of .tmp. The
     * caller owns the plaintext file in Temp.
     */
    public static String decryptToTemp(String rutaOrigen, GeneralData data, int keyId) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        File fileInput;
        FileInputStream fis;
        FileOutputStream fos;
        File fileOutput;
        String fullKey;
        SecretKeySpec sks;

        Cipher cipher = null;

        fileInput = new File(rutaOrigen);
        fis = new FileInputStream(fileInput);


        String destinoto = FilesManager.getTempDirPath(data) + AppUtils.generateUuid() + ".pdf";

        new File(FilesManager.getTempDirPath(data)).mkdirs();

        fileOutput = new File(destinoto);

        fos = new FileOutputStream(fileOutput);

        fullKey = FilesManager.buildFullKey(keyId);

        sks = new SecretKeySpec(fullKey.getBytes(), "AES");

        cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        CipherInputStream cis = new CipherInputStream(fis, cipher);


        byte[] b = new byte[1024];
        int i = 0;
        while ((i = cis.read(b)) != -1) {
            fos.write(b, 0, i);
        }
        fos.flush();
        fos.close();
        cis.close();


        return fileOutput.getAbsolutePath();


    }

    public static String getPdfsDirPath(GeneralData data) {
        return Environment.getExternalStorageDirectory() + "/PortafirmasMF/" + data.getIdEmpresa() + "_dir/Pdfs/";
    }

    public static String getDraftFilePath(GeneralData data, String name) {
        return basePath + data.getIdEmpresa() + "_dir/Drafts/" + name;
    }

    public static String getTemplatesDirPath(GeneralData data) {
        return Environment.getExternalStorageDirectory() + "/PortafirmasMF/" + data.getIdEmpresa() + "_dir/Templates/";
    }

    public static String getPdfFilePath(GeneralData data, String name) {
        // Adds .pdf to the name, while getPdfsFilePath expects the name to already include it.
        return basePath + data.getIdEmpresa() + "_dir/Pdfs/" + name + ".pdf";
    }

    public static String getTempDirPath(GeneralData data) {
        return Environment.getExternalStorageDirectory() + "/PortafirmasMF/" + data.getIdEmpresa() + "_dir/Temp/";
    }

    public static String getPdfsFilePath(GeneralData data, String name) {
        return basePath + data.getIdEmpresa() + "_dir/Pdfs/" + name;
    }

    /**
     * Returns only the Pdfs entries whose names end in .pdf, in any letter case. listFiles returns
     * null when the folder is missing, so callers must handle null, as hasPdfFiles does.
     */
    public static File[] listPdfFiles(GeneralData data) {
        File[] pdfs = new File[0];
        File directory = new File(FilesManager.getPdfsDirPath(data));

        try {
            pdfs = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.toUpperCase().endsWith(".PDF")) {
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception ex) {

        }

        return pdfs;
    }

    public static boolean hasPdfFiles(GeneralData data) {
        File[] pdfFiles = listPdfFiles(data);
        // Both a null array (missing folder) and an empty array count as having no PDFs.
        if (pdfFiles != null && pdfFiles.length > 0) {
            return true;
        }

        return false;
    }


}
