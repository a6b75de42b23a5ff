/*
 * Maps SKU to verified purchase; an unowned SKU gives null.
 */
package de.lanletia.baum.util;

import java.util.HashMap;

public class Inventory extends HashMap<String, Purchase> {
  public Purchase getPurchase(String sku) {
    return get(sku);
  }
}
