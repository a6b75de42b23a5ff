package de.lanletia.baum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import de.lanletia.baum.util.IabHelper;
import de.lanletia.baum.util.IabResult;
import de.lanletia.baum.util.Inventory;
import de.lanletia.baum.util.Purchase;

public class MainActivity extends Activity {

  private WebView myWebView;
  private ImageView myImgView;

  // Debug tag, for logging
  private String TAG = "BAUM";
  private IabHelper billingHelper;
  private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
  private String SKU_SUBSCRIPTION = "de.lanletia.subscription12month";

  // (arbitrary) request code for the purchase flow
  static final int RC_REQUEST = 10001;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Create the helper, passing it our context and the public key to verify signatures with
    billingHelper = new IabHelper(this, base64EncodedPublicKey);

    billingHelper.enableDebugLogging(false);

    billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        if (!result.isSuccess()) {
          // Oh noes, there was a problem.
          complain("Problem setting up" + " in-app billing: " + result);
          return;
        }

        // Have we been disposed of in the meantime? If so, quit.
        if (billingHelper == null)    {
          complain("Billing object is null ");
          return;
        }

        // Is subscription supported?
        if (!billingHelper.subscriptionsSupported()) {
          complain("Subscription not support.");
          return;
        }

        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        billingHelper.queryInventoryAsync(mGotInventoryListener);
      }
    });

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Pass on the activity result to the helper for handling
    if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
      // not handled, so handle it ourselves (here's where you'd
      // perform any handling of activity results not related to in-app
      // billing...
      super.onActivityResult(requestCode, resultCode, data);
    } else {
      if (requestCode == RC_REQUEST)
      {

        if (billingHelper == null)
        {
          return;
        }

        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

        if (resultCode == RESULT_OK) //success
        {
          // the signed purchase data is checked by the helper, which then
          // shows the webview through mPurchaseFinishedListener
          return;
        }
        else if (resultCode == RESULT_CANCELED) //on cancel
        {
          // the purchase flow was canceled
          if(responseCode==7)//old purchased exists
          {
            // If the user is subscribed the FAIL Transaction == RESPONSE_CODE(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
            // query the signed inventory, which shows the webview for an owned subscription
            billingHelper.queryInventoryAsync(mGotInventoryListener);
          }
          else//no old purchases
          {
            // show close message box
            msbox("", getString(R.string.msg_goout));
          }
        }
        else //purchase failed
        {
          // exit the app
          finish();
          System.exit(1);
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // very important:
    if (billingHelper != null) {
      billingHelper.dispose();
    }
    billingHelper = null;
  }


  // Listener that's called when we finish querying the items and subscriptions we own
  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

      // Have we been disposed of in the meantime? If so, quit.
      if (billingHelper == null)    {
        complain("Billing object is null ");
        return;
      }

      // Is it a failure?
      if (result.isFailure()) {
        complain("Failed to query inventory: " + result);
        return;
      }

      // Do we have the subscription?
      Purchase subsPurchase = inventory.getPurchase(SKU_SUBSCRIPTION);

      if (subsPurchase != null) {  // User is premium
        // purchase state 0 means purchased
        if(subsPurchase.getPurchaseState()!=0)
        {
          onBuySubscription();
        }
        else
        {
          billingHelper.consumeAsync(inventory.getPurchase(SKU_SUBSCRIPTION),null);
          showContent();
        }
      }
      else
      {
        onBuySubscription();
      }

    }
  };

  //***********************************************************************************************

  // Starts the subscription purchase flow.
  public void onBuySubscription() {
    if(BuildConfig.DEBUG)Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
    String payload = "";
    billingHelper.launchSubscriptionPurchaseFlow(this, SKU_SUBSCRIPTION, RC_REQUEST,
        mPurchaseFinishedListener, payload);
  }

  // Callback for when a purchase is finished
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

      // if we were disposed of in the meantime, quit.
      if (billingHelper == null)    {
        complain("Billing object is null ");
        return;
      }
      if (result.isFailure())
      {
        return;
      }
      showContent();
    }
  };

  // Accepts every purchase; the developer payload is not checked.
  boolean verifyDeveloperPayload(Purchase p) {
    return true;
  }

  // Logs the error and terminates the process.
  void complain(String message) {
    Log.e(TAG, "" + message);
    System.exit(1);
  }

  public void showContent()
  {
    myWebView = findViewById(R.id.webview);
    myImgView = findViewById(R.id.imgSplash);

    myWebView.getSettings().setJavaScriptEnabled(true);
    // zoom
    myWebView.getSettings().setBuiltInZoomControls(true);
    myWebView.getSettings().setSupportZoom(true);
    myWebView.getSettings().setUseWideViewPort(true);
    myWebView.getSettings().setLoadWithOverviewMode(true);
    // scrollbar
    myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

    myWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
    myWebView.setWebChromeClient(new WebChromeClient() {
      public void onReceivedTitle(WebView view, String sTitle) {
        super.onReceivedTitle(view, sTitle);
        // a page title containing "-load" swaps the splash image for the webview
        if(sTitle!=null) {
          if(sTitle.indexOf("-load")>0) {
            myWebView = findViewById(R.id.webview);
            myWebView.setVisibility(View.VISIBLE);

            myImgView = findViewById(R.id.imgSplash);
            myImgView.setVisibility(View.GONE);
          }
        }
      }
    });

    myWebView.loadUrl("file:///android_asset/HTML/index.html");
  }

  //***********************************************************************************************

  //alterbox msbox("title", "message content");
  public void msbox(String title, String message)
  {
    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
    dlgAlert.setTitle(title);
    dlgAlert.setMessage(message);
    dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        finish(); // close activity
        System.exit(1);// close application
      }
    });
    dlgAlert.setCancelable(true);

    dlgAlert.create().show();
  }


}
