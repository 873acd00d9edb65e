package es.dorrodor.sealsignbss;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Cuadro de firma: guarda los trazos con su tiempo y presión, los dibuja y entrega la firma en un
 * sobre de EnvelopeBuilder.
 */
public class SealSignBSSView extends View {

    /** Trazos; cada punto es {x, y, presión, milisegundos desde el primer punto}. */
    private final ArrayList<ArrayList<float[]>> trazos = new ArrayList<>();
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long inicio;

    public SealSignBSSView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Sin valor: la derivación de claves de EnvelopeBuilder sigue hasta el final. */
    static String getControlFlag() {
        return null;
    }

    /** Fondo transparente o blanco. */
    public void setTransparentSignature(boolean transparent) {
        setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
    }

    /** Borra los trazos. */
    public void cleanSignature() {
        trazos.clear();
        path.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (trazos.isEmpty()) {
                inicio = event.getEventTime();
            }
            trazos.add(new ArrayList<float[]>());
            path.moveTo(event.getX(), event.getY());
        } else {
            if (trazos.isEmpty()) {
                return true;
            }
            for (int h = 0; h < event.getHistorySize(); h++) {
                agregarPunto(event.getHistoricalX(h), event.getHistoricalY(h),
                        event.getHistoricalPressure(h), event.getHistoricalEventTime(h));
            }
        }
        agregarPunto(event.getX(), event.getY(), event.getPressure(), event.getEventTime());
        invalidate();
        return true;
    }

    private void agregarPunto(float x, float y, float presion, long tiempo) {
        trazos.get(trazos.size() - 1).add(new float[]{x, y, presion, tiempo - inicio});
        path.lineTo(x, y);
    }

    /**
     * Devuelve el nuevo estado biométrico: los trazos en un sobre cifrado para la instancia, o null
     * si no hay firma. El estado recibido del servidor solo se abre con su instancia: si no
     * corresponde, lanza.
     */
    public byte[] getSignature(String instance, byte[] state) throws Exception {
        if (trazos.isEmpty()) {
            return null;
        }
        if (state != null) {
            new EnvelopeBuilder(this, instance, state);
        }
        EnvelopeBuilder sobre = new EnvelopeBuilder(this, codificarTrazos());
        return EnvelopeBuilder.buildDocument(sobre, instance, 0, 0, "", instance, new byte[0], null);
    }

    /** Por trazo: número de puntos y, por punto, x, y, presión y milisegundos. */
    private byte[] codificarTrazos() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (ArrayList<float[]> trazo : trazos) {
            out.writeInt(trazo.size());
            for (float[] punto : trazo) {
                out.writeFloat(punto[0]);
                out.writeFloat(punto[1]);
                out.writeFloat(punto[2]);
                out.writeInt((int) punto[3]);
            }
        }
        return bytes.toByteArray();
    }
}
