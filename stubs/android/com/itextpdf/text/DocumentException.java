// Stand-in for iText 5's DocumentException, because iText is AGPL and not used here: the PDF work
// is handed on to OpenPDF (com.lowagie.text), whose own failures arrive wrapped in this exception.
package com.itextpdf.text;

public class DocumentException extends Exception {

    public DocumentException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
