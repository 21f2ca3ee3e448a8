/*
 * Adapts the inherited e-commerce behaviour for this app: hectogram prices and quantities are
 * shown per kilogram, near-zero prices mark goods as unavailable and not purchasable, price ranges
 * come from the stocks, login is required, and delivery options are gated on the subscriber's
 * purchase group. applyResources must run before the formatting methods, because they use the
 * strings it stores in fields. Text built by buildQtaSpinnerItem is read back by
 * parseQtaSpinnerItem, so the two formats must stay in step.
 */
package com.fennera.app.vertical;

import android.content.res.Resources;

import com.fennera.app.R;
import com.pelsavik.android.DoubleUtils;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.helper.CardHolderItem;
import com.pelsavik.optimum.android.helper.ecommerce.DeliveryOption;
import com.pelsavik.optimum.android.helper.ecommerce.Order;
import com.pelsavik.optimum.android.helper.ecommerce.Stock;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import java.util.HashMap;

public class EcommerceManager extends com.pelsavik.optimum.android.vertical.EcommerceManager {

    private String priceFormatPerUnitSales;
    private String availabilityFormat;
    private String currentlyUnavailable;

    private HashMap<String, HashMap<Integer, Float>> listini;

    @Override
    public void applyResources(Resources res) {
        super.applyResources(res);

        priceFormatPerUnitSales = res.getString(R.string.ecommerce_price_format_per_unit_sales);
        availabilityFormat = res.getString(R.string.ecommerce_availability_format_in_kg);
        currentlyUnavailable = res.getString(R.string.currently_unavailable);
    }

    @Override
    public String formatPrice(Float price, String salesUnit) {
        // DoubleUtils scales by 20 at precision 2 and truncates, so any price whose magnitude is
        // below about 0.05 shows as unavailable, whatever the unit.
        if (DoubleUtils.isZeroByPrecision(price, 2)) {
            return currentlyUnavailable;
        }

        // Only "hg" and "kg" are handled here; null or any other unit uses the superclass format.
        if (salesUnit == null || (!salesUnit.equals("hg") && !salesUnit.equals("kg"))) {
            return super.formatPrice(price, salesUnit);
        }
        if (salesUnit.equals("hg")) {
            // A per-hectogram price is shown per kilogram, so 1.2 per hg becomes 12.0 per kg.
            price = price * 10;
            salesUnit = "kg";
        }
        return String.format(
                priceFormatPerUnitSales,
                convertPrice(price),
                salesUnit);
    }

    @Override
    public String formatAvailability(Integer avail, String salesUnit) {
        // salesUnit must not be null here, unlike in formatPrice. For "hg" the count is in tenths
        // of a kilogram, so 25 shows as 2.5, and zero or less shows the unavailable text.
        if (salesUnit.equals("hg")) {
            Float qtaDecimal = avail / 10.0f;
            translateUnitSales(avail, "kg");
            return avail > 0 ? String.format(availabilityFormat, qtaDecimal) : currentlyUnavailable;
        } else {
            return super.formatAvailability(avail, salesUnit);
        }
    }

    @Override
    public String buildQtaSpinnerItem(int qta, String salesUnit) {
        String qtaText;
        // 15 becomes "1.5 kg", with the default locale's decimal separator (a comma in Italian),
        // which parseQtaSpinnerItem undoes.
        if (salesUnit.equals("hg")) {
            Float qtaD = (float) qta / 10;
            qtaText = String.format("%1$.1f %2$s", qtaD, "kg");
        } else {
            qtaText = super.buildQtaSpinnerItem(qta, salesUnit);
        }
        return qtaText;
    }

    @Override
    public Integer parseQtaSpinnerItem(String item, String salesUnit) {
        // Reads the number before the space in the text built above, e.g. "1,5 kg" → 1.5 → 15.
        if (salesUnit.equals("hg")) {
            // Float.valueOf needs a dot, hence the swap; text without a space throws
            // StringIndexOutOfBoundsException.
            Float qta = Float.valueOf(item.substring(0, item.indexOf(' ')).replace(",", "."));
            return (int) (qta * 10);
        } else {
            return super.parseQtaSpinnerItem(item, salesUnit);
        }
    }

    @Override
    public String buildCartButtonBadgeValue() {
        // The badge is the cart's item count for the current subscriber.
        int itemsCount = OptimumApplication.getInstance().getCart().getItemCount(OptimumApplication.getInstance().getSubscriber());
        return String.valueOf(itemsCount);
    }

    @Override
    public Integer getPageSize() {
        return 50;
    }

    @Override
    public boolean isPurchasable(Stock stock) {
        // A stock whose price counts as zero is rejected before the superclass rules run.
        if (DoubleUtils.isZeroByPrecision(stock.getCalculatedPrice(), 2)) return false;
        return super.isPurchasable(stock);
    }

    @Override
    public <T extends CardHolderItem> Float readMinPrice(T obj) {
        Float minPrice = null;
        // The first stock seeds the minimum; with no stocks the superclass value is returned.
        for (Stock stock : obj.getStocks()) {
            if (minPrice == null || (stock.getCalculatedPrice() < minPrice)) {
                minPrice = stock.getCalculatedPrice();
            }
        }
        return minPrice != null ? minPrice : super.readMinPrice(obj);
    }

    @Override
    public <T extends CardHolderItem> Float readMaxPrice(T obj) {
        Float maxPrice = null;
        for (Stock stock : obj.getStocks()) {
            if (maxPrice == null || (stock.getCalculatedPrice() > maxPrice)) {
                maxPrice = stock.getCalculatedPrice();
            }
        }
        // Mirrors readMinPrice, keeping the highest price instead.
        return maxPrice != null ? maxPrice : super.readMaxPrice(obj);
    }

    @Override
    public boolean needLogin() {
        return true;
    }

    @Override
    public boolean isOrderReadyToGo(Order order) {
        // A null order is left to the superclass; otherwise readiness depends only on its delivery
        // option.
        if (order == null) return super.isOrderReadyToGo(order);

        //Verifico la data (e se il gruppo è della data)
        DeliveryOption option = order.getDeliveryOption();
        return this.isDeliveryOptionAvailable(option);
    }

    @Override
    public boolean isDeliveryOptionAvailable(DeliveryOption deliveryOption) {
        if (deliveryOption == null) return false;

        OptimumApplication app = OptimumApplication.getInstance();
        if (app == null) return false;

        //Leggo il gruppo di acquisto
        Subscriber subscriber = app.getSubscriber();
        // The group is read only for a logged-in subscriber; a missing value counts as empty.
        String gruppoAcquisto = "";
        if (subscriber != null && subscriber.isLogged()) {
            gruppoAcquisto = subscriber.readStringInfoValue("gruppodiacquisto");
            if (gruppoAcquisto == null) gruppoAcquisto = "";
        }

        // Without a group, options whose JSON sets availableJustForMatchingCode above 0 are
        // refused and others allowed; with a group, the option name must match exactly, so group
        // "B" accepts only an option named "B".
        if (gruppoAcquisto.isEmpty()) {
            int availableJustForMatchingCode = deliveryOption.getJson().optInt("availableJustForMatchingCode", 0);
            if (availableJustForMatchingCode > 0) {
                //il gruppo dev'essere uguale
                return false;
            }
            //altrimenti, lo lascio passare
            return true;
        } else {
            //Il giorno di acquisto deve essere uguale a quello a cui sono affiliato
            return gruppoAcquisto.equals(deliveryOption.getName());
        }
    }

}
