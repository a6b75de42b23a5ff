// Stand-in for Google Play's billing service interface: the calls that IabHelper makes.
package com.android.vending.billing;

import android.os.*;

public interface IInAppBillingService {
  int isBillingSupported(int apiVersion, String packageName, String type);

  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

  Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

  int consumePurchase(int apiVersion, String packageName, String purchaseToken);

  abstract class Stub extends Binder implements IInAppBillingService {
    public static IInAppBillingService asInterface(IBinder service) {
      // Just casts; real AIDL code proxies a remote binder.
      return (IInAppBillingService) service;
    }
  }
}
