package com.itextpdf.text;

/**
 * Stands in for the exception class of the same name in iText (com.itextpdf:itextg), which is not
 * used here: FrmPreviewNoteView catches it around utils.PdfItextUtil, which writes its PDFs itself
 * and throws this when a page's content cannot be built.
 */
public class DocumentException extends Exception {
    public DocumentException(String message) {
        super(message);
    }
}
