/*
 * Parses purchase JSON into SKU, state and token; missing fields become empty or 0, and malformed
 * JSON throws.
 */
package de.lanletia.baum.util;

import org.json.*;

public class Purchase {
  String mSku;
  int mPurchaseState;
  String mToken;

  public Purchase(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    mSku = o.optString("productId");
    mPurchaseState = o.optInt("purchaseState");
    mToken = o.optString("purchaseToken");
  }

  public int getPurchaseState() {
    return mPurchaseState;
  }
}
