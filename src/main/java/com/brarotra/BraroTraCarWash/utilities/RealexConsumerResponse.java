/*
 * Holds the string fields of a response object, such as amount, order id, auth code, result and
 * message, mapped from JSON by Gson through the @SerializedName keys. The class has no logic
 * beyond toString, which reflectively lists every declared field with its value for logging. It
 * implements Serializable, so it can be written with Java serialization.
 */
package com.brarotra.BraroTraCarWash.utilities;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Field;

public class RealexConsumerResponse implements Serializable {
  /**
   * Gson matches on the annotated key rather than the field name. Any field whose key is absent
   * from the JSON stays null.
   */
  @SerializedName("AMOUNT")
  protected String amount;

  @SerializedName("ORDER_ID")
  protected String orderId;

  @SerializedName("AUTHCODE")
  protected String authcode;

  @SerializedName("PASREF")
  protected String pasRef;

  @SerializedName("MERCHANT_ID")
  protected String merchantId;

  @SerializedName("ACCOUNT")
  protected String account;

  @SerializedName("HPP_TEMPLATE_TYPE")
  protected String hppTemplateType;

  @SerializedName("CAVV")
  protected String cavv;

  @SerializedName("HPP_FRAUDFILTER_RESULT")
  protected String hppFraudfilterResult;

  @SerializedName("ECI")
  protected String eci;

  @SerializedName("CVNRESULT")
  protected String cvnResult;

  @SerializedName("XID")
  protected String xid;

  @SerializedName("DCC_ENABLE")
  protected String dcc_enable;

  @SerializedName("HPP_LANG")
  protected String hpp_lang;

  @SerializedName("HPP_ORIGIN")
  protected String hppOrigin;

  @SerializedName("CARD_STORAGE_ENABLE")
  protected String card_storage_enable;

  @SerializedName("RESULT")
  protected String result;

  @SerializedName("PAYER_SETUP")
  protected String payerSetup;

  @SerializedName("SAVED_PMT_TYPE")
  protected String savedPmtType;

  @SerializedName("PMT_SETUP")
  protected String pmtSetup;

  @SerializedName("SHA1HASH")
  protected String sha1hash;

  /**
   * Gson name matching is case-sensitive, so this lower-case key must appear exactly as written.
   */
  @SerializedName("pas_uuid")
  protected String pas_uuid;

  @SerializedName("HPP_CHOSEN_PMT_REF")
  protected String hppChosenPmtRef;

  @SerializedName("AVSPOSTCODERESULT")
  protected String avsPostcodeResult;

  @SerializedName("TSS")
  protected String tss;

  @SerializedName("BATCHID")
  protected String batchId;

  @SerializedName("MESSAGE")
  protected String message;

  @SerializedName("TIMESTAMP")
  protected String timestamp;

  @SerializedName("REALWALLET_CHOSEN")
  protected String reawalletChosen;

  @SerializedName("SAVED_PAYER_REF")
  protected String savedPayerRef;

  @SerializedName("AVSADDRESSRESULT")
  protected String avsAddressResult;

  @SerializedName("COMMENT1")
  protected String comment1;

  @SerializedName("COMMENT2")
  protected String comment2;

  @SerializedName("PAYER_SETUP_MSG")
  protected String payerSetupMsg;

  @SerializedName("SAVED_PMT_DIGITS")
  protected String savedPmtDigits;

  @SerializedName("PMT_SETUP_MSG")
  protected String pmtSetupMsg;

  @SerializedName("SAVED_PMT_NAME")
  protected String savedPmtName;

  @SerializedName("SAVED_PMT_EXPDATE")
  protected String savedPmtExpdate;

  @SerializedName("CARD_PAYMENT_BUTTON")
  protected String card_payment_button;

  @SerializedName("VALIDATE_CARD_ONLY")
  protected String validate_card_only;

  @SerializedName("SAVED_PMT_REF")
  protected String savedPmtRef;

  /**
   * These last three use camelCase keys, unlike the upper-case keys above, so the JSON must use
   * these exact spellings.
   */
  @SerializedName("emailAddress")
  protected String emailAddress;

  @SerializedName("programName")
  protected String programName;

  @SerializedName("appId")
  protected String appId;

  /**
   * Appends one "[name = value]" block per field, for example "[amount = 10.00][orderId = null]".
   * Null fields print as "null". A field that fails to read is logged and left out, so the string
   * is never cut short by an exception.
   */
  public String toString() {
    StringBuilder dataStr = new StringBuilder();
    // Uses this class's declared fields rather than getClass(), so a subclass instance prints only
    // these fields. The reflection API does not guarantee their order. Protected fields can be
    // read here without setAccessible because the code runs inside the declaring class.
    for(Field field : RealexConsumerResponse.class.getDeclaredFields()) {
      try {
        dataStr.append("["+field.getName()+" = "+field.get(this)+"]");
      }
      catch(Exception ex) {
        Log.e("ERROR", "Exception ["+ex.getClass().getSimpleName()+"] Occurred... Message ["+ex.getMessage()+"]");
      }
    }

    return dataStr.toString();
  }
}
