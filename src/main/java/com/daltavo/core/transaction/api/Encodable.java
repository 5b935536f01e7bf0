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
     * With withoutSignature set, a header writes zeros in place of its signature and a body
     * refuses.
     */
    byte[] encode(boolean withoutSignature)
            throws LedgerException, IOException;

    JSONObject toJson()
            throws LedgerException, JSONException;
}
