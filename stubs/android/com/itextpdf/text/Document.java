// Stand-in for iText 5's Document, because iText is AGPL and not used here: it is an OpenPDF
// com.lowagie.text.Document (A4, 36 pt margins), so the PDF is really written by OpenPDF; adding an
// iText stand-in Image hands on its OpenPDF image.
package com.itextpdf.text;

public class Document extends com.lowagie.text.Document {

    public Document() {
        super();
    }

    /**
     * Adds the picture at the current place on the page.
     */
    public boolean add(Image image) throws DocumentException {
        try {
            return super.add(image.getOpenPdfImage());
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }
}
