/*
 * Turns MasterPass SDK results and errors into React Native maps for JavaScript. The public
 * converter checks the first argument's runtime type, fills a key-value map with the fields for
 * that case, and passes it to ReactNativeUtils to get the bridge form. Card lists go through the
 * private per-card converter.
 */
package tr.com.bralenor.masterpass;

import cardtek.masterpass.data.MasterPassCard;
import cardtek.masterpass.response.InternalError;
import cardtek.masterpass.response.ServiceError;
import cardtek.masterpass.response.ServiceResult;
import cardtek.masterpass.results.CheckMasterPassResult;
import cardtek.masterpass.results.DeleteCardResult;
import cardtek.masterpass.results.GetCardsResult;

import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tr.com.bralenor.ReactNativeUtils;
import tr.com.bralenor.utils.TextUtils;

public class MfsResponseConverter {

    /**
     * At least one argument is required, or args[0] throws. An object that matches no branch gives
     * an empty map. Branches are tried in order, so the first matching type decides the keys.
     */
    public static WritableMap convertToWritableMap(Object... args) {
        Object obj = args[0];
        HashMap<String, Object> map = new HashMap<>();
        if (obj instanceof CheckMasterPassResult) {
            CheckMasterPassResult result = (CheckMasterPassResult) obj;
            String cardStatus = result.getAccountStatus();
            map.put("cardStatus", cardStatus);

        } else if (obj instanceof ServiceResult) {
            ServiceResult result = (ServiceResult ) obj;
            map.put("errorCode", result.getResponseCode());
            map.put("errorDescription", result.getResponseDesc());
            // Only this branch reads a second argument. It must be present and a String (or null),
            // or the index or the cast throws.
            map.put("token", (String)args[1]);

        } else if (obj instanceof GetCardsResult) {
            GetCardsResult result = (GetCardsResult) obj;
            List<Object> cardList = new ArrayList<>();
            List<MasterPassCard> retrieveCards = result.getCards();
            for(Object card : retrieveCards) {
                HashMap<String, Object> cardHashMap = convertToHashMap(card);
                cardList.add(cardHashMap);
            }
            map.put("cardList", cardList);
            // This flag is the string "true", while isDeleted below is a boolean.
            map.put("result", "true");

        } else if (obj instanceof ServiceError) {
            ServiceError error = (ServiceError) obj;
            map.put("errorCode", error.getResponseCode());
            map.put("errorDescription", error.getResponseDesc());

        } else if (obj instanceof InternalError) {
            InternalError error = (InternalError) obj;
            map.put("errorCode", error.getErrorCode());
            map.put("errorDescription", error.getErrorDesc());

        } else if (obj instanceof DeleteCardResult) {
            map.put("isDeleted", true);

        }

        return ReactNativeUtils.convertToWritableMap(map);
    }

    /**
     * Callers pass only MasterPassCard objects, and anything else fails the cast. Null or empty
     * text fields are left out, so a card whose name is "" has no cardName key at all.
     */
    private static HashMap<String, Object> convertToHashMap(Object object) {
        MasterPassCard card = (MasterPassCard) object;
        HashMap<String, Object> map = new HashMap<>();
        if(TextUtils.checkNotEmpty(card.getName())) map.put("cardName", card.getName());
        if(TextUtils.checkNotEmpty(card.getMaskedPan())) map.put("cardNo", card.getMaskedPan());
        if(TextUtils.checkNotEmpty(card.getCardStatus())) map.put("cardStatus", card.getCardStatus());
        // isMasterPass is always present. An exact, case-sensitive "true" gives 1, and any other
        // string, such as "TRUE", gives 0.
        map.put("isMasterPass", card.getIsMasterPassMember().equals("true") ? 1 : 0);
        if(TextUtils.checkNotEmpty(card.getBankIca())) map.put("bankIca", card.getBankIca());
        if(TextUtils.checkNotEmpty(card.getLoyaltyCode())) map.put("loyaltyCode", card.getLoyaltyCode());
        if(TextUtils.checkNotEmpty(card.getProductName())) map.put("productName", card.getProductName());
        if(TextUtils.checkNotEmpty(card.getUniqueId())) map.put("cardId", card.getUniqueId());
        if(TextUtils.checkNotEmpty(card.getEftCode())) map.put("eftCode", card.getEftCode());
        return map;
    }
}
