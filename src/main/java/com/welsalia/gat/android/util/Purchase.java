/*
 * Parses the store's purchase JSON once, in the constructor, and keeps the product id, payload and
 * token it finds, together with the raw JSON, the signature and the item type; nothing changes
 * after construction.
 */
package com.welsalia.gat.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the Play Store reports it: its JSON and the store's signature of it. */
public class Purchase
{
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        // Text that is not a JSON object throws JSONException before any field is set; IabHelper
        // turns it into a failure result.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        // The JSON is kept exactly as received, separate from the parsed values.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // optString yields an empty string for a missing key, so the product id, payload and token
        // are never null.
        mSku = json.optString("productId");
        mDeveloperPayload = json.optString("developerPayload");
        mToken = json.optString("purchaseToken");
    }

    public String getItemType()
    {
        return mItemType;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }
}
