package com.lanlefen.usbfusion.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.itextpdf.text.DocumentException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes a PDF 1.4 file of images, one image per page, each stored as a JPEG. Pages are written
 * as they are added; close() writes the page tree and the cross-reference table that complete the
 * file.
 */
public class PdfItextUtil {
    private static final int JPEG_QUALITY = 90;
    private final FileOutputStream mOutputStream;
    /**
     * Byte offset of each object, object n at index n - 1. Objects 1 and 2 are the catalog and the
     * page tree, written last.
     */
    private final List<Long> mOffsets = new ArrayList<>();
    private final List<Integer> mPageObjects = new ArrayList<>();
    private long mPosition = 0;

    public PdfItextUtil(String pdfPath) throws IOException {
        mOutputStream = new FileOutputStream(pdfPath);
        mOffsets.add(0L);
        mOffsets.add(0L);
        write("%PDF-1.4\n");
    }

    /**
     * Adds a page of width x height points holding the image scaled to fit, centred on the page.
     * An image file that cannot be decoded throws DocumentException and adds no page.
     */
    public void addImageToPdfCenterH(String imagePath, int width, int height) throws IOException, DocumentException {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            throw new DocumentException("cannot decode image " + imagePath);
        }
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        bitmap.recycle();

        float scale = Math.min(width / (float) imageWidth, height / (float) imageHeight);
        float drawWidth = imageWidth * scale;
        float drawHeight = imageHeight * scale;
        String content = String.format(Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /Im0 Do Q\n",
                drawWidth, drawHeight, (width - drawWidth) / 2f, (height - drawHeight) / 2f);

        int image = beginObject();
        write(String.format(Locale.US, "<< /Type /XObject /Subtype /Image /Width %d /Height %d"
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length %d >>\nstream\n",
                imageWidth, imageHeight, jpeg.size()));
        write(jpeg.toByteArray());
        write("\nendstream\nendobj\n");

        int contents = beginObject();
        write(String.format(Locale.US, "<< /Length %d >>\nstream\n%sendstream\nendobj\n",
                content.getBytes(StandardCharsets.US_ASCII).length, content));

        int page = beginObject();
        write(String.format(Locale.US, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d]"
                + " /Resources << /XObject << /Im0 %d 0 R >> >> /Contents %d 0 R >>\nendobj\n",
                width, height, image, contents));
        mPageObjects.add(page);
    }

    /**
     * Completes and closes the file. A write error is logged, since close() runs in the callers'
     * finally blocks.
     */
    public void close() {
        try {
            StringBuilder kids = new StringBuilder();
            for (int page : mPageObjects) {
                kids.append(page).append(" 0 R ");
            }
            mOffsets.set(1, mPosition);
            write(String.format(Locale.US, "2 0 obj\n<< /Type /Pages /Kids [%s] /Count %d >>\nendobj\n",
                    kids.toString().trim(), mPageObjects.size()));
            mOffsets.set(0, mPosition);
            write("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");

            long xref = mPosition;
            StringBuilder table = new StringBuilder();
            table.append("xref\n0 ").append(mOffsets.size() + 1).append("\n0000000000 65535 f \n");
            for (long offset : mOffsets) {
                table.append(String.format(Locale.US, "%010d 00000 n \n", offset));
            }
            table.append(String.format(Locale.US, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n",
                    mOffsets.size() + 1, xref));
            write(table.toString());
        } catch (IOException e) {
            Log.e("PdfItextUtil", "close write failed " + e.getMessage());
        } finally {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                Log.e("PdfItextUtil", "close stream failed " + e.getMessage());
            }
        }
    }

    /**
     * Records the offset of a new object, writes its header and returns its number.
     */
    private int beginObject() throws IOException {
        mOffsets.add(mPosition);
        int number = mOffsets.size();
        write(number + " 0 obj\n");
        return number;
    }

    private void write(String text) throws IOException {
        write(text.getBytes(StandardCharsets.US_ASCII));
    }

    private void write(byte[] bytes) throws IOException {
        mOutputStream.write(bytes);
        mPosition += bytes.length;
    }
}
