/*
 * Holds one car wash extra's values as plain strings. They are set once in the constructor and
 * read through getters, and nothing is parsed or checked, so the price, sales tax fields and color
 * values stay exactly as given.
 */
package com.brarotra.BraroTraCarWash.utilities;

public class CarWashExtraItem {
  /**
   * No setters exist, so an instance never changes after construction.
   */
  private String extraId;
  private String extraName;
  private String extraDescription;
  private String price;
  private String textColor;
  private String gradientTopColor;
  private String gradientBottomColor;
  private String downgrade;
  private String tagIds;
  private String applySalesTax;
  private String salesTaxAmount;

  /**
   * All eleven parameters are strings, so passing two in the wrong order still compiles and
   * silently swaps those fields; callers must keep to this order.
   */
  public CarWashExtraItem(String extraId, String extraName, String extraDescription, String price, String textColor,
                          String gradientTopColor, String gradientBottomColor, String downgrade, String tagIds, String applySalesTax, String salesTaxAmount) {
    this.extraId = extraId;
    this.extraName = extraName;
    this.extraDescription = extraDescription;
    this.price = price;
    this.textColor = textColor;
    this.gradientTopColor = gradientTopColor;
    this.gradientBottomColor = gradientBottomColor;
    this.downgrade = downgrade;
    this.tagIds = tagIds;
    this.applySalesTax = applySalesTax;
    this.salesTaxAmount = salesTaxAmount;
  }

  public String getExtraId() {
    return extraId;
  }

  public String getExtraName() {
    return extraName;
  }

  public String getExtraDescription() {
    return extraDescription;
  }

  public String getPrice() {
    return price;
  }

  public String getTextColor() {
    return textColor;
  }

  public String getGradientTopColor() {
    return gradientTopColor;
  }

  public String getGradientBottomColor() {
    return gradientBottomColor;
  }

  public String getDowngrade() {
    return downgrade;
  }

  public String getTagIds() {
    return tagIds;
  }

  public String getApplySalesTax() {
    return applySalesTax;
  }

  public String getSalesTaxAmount() {
    return salesTaxAmount;
  }
}
