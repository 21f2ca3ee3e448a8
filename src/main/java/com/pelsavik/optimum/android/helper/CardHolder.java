/*
 * Fills one recycled card view from a CardHolderItem. The constructor finds each child view
 * through the id table from getViewLayoutMapping. applyItem then writes the title, a plain-text
 * subtitle, the cover image, the highlight badge and a price block. The price block depends on the
 * app's EcommerceManager: whether prices are shown, whether the list price is struck through, and
 * the min/max range it reports, which the item's stock prices can widen. Because holders are
 * reused, the branches clear text and hide views they leave unused.
 */
package com.pelsavik.optimum.android.helper;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelsavik.android.DoubleUtils;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.ecommerce.Stock;
import com.pelsavik.optimum.android.helper.images.ImageHolder;
import com.pelsavik.optimum.android.vertical.EcommerceManager;

import java.util.HashMap;

public class CardHolder<T extends CardHolderItem> extends RecyclerView.ViewHolder {
    protected NetworkImageView imageView;
    protected TextView captionTextView;
    protected TextView subCaptionTextView;
    protected View cardView;
    protected TextView priceTextView;
    protected TextView secondPriceTextView;
    protected View fromPriceLabel;
    protected View priceContainerView;
    protected View labelContainerView;
    protected View inEvidenzaContainerView;
    private T item;
    /**
     * Name-to-resource-id table for the child views, filled by getViewLayoutMapping.
     */
    private HashMap<String, Integer> viewLayoutMapping = new HashMap<>();
    private EcommerceManager ecommerceManager;

    public CardHolder(View itemView) {
        super(itemView);
        this.ecommerceManager = OptimumApplication.getInstance().getEcommerceManager();
        // getViewLayoutMapping is protected and runs here from the constructor, so a subclass
        // override runs before that subclass's own field initializers.
        HashMap<String, Integer> viewIds = this.getViewLayoutMapping();
        this.imageView = (NetworkImageView) this.itemView.findViewById(viewIds.get("imageView"));
        this.captionTextView = (TextView) this.itemView.findViewById(viewIds.get("captionTextView"));
        this.subCaptionTextView = (TextView) this.itemView.findViewById(viewIds.get("subCaptionTextView"));
        this.cardView = this.itemView.findViewById(viewIds.get("cardView"));
        this.priceTextView = (TextView) this.itemView.findViewById(viewIds.get("priceTextView"));
        this.secondPriceTextView = (TextView) this.itemView.findViewById(viewIds.get("secondPriceTextView"));
        this.fromPriceLabel = this.itemView.findViewById(viewIds.get("fromPriceLabel"));
        this.priceContainerView = this.itemView.findViewById(viewIds.get("priceContainerView"));
        this.labelContainerView = this.itemView.findViewById(viewIds.get("labelContainerView"));
        this.inEvidenzaContainerView = this.itemView.findViewById(viewIds.get("inEvidenzaContainerView"));
    }

    public T getItem() {
        return item;
    }

    /**
     * Adds the default card_* id only for keys not yet present, so ids placed in the table earlier
     * are kept and only the missing names get defaults.
     */
    protected HashMap<String, Integer> getViewLayoutMapping() {
        if (!this.viewLayoutMapping.containsKey("imageView")) {
            this.viewLayoutMapping.put("imageView", R.id.card_image);
        }
        if (!this.viewLayoutMapping.containsKey("captionTextView")) {
            this.viewLayoutMapping.put("captionTextView", R.id.card_caption);
        }
        if (!this.viewLayoutMapping.containsKey("subCaptionTextView")) {
            this.viewLayoutMapping.put("subCaptionTextView", R.id.card_subcaption);
        }
        if (!this.viewLayoutMapping.containsKey("cardView")) {
            this.viewLayoutMapping.put("cardView", R.id.card_view);
        }
        if (!this.viewLayoutMapping.containsKey("priceTextView")) {
            this.viewLayoutMapping.put("priceTextView", R.id.card_price);
        }
        if (!this.viewLayoutMapping.containsKey("secondPriceTextView")) {
            this.viewLayoutMapping.put("secondPriceTextView", R.id.card_calculated_price);
        }
        if (!this.viewLayoutMapping.containsKey("secondPriceTextView")) {
            this.viewLayoutMapping.put("secondPriceTextView", R.id.card_calculated_price);
        }
        if (!this.viewLayoutMapping.containsKey("fromPriceLabel")) {
            this.viewLayoutMapping.put("fromPriceLabel", R.id.card_from_price_label);
        }
        if (!this.viewLayoutMapping.containsKey("priceContainerView")) {
            this.viewLayoutMapping.put("priceContainerView", R.id.card_price_container);
        }
        if (!this.viewLayoutMapping.containsKey("labelContainerView")) {
            this.viewLayoutMapping.put("labelContainerView", R.id.card_label_container);
        }
        if (!this.viewLayoutMapping.containsKey("inEvidenzaContainerView")) {
            this.viewLayoutMapping.put("inEvidenzaContainerView", R.id.card_in_evidenza_container);
        }
        return viewLayoutMapping;
    }

