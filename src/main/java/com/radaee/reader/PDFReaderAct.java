package com.radaee.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mobile.biosign.Activity_Firma;
import com.mobile.biosign.Activity_Listado;
import com.mobile.biosign.AppState;
import com.mobile.biosign.ListadoActions;
import com.mobile.biosign.MasterActivity;
import com.mobile.biosign.R;
import com.mobile.biosign.sync.SkipSignatureResponse;
import com.mobile.biosign.sync.DocumentsResponse;
import com.mobile.biosign.sync.DraftsResponse;
import com.mobile.biosign.sync.SignCounterResponse;
import com.mobile.biosign.sync.SkipSignatureSync;
import com.mobile.biosign.adapters.FirmaPendienteAdapter;
import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.data.ContadorFirmasEnServidor;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.FirmaPendiente;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.data.TipoDocumento;
import com.mobile.biosign.data.TipoFirma;
import com.mobile.biosign.error.ErrorState;
import com.mobile.biosign.events.DocumentRequest;
import com.mobile.biosign.events.RequestQueue;
import com.mobile.biosign.helpers.DialogHelper;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.LauncherHelper;
import com.mobile.biosign.helpers.Logger;
import com.mobile.biosign.helpers.database.BorradorTable;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.PendingSignatureStore;
import com.mobile.biosign.helpers.database.TipoDocumentoDao;
import com.radaee.view.k;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.util.PDFThumbView;

import java.util.ArrayList;

public class PDFReaderAct extends MasterActivity implements View.OnClickListener, AdapterView.OnItemClickListener, k.a_2, PDFReader.a_2 {
    private static Boolean conditionsAccepted = false;
    private static String decryptedFilePath;
    private static Handler handler;
    private static boolean decryptedFileIsFirmado = false;
    private static Activity currentActivity = null;
    private CheckBox conditionsCheckBox = null;
    private Button signButton = null;
    private int corporateColor = 0;
    private Document pdfDocument = new Document();
    private PDFReader pdfReader = null;
    private PDFThumbView thumbView = null;
    private Documento documento = null;
    private FirmaPendiente selectedFirma = null;
    ProgressDialog skipProgressDialog = null;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void b(int page) {
        this.thumbView.b(page);
    }

    @Override
    public void a(int page) {
        this.thumbView.c(page);
    }

    @Override
    public void c(int page) {
        this.pdfReader.g(page);
    }

