/*
 * Binds to Google Play's billing service and uses it to list, buy and consume subscriptions,
 * reporting each outcome to a listener as an IabResult code. startSetup must connect first,
 * because every other call goes through mService, which is set only when the connection arrives.
 * Inventory queries and consumes are posted to a main-thread handler. The purchase flow starts
 * Play's screen for a result, and handleActivityResult finishes it using the request code and
 * listener saved at launch. Owned and newly bought purchases alike pass verified, which checks
 * their SHA1withRSA signature against the constructor's key, and dispose undoes the bind.
 */
package de.lanletia.baum.util;

import android.app.*;
import android.content.*;
import android.os.*;
import android.util.*;

import com.android.vending.billing.IInAppBillingService;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Subscriptions through Google Play's billing service, API 3. Codes: 0 OK, 3 unavailable, 6 error.
public class IabHelper {
  Context mContext;
  String mSignatureBase64;
  boolean mDebugLog;
  IInAppBillingService mService;
  ServiceConnection mServiceConn;
  /**
   * Posting to the main looper means queries and consumes run, and call their listeners, on the
   * main thread after the calling method has returned.
   */
  Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Set by launchSubscriptionPurchaseFlow and read by handleActivityResult, so only one purchase
   * flow is tracked at a time and a new launch replaces the old one.
   */
  int mRequestCode;
  OnIabPurchaseFinishedListener mPurchaseListener;

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
  }

  public interface OnConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, IabResult result);
  }

  public IabHelper(Context ctx, String base64PublicKey) {
    mContext = ctx;
    mSignatureBase64 = base64PublicKey;
  }

  public void enableDebugLogging(boolean enable) {
    mDebugLog = enable;
  }

  public void startSetup(final OnIabSetupFinishedListener listener) {
    mServiceConn = new ServiceConnection() {
      public void onServiceDisconnected(ComponentName name) {
      }

      public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
        // Success is reported only from this callback, after bindService has returned, so nothing
        // may use mService before the listener runs.
        listener.onIabSetupFinished(new IabResult(0));
      }
    };
    Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    if (!mContext.bindService(bind, mServiceConn, Context.BIND_AUTO_CREATE)) {
      // bindService returning false means no service could be bound, and the failure is reported
      // at once as code 3.
      listener.onIabSetupFinished(new IabResult(3));
    }
  }

  public boolean subscriptionsSupported() {
    // Needs a finished setup, since mService is null before the connection arrives.
    return mService.isBillingSupported(3, mContext.getPackageName(), "subs") == 0;
  }

  public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
    mHandler.post(new Runnable() {
      public void run() {
        Inventory inventory = new Inventory();
        // Passes no continuation token and reads none back from the bundle.
        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "subs", null);
        int response = owned.getInt("RESPONSE_CODE");
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The response check stops the loop before the lists are touched when Play reports an
        // error; for example, response 6 gives an empty inventory and result 6. The two lists are
        // read by the same index.
        for (int i = 0; response == 0 && i < data.size(); i++) {
          Purchase purchase = verified(data.get(i), signatures.get(i));
          // Entries that fail verification are dropped silently. Purchases are keyed by SKU, so a
          // repeated SKU keeps the last one.
          if (purchase != null) inventory.put(purchase.mSku, purchase);
        }
        listener.onQueryInventoryFinished(new IabResult(response), inventory);
      }
    });
  }

  public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
      OnIabPurchaseFinishedListener listener, String extraData) {
    // Saved before asking for the buy intent so that handleActivityResult can match the later
    // result to this call.
    mRequestCode = requestCode;
    mPurchaseListener = listener;
    Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "subs", extraData);
    int response = buy.getInt("RESPONSE_CODE");
    if (response == 0) {
      PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
      try {
        // The request code routes Play's answer to act's onActivityResult. The fill-in intent is
        // empty and no flags are set.
        act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        // On this path the listener is called later, through handleActivityResult.
        return;
      } catch (IntentSender.SendIntentException e) {
        response = 6;
      }
    }
    // Reached when Play refuses the buy intent (its code is passed on) or when sending fails (6);
    // either way there is no purchase.
    listener.onIabPurchaseFinished(new IabResult(response), null);
  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // False tells the caller that the result belongs to some other request.
    if (requestCode != mRequestCode) return false;
    // The response code extra is never read, so a cancelled flow, a failed one and an unverifiable
    // purchase all end as code 6 with a null purchase.
    Purchase purchase = resultCode != Activity.RESULT_OK ? null
        : verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
    mPurchaseListener.onIabPurchaseFinished(new IabResult(purchase == null ? 6 : 0), purchase);
    return true;
  }

  public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
    mHandler.post(new Runnable() {
      public void run() {
        // Play's result code is passed on unchanged, and a null listener simply ignores it.
        int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
        if (listener != null) listener.onConsumeFinished(purchase, new IabResult(response));
      }
    });
  }

  public void dispose() {
    // Pairs with the bind made in startSetup.
    mContext.unbindService(mServiceConn);
  }

  // The purchase if it is signed with the app's key, else null.
  Purchase verified(String json, String signature) {
    // The key is decoded from base64 X.509 form on each call. Bad base64, a bad key, null data and
    // malformed purchase JSON all throw and end in null.
    try {
      Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
      verifier.update(json.getBytes());
      if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) return new Purchase(json);
    } catch (Exception e) {
      if (mDebugLog) Log.d("IabHelper", "Not verified: " + e);
    }
    return null;
  }
}