    public void applyItem(T item) {
        this.item = item;
        this.captionTextView.setText(this.item.getCardTitle());
        String subtitle = this.item.getCardSubtitle();
        // Html.fromHtml drops markup, e.g. "<b>New</b> " shows as "New". A null or empty subtitle
        // collapses the line with GONE and clears old text left in a reused holder.
        if ((subtitle != null) && (!subtitle.isEmpty())) {
            this.subCaptionTextView.setText(Html.fromHtml(subtitle).toString().trim());
            this.subCaptionTextView.setVisibility(View.VISIBLE);
        } else {
            this.subCaptionTextView.setText("");
            this.subCaptionTextView.setVisibility(View.GONE);
        }
        ImageHolder cover = this.item.getCover();
        if (cover != null) {
            OptimumProxy proxy = OptimumApplication.getInstance().getOptimumProxy();
            this.imageView.setImageUrl(cover.getUrl("290X290Fcropped@2x.jpg"), proxy.getImageLoader());
        } else {
            this.imageView.setImageResource(R.drawable.image_loader);
        }

        if(this.item.isInEvidenza()) {
            this.inEvidenzaContainerView.setVisibility(View.VISIBLE);
        } else {
            this.inEvidenzaContainerView.setVisibility(View.GONE);
        }

        if (this.ecommerceManager.showPrice()) {
            Float price = this.item.getPrice();
            Float secondPrice = this.item.getSecondPrice();
            Float minPrice = this.ecommerceManager.readMinPrice(this.item);
            Float maxPrice = this.ecommerceManager.readMaxPrice(this.item);
            String unitSales = this.item.getUnitSales();
            // Stock calculated prices only widen a range the manager already reported; a null min
            // or max stays null. E.g. min 10 and max 10 with stocks at 8 and 12 give min 8 and max
            // 12.
            for(Stock stock : this.item.getStocks()) {
                if ((minPrice != null) && (stock.getCalculatedPrice() < minPrice)) {
                    minPrice = stock.getCalculatedPrice();
                }
                if ((maxPrice != null) && (stock.getCalculatedPrice() > maxPrice)) {
                    maxPrice = stock.getCalculatedPrice();
                }
            }

            // Single-price case: both ends of the range match the second price to two decimals,
            // e.g. min 9.99, max 9.99, second 9.99.
            if (DoubleUtils.areEqualsByPrecision(minPrice, secondPrice, 2) && DoubleUtils.areEqualsByPrecision(maxPrice, secondPrice, 2)) {
                if ((price != null) && (secondPrice != null)) {
                    this.fromPriceLabel.setVisibility(View.GONE);
                    // Float.equals compares exactly, unlike the two-decimal checks, so a list
                    // price equal to the second price is hidden and only a differing one is shown.
                    if ((price != null) && (!price.equals(secondPrice))) {
                        this.priceTextView.setText(ecommerceManager.formatPrice(price, unitSales));
                        this.priceTextView.setVisibility(View.VISIBLE);

                        if (this.ecommerceManager.strikePrice()) {
                            // OR sets and AND NOT clears the strike-through flag without touching
                            // other paint flags; clearing matters because a reused view may still
                            // carry it.
                            this.priceTextView.setPaintFlags(this.priceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } else {
                            this.priceTextView.setPaintFlags(this.priceTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        }

                    } else {
                        this.priceTextView.setVisibility(View.GONE);
                        this.priceTextView.setText("");
                    }

                    if (secondPrice != null) {
                        this.secondPriceTextView.setText(ecommerceManager.formatPrice(secondPrice, unitSales));
                        this.secondPriceTextView.setVisibility(View.VISIBLE);
                    } else {
                        this.secondPriceTextView.setVisibility(View.GONE);
                        this.secondPriceTextView.setText("");
                    }
                    this.priceContainerView.setVisibility(View.VISIBLE);
                } else {
                    // Without both a list price and a second price, the whole price block is
                    // hidden.
                    this.priceTextView.setVisibility(View.GONE);
                    this.priceTextView.setText("");
                    this.secondPriceTextView.setVisibility(View.GONE);
                    this.secondPriceTextView.setText("");
                    this.priceContainerView.setVisibility(View.GONE);
                }

            } else {
                // Range case: only the lowest price goes in the second price field, prefixed by
                // the from label when min and max differ, e.g. min 8 and max 12 show the label and
                // 8.
                this.priceTextView.setVisibility(View.GONE);
                this.priceTextView.setText("");
                if (DoubleUtils.areEqualsByPrecision(minPrice, maxPrice, 2)) {
                    this.fromPriceLabel.setVisibility(View.GONE);
                } else {
                    this.fromPriceLabel.setVisibility(View.VISIBLE);
                }
                if (minPrice != null) {
                    this.secondPriceTextView.setText(ecommerceManager.formatPrice(minPrice, unitSales));
                    this.secondPriceTextView.setVisibility(View.VISIBLE);
                } else {
                    // With no min price the field and label are hidden, though the container below
                    // stays visible.
                    this.secondPriceTextView.setVisibility(View.GONE);
                    this.secondPriceTextView.setText("");
                    this.fromPriceLabel.setVisibility(View.GONE);
                }
                this.priceContainerView.setVisibility(View.VISIBLE);
            }
        } else {
            // When the manager turns prices off, the whole price block is hidden.
            this.priceTextView.setVisibility(View.GONE);
            this.priceTextView.setText("");
            this.secondPriceTextView.setVisibility(View.GONE);
            this.secondPriceTextView.setText("");
            this.priceContainerView.setVisibility(View.GONE);
        }

    }
}
