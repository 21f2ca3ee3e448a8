/*
 * Keeps a shopping cart of orders grouped by subscriber id, with a null key for a user who is not
 * logged, and stores it and the known shops as JSON in two private app files. loadFromFile
 * rebuilds a cart from those files. addStock and removeStock edit the order of one shop, and they,
 * addShop and removeOrder rewrite both files through dump, which a semaphore serializes. When the
 * application's subscriber changes to a logged one, anonymous orders move to that subscriber's key
 * if it holds none. startUpdate sends the product ids in the cart to the server in the background,
 * and checkStocks reconciles quantities, prices and shop grouping with the reply, reporting which
 * subscribers changed.
 */
package com.pelsavik.optimum.android.helper.ecommerce;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelsavik.android.Callback;
import com.pelsavik.android.DoubleUtils;
import com.pelsavik.android.Observable;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;
import com.pelsavik.optimum.android.vertical.EcommerceManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listeners are called synchronously on the thread that makes the change, once per registered
 * listener.
 */
public class Cart extends Observable<Cart.Listener> {

    public interface Listener {
        void onOrderRemoved(Order order, Cart cart);
        void onOrderAdded(Integer subscriberId, Order order, Cart cart);
        void onStockRemoved(Integer shopId, Stock stock, Cart cart);
        void onStockAdded(Integer shopId, Stock stock, Integer qta, Cart cart);
        void onCheckoutStarted(Order order, Cart cart);
        void onCartChanged(Cart cart, HashMap<Integer, Boolean> updates); // updates tells the user updated subscribers
    }

    public static class ConnectionRequiredError extends Exception {
    }

    public static class LoginRequiredError extends Exception {
    }

    /**
     * Names of the app-private files opened through openFileInput and openFileOutput: the cart
     * file holds a JSON object of order arrays keyed by subscriber id, the shops file a JSON array
     * of shops.
     */
    private static String FILENAME_CART = "cart";
    private static String FILENAME_SHOPS = "shops";
    /**
     * Set by checkStocks from each server reply, possibly to null; while non-null, addStock and
     * removeStock file every item under this shop's id instead of the stock's own shop.
     */
    private Shop shopMaster = null;
    /**
     * Only the latest update task is kept, so startUpdate can cancel one still pending.
     */
    private AsyncTask<Void, Void, Void> updateECommerceTask;
    private OptimumApplication.SubscriberChangeListener subscriberChangeListener;
    /**
     * Fair single-permit semaphore, so only one dump writes the two files at a time and waiting
     * callers proceed in arrival order.
     */
    private Semaphore dumpLock = new Semaphore(1, true);
    // key = subscriber id, null if not logged
    private HashMap<Integer, ArrayList<Order>> _orders = new HashMap<>();
    /**
     * Known shops keyed by shop id; adding a shop with an existing id replaces the earlier one.
     */
    private HashMap<Integer, Shop> shops = new HashMap<>();

    /**
     * A missing file gives an empty cart; any other failure is logged and returns the cart with
     * whatever orders were parsed before it. Lines are joined without their line breaks before
     * parsing.
     */
    private static Cart readCartFile(Context context) {
        Cart cart = new Cart();
        FileInputStream fis = null;
        InputStreamReader inputReader = null;
        try {
            fis = context.openFileInput(FILENAME_CART);
            inputReader = new InputStreamReader(fis);
            BufferedReader reader = new BufferedReader(inputReader);
            StringBuilder sb = new StringBuilder();
            String read;

            while ((read = reader.readLine()) != null) {
                sb.append(read);
            }
            // The stream is closed here and again in finally, where errors, including a null
            // reader when opening failed, are swallowed.
            fis.close();
            String content = sb.toString();
            JSONObject json = new JSONObject(content);
            Iterator<String> iterSubscriber = json.keys();
            while (iterSubscriber.hasNext()) {
                String subscriberIdStr = iterSubscriber.next();
                JSONArray jOrders = json.optJSONArray(subscriberIdStr);
                if (jOrders != null) {
                    Integer subscriberId = null;
                    // dump writes the anonymous cart under the key "null", which maps back to the
                    // null key here; any other non-numeric key throws and stops reading the
                    // remaining keys.
                    if (!"null".equals(subscriberIdStr)) {
                        subscriberId = Integer.valueOf(subscriberIdStr);
                    }
                    for (int i = 0; i < jOrders.length(); ++i) {
                        JSONObject jOrder = jOrders.optJSONObject(i);
                        if (jOrder != null) {
                            Order order = new Order(jOrder);
                            cart.addOrder(subscriberId, order);
                        }
                    }
                }
            }
        } catch (FileNotFoundException fex) {
            // File do not exists, that's not fatal
        } catch (Exception ex) {
            Log.e(Cart.class.getSimpleName(), ex.getMessage(), ex);
        } finally {
            try {inputReader.close(); } catch(Exception e) {}
            try {fis.close(); } catch(Exception e) {}
        }
        return cart;
    }