    @Override
    public void initHandler() {
        Logger.log("Oncreate crearHandler");
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                PDFReaderAct.this.hideProgressDialog();
                Bundle bundle = msg.getData();
                switch (msg.what) {
                    case 4:
                        PDFReaderAct.this.handleEndGetValorContadorFirmasEnServidor(bundle);
                        break;
                    case 5:
                        PDFReaderAct.this.handleEndSkipSignature(bundle);
                        break;
                    case 16:
                        DocumentsResponse respuesta = (DocumentsResponse) bundle.getSerializable("respuesta");
                        if (!respuesta.getCallStatus().hasAnyError()) {
                            GeneralData gdata = GeneralData.getGeneralDataFromBD(PDFReaderAct.this);
                            DocumentoDb.saveDocumentos(PDFReaderAct.this, gdata, respuesta.getDocuments(), true, true);
                            ListadoActions.launchGetPlantillasCache(PDFReaderAct.this, PDFReaderAct.handler);
                            break;
                        }
                        PDFReaderAct.this.hideProgressDialog();
                        break;
                    case 18:
                        DraftsResponse obtenerBorradoresRespuesta = (DraftsResponse) bundle.getSerializable("respuesta");
                        if (!obtenerBorradoresRespuesta.getCallStatus().hasAnyError()) {
                            GeneralData gdat = GeneralData.getGeneralDataFromBD(PDFReaderAct.this);
                            BorradorTable.deleteDraftsNotOnServer(PDFReaderAct.this, gdat, obtenerBorradoresRespuesta.getDrafts());
                            PDFReaderAct.this.saveBorradores(obtenerBorradoresRespuesta);
                            PDFReaderAct.this.loadPendingDocument(PDFReaderAct.currentActivity, PDFReaderAct.this, bundle);
                            break;
                        } else {
                            PDFReaderAct.this.hideProgressDialog();
                            break;
                        }
                    default:
                        break;
                }
            }
        };
        Logger.log("Oncreate crearHandler 2");
    }

    private void handleEndSkipSignature(Bundle bundle) {
        Logger.log("PdfReaderAct handleEndSkipSignature");
        hideProgressDialog();
        SkipSignatureResponse result = (SkipSignatureResponse) bundle.getSerializable("respuesta");
        ErrorState errorState = result.getErrorState();
        if (errorState.hasAnyError()) {
            String errorMessage = errorState.getErrorMessage();
            if (errorMessage != null && !errorMessage.equals("")) {
                DialogHelper.showMessage(errorMessage, true, this);
            } else {
                DialogHelper.showMessage(getString(R.string.error_fin_firma), true, this);
                Intent nData = new Intent();
                nData.putExtra("DOC_HA_CAMBIADO", true);
                setResult(RESULT_OK, nData);
            }
        } else {
            this.documento = this.documento.increaseContadorFirmasDocAndRefresh();
            PendingSignatureStore.deletePendingSignature(this, this.selectedFirma);
            this.selectedFirma = null;
            Toast.makeText(currentActivity, getString(R.string.omitir_firma_ok), Toast.LENGTH_SHORT).show();
            if (this.documento != null && this.documento.faltanFirmas()) {
                if (canSkipSignature()) {
                    showDialogOmitirFirma();
                } else {
                    Intent intent = new Intent(getBaseContext(), Activity_Firma.class);
                    intent.putExtra("decrypted_file_path", getIntent().getStringExtra("decrypted_file_path"));
                    intent.putExtra("decrypted_file_is_firmado", getIntent().getBooleanExtra("decrypted_file_is_firmado", true));
                    intent.putExtra("decrypted_file_id", getIntent().getExtras().getInt("decrypted_file_id"));
                    startActivityForResult(intent, 100);
                }
            } else {
                GeneralData gDB = GeneralData.getGeneralDataFromBD(this);
                FilesManager.deleteDocumentFile(this.documento, gDB);
                Intent nData = new Intent();
                nData.putExtra("DOC_HA_CAMBIADO", true);
                nData.putExtra("FIRMA_OK", true);
                setResult(RESULT_OK, nData);
                showOkMessage();
            }
        }
        Logger.log("PdfReaderAct handleEndSkipSignature 2");
    }

    private void handleEndGetValorContadorFirmasEnServidor(Bundle bundle) {
        Logger.log("PdfReaderAct handleEndGetValorContadorFirmasEnServidor");
        SignCounterResponse obtenerContadorFirmasRespuesta = (SignCounterResponse) bundle.getSerializable("respuesta");
        if (obtenerContadorFirmasRespuesta.getCallStatus().hasAnyError()) {
            String errorMessage = obtenerContadorFirmasRespuesta.getErrorMessage(this);
            if (errorMessage.equals("")) {
                errorMessage = getString(R.string.error_desconocido);
            }
            DialogHelper.showMessage(errorMessage, false, this);
        } else {
            ContadorFirmasEnServidor contadorFirmasFromServidor = obtenerContadorFirmasRespuesta.getCounter();
            checkCoherenciaContadorLocalFirmas(contadorFirmasFromServidor);
        }
        Logger.log("PdfReaderAct handleEndGetValorContadorFirmasEnServidor 2");
    }

    public void loadPendingDocument(final Activity activity, final Context context, Bundle bundle) {
        new Thread() {
            @Override
            public void run() {
                final DocumentRequest request = RequestQueue.pollIncoming();
                if (request != null) {
                    if (request.getDocumentId() != -1) {
                        int documentId = request.getDocumentId();
                        try {
                            Documento doc = Documento.getDocumentoById(DocumentoDb.getAllDocumentos(context), documentId);
                            if (doc != null) {
                                AppState.selectedDocumento = doc;
                                PDFReaderAct.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PDFReaderAct.this.hideProgressDialog();
                                        PDFReaderAct.this.showPushDialog(request, true);
                                    }
                                });
                                return;
                            }
                            // Not a document: look it up as a draft
                            if (request.getDocumentId() != -1) {
                                int borradorId = request.getDocumentId();
                                try {
                                    Borrador b = BorradorTable.getBorradorById(context, borradorId);
                                    if (b != null) {
                                        AppState.selectedBorrador = b;
                                        PDFReaderAct.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                PDFReaderAct.this.hideProgressDialog();
                                                PDFReaderAct.this.showPushDialog(request, false);
                                            }
                                        });
                                        return;
                                    }
                                    PDFReaderAct.this.hideProgressDialog();
                                    return;
                                } catch (Exception e) {
                                }
                            }
                            PDFReaderAct.this.hideProgressDialog();
                            return;
                        } catch (Exception e2) {
                        }
                    }
                    PDFReaderAct.this.hideProgressDialog();
                }
            }
        }.start();
    }

    void saveBorradores(DraftsResponse response) {
        BorradorTable borradorTable = new BorradorTable();
        // Keep the local file name of drafts already stored
        for (Borrador borrador : response.getDrafts()) {
            Borrador stored = BorradorTable.getBorradorById(this, borrador.getIdInt());
            if (stored != null) {
                borrador.setNombreArchivoReal(stored.getNombreArchivoReal());
            }
        }
        if (!response.getDrafts().isEmpty() && borradorTable.insertBorradores(this, response) == -1L) {
            DialogHelper.showMessage(getString(R.string.error_guardado_bd_borradores), false, this);
        }
    }

    private void checkCoherenciaContadorLocalFirmas(ContadorFirmasEnServidor contadorFirmasEnServidor) {
        Logger.log("PdfReaderAct checkCoherenciaContadorLocalFirmas");
        int numFirmaActualServidor = contadorFirmasEnServidor.getCurrentSign();
        int contadorFirmasLocal = this.documento.getContadorFirmas();
        int numFirmasDocumento = this.documento.getNumFirmas();
        String usuarioResponsableFirmaAgenda = getUsuarioDetalleFirma(numFirmaActualServidor);
        Preferencias prefs = AppState.getPreferencias(this);
        String usuarioActual = prefs.getLogin();
        if (!usuarioResponsableFirmaAgenda.equals(usuarioActual)) {
            Intent nData = new Intent();
            nData.putExtra("DOC_HA_CAMBIADO", true);
            setResult(RESULT_OK, nData);
            String mensaje = "La siguiente firma le corresponde al usuario " + usuarioResponsableFirmaAgenda;
            DialogHelper.showMessage(mensaje, true, this);
        } else if (numFirmaActualServidor < numFirmasDocumento) {
            if (contadorFirmasLocal != numFirmaActualServidor) {
                showErrorPrevioFirmaDialog(this.documento.getContadorFirmas(), numFirmaActualServidor);
                this.documento.setNumFirmaActual(numFirmaActualServidor);
                ArrayList<Documento> documentos = new ArrayList<>();
                documentos.add(this.documento);
                GeneralData generalData = GeneralData.getGeneralDataFromBD(this);
                DocumentoDb.saveDocumentos(this, generalData, documentos, false, true);
            }
        } else {
            String mensaje = this.getString(R.string.recuperar_contador_firmas_documento_totalmente_firmado);
            DialogHelper.showMessage(mensaje, true, this);
        }
        Logger.log("PdfReaderAct checkCoherenciaContadorLocalFirmas 2");
    }

    private void showErrorPrevioFirmaDialog(int contadorFirmasLocal, int numFirmaActualServidor) {
        Logger.log("PdfReaderAct showDialogErrorPrevioFirma");
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            String mensaje1 = this.getString(R.string.recuperar_contador_firmas_exito_recepcion) + " ";
            String mensaje2 = mensaje1 + getTextoTipoFirma();
            String mensaje3 = mensaje2 + this.getString(R.string.recuperar_contador_firmas_exito_recepcion_parte_2) + " ";
            String mensaje = mensaje3 + getTextoTipoFirmaPorPosicion(this.documento.getNumFirmaActual(this) + 1);
            alertDialogBuilder.setMessage(mensaje).setCancelable(false).setPositiveButton(getString(R.string.firma_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Logger.log("PdfReaderAct showDialogErrorPrevioFirma");
    }

    private String getTextoTipoFirmaPorPosicion(int posicion) {
        Logger.log("PdfReaderAct getTextoTipoFirma posicion");
        int idTipoDocumento = this.documento.getIdTipoDocumento();
        ArrayList<TipoFirma> tiposFirma = TipoDocumentoDao.findTipoDocumento(idTipoDocumento, this).getTiposFirma();
        TipoFirma tipoFirma = tiposFirma.get(posicion);
        String toRet = tipoFirma.getTexto();
        Logger.log("PdfReaderAct getTextoTipoFirma posicion 2");
        return toRet;
    }

    private String getUsuarioDetalleFirma(int posicion) {
        Logger.log("PdfReaderAct getUsuarioDetalleFirma");
        try {
            int idTipoDocumento = this.documento.getIdTipoDocumento();
            ArrayList<TipoFirma> tiposFirma = TipoDocumentoDao.findTipoDocumento(idTipoDocumento, this).getTiposFirma();
            // Only checks that a signature type exists at this position
            TipoFirma tipoFirma = tiposFirma.get(posicion);
            Logger.log("PdfReaderAct getUsuarioDetalleFirma 2");
            return "";
        } catch (Exception e) {
            Logger.log("PdfReaderAct getUsuarioDetalleFirma 2");
            return "No encontrado";
        }
    }

    private String getTextoTipoFirma() {
        Logger.log("PdfReaderAct getTextoTipoFirma");
        int posicion = this.documento.getNumFirmaActual(this);
        int idTipoDocumento = this.documento.getIdTipoDocumento();
        ArrayList<TipoFirma> tiposFirma = TipoDocumentoDao.findTipoDocumento(idTipoDocumento, this).getTiposFirma();
        TipoFirma tipoFirma = tiposFirma.get(posicion);
        String toRet = tipoFirma.getTexto();
        Logger.log("PdfReaderAct getTextoTipoFirma 2");
        return toRet;
    }

    private boolean canSkipSignature() {
        Logger.log("PdfReaderAct enableSignatureSkipIfShould");
        Documento.FlujoFirma flujo = this.documento.getFlujoFirma();
        ArrayList<FirmaPendiente> firmasOmitible = PendingSignatureStore.getOmittablePendingSignatures(this, this.documento.getIdInt());
        Boolean enable = false;
        if (firmasOmitible != null && firmasOmitible.size() > 0) {
            if (flujo == Documento.FlujoFirma.ALEATORIA) {
                if (firmasOmitible != null && firmasOmitible.size() > 0) {
                    enable = true;
                }
            } else {
                ArrayList<FirmaPendiente> firmas = PendingSignatureStore.getPendingSignaturesByOrden(this, this.documento.getIdInt(), this.documento.getContadorFirmas() + 1, 1);
                if (firmas != null && firmas.size() > 0 && firmas.get(0) != null && firmas.get(0).getOmitible()) {
                    enable = true;
                }
            }
        }
        return enable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent nData) {
        this.documento = DocumentoDb.getDocumentosById(this, this.documento.getIdInt()).get(0);
        Logger.log("PdfReaderAct onActivityResult");
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                this.conditionsCheckBox.setChecked(conditionsAccepted);
                this.conditionsCheckBox.refreshDrawableState();
                setResult(RESULT_OK);
                Boolean docHaCambiado = nData.getBooleanExtra("DOC_HA_CAMBIADO", false);
                if (canSkipSignature()) {
                    showDialogOmitirFirma();
                } else if (!docHaCambiado) {
                    if (!LauncherHelper.modoOffline) LauncherHelper.reportResult(1000, "OK");
                    Boolean firmaOk = nData.getBooleanExtra("FIRMA_OK", false);
                    if (firmaOk) {
                        Intent resultData = new Intent();
                        resultData.putExtra("FIRMA_OK", true);
                        setResult(RESULT_OK, resultData);
                        showOkMessage();
                    }
                } else {
                    if (!LauncherHelper.modoOffline) LauncherHelper.reportResult(1000, "OK");
                    Intent resultData = new Intent();
                    resultData.putExtra("DOC_HA_CAMBIADO", true);
                    setResult(RESULT_OK, resultData);
                    finish();
                }
            }
        } else if (LauncherHelper.active) {
            finish();
        }
        Logger.log("PdfReaderAct onActivityResult 2");
    }

    @Override
    public void onPushAccepted(DocumentRequest request, Boolean isDocument) {
        RequestQueue.addOutgoing(request);
        finish();
    }

    @Override
    public void checkPendingRequests() {
        super.checkPendingRequests();
        if (RequestQueue.hasPending()) {
            ListadoActions.launchGetDocumentos(this, handler);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("Oncreate PdfReaderAct");
        try {
            super.onCreate(savedInstanceState);
            getWindow().setFormat(PixelFormat.RGBA_8888);
            Global.a(this);
        } catch (Exception e) {
            Logger.log("Error en init del pdf" + e.getMessage());
        }
        decryptedFilePath = getIntent().getExtras().getString("decrypted_file_path");
        decryptedFileIsFirmado = getIntent().getExtras().getBoolean("decrypted_file_is_firmado");
        this.documento = DocumentoDb.getDocumentosById(this, getIntent().getExtras().getInt("decrypted_file_id")).get(0);
        Activity_Firma.firmaPendienteActual = null;
        initHandler();
        showDocument(decryptedFilePath, decryptedFileIsFirmado);
    }

    private void showDocument(String filePath, Boolean isFirmado) {
        Logger.log("PdfReaderAct visualizarDoc");
        GeneralData gData = GeneralData.getGeneralDataFromBD(this);
        RelativeLayout interfazVisor = null;
        if (!isFirmado) {
            interfazVisor = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.visor, null);
            this.corporateColor = setupFirmadoLayout(interfazVisor, gData);
        } else {
            interfazVisor = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.visor_firmado, null);
        }
        setContentView(interfazVisor);
        loadDocumentOnScreen(filePath, interfazVisor, gData);
        Logger.log("PdfReaderAct visualizarDoc 2");
    }

    private void loadDocumentOnScreen(String filePath, RelativeLayout interfazVisor, GeneralData gData) {
        Logger.log("PdfReaderAct loadDocumentOnScreen");
        if (filePath != null) {
            int res = this.pdfDocument.a(filePath, "");
            switch (res) {
                case -10:
                    finish();
                    return;
                case -3:
                    FilesManager.deleteDocumentFile(this.documento, gData);
                    Toast.makeText(this, getString(R.string.listado_error_corrupto), Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, Activity_Listado.class));
                    finish();
                    return;
                case 0:
                    break;
                default:
                    finish();
                    return;
            }
            this.pdfReader = interfazVisor.findViewById(R.id.PDFView);
            this.thumbView = interfazVisor.findViewById(R.id.PDFThumb);
            this.thumbView.setContentDescription("");
            this.pdfReader.a(this.pdfDocument, false, this);
            try {
                this.thumbView.a(this.pdfDocument, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.log("PdfReaderAct loadDocumentOnScreen 2");
    }

    private int setupFirmadoLayout(RelativeLayout interfazVisor, GeneralData gData) {
        Logger.log("PdfReaderAct setupFirmadoLayout");
        this.conditionsCheckBox = interfazVisor.findViewById(R.id.ch_condiciones);
        this.conditionsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PDFReaderAct.conditionsAccepted = isChecked;
            }
        });
        this.signButton = interfazVisor.findViewById(R.id.bt_firmar);
        int color = 0;
        if (gData.getColorCorporativo() != null && !gData.getColorCorporativo().equals("")) {
            color = Color.parseColor(gData.getColorCorporativo());
            this.signButton.setBackgroundColor(color);
        }
        this.signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PDFReaderAct.this.conditionsCheckBox.isChecked()) {
                    Toast toast = Toast.makeText(PDFReaderAct.this, PDFReaderAct.this.getString(R.string.visualizar_aviso), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (PDFReaderAct.this.canSkipSignature()) {
                    PDFReaderAct.this.showDialogOmitirFirma();
                } else {
                    Intent intent = new Intent(PDFReaderAct.this.getBaseContext(), Activity_Firma.class);
                    intent.putExtra("decrypted_file_path", PDFReaderAct.this.getIntent().getStringExtra("decrypted_file_path"));
                    intent.putExtra("decrypted_file_is_firmado", PDFReaderAct.this.getIntent().getBooleanExtra("decrypted_file_is_firmado", true));
                    intent.putExtra("decrypted_file_id", PDFReaderAct.this.getIntent().getExtras().getInt("decrypted_file_id"));
                    PDFReaderAct.this.startActivityForResult(intent, 100);
                }
            }
        });
        Logger.log("PdfReaderAct setupFirmadoLayout 2");
        return color;
    }

    private void launchThreadSkipSignature(final FirmaPendiente firmaPendiente) {
        Logger.log("PdfReaderAct launchThreadSkipSignature");
        showProgressMessage("", getString(R.string.dialog_mensaje_omitiendo));
        Thread skipSignatureThread = new Thread() {
            @Override
            public void run() {
                GeneralData generalData = GeneralData.getGeneralDataFromBD(PDFReaderAct.this);
                Preferencias pref = AppState.getPreferencias(PDFReaderAct.this);
                SkipSignatureSync skipSignatureSync = new SkipSignatureSync();
                SkipSignatureResponse result = skipSignatureSync.skipSignature(firmaPendiente, PDFReaderAct.this.skipProgressDialog, generalData, pref, PDFReaderAct.this);
                Bundle data = new Bundle();
                data.putSerializable("respuesta", result);
                Message msg = new Message();
                msg.what = 5;
                msg.setData(data);
                PDFReaderAct.handler.sendMessage(msg);
            }
        };
        skipSignatureThread.start();
        Logger.log("PdfReaderAct launchThreadSkipSignature 2");
    }

    private void showDialogOmitirFirma() {
        Logger.log("PdfReaderAct showDialogOmitirFirma");
        ArrayList<FirmaPendiente> firmas = new ArrayList<>();
        if (this.documento.getFlujoFirma() == Documento.FlujoFirma.ALEATORIA) {
            firmas = PendingSignatureStore.getPendingSignatures(this, this.documento.getIdInt());
        } else {
            firmas = PendingSignatureStore.getPendingSignaturesByOrden(this, this.documento.getIdInt(), this.documento.getContadorFirmas() + 1, null);
        }
        final Documento documentoActual = this.documento;
        final Dialog dialog = new Dialog(this, R.style.SendDocumentDialog);
        if (firmas.size() > 1) {
            dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.style.LargeTitleTheme);
            dialog.setTitle(getString(R.string.elegir_firma));
        } else {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(R.layout.firmas_layout);
        dialog.setCancelable(false);
        Button cancelarButton = dialog.findViewById(R.id.botonCancelar);
        final Button enviarButton = dialog.findViewById(R.id.botonEnviar);
        Button firmarButton = dialog.findViewById(R.id.botonFirmar);
        ListView lstFirmas = dialog.findViewById(R.id.listaFirmas);
        ViewGroup.LayoutParams lstParams = lstFirmas.getLayoutParams();
        int itemHeight = (int) getResources().getDimension(R.dimen.listado_documento_altura);
        if (firmas != null & (firmas.size() <= 3)) {
            lstParams.height = firmas.size() * itemHeight;
            lstFirmas.setLayoutParams(lstParams);
            lstFirmas.setMinimumHeight(firmas.size() * itemHeight);
            lstFirmas.requestLayout();
        } else {
            lstParams.height = 3 * itemHeight;
            lstFirmas.setLayoutParams(lstParams);
        }
        TipoDocumento tipoDocumento = TipoDocumentoDao.findTipoDocumento(documentoActual.getIdTipoDocumento(), this);
        final FirmaPendienteAdapter adapter = new FirmaPendienteAdapter(this, R.layout.list_item_firma, this, firmas, tipoDocumento);
        lstFirmas.setAdapter(adapter);
        this.selectedFirma = null;
        if (firmas.size() == 1) {
            try {
                lstFirmas.setItemChecked(0, true);
                this.selectedFirma = adapter.getItem(0);
                if (this.selectedFirma.getOmitible()) {
                    enviarButton.setEnabled(true);
                } else {
                    enviarButton.setEnabled(false);
                }
            } catch (Exception e) {
            }
        }
        lstFirmas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        enviarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (PDFReaderAct.this.selectedFirma == null) {
                        Toast.makeText(PDFReaderAct.currentActivity, PDFReaderAct.this.getString(R.string.error_firma_no_seleccionada), Toast.LENGTH_SHORT).show();
                    } else {
                        PDFReaderAct.this.launchThreadSkipSignature(PDFReaderAct.this.selectedFirma);
                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        cancelarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        firmarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_Firma.firmaPendienteActual = PDFReaderAct.this.selectedFirma;
                Intent intent = new Intent(PDFReaderAct.this.getBaseContext(), Activity_Firma.class);
                intent.putExtra("decrypted_file_path", PDFReaderAct.this.getIntent().getStringExtra("decrypted_file_path"));
                intent.putExtra("decrypted_file_is_firmado", PDFReaderAct.this.getIntent().getBooleanExtra("decrypted_file_is_firmado", true));
                intent.putExtra("decrypted_file_id", PDFReaderAct.this.getIntent().getExtras().getInt("decrypted_file_id"));
                PDFReaderAct.this.startActivityForResult(intent, 100);
                dialog.dismiss();
            }
        });
        GeneralData gData = GeneralData.getGeneralDataFromBD(this);
        String colorCorporativoString = gData.getColorCorporativo();
        if (colorCorporativoString != null) {
            try {
                if (!colorCorporativoString.equals("")) {
                    int colorCorporativo = Color.parseColor(colorCorporativoString);
                    enviarButton.setBackgroundColor(colorCorporativo);
                    cancelarButton.setBackgroundColor(colorCorporativo);
                    firmarButton.setBackgroundColor(colorCorporativo);
                }
            } catch (Exception e2) {
            }
        }
        lstFirmas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                v.setSelected(true);
                PDFReaderAct.this.selectedFirma = adapter.getItem(position);
                if (PDFReaderAct.this.selectedFirma.getOmitible()) {
                    enviarButton.setEnabled(true);
                } else {
                    enviarButton.setEnabled(false);
                }
            }
        });
        dialog.show();
        Logger.log("PdfReaderAct showDialogOmitirFirma 2");
    }

    @Override
    public void showPushDialog(final DocumentRequest request, final Boolean isDocument) {
        int textId = isDocument ? R.string.nuevo_push : R.string.nuevo_push_borrador;
        String message = getString(textId);
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this).setIcon(getResources().getDrawable(R.drawable.ic_launcher)).setTitle(getString(R.string.app_name)).setMessage(message).setPositiveButton(getString(R.string.boton_aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                PDFReaderAct.this.onPushAccepted(request, isDocument);
            }
        }).setNegativeButton(getString(R.string.boton_cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                PDFReaderAct.this.checkPendingRequests();
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!PDFReaderAct.currentActivity.isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void a(String path) {
    }

    @Override
    public void a(com.radaee.a.c page, Page.a_2 ca) {
    }

    private void showOkMessage() {
        Logger.log("PdfReaderAct verMensajeOk");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.firma_ok_mensaje)).setCancelable(false).setPositiveButton(getString(R.string.firma_aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                PDFReaderAct.this.finish();
            }
        });
        AlertDialog confirmationDialog = alertDialogBuilder.create();
        confirmationDialog.show();
        Logger.log("PdfReaderAct verMensajeOk 2");
    }

    @Override
    protected void onDestroy() {
        Logger.log("onDestroy");
        try {
            if (this.thumbView != null) {
                this.thumbView.a();
            }
            this.thumbView = null;
            this.pdfDocument.a();
            this.pdfReader = null;
            System.gc();
            Global.b();
            String path = getIntent().getExtras().getString("decrypted_file_path");
            if (path != null && !path.equals("")) {
                FilesManager.deleteFile(path);
            }
        } catch (Exception e) {
            Logger.log("Error en onDestroy");
        }
        super.onDestroy();
        conditionsAccepted = false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        Logger.log("PdfReaderAct onResume");
        try {
            if (!decryptedFileIsFirmado) {
                this.conditionsCheckBox.setChecked(conditionsAccepted);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
    }
}
