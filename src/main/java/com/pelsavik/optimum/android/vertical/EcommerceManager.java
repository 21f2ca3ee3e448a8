/*
 * Turns raw numeric amounts into display strings using format patterns from Android resources, and
 * answers display and checkout-policy questions with fixed defaults. applyResources must run
 * before any formatting call, because the resource handle and every pattern stay null until then.
 * The constructor only calls the empty initialize hook. Amounts are divided by 100 in convertPrice
 * before formatting. Most policy methods return constants, so overriding them in a subclass is how
 * behavior changes.
 */
package com.pelsavik.optimum.android.vertical;

import android.content.res.Resources;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.CardHolderItem;
import com.pelsavik.optimum.android.helper.ecommerce.DeliveryOption;
import com.pelsavik.optimum.android.helper.ecommerce.Order;
import com.pelsavik.optimum.android.helper.ecommerce.Stock;

import java.text.MessageFormat;

public class EcommerceManager {

    private Resources res;
    private String priceFormat;
    private String calculatedPriceFormat;
    private String deliveryFormat;
    private String deliveryOptionFormat;
    private String sellerFormat;
    private String availabilityFormat;
    private String orderTotalFormat;
    private Integer maxQtaForAlwaysAvailableStock;

    public EcommerceManager()
    {
        initialize();
    }

    protected void initialize(){

    }

    /**
     * Must be called before any format method or translateUnitSales, since String.format or
     * MessageFormat.format with a null pattern throws NullPointerException.
     */
    public void applyResources(Resources res){
        this.res=res;
        priceFormat=res.getString(R.string.ecommerce_price_format);
        calculatedPriceFormat=res.getString(R.string.ecommerce_calculated_price_format);
        deliveryFormat=res.getString(R.string.ecommerce_delivery_format);
        deliveryOptionFormat=res.getString(R.string.ecommerce_delivery_option_format);
        sellerFormat=res.getString(R.string.ecommerce_seller_format);
        availabilityFormat=res.getString(R.string.ecommerce_availability_format);
        orderTotalFormat=res.getString(R.string.order_total_format);
        maxQtaForAlwaysAvailableStock=res.getInteger(R.integer.max_qta_for_alwaysavailable_stock);
    }

    /**
     * Divides by 100, so 1250f becomes 12.5f; a null price throws on unboxing.
     */
    public Float convertPrice(Float price) {
        return price / 100;
    }

    public String formatPrice(Float price) {
        return String.format(priceFormat, convertPrice(price));
    }

    /**
     * The second price is ignored; the result matches formatPrice(price).
     */
    public String formatPrice(Float price,Float secondPrice) {
        return formatPrice(price);
    }

    public String formatPrice(Float price,String unitSales) {
        return formatPrice(price);
    }

    /**
     * Only secondPrice is formatted, with the calculated-price pattern; price is ignored.
     */
    public String formatSecondPrice(Float secondPrice,Float price){
        return String.format(calculatedPriceFormat, convertPrice(secondPrice));
    }

    /**
     * Returns an empty string whatever the amount.
     */
    public String formatDelivery(Float deliveryAmount){
        return "";
    }

    /**
     * Uses MessageFormat, so this resource needs {0}-style placeholders, unlike the String.format
     * patterns used by the other price methods.
     */
    public String formatDeliveryOption(Float deliveryAmount){
        return MessageFormat.format(deliveryOptionFormat, convertPrice(deliveryAmount));
    }

    public String formatSeller(String title){
        return String.format(sellerFormat,title);
    }

    /**
     * For "pz", "kg" or "hg", availability picks the plural form and is also passed as its format
     * argument; any other unit is returned unchanged. A null unitSales throws NullPointerException
     * in the switch.
     */
    protected String translateUnitSales(Integer availability,String unitSales){
        String trUnitSales;
        switch (unitSales){
            case("pz"):
                trUnitSales=res.getQuantityString(R.plurals.ecommerce_unit_sales_pz, availability, availability);
                break;
            case("kg"):
                trUnitSales=res.getQuantityString(R.plurals.ecommerce_unit_sales_kg, availability,availability);
                break;
            case("hg"):
                trUnitSales=res.getQuantityString(R.plurals.ecommerce_unit_sales_hg, availability,availability);
                break;
            default:
                trUnitSales=unitSales;
                break;
        }
        return trUnitSales;
    }

