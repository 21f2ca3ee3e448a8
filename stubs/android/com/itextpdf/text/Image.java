// Stand-in for iText 5's Image, because iText is AGPL and not used here: it hands on to OpenPDF's
// com.lowagie.text.Image, which reads the picture and places it in the PDF.
package com.itextpdf.text;

import java.io.IOException;

public class Image {

    public static final int ALIGN_CENTER = com.lowagie.text.Image.MIDDLE;

    private final com.lowagie.text.Image image;

    private Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    /**
     * Reads a picture (PNG, JPEG, GIF, BMP, TIFF...) from a file path or URL.
     */
    public static Image getInstance(String filename) throws DocumentException, IOException {
        try {
            return new Image(com.lowagie.text.Image.getInstance(filename));
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    /**
     * Scales the picture to fit the box, keeping its aspect ratio.
     */
    public void scaleToFit(float fitWidth, float fitHeight) {
        image.scaleToFit(fitWidth, fitHeight);
    }

    public void setAlignment(int alignment) {
        image.setAlignment(alignment);
    }

    com.lowagie.text.Image getOpenPdfImage() {
        return image;
    }
}
