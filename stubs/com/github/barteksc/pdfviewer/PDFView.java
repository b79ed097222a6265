/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (barteksc android-pdf-viewer isn't served): a
 * scrolling column of a PDF's pages, drawn by the framework's android.graphics.pdf.PdfRenderer. The
 * PDF comes from the app's assets; it is copied to the cache folder first, as PdfRenderer needs a file.
 * Pages are drawn when the view has a size, and again whenever it changes. A PDF that can't be opened
 * or drawn is logged and leaves the view empty.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDFView extends ScrollView {
    private static final String TAG = "PDFView";

    private final LinearLayout pages;
    private File file;
    private int spacingPx;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public class Configurator {
        private final String assetName;
        private int spacing;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        /** Space between pages, in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        /** Pages always fit the view both ways: BOTH is the only policy here. */
        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        public void load() {
            PDFView.this.load(assetName, spacing);
        }
    }

    private void load(String assetName, int spacing) {
        spacingPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, getResources().getDisplayMetrics()));
        file = new File(getContext().getCacheDir(), assetName);
        try (InputStream in = getContext().getAssets().open(assetName); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        } catch (IOException e) {
            Log.e(TAG, "Can't open asset " + assetName, e);
            file = null;
        }
        showPages(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drawn after this layout pass, as views can't be added during it.
        post(() -> showPages(w, h));
    }

    /** Each page is scaled to fit the whole view (FitPolicy.BOTH) and centred across it. */
    private void showPages(int width, int height) {
        if (file == null || width == 0 || height == 0) return;
        pages.removeAllViews();
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    float scale = Math.min((float) width / page.getWidth(), (float) height / page.getHeight());
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                            Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(getContext());
                    image.setImageBitmap(bitmap);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    params.topMargin = i == 0 ? 0 : spacingPx;
                    pages.addView(image, params);
                }
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            // Also where the host has no working PdfRenderer (under Robolectric it has no shadow).
            Log.e(TAG, "Can't draw PDF " + file, e);
        }
    }
}
