/*
 * Wraps a billing response code; only 0 is success, and toString shows the raw code.
 */
package de.lanletia.baum.util;

public class IabResult {
  int mResponse;

  public IabResult(int response) {
    mResponse = response;
  }

  public boolean isSuccess() {
    return mResponse == 0;
  }

  public boolean isFailure() {
    return !isSuccess();
  }

  public String toString() {
    return "response " + mResponse;
  }
}
