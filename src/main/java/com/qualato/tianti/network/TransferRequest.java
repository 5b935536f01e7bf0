/*
 * Sends a serialized ledger transaction to the dataflow/transfer endpoint. If the constructor
 * received a Base64 string, buildParams posts it unchanged. Otherwise it signs a new transaction
 * from the current wallet account for amount to a target address. That address comes from keyBytes
 * or from importing account. handleData calls onSuccess only for a result of "success"; onSuccess
 * and onError are empty hooks for subclasses.
 */
package com.qualato.tianti.network;

import android.util.Base64;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.daltavo.core.transaction.api.LedgerTransaction;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.core.DHTApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferRequest extends BaseRequest {

    private static final Logger logger = LogManager.getLogger(TransferRequest.class);
    private long          amount;
    private String        account;
    private byte[]        keyBytes;
    /**
     * A Base64 transaction. When null, buildParams builds one and stores it here, so a later call
     * after a success reuses it.
     */
    private String byteArray;

    public TransferRequest(String byteArray) {
        this.byteArray = byteArray;
    }

    @Override
    protected String getPath() {
        return "dataflow/transfer";
    }
    @Override
    protected void handleData(JSONObject json) {

        logger.debug("success transfer response is {}", json.toString());
        // A missing result, or any other value, triggers no callback.
        if (json.has("result"))
        {
            try
            {
                String result= json.getString("result");
                if (result.equals("success"))
                    onSuccess();
            } catch (JSONException e)
            {
                // cannot happen once has("result") is true
            }
        }

    }

    @Override
    protected JSONObject buildParams() throws JSONException {
        JSONObject body = new JSONObject();
        byte[] targetAddress      = new byte[40];
        LedgerTransaction signedTransaction = null;
        if (this.byteArray == null) {

            WalletManager walletManager =WalletManager.getInstance();
            Address sourceAccount=walletManager.getCurrentAccount();
            // keyBytes, when set, take precedence over importing account.
            if (keyBytes == null) {


                try {
                    Address targetAccount= walletManager.importAccount(account);

                    targetAddress = targetAccount.getKeyPair().getAddress();
                } catch (Exception e) {
                    // The error is reported and no transfer is built, so nothing is sent.
                    onError(DHTApplication.getAppContext().getString(AppResources.StringRes.transfer_failure_get_account));
                    logger.debug("", e);
                    // Rethrown so buildParams fails after the error hook has run.
                    throw new JSONException(e.toString());
                }
            } else {
                targetAddress =keyBytes;
            }

            ByteArrayOutputStream out = null;
            try
            {
                // Signs a transaction from the current account for amount to targetAddress.
                signedTransaction = walletManager.createTransaction(sourceAccount, amount, targetAddress, (short) 3);
                out = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(out);
                signedTransaction.writeTo(dataOut, false);
                byteArray = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
            } catch (Exception e)
            {
                logger.debug("", e);
                // On failure the field stays null. JSONObject.put with a null value removes the
                // key, so the body then has no byteArray entry.
                byteArray = null;
            } finally
            {
                if (out != null)
                {
                    try
                    {
                        out.close();
                    } catch (IOException e) {
                        logger.debug("", e);
                    }

                }
            }
        }
        body.put("byteArray", byteArray);

        logger.debug("transfer post data json is {}", body);
        return body;
    }

    /**
     * Empty hooks meant to be overridden. onError is reached only when the target account cannot
     * be imported.
     */
    public void onSuccess() {
    }
    public void onError(String error) {
    }
}