    /**
     * For example, 3 with "kg" yields the kg plural text for 3, placed with the count into the
     * availability pattern. MessageFormat groups large numbers by locale, for example 1000 as
     * "1,000".
     */
    public String formatAvailability(Integer availability,String unitSales){
        String trUnitSales=translateUnitSales(availability, unitSales);
        return MessageFormat.format(availabilityFormat, availability, trUnitSales);
    }

    public boolean strikePrice(){
        return true;
    }

    public boolean showPrice(){
        return true;
    }

    public Integer getPageSize(){
        return 20;
    }

    /**
     * The price is formatted first and then inserted as a string, so total 1999 becomes the price
     * text for 19.99 inside the order-total pattern.
     */
    public String formatTotalOrder(Float total){
        return String.format(orderTotalFormat, formatPrice(total));
    }

    public String buildQtaSpinnerItem(int qta, String salesUnit){
        return Integer.valueOf(qta).toString();
    }

    /**
     * The unit is ignored; non-numeric text throws NumberFormatException.
     */
    public Integer parseQtaSpinnerItem(String spinnerItem, String salesUnit){
        return Integer.valueOf(spinnerItem);
    }

    /**
     * RITIRO skips both text checks; any other method needs non-empty shipping and billing texts.
     * SPEDIZIONE_INTERNAZIONALE also needs a non-null delivery price that is not negative, so 0
     * passes and -1 fails.
     */
    public boolean isOrderReadyToConfirm(Order order){
        return
                ((DeliveryOption.Method.RITIRO==order.getDeliveryMethod() || !order.getTextSpedizione().isEmpty()) &&
                (DeliveryOption.Method.RITIRO==order.getDeliveryMethod() || !order.getTextFatturazione().isEmpty())) &&
                        ((DeliveryOption.Method.SPEDIZIONE_INTERNAZIONALE==order.getDeliveryMethod())? order.getDeliveryPrice()!=null && !(order.getDeliveryPrice()<0) :true);
    }

    public Integer getMaxQtaForAlwaysAvailableStock(){
        return maxQtaForAlwaysAvailableStock;
    }

    public String buildCartButtonBadgeValue(){
        // Reads the cart quantity total for the current subscriber from the application singleton,
        // so an empty total gives "0".
        int grandTotal =  OptimumApplication.getInstance().getCart().getQtaGrandTotal(OptimumApplication.getInstance().getSubscriber());
        return String.valueOf(grandTotal);
    }

    public boolean isPurchasable(Stock stock){
        return true;
    }

    /**
     * A null stock yields 0 whatever the price; otherwise the price passes through.
     */
    public Float getStockPrice(Stock stock,Float price){
        return (stock!=null)? price : Float.valueOf(0f);
    }

    public <T extends CardHolderItem> Float getStockCalculatedPrice(Stock stock,Float calculatedPrice){
        return (stock!=null)? calculatedPrice : Float.valueOf(0f);
    }

    /**
     * The data argument must not be null, because getMinPrice is called on it directly.
     */
    public <T extends CardHolderItem> Float readMinPrice(T data){
        return data.getMinPrice();
    }

    public <T extends CardHolderItem> Float readMaxPrice(T data){
        return data.getMaxPrice();
    }

    /**
     * Any non-null order counts as ready.
     */
    public boolean isOrderReadyToGo(Order order){
        return order!=null;
    };

    public boolean isDeliveryOptionAvailable(DeliveryOption option){
        return true;
    }

    public boolean needLogin(){
        return false;
    }

    public boolean strikeStockPrice(){
        return true;
    }

    public boolean showStrikeStockPrice(){
        return true;
    }

    public boolean hideButtonsOnZeroQuantity(){
        return false;
    }

    public boolean usesSortedFeatureValues(String attributeId){
        return false;
    }

    public boolean orderNeedsTelephone(){
        return false;
    }

    public boolean orderNeedsCodiceFiscale(){
        return false;
    }

}
