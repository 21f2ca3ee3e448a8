/*
 * Shows one stock offer (image, title, subtitle, prices, delivery, seller, availability, quantity
 * choice and cart buttons) and writes the quantity the user picks into the application's cart.
 * `create` sets the item data and stock, and `populate` then fills every view. `populate` runs
 * from `setStock` and `onViewCreated` but returns early until both a stock and a view exist. Each
 * `hide*` method stores `GONE` in a visibility field and applies it right away if the view is
 * already bound. `populate` re-applies those fields after filling each view, so a hide called
 * before the view exists still takes effect. Listeners hear about quantity picks and successful
 * removals.
 */
package com.pelsavik.optimum.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelsavik.android.ViewGroupWrapperAnimator;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.ecommerce.Cart;
import com.pelsavik.optimum.android.helper.ecommerce.Stock;
import com.pelsavik.optimum.android.vertical.EcommerceManager;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class CartItemFragment extends Fragment {

	/**
	 * Called with the newly picked quantity after a spinner selection, or with 0 after the item
	 * was removed from the cart.
	 */
	public interface Listener {
		void onQtaChanged(CartItemFragment hostFragment, Integer qta);
	}

	private TextView availabilityView;
	private View bottombar;
	private Stock stock;
	private View addToCartButton;
	private View addToCartButtonEnabled;
	private View addToCartButtonDisabled;
	private View removeButton;
	private TextView priceView;
	private TextView priceTitleView;
	private TextView sellerView;
	private TextView itemTitleView;
	private TextView itemSubtitleView;
	private Spinner qtaSpinner;
	private TextView staticQta;
	private TextView calculatedPriceTitleView;
	private TextView deliveryView;

	private NetworkImageView imageView;

	/**
	 * If null, `populate` shows the stock's sede id as the seller text instead.
	 */
	private String sellerTitle;
	private String salesUnit = "";
	/**
	 * Start at 1, and `create` replaces them only with positive values. They give the first
	 * spinner entry and the step between entries.
	 */
	private Integer minSales = 1;
	private Integer stepSales = 1;
	/**
	 * Quantity to preselect in the spinner and print in the static label; it may be null. A user
	 * pick in the spinner overwrites it.
	 */
	private Integer defaultQta;
	private String title = "";
	private String subtitle = "";
	private String imageUrl = "";
	
	/**
	 * Each starts `VISIBLE`, and only the `hide*` methods change one, always to `GONE`. Nothing
	 * sets them back, so a hide lasts for the life of this instance.
	 */
	private int bottombarVisibility = View.VISIBLE;
	private int imageVisibility = View.VISIBLE;
	private int itemTitleVisibility = View.VISIBLE;
	private int itemSubtitleVisibility = View.VISIBLE;
	private int priceVisibility = View.VISIBLE;
	private int priceTitleVisibility = View.VISIBLE;
	private int sellerVisibility = View.VISIBLE;
	private int availabilityVisibility = View.VISIBLE;
	private int addToCartButtonVisibility = View.VISIBLE;
	private int removeButtonVisibility = View.VISIBLE;
	private int deliveryViewVisibility = View.VISIBLE;

	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	private int staticQtaVisibility = View.VISIBLE;
	private int qtaSpinnerVisibility = View.VISIBLE;

	/**
	 * Null strings keep their "" defaults and non-positive counts keep 1, so a `stepSales` of 0
	 * still advances the spinner loop. `setStock` runs last, but no view exists yet, so `populate`
	 * returns at once and the real fill happens in `onViewCreated`.
	 */
	public static CartItemFragment create(Stock stock, String sellerTitle, String salesUnit, Integer minSales, Integer stepSales, Integer defaultQta, String title, String subtitle, String imageUrl)
	{
		CartItemFragment f = new CartItemFragment();
		f.sellerTitle = sellerTitle;
		if(salesUnit != null)
			f.salesUnit = salesUnit;
		if(minSales != null && minSales > 0)
			f.minSales = minSales;
		if(stepSales != null && stepSales > 0)
			f.stepSales = stepSales;
		f.defaultQta = defaultQta;
		if(title != null)
			f.title = title;
		if(subtitle!=null)
			f.subtitle = subtitle;
		f.imageUrl = imageUrl;
		f.setStock(stock);
		return f;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.product_detail_offer, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs after super, so `getView()` is non-null and `populate` can bind the views.
		super.onViewCreated(view, savedInstanceState);
		populate();
	}

	public void registerListener(Listener l)
	{
		// Skips a listener already present (by equals), so one listener is never notified twice
		// per change.
		if(!listeners.contains(l))
			listeners.add(l);
	}

	public void removeListener(Listener l)
	{
		listeners.remove(l);
	}

	/**
	 * Can be called again after the view exists to refresh it. `populate` then rebinds all views,
	 * rebuilds the spinner adapter and replaces the click and selection handlers.
	 */
	public void setStock(Stock stock)
	{
		this.stock = stock;
		populate();
	}

	/**
	 * Formatting is delegated to `EcommerceManager` with this item's unit. `parseQtaSpinnerItem`
	 * must invert it, because `populate` looks entries up by the built string and parses the
	 * selected one back.
	 */
	private String buildQtaSpinnerItem(int qta)
	{
		final OptimumApplication application = OptimumApplication.getInstance();
		final EcommerceManager ecommerceManager = application.getEcommerceManager();
		return ecommerceManager.buildQtaSpinnerItem(qta, salesUnit);
	}

	private Integer parseQtaSpinnerItem(String item)
	{
		final OptimumApplication application = OptimumApplication.getInstance();
		final EcommerceManager ecommerceManager = application.getEcommerceManager();
		return ecommerceManager.parseQtaSpinnerItem(item, salesUnit);
	}

	private void populate(){
		if(stock == null || getView() == null)
			return;
		final OptimumApplication application = OptimumApplication.getInstance();
		final EcommerceManager ecommerceManager = application.getEcommerceManager();
		View v = getView();

		// The image URL is only set when non-empty; otherwise the view keeps whatever it shows.
		imageView = (NetworkImageView) v.findViewById(R.id.cart_order_item_layout_image);
		if(!StringUtils.isEmpty(imageUrl))
			imageView.setImageUrl(imageUrl, application.getOptimumProxy().getImageLoader());
		applyImageVisibility();

		itemTitleView = (TextView) v.findViewById(R.id.cart_order_item_layout_title);
		itemTitleView.setText(title);
		applyTitleVisibility();

		itemSubtitleView = (TextView) v.findViewById(R.id.cart_order_item_layout_subtitle);
		itemSubtitleView.setText(subtitle);
		applySubtitleVisibility();

		final Float price = stock.getPrice();
		final Float calculatedPrice = stock.getCalculatedPrice();
		priceView = (TextView) v.findViewById(R.id.product_detail_offer_price);
		// The main price line shows the calculated price, not the stock's base price.
		priceView.setText(ecommerceManager.formatPrice(calculatedPrice, salesUnit));
		applyPriceVisibility();

		priceTitleView = (TextView) v.findViewById(R.id.product_detail_offer_title_price);
		calculatedPriceTitleView = (TextView) v.findViewById(R.id.product_detail_offer_title_calculated_price);
		// The base price appears only when it exists and differs from the calculated one. If
		// `showStrikeStockPrice` is false it keeps its current visibility. The strike flag is both
		// set and cleared so that a later refresh drops a stale strike.
		if(price == null || price.equals(calculatedPrice))
		{
			priceTitleView.setVisibility(View.GONE);
			priceTitleView.setText("");
		}
		else
		{
			priceTitleView.setText(ecommerceManager.formatPrice(price, salesUnit));
			if(ecommerceManager.showStrikeStockPrice())
				priceTitleView.setVisibility(View.VISIBLE);
			if(ecommerceManager.strikeStockPrice())
				priceTitleView.setPaintFlags(priceTitleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			else
				priceTitleView.setPaintFlags(priceTitleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
		if(calculatedPrice != null)
		{
			calculatedPriceTitleView.setText(ecommerceManager.formatPrice(calculatedPrice, salesUnit));
			calculatedPriceTitleView.setVisibility(View.VISIBLE);
		}
		else
		{
			calculatedPriceTitleView.setVisibility(View.GONE);
			calculatedPriceTitleView.setText("");
		}
		// Applied after the data decision: views already `GONE` here stay `GONE`, and the stored
		// setting affects only visible ones.
		applyPriceTitleVisibility();

		final Float delivery = stock.getDelivery();
		deliveryView = (TextView) v.findViewById(R.id.product_detail_offer_delivery);
		final String delTxt = ecommerceManager.formatDelivery(delivery);
		deliveryView.setText(delTxt);
		// The data decides first (empty text hides the view), then `applyDeliveryVisibility` may
		// also hide it; it never reveals it.
		if(StringUtils.isEmpty(delTxt))
			deliveryView.setVisibility(View.GONE);
		else
			deliveryView.setVisibility(View.VISIBLE);
		applyDeliveryVisibility();

		final Integer sedeId = stock.getSedeId();
		// Falls back to the sede id as text, e.g. sede 42 gives "42". A caller-given `sellerTitle`
		// takes priority.
		String sellerTitle = "" + sedeId;
		if(this.sellerTitle != null)
			sellerTitle = this.sellerTitle;
		final String fSellerTitle = sellerTitle;
		sellerView = (TextView) v.findViewById(R.id.product_detail_offer_seller);
		final String slrTxt = ecommerceManager.formatSeller(fSellerTitle);
		sellerView.setText(slrTxt);
		if(StringUtils.isEmpty(slrTxt))
			sellerView.setVisibility(View.GONE);
		else
			sellerView.setVisibility(View.VISIBLE);
		applySellerVisibility();

		availabilityView = (TextView)v.findViewById(R.id.product_detail_offer_availability);
		String avlTxt = ecommerceManager.formatAvailability(stock.getQta(), salesUnit);
		// For always-available stock, the fixed string replaces the formatted quantity.
		if(stock.isAlwaysAvailable())
			avlTxt = getResources().getString(R.string.ecommerce_stock_always_available);
		availabilityView.setText(avlTxt);
		if(StringUtils.isEmpty(avlTxt))
			availabilityView.setVisibility(View.GONE);
		else
			availabilityView.setVisibility(View.VISIBLE);
		applyAvailabilityVisibility();

		qtaSpinner = (Spinner) v.findViewById(R.id.product_detail_offer_qta);
		// Entries run from `minSales` to the cap in steps of `stepSales`, e.g. min 2, step 3, cap
		// 10 gives 2, 5, 8. If the cap is below `minSales` the list is empty.
		Integer maxQtaForSpinner = stock.getQta();
		if(stock.isAlwaysAvailable())
			maxQtaForSpinner = ecommerceManager.getMaxQtaForAlwaysAvailableStock();
		ArrayList<String> qtas = new ArrayList<>();
		for(int i = minSales; i <= maxQtaForSpinner; i += stepSales) {
			qtas.add(this.buildQtaSpinnerItem(i));
		}
		// A single 0 entry is appended and the spinner disabled when the list is empty or the
		// stock is unavailable. For unavailable stock it is added after any real entries.
		if(!stock.isAvailable() || qtas.size() <= 0) {
			qtas.add(this.buildQtaSpinnerItem(0));
			qtaSpinner.setEnabled(false);
		} else {
			qtaSpinner.setEnabled(true);
		}
		// A non-purchasable stock also disables the spinner, even when it has entries.
		if(!ecommerceManager.isPurchasable(stock))
			qtaSpinner.setEnabled(false);

		// select current quantity if any
		String cartQta = null;
		if(defaultQta != null) cartQta = this.buildQtaSpinnerItem(defaultQta);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, qtas);
		qtaSpinner.setAdapter(adapter);
		// The selection handler swallows its first callback, so the initial selection does not
		// write to the cart.
		boolean skipFirst = true; //spinner will initialize to first item and trigger onItemSelected

		if(cartQta != null)
		{
			int positionOfCurr = adapter.getPosition(cartQta);
			// When the current quantity has no matching entry, the last entry is selected and the
			// first callback is not swallowed. E.g. quantity 12 with entries 2, 5, 8 selects "8"
			// and writes 8 to the cart.
			if(positionOfCurr < 0)
			{
				positionOfCurr = adapter.getCount() - 1;
				skipFirst = false;
			}
			qtaSpinner.setSelection(positionOfCurr);
		}
		final boolean fSkipFirst = skipFirst;
		final CartItemFragment fragment = this;
		qtaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			boolean first = fSkipFirst;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Parses the picked entry, keeps it as the current quantity, writes it to the cart
				// with the item data, then notifies listeners.
				if(!first)
				{
					final Integer qta = parseQtaSpinnerItem(adapter.getItem(position));
					defaultQta = qta;
					final Cart cart = application.getCart();
					cart.addStock(getActivity(), stock, qta, title, subtitle, salesUnit, minSales, stepSales, imageUrl);
					for(Listener l : listeners)
						l.onQtaChanged(fragment, qta);
				}
				first = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		applyQtaSpinnerVisibility();

		addToCartButtonEnabled = v.findViewById(R.id.product_detail_offer_addtocart_button);
		addToCartButtonDisabled = v.findViewById(R.id.product_detail_offer_addtocart_button_disable);
		addToCartButton = null;

		// The button shown mirrors the spinner's enabled state. `addToCartButton` points at the
		// visible one, so `hideAddToCartButton` acts on that one.
		if(!qtaSpinner.isEnabled())
		{
			addToCartButtonEnabled.setVisibility(View.GONE);
			addToCartButtonDisabled.setVisibility(View.VISIBLE);
			addToCartButton = addToCartButtonDisabled;
		}
		else
		{
			addToCartButtonEnabled.setVisibility(View.VISIBLE);
			addToCartButtonDisabled.setVisibility(View.GONE);
			addToCartButton = addToCartButtonEnabled;
		}

		// Only the enabled button has a handler. It adds the spinner's current selection to the
		// cart and does not notify listeners.
		addToCartButtonEnabled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Integer qta = parseQtaSpinnerItem(adapter.getItem(qtaSpinner.getSelectedItemPosition()));
				Cart cart = application.getCart();
				cart.addStock(getActivity(), stock, qta, title, subtitle, salesUnit, minSales, stepSales, imageUrl);
			}
		});

		applyAddToCartButtonVisibility();

		this.removeButton = v.findViewById(R.id.product_detail_offer_button_delete);
		this.removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cart cart = application.getCart();
				// Nothing happens unless the cart reports a removal. On success, listeners get 0,
				// the view slides left by its full width, then its height shrinks to 0 through the
				// wrapper, and finally it is set `GONE`.
				if(cart.removeStock(getActivity(), stock.getSedeId(), stock))
				{
					for(Listener l : listeners)
						l.onQtaChanged(fragment, 0);
					ObjectAnimator slideLeft = ObjectAnimator.ofFloat(getView(), "translationX", 0, getView().getWidth() * -1);
					ViewGroupWrapperAnimator vgwa = new ViewGroupWrapperAnimator((ViewGroup) getView());
					ObjectAnimator alphaOut = ObjectAnimator.ofInt(vgwa, "layoutHeight", getView().getHeight(), 0);
					AnimatorSet removeAnimation = new AnimatorSet();
					removeAnimation.playSequentially(slideLeft, alphaOut);
					removeAnimation.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animator) {

						}

						@Override
						public void onAnimationEnd(Animator animator) {
							getView().setVisibility(View.GONE);
						}

						@Override
						public void onAnimationCancel(Animator animator) {

						}

						@Override
						public void onAnimationRepeat(Animator animator) {

						}
					});
					removeAnimation.start();
				}
			}
		});
		applyRemoveButtonVisibility();

		bottombar = v.findViewById(R.id.product_detail_offer_bottombar);
		applyBottomBarVisibility();

		staticQta = (TextView) v.findViewById(R.id.product_detail_offer_qta_static);
		// Prints e.g. "x3 kg" for quantity 3 and unit "kg". A null quantity prints as "null",
		// since `String.format` renders a null `%d` argument that way.
		staticQta.setText(String.format("x%d %s", defaultQta, salesUnit));
		applyStaticQtaVisibility();

		// Runs last, so it overrides the visibilities set above for unavailable stock whenever the
		// manager asks to hide buttons at zero quantity.
		if(!stock.isAvailable() && ecommerceManager.hideButtonsOnZeroQuantity()){
			addToCartButtonEnabled.setVisibility(View.GONE);
			addToCartButtonDisabled.setVisibility(View.GONE);
			qtaSpinner.setVisibility(View.GONE);
		}
	}


	/**
	 * Null-guarded because the `hide*` methods may run before `populate` has bound the view.
	 */
	private void applyQtaSpinnerVisibility()
	{
		if(qtaSpinner != null)
			qtaSpinner.setVisibility(qtaSpinnerVisibility);
	}

	public void hideQtaSpinner()
	{
		qtaSpinnerVisibility = View.GONE;
		applyQtaSpinnerVisibility();
	}

	private void applyStaticQtaVisibility()
	{
		if(staticQta != null)
			staticQta.setVisibility(staticQtaVisibility);
	}

	public void hideStaticQta()
	{
		staticQtaVisibility = View.GONE;
		applyStaticQtaVisibility();
	}


	private void applyDeliveryVisibility()
	{
		// Unlike the price, image and title appliers, this one leaves a `GONE` view alone, so text
		// emptiness decided in `populate` is not undone.
		if(deliveryView != null && deliveryView.getVisibility() != View.GONE)
			deliveryView.setVisibility(deliveryViewVisibility);
	}

	public void hideDelivery()
	{
		deliveryViewVisibility = View.GONE;
		applyDeliveryVisibility();
	}
	
	private void applyPriceTitleVisibility()
	{
		// Both labels must be bound. Each is updated only if the data has not already hidden it.
		if(priceTitleView != null && calculatedPriceTitleView != null)
		{
			if(priceTitleView.getVisibility() != View.GONE)
				priceTitleView.setVisibility(priceTitleVisibility);
			if(calculatedPriceTitleView.getVisibility() != View.GONE)
				calculatedPriceTitleView.setVisibility(priceTitleVisibility);
		}
	}
	
	public void hidePriceTitle()
	{
		priceTitleVisibility = View.GONE;
		applyPriceTitleVisibility();
	}
	
	private void applyPriceVisibility()
	{
		if(priceView != null)
			priceView.setVisibility(priceVisibility);
	}
	
	public void hidePrice()
	{
		priceVisibility = View.GONE;
		applyPriceVisibility();
	}

	
	private void applySubtitleVisibility()
	{
		if(itemSubtitleView != null)
			itemSubtitleView.setVisibility(itemSubtitleVisibility);
	}
	
	public void hideSubtitle()
	{
		itemSubtitleVisibility = View.GONE;
		applySubtitleVisibility();
	}

	
	private void applyTitleVisibility()
	{
		if(itemTitleView != null)
			itemTitleView.setVisibility(itemTitleVisibility);
	}
	
	public void hideTitle()
	{
		itemTitleVisibility = View.GONE;
		applyTitleVisibility();
	}
	
	
	private void applyImageVisibility()
	{
		if(imageView != null)
			imageView.setVisibility(imageVisibility);
	}

	public void hideImage()
	{
		imageVisibility = View.GONE;
		applyImageVisibility();
	}

	
	private void applyBottomBarVisibility()
	{
		if(bottombar != null)
			bottombar.setVisibility(bottombarVisibility);
	}

	public void hideBottombar()
	{
		bottombarVisibility = View.GONE;
		applyBottomBarVisibility();
	}

	private void applySellerVisibility()
	{
		// Like delivery, a seller label hidden for empty text stays hidden.
		if(sellerView != null && sellerView.getVisibility() != View.GONE)
			sellerView.setVisibility(sellerVisibility);
	}
	
	public void hideSeller()
	{
		sellerVisibility = View.GONE;
		applySellerVisibility();
	}

	public void hideAvailability()
	{
		availabilityVisibility = View.GONE;
		applyAvailabilityVisibility();
	}

	private void applyAvailabilityVisibility()
	{
		// An availability label hidden for empty text stays hidden.
		if(availabilityView != null && availabilityView.getVisibility() != View.GONE)
			availabilityView.setVisibility(availabilityVisibility);
	}

	public void hideAddToCartButton()
	{
		addToCartButtonVisibility = View.GONE;
		applyAddToCartButtonVisibility();
	}

	private void applyAddToCartButtonVisibility()
	{
		// Acts on whichever button `populate` or `disable` chose, not on both.
		if(addToCartButton != null)
			addToCartButton.setVisibility(addToCartButtonVisibility);
	}

	public void hideRemoveButton()
	{
		removeButtonVisibility = View.GONE;
		applyRemoveButtonVisibility();
	}

	private void applyRemoveButtonVisibility()
	{
		if(removeButton != null)
			removeButton.setVisibility(removeButtonVisibility);
	}

	/**
	 * Must run after `populate` has bound the views, because it dereferences them without null
	 * checks. It forces the disabled button and re-applies the add-to-cart setting. A later
	 * `setStock` recomputes these states and can enable them again.
	 */
	public void disable()
	{
		removeButton.setEnabled(false);

		addToCartButton = null;
		addToCartButtonEnabled.setVisibility(View.GONE);
		addToCartButtonDisabled.setVisibility(View.VISIBLE);
		addToCartButton = addToCartButtonDisabled;
		applyAddToCartButtonVisibility();
		qtaSpinner.setEnabled(false);
	}

}
