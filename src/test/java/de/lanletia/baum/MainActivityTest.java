/*
 * Runs MainActivity under Robolectric against a fake billing service that is bound in place of
 * Play's, checking when the activity opens the purchase flow and when it shows the content page.
 * An RSA key pair made once per class signs the fake purchase JSON. start can place the matching
 * public key in the activity's base64EncodedPublicKey field, so signatures verify only when ownKey
 * is true. Results are read from shadows: the next activity started for result, the WebView's last
 * loaded URL, the latest alert dialog and the unbound connections.
 */
package de.lanletia.baum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import com.android.vending.billing.InAppBillingService;
import java.security.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String PAGE = "file:///android_asset/HTML/index.html";
  /**
   * Static so that makeKeys fills it once and both sign and start use the same pair.
   */
  static KeyPair keys;
  Application app = RuntimeEnvironment.getApplication();
  ActivityController<MainActivity> controller;

  // Play where the user owns the subscription, signed with the test key
  class PaidPlay extends InAppBillingService {
    /**
     * Starts from the base class's empty, successful bundle. The constructor then adds one entry
     * to each list, keeping data and signature aligned by index.
     */
    Bundle owned = super.getPurchases(3, null, "subs", null);
    String consumed;

    PaidPlay(int purchaseState) throws Exception {
      super(app);
      owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase(purchaseState));
      owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(sign(purchase(purchaseState)));
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
      return owned;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
      // Records the token so a test can check which purchase the activity consumed.
      consumed = purchaseToken;
      return 0;
    }
  }

  @BeforeClass
  public static void makeKeys() throws Exception {
    keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
  }

  static String purchase(int state) {
    // Unquoted keys and single quotes are accepted by org.json's lenient parser. Token "t" is what
    // the consume check expects.
    return "{productId:'de.lanletia.subscription12month',purchaseState:" + state + ",purchaseToken:'t'}";
  }

  static String sign(String json) throws Exception {
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(json.getBytes());
    // Flag 0 is Base64.DEFAULT, the same mode that verified decodes with.
    return Base64.encodeToString(signer.sign(), 0);
  }

  MainActivity start(InAppBillingService play, boolean ownKey) {
    // Makes Robolectric answer the exact bind intent that IabHelper builds with this fake service.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
        null, play);
    controller = Robolectric.buildActivity(MainActivity.class);
    if (ownKey) {
      // Set before setup runs onCreate, so the helper is built with the test key; without it, test
      // signatures fail to verify.
      ReflectionHelpers.setField(controller.get(), "base64EncodedPublicKey", Base64.encodeToString(keys.getPublic().getEncoded(), 0));
    }
    return controller.setup().get();
  }

  static String page(Activity activity) {
    return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
  }

  static boolean purchaseFlowStarted(Activity activity) {
    // Each call takes the next queued entry, so a flow is counted only once.
    return shadowOf(activity).getNextStartedActivityForResult() != null;
  }

  @Test
  public void startWithoutSubscriptionLaunchesPurchaseFlow() {
    MainActivity activity = start(new InAppBillingService(app), false);
    IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
    // The SKU extra is put there by the fake service's getBuyIntent.
    assertEquals(10001, flow.requestCode);
    assertEquals("de.lanletia.subscription12month", flow.intent.getStringExtra("sku"));
  }

  @Test
  public void ownedSubscriptionShowsContentWhenVerifiedAndPurchased() throws Exception {
    PaidPlay paid = new PaidPlay(0);
    MainActivity activity = start(paid, true);
    // A verified purchase in state 0 is consumed by its token and the content page loads.
    assertEquals("t", paid.consumed);
    assertEquals(PAGE, page(activity));
    // State 1 still opens the purchase flow despite a valid signature, and the same paid service
    // without the test key fails verification.
    assertTrue(purchaseFlowStarted(start(new PaidPlay(1), true)));
    assertTrue(purchaseFlowStarted(start(paid, false)));
  }

  @Test
  public void purchaseResult() throws Exception {
    MainActivity activity = start(new InAppBillingService(app), true);
    purchaseFlowStarted(activity);
    activity.onActivityResult(10001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 7));
    // Runs work posted to the main thread before checking whether the flow restarted.
    ShadowLooper.idleMainLooper();
    assertTrue(purchaseFlowStarted(activity));

    // Code 1 shows the msg_goout alert instead of restarting the flow.
    activity.onActivityResult(10001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    assertEquals(app.getString(R.string.msg_goout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

    Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", purchase(0));
    // The data is state 0 but the signature is over the state-1 JSON, so verification fails and no
    // page loads. The same intent is reused, and putExtra replaces the signature.
    activity.onActivityResult(10001, Activity.RESULT_OK, bought.putExtra("INAPP_DATA_SIGNATURE", sign(purchase(1))));
    assertNull(page(activity));
    activity.onActivityResult(10001, Activity.RESULT_OK, bought.putExtra("INAPP_DATA_SIGNATURE", sign(purchase(0))));
    assertEquals(PAGE, page(activity));
  }

  @Test
  public void pageTitleSwapsSplashForContent() {
    MainActivity activity = start(new InAppBillingService(app), false);
    // Called directly so the WebView setup can be checked without a purchase.
    activity.showContent();
    WebView web = activity.findViewById(R.id.webview);
    assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getBuiltInZoomControls());
    // Title "Baum" keeps the WebView hidden; "Baum-load" shows it and hides the splash.
    shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Baum");
    assertEquals(View.GONE, web.getVisibility());
    shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Baum-load");
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.imgSplash).getVisibility());
  }

  @Test
  public void destroyUnbindsBilling() {
    start(new InAppBillingService(app), false);
    controller.destroy();
    // Destroying the activity unbinds exactly one connection.
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
  }
}
