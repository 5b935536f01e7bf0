package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values that write themselves to a data stream or convert to a JSON object.
 */
public interface Streamable {
    /**
     * With withoutSignature set, inputs leave out their signatures (the form that they sign).
     */
    void writeTo(DataOutputStream ds, boolean withoutSignature)
            throws LedgerException, IOException;

    JSONObject toJsonObject()
            throws JSONException;
}
