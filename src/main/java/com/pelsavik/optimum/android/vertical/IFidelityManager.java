/*
 * Contract for fidelity-card behavior: request parameters, filtering PostSede lists, reading and
 * formatting codes, IDs and credit amounts, and operation limits. Two operations report results
 * through nested callbacks instead of return values. Each callback has onSuccess and onFailure,
 * with a TeamSystemException carried by failure.
 */
package com.pelsavik.optimum.android.vertical;

import android.content.Context;

import com.pelsavik.optimum.android.helper.TeamSystemException;
import com.pelsavik.optimum.android.helper.fidelity.Fidelity;
import com.pelsavik.optimum.android.helper.posts.PostCard;
import com.pelsavik.optimum.android.helper.posts.PostSede;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public interface IFidelityManager {
    HashMap<String, String> getRequestParams();
    ArrayList<PostSede> filterSediForNewFidelity(ArrayList<PostSede> sedi, ArrayList<Fidelity> fidelities);
    String readFidelityCode(JSONObject jFidelity, String dataID);
    void obtainExternalAccountID(Context context, PostSede sede, PostCard card, ObtainExternalAccountIDCallback callback);
    void readFidelityAmount(Context context, Fidelity fidelity, Integer readAmount, ReadFidelityAmountCallback callback);
    Float formatPoints(Integer points);
    Float formatCredits(Integer credit);
    String formatCodeForFront(String code);
    String formatCodeForBack(String code);
    String formatHolderNameForFront(String holderName);
    boolean mustDoubleCheckOperations();
    int getMaxOperationAmount();
    boolean mustShowConvertedCredit();
    String formatAddendum(Integer addendum);
    Integer euroCentToPoints(Integer eurocents);

    String makeCreditReadable(String fidelityType, String fidelityCredits);
    String makeIDReadable(String fidelityID);
    String formatFidelityCredit (Context context, String fidelityType, String fidelityCredits);
    String fidelityIDForPrivacy(String fidelityID);

    /**
     * FidelityManager passes null to onSuccess, so callback code must accept a null account ID.
     */
    interface ObtainExternalAccountIDCallback {
        void onSuccess(String aAccountID);
        void onFailure(TeamSystemException exception);
    }

    /**
     * onSuccess may receive exactly the amount the caller passed in, as in FidelityManager.
     */
    interface ReadFidelityAmountCallback {
        void onSuccess(Integer amount);
        void onFailure(TeamSystemException exception);
    }
}