    /**
     * Reads a JSON array of shops; entries for which Shop.create returns null are skipped, and a
     * missing file gives an empty list.
     */
    private static ArrayList<Shop> readShopsFile(Context context) {
        ArrayList<Shop> shops = new ArrayList<>();
        FileInputStream fis = null;
        InputStreamReader inputReader = null;
        try {
            fis = context.openFileInput(FILENAME_SHOPS);
            inputReader = new InputStreamReader(fis);
            BufferedReader reader = new BufferedReader(inputReader);
            StringBuilder sb = new StringBuilder();
            String read;
            while ((read = reader.readLine()) != null) {
                sb.append(read);
            }
            fis.close();
            String content = sb.toString();
            JSONArray jarr = new JSONArray(content);
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jshop = jarr.optJSONObject(i);
                Shop shop = Shop.create(jshop);
                if (shop != null)
                    shops.add(shop);
            }
        } catch (FileNotFoundException fex) {
            // File do not exists, that's not fatal
        } catch (Exception ex) {
            Log.e(Cart.class.getSimpleName(), ex.getMessage(), ex);
        } finally {
            try {inputReader.close(); } catch(Exception e) {}
            try {fis.close(); } catch(Exception e) {}
        }
        return shops;
    }

    /**
     * The cart is read first so that each addShop, which dumps, rewrites the cart file with the
     * orders just loaded rather than an empty map; with N shops both files are rewritten N times.
     */
    public static Cart loadFromFile(Context context) {
        Cart cart = readCartFile(context);
        ArrayList<Shop> shops = readShopsFile(context);
        for (Shop shop : shops) {
            cart.addShop(context, shop);
        }
        return cart;
    }

    /**
     * Each instance registers itself with the application singleton, so the application instance
     * must exist when a cart is built, and the listener keeps a reference to this cart.
     */
    public Cart() {
        final Cart cart = this;
        subscriberChangeListener = new OptimumApplication.SubscriberChangeListener() {
            @Override
            public void changed(Context context, Subscriber subscriber) {
                cart.subscriberChanged();
            }
        };
        OptimumApplication.getInstance().addSubscriberChangeListener(subscriberChangeListener);
    }

    /**
     * Locks only while handing out the map reference; reads and writes on the returned map happen
     * outside the lock.
     */
    private synchronized HashMap<Integer,ArrayList<Order>> _getOrders() {
        return _orders;
    }

    /**
     * Example: the anonymous key holds two orders and subscriber 42 none, so 42 receives both and
     * the anonymous list, emptied in place, stays under the null key. If 42 already had an order
     * nothing moves. The result is not dumped here.
     */
    private void subscriberChanged() {
        OptimumApplication application = OptimumApplication.getInstance();
        if (application != null) {
            Subscriber s = application.getSubscriber();
            if (s != null && s.isLogged()) {
                // getOrders returns the live stored list, so moveOrders empties the anonymous list
                // itself; when no anonymous list exists, it gets a fresh empty one and nothing
                // moves.
                ArrayList<Order> orders = getOrders(null); // orders made while not logged
                ArrayList<Order> orderSubscriber = getOrders(s);
                ArrayList<Order> moved = moveOrders(orders, orderSubscriber);
                // Put back because moveOrders may return a new list that the map does not yet
                // hold.
                _getOrders().put(readSubscriberId(s), moved);
            }
        }
    }

    /**
     * Moves only into an empty destination; otherwise both lists are left as they were. The copy
     * is iterated because removing from the list being looped over would throw
     * ConcurrentModificationException. from must not be null.
     */
    private ArrayList<Order> moveOrders(ArrayList<Order> from, ArrayList<Order> to) {
        ArrayList<Order> retVal = to;
        if (to == null)
            retVal = new ArrayList<>();
        if (retVal.size() <= 0) {
            ArrayList<Order> fromClone = new ArrayList<>(from);
            for (Order rOrder : fromClone) {
                retVal.add(rOrder);
                from.remove(rOrder);
            }
        }
        return retVal;
    }

    /**
     * Replaces any shop with the same id and rewrites both files.
     */
    public void addShop(Context context, Shop shop) {
        shops.put(shop.getShopId(), shop);
        dump(context);
    }

    /***
     * Get the subscriberId to use as index
     * @param subscriber
     * @return the subscriberId if the subscriber is logged, otherwise null
     */
    private Integer readSubscriberId(Subscriber subscriber) {
        Integer subscriberId = null;
        if (subscriber != null && subscriber.isLogged())
            subscriberId = subscriber.getId();
        return subscriberId;
    }

    /**
     * The key is the current subscriber's id when logged, else null. The shop title comes from the
     * known shops for the stock's sede id, or stays empty if that shop is unknown, and shopMaster
     * overrides both id and title.
     */
    public void addStock(Context context, Stock stock, Integer qta,
                         String title, String subtitle, String unitSales, Integer minSales, Integer stepSales, String relImgUrl) {
        Subscriber subscriber = OptimumApplication.getInstance().getSubscriber();
        Integer subscriberId = readSubscriberId(subscriber);

        Integer sedeId = stock.getSedeId();
        String sedeTitle = "";
        Shop shop = getShop(sedeId);
        if (shop != null)
            sedeTitle = shop.getTitle();

        if (shopMaster != null) {
            sedeId = shopMaster.getShopId();
            sedeTitle = shopMaster.getTitle();
        }

        _addStock(context, subscriberId, sedeId, sedeTitle, stock, qta, title, subtitle, unitSales, minSales, stepSales, relImgUrl);
    }

    /***
     * Add the stock to the order of the given shop in the subscriber's cart
     * @param context
     * @param subscriberId
     * @param stock
     * @param qta
     * @param title
     * @param subtitle
     * @param unitSales
     * @param minSales
     * @param stepSales
     */
    private void _addStock(Context context, Integer subscriberId, Integer sedeId, String sedeTitle,
                          Stock stock, Integer qta, String title, String subtitle,
                          String unitSales, Integer minSales, Integer stepSales, String relImgUrl) {
        // Appends to the order whose unique shop id equals sedeId, creating one if none matches;
        // with a null sedeId no order matches, so each call creates a new order.
        ArrayList<Order> myOrders = _getOrders().get(subscriberId);
        if (myOrders == null)
            myOrders = new ArrayList<>();

        Order orderForSede = null;
        for (Order order : myOrders) {
            Integer curSedeId = order.getUniqueShopId();
            if (curSedeId != null && curSedeId.equals(sedeId)) {
                orderForSede = order;
                break;
            }
        }
        if (orderForSede == null) {
            orderForSede = new Order();
            myOrders.add(orderForSede);
        }
        // Image priority: the stock cover at the 290X290 cropped size, else relImgUrl, else an
        // empty string.
        String imgUrl = "";
        if (stock.getCover() != null)
            imgUrl = stock.getCover().getUrl("290X290Fcropped.jpg");
        else if (relImgUrl != null)
            imgUrl = relImgUrl;
        // The price is passed as the int value of the calculated price, and the item is identified
        // by the stock JSON with "stock_id" as the key field.
        orderForSede.addItem(stock.getCalculatedPrice().intValue(), qta, sedeId, sedeTitle, title, subtitle, unitSales, minSales, stepSales, imgUrl, stock.getJson(), "stock_id");

        // Needed when the list was created above; otherwise it re-stores the same list. Then files
        // are rewritten and listeners told.
        _getOrders().put(subscriberId, myOrders);
        dump(context);

        for (Listener listener : listeners) {
            listener.onStockAdded(sedeId, stock, qta, this);
        }
    }

    /**
     * Uses the current subscriber's key, null when not logged.
     */
    public boolean removeStock(Context context, Integer shopId, Stock stock) {
        Subscriber subscriber = OptimumApplication.getInstance().getSubscriber();
        return removeStock(context, readSubscriberId(subscriber), shopId, stock);
    }

    /**
     * The matched order is the first whose every non-null item has shopcid equal to shopCid; an
     * order with no items also matches. Example: with shopCid 5, items with shopcid 5 and 5 match,
     * items with 5 and 7 do not. shopMaster overrides the given shop id.
     */
    private boolean removeStock(Context context, Integer subscriberId, Integer shopId, Stock stock) {
        Integer shopCid = shopId;
        if (shopMaster != null)
            shopCid = shopMaster.getShopId();
        ArrayList<Order> myOrders = _getOrders().get(subscriberId);
        if (myOrders == null)
            myOrders = new ArrayList<>();
        Order orderForSede = null;
        for (Order order : myOrders) {
            boolean thisOne = true;
            for (int i=0; i<order.items.length(); ++i) {
                JSONObject item = order.items.optJSONObject(i);
                if (item == null)
                    continue;
                int curSedeId = item.optInt("shopcid", -1);
                if (shopCid.equals(curSedeId))
                    continue;
                thisOne = false;
                break;
            }
            if (thisOne) {
                orderForSede = order;
                break;
            }
        }
        if (orderForSede != null) {
            boolean removed = orderForSede.removeItem(shopCid, stock.getJson(), "stock_id");
            if (removed) {
                // An order whose total quantity drops to zero is removed. Files are rewritten and
                // listeners told only when an item was removed; otherwise false is returned with
                // nothing written.
                if (orderForSede.getQtaTotal() <= 0)
                    myOrders.remove(orderForSede);
                dump(context);

                for (Listener listener : listeners) {
                    listener.onStockRemoved(shopCid, stock, this);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A null context writes nothing. If interrupted while waiting for the lock, it logs and skips
     * the write. The shops file is written in finally, so it is attempted even when the cart write
     * failed.
     */
    public void dump(Context context) {
        if (context == null)
            return;
        try {
            dumpLock.acquire();
        }
        catch(InterruptedException ie) {
            Log.e(getClass().getSimpleName(), ie.getMessage());
            return;
        }
        FileOutputStream fos = null;
        try {
            JSONObject jdata = new JSONObject();
            Iterator<Integer> iter = _getOrders().keySet().iterator();
            while (iter.hasNext()) {
                Integer subscriberId = iter.next();
                JSONArray jOrders = new JSONArray();
                ArrayList<Order> orders = _getOrders().get(subscriberId);
                for (Order order : orders) {
                    jOrders.put(order.getJson());
                }
                // The null key becomes "null", which readCartFile maps back to null.
                String sId = "null";
                if (subscriberId != null)
                    sId = subscriberId.toString();
                jdata.put(sId, jOrders);
            }

            // MODE_PRIVATE replaces the whole previous file content.
            fos = context.openFileOutput(FILENAME_CART, Context.MODE_PRIVATE);
            fos.write(jdata.toString().getBytes());
        } catch (Exception e) {
            String className = getClass().getSimpleName();
            // Logs the message followed by the first stack frame's line number, as in
            // "msg(Cart.java:12)".
            Log.e(className, String.format("%s(%s.java:%d)", e.getMessage(), className, e.getStackTrace()[0].getLineNumber()));
        } finally {
            try {fos.close(); } catch(Exception e) {}
            try {
                JSONArray jshops = new JSONArray();
                Iterator<Integer> iter = shops.keySet().iterator();
                while (iter.hasNext()) {
                    Integer shopId = iter.next();
                    Shop shop = shops.get(shopId);
                    if (shop != null) {
                        jshops.put(shop.getJson());
                    }
                }

                // Clearing the reference means a failed open leaves a null stream, whose close in
                // finally is swallowed, instead of closing the cart stream a second time.
                fos = null;
                fos = context.openFileOutput(FILENAME_SHOPS, Context.MODE_PRIVATE);
                fos.write(jshops.toString().getBytes());
            } catch (Exception e) {
                String className = getClass().getSimpleName();
                Log.e(className, String.format("%s(%s.java:%d)", e.getMessage(), className, e.getStackTrace()[0].getLineNumber()));
            } finally {
                try {fos.close(); } catch(Exception e) {}
                // Released in the innermost finally, so the permit returns whatever happened to
                // either write.
                dumpLock.release();
            }
        }
    }

    /**
     * Returns the stored list itself, so callers change the cart through it; when none is stored,
     * a new unstored empty list is returned and changes to it are lost. Never returns null.
     */
    public ArrayList<Order> getOrders(Subscriber subscriber) {
        Integer subscriberId = readSubscriberId(subscriber);
        ArrayList<Order> list = _getOrders().get(subscriberId);
        if (list == null)
            return new ArrayList<>();
        return list;
    }

    /**
     * Appends the order and notifies listeners but does not dump; readCartFile uses it while
     * loading.
     */
    private void addOrder(Integer subscriberId, Order order) {
        ArrayList<Order> orders = _getOrders().get(subscriberId);
        if (orders == null)
            orders = new ArrayList<>();
        orders.add(order);
        _getOrders().put(subscriberId, orders);
        for (Listener listener : listeners) {
            listener.onOrderAdded(subscriberId, order, this);
        }
    }

    /**
     * Sums getQtaTotal over the subscriber's orders, for example totals 3 and 2 give 5.
     */
    public int getQtaGrandTotal(Subscriber subscriber) {
        ArrayList<Order> myOrders = getOrders(subscriber);
        int count = 0;
        if (myOrders == null)
            return 0;
        for (Order order : myOrders) {
            count += order.getQtaTotal();
        }
        return count;
    }

    /**
     * Counts entries in each order's items array, not their quantities.
     */
    public int getItemCount(Subscriber subscriber) {
        ArrayList<Order> myOrders = getOrders(subscriber);
        if (myOrders == null)
            return 0;
        int count = 0;
        for (Order order : myOrders) {
            count += order.items.length();
        }
        return count;
    }

    /***
     * Return the QTA of a specific Stock if it's present in the user cart
     * @param subscriber
     * @param stock
     * @return null if not found otherwise a qta
     */
    public Integer getQtaOfStock(Subscriber subscriber, Stock stock) {
        // Returns the qty of the first item whose nested "item" has a stock_id equal to the
        // stock's id, or 0 if that item has no qty; items with no or negative stock_id are
        // skipped.
        ArrayList<Order> myOrders = getOrders(subscriber);
        if (myOrders == null)
            return null;
        for (Order order : myOrders) {
            for (int i=0; i<order.items.length(); ++i) {
                JSONObject items = order.items.optJSONObject(i);
                if (items == null)
                    continue;
                JSONObject jStock = items.optJSONObject("item");
                if (jStock == null)
                    continue;
                int stockId = jStock.optInt("stock_id", -1);
                if (stockId < 0)
                    continue;
                if (stock.getStockId().equals(stockId))
                    return items.optInt("qty");
            }
        }
        return null;
    }

    /**
     * null when no shop with this id is known.
     */
    public Shop getShop(Integer sedeId) {
        return shops.get(sedeId);
    }

    /**
     * Checks connection before login, so an offline user gets ConnectionRequiredError even when
     * not logged; with no application instance nothing happens.
     */
    public void startCheckout(final String orderId) throws ConnectionRequiredError, LoginRequiredError {
        final OptimumApplication application = OptimumApplication.getInstance();
        if (application != null) {
            if (!application.isConnected())
                throw new ConnectionRequiredError();
            final Subscriber subscriber = application.getSubscriber();
            if (subscriber == null || !subscriber.isLogged())
                throw new LoginRequiredError();
            _startCheckout(orderId, subscriber);
        }
    }

    /***
     * Request the checkout of a single order
     * @param orderId
     * @param subscriber
     */
    private void _startCheckout(String orderId, Subscriber subscriber) {
        // Only the logged subscriber's orders are searched; an unknown order id notifies no one.
        ArrayList<Order> orders = getOrders(subscriber);
        Order found = null;
        for (Order order : orders) {
            if (order.getOrderId().equals(orderId)) {
                found = order;
                break;
            }
        }
        if (found != null) {
            for (Listener listener : listeners) {
                listener.onCheckoutStarted(found, this);
            }
        }
    }

    /**
     * Cancelling with interruption ends a previous task during its pause without calling its
     * callback, so when calls come within 350 ms of each other only the last one reaches the
     * server. With no subscriber keys in the cart, no task is started and the callback is never
     * called.
     */
    public void startUpdate(final Context context, final Callback<EcommerceUtils.EcommerceResult> callback) {
        if (updateECommerceTask != null)
            updateECommerceTask.cancel(true);
        if (_getOrders().size() > 0) {
            final Cart cart = this;
            // The task reads a copy of the order lists, taken here on the calling thread, since
            // stocks added or removed meanwhile change the cart's own lists.
            final HashMap<Integer, ArrayList<Order>> orders = new HashMap<>();
            for (Map.Entry<Integer, ArrayList<Order>> orderEntry : _getOrders().entrySet()) {
                // Only the lists are copied; the Order objects are shared with the cart.
                orders.put(orderEntry.getKey(), new ArrayList<Order>(orderEntry.getValue()));
            }
            updateECommerceTask = new AsyncTask<java.lang.Void, Void, Void>() {
                @Override
                protected Void doInBackground(java.lang.Void... params) {
                    try {
                        // The orders' items are read only after this 350 ms pause.
                        Thread.sleep(350);
                    } catch (InterruptedException e) {
                        return null;
                    }
                    OptimumApplication application = OptimumApplication.getInstance();
                    if (application == null) {
                        // The callback receives null whenever the update cannot be made: no
                        // application, no proxy, no connection, or no product ids.
                        callback.call(null);
                        return null;
                    }
                    final OptimumProxy optimumProxy = application.getOptimumProxy();
                    if (optimumProxy == null) {
                        callback.call(null);
                        return null;
                    }
                    if (!application.isConnected()) {
                        callback.call(null);
                        return null;
                    }
                    // Collects distinct positive product ids of items whose nested item has a
                    // stock_id; for example product ids 7, 7 and 9 give [7, 9].
                    ArrayList<Integer> pids = new ArrayList<>();
                    for (Map.Entry<Integer, ArrayList<Order>> orderEntry : orders.entrySet()) {
                        for (Order order : orderEntry.getValue()) {
                            if (order == null)
                                continue;
                            for (int i = 0; i < order.items.length(); ++i) {
                                JSONObject item = order.items.optJSONObject(i);
                                if (item == null)
                                    continue;
                                JSONObject jStock = item.optJSONObject("item");
                                if (jStock == null || !jStock.has("stock_id"))
                                    continue;
                                int pid = jStock.optInt("product_id", -1);
                                if (pid > 0 && !pids.contains(pid))
                                    pids.add(pid);
                            }
                        }
                    }
                    if (pids.size() <= 0) {
                        callback.call(null);
                        return null;
                    }
                    HashMap<String, String> params2 = new HashMap<>();
                    // Example: ids 7 and 9 join to "7,9" and are sent as "[7,9]" in the product_id
                    // parameter.
                    String joins = StringUtils.join(pids, ",");
                    joins = "[" + joins + "]";
                    params2.put("product_id", joins);
                    optimumProxy.startLoadEcommerce(context,
                            params2, new OptimumProxy.JsonResultCallback() {
                        @Override
                        public void call(JSONObject result) {
                            if (context == null) {
                                callback.call(null);
                                return;
                            }
                            EcommerceUtils.EcommerceResult ecommerceResult = EcommerceUtils.parseEcommerceResult(result);
                            // The cart is reconciled before the callback runs, so the callback
                            // sees the updated cart along with the parsed result.
                            cart.checkStocks(context, ecommerceResult);
                            callback.call(ecommerceResult);
                        }
                    });

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                }
            };
            // Runs on the thread pool executor instead of the default serial one, so other
            // AsyncTasks do not hold it up.
            updateECommerceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /***
     *
     * @param ecommerceResult
     * @return updated subscribers
     */
    public HashMap<Integer, Boolean> checkStocks(Context context, EcommerceUtils.EcommerceResult ecommerceResult) {
        // Each returned value is true, marking a subscriber whose cart changed; a null result
        // returns an empty map and leaves shopMaster untouched. Otherwise each server stock is
        // matched against every cart item with the same stock id, and the item is re-added with
        // fresh data or removed.
        EcommerceManager ecommerceManager = OptimumApplication.getInstance().getEcommerceManager();
        HashMap<Integer, Boolean> retVal = new HashMap<>();
        if (ecommerceResult == null)
            return retVal;
        // shopMaster is replaced on every reply, including by null, and the grouping is redone
        // before the stocks are compared.
        shopMaster = ecommerceResult.getShopMaster();
        boolean masterUpdated = applyShopMaster(context, shopMaster);
        for (Product product : ecommerceResult.getProducts()) {
            for (Stock stock : product.getStocks()) {
                Integer id = stock.getStockId();
                for (Map.Entry<Integer, ArrayList<Order>> orderEntry : _getOrders().entrySet()) {
                    Integer subscriberId = orderEntry.getKey();
                    // A master change is recorded only here, inside the stock loops, so it reaches
                    // the map only when the reply has at least one stock.
                    if (masterUpdated)
                        retVal.put(subscriberId, true);
                    // Iterate over a copy, since adding or removing stocks changes the orders
                    for (Order order : new ArrayList<Order>(orderEntry.getValue())) {
                        for (int i = 0; i < order.items.length(); ++i) {
                            JSONObject item = order.items.optJSONObject(i);
                            if (item == null)
                                continue;
                            Integer shopCid = item.optInt("shopcid", -1);
                            JSONObject jStock = item.optJSONObject("item");
                            if (jStock == null)
                                continue;
                            // curStock is the copy stored in the cart; stock is the server's
                            // current version.
                            Stock curStock = new Stock(jStock);
                            if (curStock.getStockId() == null || !curStock.getStockId().equals(id))
                                continue;
                            // The seller title defaults to the stock's own seller, but the reply's
                            // shop for the item's shopcid takes precedence.
                            String sellerTitle = stock.getSellerTitle(ecommerceResult.getShops());
                            Shop shop = ecommerceResult.getShops().get(shopCid);
                            if (shop != null)
                                sellerTitle = shop.getTitle();
                            String title = product.getTitle();
                            String subtitle = stock.buildSubtitleStock(ecommerceResult.getFeatures());
                            String unitSales = product.getUnitSales();
                            Integer minSales = product.getMinSales();
                            Integer stepSales = product.getStepSales();
                            String imgUrl = stock.buildCoverUrl(product);
                            int newQta = item.optInt("qty");
                            // Clamps to the available quantity: cart qty 5 with 3 in stock becomes
                            // 3 and marks the subscriber.
                            if (!stock.isAlwaysAvailable() && stock.getQta() < newQta) {
                                newQta = stock.getQta();
                                retVal.put(subscriberId, true);
                            }
                            // A price that differs from the stored one under the precision-3
                            // comparison also marks the subscriber.
                            if (!DoubleUtils.areEqualsByPrecision(stock.getCalculatedPrice().doubleValue(), curStock.getCalculatedPrice().doubleValue(), 3))
                                retVal.put(subscriberId, true);
                            // Purchasable items with a positive quantity are re-added with server
                            // data, which rewrites the files and notifies listeners. Otherwise the
                            // stored stock is removed and the subscriber marked even if nothing
                            // was removed.
                            if (newQta > 0 && ecommerceManager.isPurchasable(stock)) {
                                _addStock(context, subscriberId, shopCid, sellerTitle,
                                        stock, newQta, title, subtitle, unitSales, minSales, stepSales, imgUrl);
                            } else {
                                removeStock(context, subscriberId, curStock.getSedeId(), curStock);
                                retVal.put(subscriberId, true);
                            }
                        }
                        // Copies the terms of service of the reply's shop for the order's unique
                        // shop id, when that shop is in the reply.
                        Integer shopId = order.getUniqueShopId();
                        Shop shop = ecommerceResult.getShops().get(shopId);
                        if (shop != null) {
                            order.setTermOfService(shop.getTermOfService());
                        }
                    }
                }
            }
        }
        // Since only true is ever stored, this is true exactly when some subscriber was marked.
        boolean needUpdate = false;
        for (Boolean bval : retVal.values()) {
            if (bval)
                needUpdate = true;
        }
        // Every shop in the reply is stored through addShop, each rewriting both files.
        Iterator<Map.Entry<Integer, Shop>> iter = ecommerceResult.getShops().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Shop> entry = iter.next();
            addShop(context, entry.getValue());
        }
        // Listeners get one onCartChanged with the whole map, only when something changed.
        if (needUpdate) {
            for (Listener listener : listeners) {
                listener.onCartChanged(this, retVal);
            }
        }
        return retVal;
    }

    /***
     * @param context
     * @param shop
     * @return true if a change applied
     */
    private boolean applyShopMaster(Context context, Shop shop) {
        boolean changedSomething = false;
        if (shop != null) {
            Integer id = shop.getShopId();
            for (Map.Entry<Integer, ArrayList<Order>> orderEntry : _getOrders().entrySet()) {
                Integer subscriberId = orderEntry.getKey();
                ArrayList<Order> orders = orderEntry.getValue();
                Order found = null;
                Order last = null;
                // If several orders match, the last matching one is chosen.
                for (Order order : orders) {
                    if (id.equals(order.getUniqueShopId()))
                        found = order;
                    last = order;
                }
                // Make sure we have an order even if it's the wrong shop
                if (found == null && last != null) {
                    found = last;
                }
                if (found != null && found.setShopMaster(shop))
                    changedSomething = true;
                // Merge all orders in this one
                ArrayList<Order> todelete = new ArrayList<>();
                for (Order order : orders) {
                    // found is null only when the list is empty, and then this loop has nothing to
                    // visit.
                    if (!order.getOrderId().equals(found.getOrderId()) && found.merge(order)) {
                        todelete.add(order);
                        changedSomething = true;
                    }
                }
                for (Order order : todelete) {
                    // removeOrder takes the first order with this id across all subscribers,
                    // notifies listeners and dumps once per order removed.
                    removeOrder(context, order.getOrderId());
                }
            }
        } else {
            // For every shop of this order, create a single order
            for (Map.Entry<Integer, ArrayList<Order>> orderEntry : _getOrders().entrySet()) {
                Integer subscriberId = orderEntry.getKey();
                ArrayList<Order> orders = orderEntry.getValue();
                HashMap<Integer, Order> finals = new HashMap<>();
                for (Order mOrder : orders) {
                    ArrayList<Order> exploded = new ArrayList<>();
                    // Fills exploded with the orders this one splits into, which are then grouped
                    // by their unique shop id.
                    if (mOrder.explodeByStockShopCid(exploded))
                        changedSomething = true;
                    for (Order order : exploded) {
                        Integer id = order.getUniqueShopId();
                        Order curFinal = finals.get(id);
                        if (curFinal == null) {
                            // The first order seen for a shop id is kept and later ones are merged
                            // into it, so two pieces for shop 4 end as one order.
                            finals.put(id, order);
                        } else {
                            if (curFinal.merge(order))
                                changedSomething = true;
                            finals.put(id, curFinal);
                        }
                    }
                }
                // Replacing the value of an existing key is not a structural change, so the
                // entry-set iteration continues; the new list follows HashMap order, not the
                // previous order.
                _getOrders().put(subscriberId, new ArrayList<Order>(finals.values()));
            }
        }
        return changedSomething;
    }

    /**
     * Searches every subscriber's orders and returns the first with this id, or null.
     */
    public Order getOrder(String orderId) {
        for (Map.Entry<Integer, ArrayList<Order>> orderEntry : _getOrders().entrySet()) {
            for (Order order : orderEntry.getValue()) {
                if (order.getOrderId().equals(orderId))
                    return order;
            }
        }
        return null;
    }

    /**
     * Breaking right after the removal avoids ConcurrentModificationException from the list being
     * iterated. dump runs even when no order matched.
     */
    public void removeOrder(Context context, String orderId) {
        Order found = null;
        for (Map.Entry<Integer, ArrayList<Order>> orderEntry : _getOrders().entrySet()) {
            ArrayList<Order> orders = orderEntry.getValue();
            for (Order order : orders) {
                if (order.getOrderId().equals(orderId)) {
                    orders.remove(order);
                    found = order;
                    break;
                }
            }
            if (found != null)
                break;
        }
        if (found != null) {
            for (Listener listener : listeners) {
                listener.onOrderRemoved(found, this);
            }
        }
        dump(context);
    }

    @Override
    public void registerListener(Listener listener) {
        super.registerListener(listener);
    }
}
