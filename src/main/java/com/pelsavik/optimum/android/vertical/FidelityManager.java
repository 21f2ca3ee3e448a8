/*
 * Default IFidelityManager behavior: builds fixed request parameters, drops PostSede entries that
 * already have a fidelity, and turns integer amounts, codes and IDs into display strings. The two
 * callback methods finish synchronously by calling onSuccess before returning. Amounts are divided
 * by 100 except in formatPoints and euroCentToPoints. The type constants select branches in
 * makeCreditReadable and formatFidelityCredit. fidelityIDForPrivacy masks part of an ID and then
 * reuses makeIDReadable for spacing.
 */
package com.pelsavik.optimum.android.vertical;

import android.content.Context;

import com.pelsavik.android.MapUtils;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.fidelity.Fidelity;
import com.pelsavik.optimum.android.helper.posts.PostCard;
import com.pelsavik.optimum.android.helper.posts.PostSede;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FidelityManager implements IFidelityManager{
    public static final String fidelityTypeChargeDiscount = "charge_discount";
    public static final String fidelityTypeDiscount = "discount";
    public static final String fidelityTypePoints = "points";
    public static final String fidelityTypeIntegerPoints = "intpoints";
    public static final String fidelityTypeGift = "gift";

    public HashMap<String, String> getRequestParams(){
        return MapUtils.asMap(
                new MapUtils.Entry<String,String>("is_cancelled","undefined"),
                new MapUtils.Entry<String,String>("code","[<>]''")
        );
    }

    /**
     * Returns a new list in input order. A null sedi gives an empty list, and a null fidelities
     * keeps every sede. Otherwise a sede is dropped when any fidelity's sede ID equals its ID,
     * which is a nested scan over both lists.
     */
    public ArrayList<PostSede> filterSediForNewFidelity(ArrayList<PostSede> sedi, ArrayList<Fidelity> fidelities){
        ArrayList<PostSede> retVal = new ArrayList<>();
        if(sedi!=null) {
            for (PostSede sede : sedi) {
                boolean skipSede = false;
                if(fidelities==null){
                    retVal.add(sede);
                } else {
                    for (Fidelity fidelity : fidelities) {
                        if (fidelity.getSedeId().equals(sede.getId())) {
                            skipSede = true;
                            break;
                        }
                    }
                    if (!skipSede) {
                        retVal.add(sede);
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * The JSON argument is ignored; the given dataID is the code.
     */
    public String readFidelityCode(JSONObject jFidelity, String dataID){
        return dataID;
    }

    /**
     * Calls onSuccess with a null account ID immediately, on the caller's thread.
     */
    public void obtainExternalAccountID(Context context, PostSede sede, PostCard card, ObtainExternalAccountIDCallback callback){
        callback.onSuccess(null);
    }

    /**
     * Passes readAmount back unchanged through onSuccess.
     */
    public void readFidelityAmount(Context context, Fidelity fidelity, Integer readAmount, ReadFidelityAmountCallback callback){
        callback.onSuccess(readAmount);
    }

    public Float formatPoints(Integer points){
        return points.floatValue();
    }

    /**
     * Uses float division, so 1234 becomes 12.34f; a null credit throws on unboxing.
     */
    public Float formatCredits(Integer credit){
        return (credit/100.f);
    }

    /**
     * Keeps the first character alone, then puts a space before every group of three: "1234567"
     * becomes "1 234 567", and "12345" becomes "1 234 5". Null or empty input gives "".
     */
    private String splitCode(String code){
        String retVal ="";
        if(code!=null && !code.isEmpty()) {
            retVal = code.substring(0, 1);
            String temp = code.substring(1);
            for (int i = 0; i < temp.length(); i++) {
                if (i % 3 == 0) retVal += " ";
                retVal = retVal + temp.charAt(i);
            }
        }

        return retVal;
    }
    public String formatCodeForFront(String code){
        return splitCode(code);
    }
    public String formatCodeForBack(String code){
        return splitCode(code);
    }
    public String formatHolderNameForFront(String holderName){
        return holderName;
    }

    public boolean mustDoubleCheckOperations(){
        return false;
    }

    public int getMaxOperationAmount(){
        return 50000;
    }

    public boolean mustShowConvertedCredit(){
        return false;
    }

    /**
     * The sign is always shown with two decimals, so 250 gives "+2.50" and -75 gives "-0.75"; the
     * decimal separator follows the default locale.
     */
    public String formatAddendum(Integer addendum){
        return String.format("%+.2f",(addendum/100.0f));
    }

    public Integer euroCentToPoints(Integer eurocents){
        return eurocents;
    }

    /**
     * With "1250", discount gives "12" because integer division truncates; points, charge_discount
     * and gift give "12.50"; intpoints parses as a long and gives "12". An unknown type returns
     * "". A null fidelityType throws on the first equals call.
     */
    public String makeCreditReadable(String fidelityType, String fidelityCredits){
        String resultStr="";

        int i;
        long l;
        float s;

        if (fidelityType.equals(fidelityTypeDiscount)){
            i = (Integer.parseInt(fidelityCredits)/100);
            resultStr = Integer.toString(i);
        } else if (fidelityType.equals(fidelityTypePoints) ||
                fidelityTypeChargeDiscount.equals(fidelityType) ||
                fidelityType.equals(fidelityTypeGift)){
            s = Float.parseFloat(fidelityCredits) / 100;
            resultStr = String.format("%.2f", s);
        } else if (fidelityType.equals(fidelityTypeIntegerPoints)){
            l = (Long.parseLong(fidelityCredits) /100);
            resultStr = Long.toString(l);
        }

        return resultStr;
    }

    /**
     * Upper-cases the ID, then inserts a space before indexes 1, 4, 7 and so on: "abc12345"
     * becomes "A BC1 234 5". This matches splitCode's grouping, but a null ID throws here.
     */
    public String makeIDReadable(String fidelityID){
        String fID = fidelityID.toUpperCase();
        StringBuilder fidelityBuilder = new StringBuilder();
        int counter = 0;
        for(int i=0; i<fID.length(); i++){
            if(i == 3 * counter + 1){
                fidelityBuilder.append(" ");
                counter++;
            }
            fidelityBuilder.append(fID.charAt(i));
        }
        return fidelityBuilder.toString();
    }

    /**
     * Discount uses integer division and appends "%", so "1500" becomes "15%". Points and
     * charge_discount share one pattern. Unknown types return a fixed English message rather than
     * throwing.
     */
    public String formatFidelityCredit (Context context, String fidelityType, String fidelityCredits){
        String result;
        switch (fidelityType) {
            case fidelityTypeDiscount:
                result = String.valueOf(Integer.parseInt(fidelityCredits) / 100) + "%";
                break;
            case fidelityTypePoints:
                result = String.format(context.getResources().getString(R.string.fidelity_points_format), Float.parseFloat(fidelityCredits) / 100);
                break;
            case fidelityTypeIntegerPoints:
                result = String.format(context.getResources().getString(R.string.fidelity_integerpoints_format), Integer.parseInt(fidelityCredits) / 100);
                break;
            case fidelityTypeChargeDiscount:
                result = String.format(context.getResources().getString(R.string.fidelity_points_format), Float.parseFloat(fidelityCredits) / 100);
                break;
            case fidelityTypeGift:
                result = String.format(context.getResources().getString(R.string.fidelity_gift_format), Float.parseFloat(fidelityCredits) / 100);
                break;
            default:
                result = "Unmanaged fidelity type";
                break;
        }
        return result;
    }

    /**
     * Strips all whitespace, drops a leading "id:" in any case, masks indexes 4 to 9 with X, then
     * regroups. For example, "ID: 1234567890AB" becomes "1 234 XXX XXX AB". Input shorter than
     * three characters after stripping throws on substring.
     */
    public String fidelityIDForPrivacy(String fidelityID){
        String privacyId = fidelityID.replaceAll("\\s", "");
        if (privacyId.substring(0, 3).equalsIgnoreCase("id:")) {
            privacyId = privacyId.substring(3);
        }
        StringBuilder privacyIdBuilder= new StringBuilder(privacyId);
        for(int i=4; i<10 && i<privacyId.length(); i++){
            privacyIdBuilder.setCharAt(i, 'X');
        }
        privacyId = makeIDReadable(privacyIdBuilder.toString());
        return privacyId;
    }
}
