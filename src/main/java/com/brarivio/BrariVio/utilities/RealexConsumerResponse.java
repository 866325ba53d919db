/*
 * Holds a payment response as plain string fields, each tied by a Gson @SerializedName annotation
 * to a key in the incoming payload, so Gson fills each field from the key named in its annotation
 * and not from its Java name. Its only behavior is toString, which walks this class's own fields
 * by reflection to build a log-friendly dump. Being Serializable, an instance can also be written
 * out through Java serialization.
 */
package com.brarivio.BrariVio.utilities;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Field;

public class RealexConsumerResponse implements Serializable {

    /**
     * Keys are matched exactly and case-sensitively. Most are upper-case, but a few below are
     * mixed or lower case, so a field only fills when its annotation spells the key exactly as the
     * payload does.
     */
    @SerializedName("RESULT")
    protected String result;
    @SerializedName("PMT_SETUP")
    protected String pmtSetup;
    @SerializedName("COMMENT2")
    protected String comment2;
    @SerializedName("CAVV")
    protected String cavv;
    @SerializedName("SHA1HASH")
    protected String sha1hash;
    @SerializedName("CARD_STORAGE_ENABLE")
    protected String card_storage_enable;
    @SerializedName("AUTHCODE")
    protected String authcode;
    @SerializedName("DCC_ENABLE")
    protected String dcc_enable;
    @SerializedName("CVNRESULT")
    protected String cvnResult;
    @SerializedName("COMMENT1")
    protected String comment1;

    @SerializedName("VALIDATE_CARD_ONLY")
    protected String validate_card_only;
    @SerializedName("AVSADDRESSRESULT")
    protected String avsAddressResult;
    @SerializedName("pas_uuid")
    protected String pas_uuid;
    @SerializedName("emailAddress")
    protected String emailAddress;
    @SerializedName("ORDER_ID")
    protected String orderId;
    @SerializedName("REALWALLET_CHOSEN")
    protected String reawalletChosen;
    @SerializedName("BATCHID")
    protected String batchId;
    @SerializedName("HPP_FRAUDFILTER_RESULT")
    protected String hppFraudfilterResult;
    @SerializedName("XID")
    protected String xid;
    @SerializedName("CARD_PAYMENT_BUTTON")
    protected String card_payment_button;

    @SerializedName("SAVED_PMT_DIGITS")
    protected String savedPmtDigits;
    @SerializedName("PAYER_SETUP")
    protected String payerSetup;
    @SerializedName("HPP_LANG")
    protected String hpp_lang;
    @SerializedName("SAVED_PMT_TYPE")
    protected String savedPmtType;
    @SerializedName("HPP_CHOSEN_PMT_REF")
    protected String hppChosenPmtRef;
    @SerializedName("AVSPOSTCODERESULT")
    protected String avsPostcodeResult;
    @SerializedName("SAVED_PMT_NAME")
    protected String savedPmtName;
    @SerializedName("HPP_ORIGIN")
    protected String hppOrigin;
    @SerializedName("ECI")
    protected String eci;
    @SerializedName("MESSAGE")
    protected String message;
    @SerializedName("HPP_TEMPLATE_TYPE")
    protected String hppTemplateType;
    @SerializedName("SAVED_PMT_EXPDATE")
    protected String savedPmtExpdate;
    @SerializedName("SAVED_PAYER_REF")
    protected String savedPayerRef;
    @SerializedName("PASREF")
    protected String pasRef;
    @SerializedName("PAYER_SETUP_MSG")
    protected String payerSetupMsg;
    @SerializedName("PMT_SETUP_MSG")
    protected String pmtSetupMsg;
    @SerializedName("MERCHANT_ID")
    protected String merchantId;
    @SerializedName("SAVED_PMT_REF")
    protected String savedPmtRef;
    @SerializedName("TIMESTAMP")
    protected String timestamp;
    @SerializedName("programName")
    protected String programName;
    @SerializedName("TSS")
    protected String tss;
    @SerializedName("ACCOUNT")
    protected String account;
    @SerializedName("appId")
    protected String appId;
    @SerializedName("AMOUNT")
    protected String amount;

    /**
     * toString. Lists every declared field with its value.
     * @return the fields as "[name = value]" entries.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // getDeclaredFields returns only the fields declared in this class, with no inherited
        // ones, so a subclass instance still prints only these. The returned order is not
        // guaranteed by the JVM, so entry order in the output may vary.
        Field[] realexConsumerResponseFields = RealexConsumerResponse.class.getDeclaredFields();
        for(Field realexConsumerResponseField : realexConsumerResponseFields) {
            try {
                // Field.get reaches these protected fields without setAccessible because the
                // caller is the declaring class. The entry shows the Java name, not the serialized
                // key: a result of "00" prints as "[result = 00]", and an unset field prints as
                // "[result = null]".
                builder.append("[" + realexConsumerResponseField.getName() + " = " + realexConsumerResponseField.get(this) + "]");
            } catch(Exception exc) {
                // A failure reading one field is logged and skipped, so the remaining fields still
                // appear in the output.
                Log.e("ERROR", "Exception [" + exc.getClass().getSimpleName() + "] Occurred... Message [" + exc.getMessage() + "]");
            }
        }
        // Entries are joined with no separator between them, e.g. "[result = 00][pmtSetup =
        // null]...".
        return builder.toString();
    }



}
