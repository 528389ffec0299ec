package com.lanlefen.usbfusion.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import com.itextpdf.text.DocumentException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a PDF of images, one image per page, with Android's PdfDocument. The file is written
 * when close() is called.
 */
public class PdfItextUtil {
    private final FileOutputStream mOutputStream;
    private final PdfDocument mDocument = new PdfDocument();
    private int mPageCount = 0;

    public PdfItextUtil(String pdfPath) throws FileNotFoundException {
        mOutputStream = new FileOutputStream(pdfPath);
    }

    /**
     * Adds a page of width x height points holding the image scaled to fit, centred on the page.
     * An image file that cannot be decoded throws DocumentException and adds no page.
     */
    public void addImageToPdfCenterH(String imagePath, int width, int height) throws DocumentException {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            throw new DocumentException("cannot decode image " + imagePath);
        }
        mPageCount++;
        PdfDocument.Page page = mDocument.startPage(new PdfDocument.PageInfo.Builder(width, height, mPageCount).create());
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        float drawWidth = bitmap.getWidth() * scale;
        float drawHeight = bitmap.getHeight() * scale;
        float left = (width - drawWidth) / 2f;
        float top = (height - drawHeight) / 2f;
        Canvas canvas = page.getCanvas();
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + drawWidth, top + drawHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        mDocument.finishPage(page);
        bitmap.recycle();
    }

    /**
     * Writes the document and closes the file. A write error is logged, since close() runs in the
     * callers' finally blocks.
     */
    public void close() {
        try {
            mDocument.writeTo(mOutputStream);
        } catch (IOException e) {
            Log.e("PdfItextUtil", "close writeTo failed " + e.getMessage());
        } finally {
            mDocument.close();
            try {
                mOutputStream.close();
            } catch (IOException e) {
                Log.e("PdfItextUtil", "close stream failed " + e.getMessage());
            }
        }
    }
}
