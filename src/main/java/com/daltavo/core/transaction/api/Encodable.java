package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values with both a byte encoding and a JSON form.
 */
public interface Encodable {

    /**
     * The meaning of the flag is left to each implementation.
     */
    byte[] encode(boolean flag)
            throws LedgerException, IOException;

    JSONObject toJson()
            throws LedgerException, JSONException;
}
