/*
 * Supplies what a card shows: title, subtitle, cover image, highlight flag, prices, a unit-of-sale
 * label and stocks whose calculated prices can widen the displayed range.
 */
package com.pelsavik.optimum.android.helper;

import com.pelsavik.optimum.android.helper.ecommerce.Stock;
import com.pelsavik.optimum.android.helper.images.ImageHolder;

import java.util.ArrayList;

public interface CardHolderItem {
    String getCardTitle();

    String getCardSubtitle();

    ImageHolder getCover();

    Float getPrice();
    Float getMinPrice();
    Float getMaxPrice();
    Float getSecondPrice();
    String getUnitSales();
    ArrayList<Stock> getStocks();
    boolean isInEvidenza();
}
