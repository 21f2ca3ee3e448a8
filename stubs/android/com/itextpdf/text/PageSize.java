// Stand-in for iText 5's PageSize, because iText is AGPL and not used here: the sizes are
// OpenPDF's (com.lowagie.text.PageSize), in points.
package com.itextpdf.text;

import com.lowagie.text.Rectangle;

public final class PageSize {

    public static final Rectangle A4 = com.lowagie.text.PageSize.A4;

    private PageSize() {
    }
}
