/*
 * Stand-in for Android's PDF renderer: a Robolectric shadow of android.graphics.pdf.PdfProcessor,
 * the class that PdfRenderer hands every call to and whose native part does not run under
 * Robolectric. It keeps only the members that PdfRenderer calls on the app's path and hands the
 * work on to Apache PDFBox: it loads the document from the ParcelFileDescriptor, gives the page
 * count and each page's size in points, and draws the requested page into the app's Bitmap at the
 * bitmap's size. src/test/resources/robolectric.properties registers it.
 */
package it.fentevel.app.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PdfProcessor.class, minSdk = Build.VERSION_CODES.VANILLA_ICE_CREAM, isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private PDDocument document;

    /** Reads the whole file through the descriptor, which stays open for PdfRenderer to close. */
    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getNumPages() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected int getPageWidth(int index) {
        return Math.round(box(index).getWidth());
    }

    @Implementation
    protected int getPageHeight(int index) {
        return Math.round(box(index).getHeight());
    }

    @Implementation
    protected void retainPage(int index) {}

    @Implementation
    protected void releasePage(int index) {}

    /** Draws the whole page over white, scaled to the bitmap's width and height. */
    @Implementation
    protected void renderPage(int index, Bitmap output, Rect clip, Matrix transform, RenderParams params,
                              boolean renderFormContent) throws IOException {
        int width = output.getWidth(), height = output.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        new PDFRenderer(document).renderPageToGraphics(index, graphics,
                width / box(index).getWidth(), height / box(index).getHeight());
        graphics.dispose();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void ensurePdfDestroyed() throws IOException {
        if (document != null) document.close();
        document = null;
    }

    private PDRectangle box(int index) {
        return document.getPage(index).getCropBox();
    }
}
