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
     * Implementations receive excludeKey to decide whether key material is written.
     */
    void writeTo(DataOutputStream ds, boolean excludeKey)
            throws LedgerException, IOException;

    JSONObject toJsonObject()
            throws JSONException;
}
