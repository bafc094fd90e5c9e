/*
 * Holds one chosen value of a menu item option, keyed by category, item, option and value ids that
 * are set once in the constructor. Title and price travel with the value but play no part in
 * equality or hashing, so it can act as a set or map key for a selection.
 */
package com.brarotra.BraroTraCarWash.utilities;

public class MenuItemOptionValue {
  private String categoryId;
  private String itemId;
  private String optionId;
  private String valueId;
  private String title;
  private String price;

  public MenuItemOptionValue(String categoryId, String itemId, String optionId, String valueId, String title,
                             String price) {
    this.categoryId = categoryId;
    this.itemId = itemId;
    this.optionId = optionId;
    this.valueId = valueId;
    this.title = title;
    this.price = price;
  }

  public String getCategoryId() {
    return categoryId;
  }

  public String getItemId() {
    return itemId;
  }

  public String getOptionId() {
    return optionId;
  }

  public String getValueId() {
    return valueId;
  }

  public String getTitle() {
    return title;
  }

  public String getPrice() {
    return price;
  }

  /**
   * Compares only the four ids, so two values that differ only in title or price are equal. The
   * ids on this object must be non-null, or the equals calls throw.
   */
  public boolean equals(Object o) {
    boolean equal = false;

    if(o != null && o instanceof MenuItemOptionValue) {
      MenuItemOptionValue val = (MenuItemOptionValue)o;

      if(categoryId.equals(val.getCategoryId()) && itemId.equals(val.getItemId()) && optionId.equals(val.getOptionId()) && valueId.equals(val.getValueId())) {
        equal = true;
      }
    }

    return equal;
  }

  /**
   * Uses the same four ids as equals, so equal objects always share a hash. The sum wraps on int
   * overflow and ignores the order of the ids.
   */
  public int hashCode() {
    return categoryId.hashCode() + itemId.hashCode() + optionId.hashCode() + valueId.hashCode();
  }
}
