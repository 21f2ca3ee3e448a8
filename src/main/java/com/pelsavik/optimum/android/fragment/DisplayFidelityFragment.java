/*
 * Renders one loyalty card held in a Fidelity object. The front shows the formatted card number
 * and holder name over a downloaded template image, which is also saved to a private file for use
 * offline. The back shows its own image, the code and a QR code of the card number, and tapping
 * the ViewAnimator flips between the two sides. populateUpdating fills the points, credit, last
 * update, discount and operation list. When a shop code is present, each successful read posts
 * updateCredit after 5 seconds, and updateCredit refetches the card and calls populateUpdating
 * again, so polling repeats until onPause clears the handler.
 */
package com.pelsavik.optimum.android.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelsavik.android.TagHashMap;
import com.pelsavik.android.animation.AnimationFactory;
import com.pelsavik.android.listview.SectionedListAdapter;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.TeamSystemException;
import com.pelsavik.optimum.android.helper.fidelity.Fidelity;
import com.pelsavik.optimum.android.helper.fidelity.FidelityOperation;
import com.pelsavik.optimum.android.vertical.IFidelityManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class DisplayFidelityFragment extends Fragment {
  /**
   * Bundle key prefixed with the class name, holding the serialized card for restoring the
   * fragment.
   */
  private static final String ARG_FIDELITY = DisplayFidelityFragment.class.getName() + ".FIDELITY";
  /**
   * Set by create/setFidelity or rebuilt from the arguments in onCreate; updateCredit replaces it
   * with data fetched from the server.
   */
  private Fidelity fidelity;
  private SectionedListAdapter<FidelityOperation> operationAdapter;
  private ListView operationList;
  /**
   * Non-null only while a refresh is scheduled; onPause nulls it and the posted Runnable checks it
   * before refreshing.
   */
  private Handler handler;
  /**
   * Lets the image listener reach the fragment, since this inside an anonymous class is the
   * listener.
   */
  private final DisplayFidelityFragment me = this;
  private View operationsLabel;
  /**
   * Progress view for the credit refresh: VISIBLE while a refresh is pending, INVISIBLE between
   * polls, GONE when no polling can happen.
   */
  private View creditLoader;

  /**
   * f must be non-null, because its serialize() result is stored in the arguments.
   */
  public static DisplayFidelityFragment create(Fidelity f) {
    DisplayFidelityFragment result = new DisplayFidelityFragment();
    result.setFidelity(f);
    // Also kept in the arguments, which come back with a fragment that the system restores.
    Bundle args = new Bundle();
    args.putString(ARG_FIDELITY, f.serialize());
    result.setArguments(args);
    return result;
  }

  public void setFidelity(Fidelity f) {
    this.fidelity = f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A card passed through setFidelity wins; after the system recreates the fragment the field is
    // null and the serialized copy in the arguments is used.
    if (this.fidelity == null && getArguments() != null) {
      this.fidelity = Fidelity.deserialize(getArguments().getString(ARG_FIDELITY));
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.display_fidelity_layout, container, false);

    return result;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    IFidelityManager fidelityManager = OptimumApplication.getInstance().getFidelityManager();

    this.creditLoader = view.findViewById(R.id.display_fidelity_update_credit_loader);

    // A shop code counts as missing when it is null, empty or the text "null" in any case, for
    // example "NULL". Then the loader is hidden, a modal is shown, and onSuccess later returns
    // before scheduling any polling.
    if (fidelity.getShopCode() == null || fidelity.getShopCode().isEmpty() || fidelity.getShopCode().equalsIgnoreCase("null")) {
      this.creditLoader.setVisibility(View.GONE);
      OptimumApplication.getInstance().shoModal(getActivity(),
              R.string.double_check_alert_title,
              R.string.no_shopcode_in_fidelity_error,
              null);
    } else {
      this.creditLoader.setVisibility(View.VISIBLE);
    }

    operationsLabel = view.findViewById(R.id.display_fidelity_operations_label);
    operationsLabel.setVisibility(View.GONE);

    operationList = (ListView) view.findViewById(R.id.fidelity_operation_list);
    // The adapter must exist before populateUpdating, which clears and refills it.
    operationList.setAdapter(initOperationsAdapter());

    // Must follow the lookups above, because populateUpdating uses creditLoader, operationsLabel
    // and operationList.
    populateUpdating(view);

    Typeface fidelityFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fidelity.ttf");

    TextView codeFrontTextView = (TextView) view.findViewById(R.id.display_fidelity_code_front);
    codeFrontTextView.setTypeface(fidelityFont);
    codeFrontTextView.setText(fidelityManager.formatCodeForFront(fidelity.getCardNumber()));

    TextView nameFrontTextView = (TextView) view.findViewById(R.id.display_fidelity_name_front);
    nameFrontTextView.setTypeface(fidelityFont);
    nameFrontTextView.setText(fidelityManager.formatHolderNameForFront(fidelity.getHolderName()));

    // Colours are optional; when null the layout's own text colour stays.
    if (fidelity.getFrontTextColor() != null) {
      codeFrontTextView.setTextColor(fidelity.getFrontTextColor());
      nameFrontTextView.setTextColor(fidelity.getFrontTextColor());
    }

    ImageLoader imageLoader = OptimumProxy.getInstance().getImageLoader();

    /* -- Sets the Fidelity Front Image View -- */
    loadFidelityFront(view, imageLoader);

    /* -- Set the Fidelity Back Image View -- */
    String backUrl = fidelity.getImageBackUrl("600X.jpg");
    if (backUrl != null) {
      NetworkImageView fidelityBack = (NetworkImageView) view.findViewById(R.id.display_fidelity_back);
      fidelityBack.setImageUrl(backUrl, imageLoader);
    }

    TextView fidelityNumber = (TextView) view.findViewById(R.id.display_fidelity_code_back);
    fidelityNumber.setText(fidelityManager.formatCodeForBack(fidelity.getCardNumber()));
    fidelityNumber.setTypeface(fidelityFont);
    if (fidelity.getBackTextColor() != null)
      fidelityNumber.setTextColor(fidelity.getBackTextColor());

    QRCodeWriter writer = new QRCodeWriter();
    try {
      // Encodes the card number as a 250x250 QR matrix; on WriterException the error is logged and
      // the QR view is left unset.
      BitMatrix bitMatrix = writer.encode(fidelity.getCardNumber(), BarcodeFormat.QR_CODE, 250, 250);
      Bitmap qrBitmap = toBitmap(bitMatrix);
      ImageView fidelityQr = (ImageView) view.findViewById(R.id.display_fidelity_qr);
      fidelityQr.setImageBitmap(qrBitmap);
    } catch (WriterException e) {
      Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
    }

    final ViewAnimator viewAnimator = (ViewAnimator)view.findViewById(R.id.display_fidelity_viewflipper);
    viewAnimator.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
      }
    });

    TextView rulesTextView = (TextView)view.findViewById(R.id.display_fidelity_rules);
    rulesTextView.setMovementMethod(LinkMovementMethod.getInstance()); // Makes links in the rules text clickable

    // Hide the description view when the description text is empty
    Resources resources = this.getResources();
    // Hides the description block when the string resource is empty.
    String description = resources.getString(R.string.create_fidelity_description);
    if (description.isEmpty()) {
      View creditImageDescription = view.findViewById(R.id.display_fidelity_description);
      creditImageDescription.setVisibility(View.GONE);
    }
  }

  /**
   * The three keys map in order to the three view ids. populateUpdating fills each row with the
   * same keys.
   */
  private SectionedListAdapter initOperationsAdapter() {
    operationAdapter = new SectionedListAdapter<>(getActivity(), R.layout.fidelity_operation_list_item,
            new String[]{"title", "date_time", "amount"},
            new int[] {R.id.fidelity_operation_list_item_title, R.id.fidelity_operation_list_item_subtitle,
                    R.id.fidelity_operation_list_item_amount});

    return operationAdapter;
  }

  /**
   * Rebuilds every data-driven part of the view from the current fidelity. It is called once from
   * onViewCreated and again after each updateCredit, so every step must be repeatable.
   */
  private void populateUpdating(final View view) {
    final TextView discountToChargeView = (TextView) view.findViewById(R.id.display_fidelity_discount_to_charge_textview);
    discountToChargeView.setVisibility(View.GONE);

    // Online, points and credit arrive asynchronously. Offline, the points label shows its default
    // text, the loader is hidden and the credit shows "-".
    if (OptimumProxy.getInstance().connectionAvailable()) {
      final DisplayFidelityFragment fragment = this;
      fidelity.startReadAmout(getActivity(), new IFidelityManager.ReadFidelityAmountCallback() {
        @Override
        public void onSuccess(Integer usable) {
          // The callback may run after the fragment has left its activity; a null activity skips
          // all UI work.
          if (fragment.getActivity() != null) {
            // Points
            if (usable != null) {
              TextView pointsTextView = (TextView) view.findViewById(R.id.display_fidelity_points_label);
              IFidelityManager fidelityManager = OptimumApplication.getInstance().getFidelityManager();
              pointsTextView.setText(String.format(fragment.getResources().getString(R.string.display_fidelity_label), fidelityManager.formatPoints(usable)));

              // Credit
              TextView creditTextView = (TextView) view.findViewById(R.id.display_fidelity_credit_textview);
              creditTextView.setText(fidelityManager.formatFidelityCredit(fragment.getActivity(), fragment.fidelity.getType(), String.valueOf(usable)));

              // Without a shop code no polling is started, so the loader keeps the state set in
              // onViewCreated.
              if (fragment.fidelity.getShopCode() == null || fragment.fidelity.getShopCode().isEmpty() || fragment.fidelity.getShopCode().equalsIgnoreCase("null"))
                return;

              // Hide loader
              fragment.creditLoader.setVisibility(View.INVISIBLE);

              // Schedule polling to check if server has returned updated credit
              fragment.scheduleUpdateCredit();
            } else {
              // A success with a null amount is reported as a generic network error.
              OptimumApplication.getInstance().showError(R.string.generic_network_error_message);
            }
          }
        }

        @Override
        public void onFailure(TeamSystemException e) {
          if (fragment.getActivity() != null) {
            fragment.creditLoader.setVisibility(View.GONE);

            if (e != null) {
              // Shows the exception's message in a modal, or the generic error when no exception
              // was given.
              OptimumApplication.getInstance().shoModal(fragment.getActivity(), null, e.getMessage(), null);
            } else OptimumApplication.getInstance().showError(R.string.generic_network_error_message);
          }
        }
      });
    } else {
      TextView pointsTextView = (TextView) view.findViewById(R.id.display_fidelity_points_label);
      pointsTextView.setText(getResources().getString(R.string.display_fidelity_label_default));

      this.creditLoader.setVisibility(View.GONE);

      TextView creditTextView = (TextView) view.findViewById(R.id.display_fidelity_credit_textview);
      creditTextView.setText("-");
    }

    Resources resources = this.getResources();

    TextView lastUpdateTextView = (TextView) view.findViewById(R.id.display_fidelity_last_update_textview);
    // SimpleDateFormat with only a pattern uses the default locale, giving for example "05/03/2021
    // 14:07".
    lastUpdateTextView.setText(resources.getString(R.string.last_update) + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(fidelity.getLastUpdate()));

    // Cleared first so a refresh replaces the rows instead of appending duplicates.
    operationAdapter.clear();

    for (FidelityOperation fo : fidelity.getOperations()) {
      // Each row keeps its FidelityOperation as a tag next to the three display strings.
      TagHashMap<FidelityOperation> item = new TagHashMap<>();
      item.setTag(fo);

      item.put("title", fo.getSedeName());
      item.put("date_time", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(fo.getCreated()));
      item.put("amount", OptimumApplication.getInstance().getFidelityManager().formatAddendum(fo.getAddendum()));

      operationAdapter.add(item);
    }

    operationAdapter.notifyDataSetChanged();

    // With operations present the label is shown. With none it is GONE and
    // takes no space.
    if (operationAdapter.getCount() > 0)
      operationsLabel.setVisibility(View.VISIBLE);
    else operationsLabel.setVisibility(View.GONE);

    // Run after the adapter is filled, since the height is measured from its current rows.
    forceListHeight();

    // The discount line shows only for type "charge_discount"; otherwise it stays GONE as set at
    // the top of this method.
    if ("charge_discount".equals(fidelity.getType())) {
      discountToChargeView.setVisibility(View.VISIBLE);
      String discountToChargeLabel = String.format(resources.getString(R.string.discount_to_charge_label_format), fidelity.getDiscountToCharge());
      discountToChargeView.setText(discountToChargeLabel);
    }
  }

  /**
   * Sets the list height to fit every row: measured row heights plus one divider between each
   * pair. For example, 3 rows of 60px with a 2px divider give 180 + 2*2 = 184. With no rows the
   * height is 0. measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural size.
   */
  private void forceListHeight() {
    int totalHeight = 0;

    for (int i = 0; i < operationAdapter.getCount(); i++) {
      View listItem = operationAdapter.getView(i, null, operationList);

      listItem.measure(0, 0);
      totalHeight += listItem.getMeasuredHeight();
    }

    ViewGroup.LayoutParams params = operationList.getLayoutParams();

    params.height = totalHeight + (operationList.getDividerHeight() * Math.max(0, operationAdapter.getCount() - 1));
    operationList.setLayoutParams(params);
  }

  /**
   * Copies the QR matrix pixel by pixel, set modules black and others white; RGB_565 needs no
   * alpha.
   */
  private Bitmap toBitmap(BitMatrix matrix) {
    int height = matrix.getHeight();
    int width = matrix.getWidth();
    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    for (int x = 0; x < width; x++)
      for (int y = 0; y < height; y++)
        bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);

    return bmp;
  }

  /**
   * Each call creates a new Handler on the calling thread's looper and posts one refresh after
   * 5000 ms.
   */
  private void scheduleUpdateCredit() {
    handler = new Handler();

    final DisplayFidelityFragment fragment = this;

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (fragment.handler != null) fragment.updateCredit();
      }
    }, 5000);
  }

  private void updateCredit() {
    // The root view is captured now; the response callback checks isAdded before using it.
    final View view = getView();
    this.creditLoader.setVisibility(View.VISIBLE);

    final DisplayFidelityFragment fragment = this;
    OptimumProxy.getInstance().startSubscriberRequest(getActivity(), this.fidelity.getUrl(), new OptimumProxy.JsonResultCallback() {
      @Override
      public void call(JSONObject object) {
        // The field is replaced even when the fragment is no longer added, so the newest data is
        // kept though the screen is not repopulated.
        fragment.fidelity = new Fidelity(object);
        if (view != null && fragment.isAdded()) fragment.populateUpdating(view);
      }
    }, Request.Method.GET, null);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Drops any pending refresh. The null also makes an already-dequeued Runnable skip
    // updateCredit.
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
  }

  /**
   * Online, it fetches the front template through the Volley ImageLoader, shows it and writes it
   * as JPEG to the private file "fidelity_front.jpg". Offline, it shows that file instead.
   */
  private void loadFidelityFront(final View view, ImageLoader imageLoader) {
    final ImageView fidelityTemplate = (ImageView) view.findViewById(R.id.display_fidelity_image);

    if (OptimumProxy.getInstance().connectionAvailable()) {
      // Load Template Fidelity Front
      String frontUrl = fidelity.getImageUrl("488X300Fcroppedtop@2x.jpg");
      imageLoader.get(frontUrl, new ImageLoader.ImageListener() {
        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
          Bitmap bitmap = response.getBitmap();
          // Volley's ImageLoader may first call back immediately with a null bitmap when the image
          // is not cached; only a real bitmap is shown and saved.
          if (bitmap != null) {
            fidelityTemplate.setImageBitmap(bitmap);

            // Save picture locally (for when no connection is available)
            FileOutputStream fos = null;
            try {

              try {
                // The old copy is removed, then rewritten at JPEG quality 100. Any exception is
                // only printed.
                me.getActivity().deleteFile("fidelity_front.jpg");
                fos = me.getActivity().openFileOutput("fidelity_front.jpg", Context.MODE_PRIVATE);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

              } catch (Exception e) {
                e.printStackTrace();
              }

            } finally {
              // The stream is closed in finally whether the write succeeded or not.
              if (fos != null)
                try {
                  fos.close();
                } catch (IOException e) {
                  e.printStackTrace();
                }
            }


          }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
          // Download errors are only logged; the template view keeps whatever the layout gave it.
          Log.e(getClass().getSimpleName(), "onErrorResponse downloading Fidelity front template bitmap: " + error.toString());
        }
      });
    } else {
      // Try to load from cache
      Bitmap bitmap = loadBitmapFromCache();
      // With no saved file the result is null and the template view is left unchanged.
      if (bitmap != null) {
        fidelityTemplate.setImageBitmap(bitmap);
      }
    }
  }

  /**
   * Returns null when the file does not exist or cannot be decoded as a bitmap.
   */
  private Bitmap loadBitmapFromCache() {
    Bitmap result = null;

    InputStream is = null;
    try {
      is = me.getActivity().openFileInput("fidelity_front.jpg");
      result = BitmapFactory.decodeStream(is);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } finally {
      if (is != null)
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }

    return result;
  }
}
