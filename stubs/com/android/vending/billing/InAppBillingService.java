// Stand-in for Google Play's billing service, for a user who owns nothing.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.*;
import android.os.Bundle;
import java.util.ArrayList;

public class InAppBillingService extends IInAppBillingService.Stub {
  Context context;

  public InAppBillingService(Context context) {
    this.context = context;
  }

  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return 0;
  }

  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
    Bundle answer = new Bundle();
    answer.putInt("RESPONSE_CODE", 0);
    answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
    return answer;
  }

  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    Bundle answer = new Bundle();
    // Ignores its arguments and owns nothing, unlike Play, which lists the user's purchases.
    answer.putInt("RESPONSE_CODE", 0);
    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
    answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
    return answer;
  }

  public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    // Always 8; nothing is consumed.
    return 8;
  }
}
