/*
 * Turns a text into a CODE 128 barcode image in three hops: the UI thread reads the pending
 * content, a pool thread encodes and paints it, and the UI thread delivers the Bitmap. Callers set
 * the content and the listener, then call execute. Both are plain fields shared between these
 * hops.
 */
package com.zensarel.utility;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

/**
 * Draws a CODE 128 barcode Bitmap off the UI thread and hands it to the ResultListener on the UI
 * thread. The listener gets null when there is no content to draw.
 */
public class CodeGenerator {

    /**
     * The size asked of the encoder; the drawn size is read back from the matrix, not taken from
     * these.
     */
    private static final int WIDTH = 600;
    private static final int HEIGHT = 200;

    public interface ResultListener {
        void onResult(Bitmap bitmap);
    }

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private String content;
    /**
     * Read only when the result is posted, so a listener set any time before then still receives
     * it.
     */
    private ResultListener resultListener;

    public void generateBarFor(String content) {
        this.content = content;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * The content is read on the UI thread's next turn, not at once, so a generateBarFor that
     * follows execute() in the same UI-thread call (UseVacuumTime) is still used.
     */
    public void execute() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Captured here, so a later generateBarFor cannot change the text of a run already
                // started.
                final String text = content;
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = draw(text);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (resultListener != null) {
                                    resultListener.onResult(bitmap);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private static Bitmap draw(String text) {
        if (text == null || text.equals("")) {
            return null;
        }
        try {
            BitMatrix matrix = new Code128Writer().encode(text, BarcodeFormat.CODE_128, WIDTH, HEIGHT);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Row-major: pixel (x, y) sits at y * width + x, so a 600 by 200 matrix fills 120000
            // entries.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e("DRB", "barcode not drawn: " + e.toString());
            return null;
        }
    }
}
