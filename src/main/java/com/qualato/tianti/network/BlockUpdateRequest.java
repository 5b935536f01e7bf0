/*
 * Asks the server for the single block at a given height and imports it into the local chain.
 * BaseRequest sends the index and handles retries. handleData decodes the Base64 block, imports
 * it, and succeeds only if the chain height then equals the index the server reports.
 */
package com.qualato.tianti.network;

import android.util.Base64;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.daltavo.core.transaction.api.Chain;
import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.wallet.WalletManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockUpdateRequest extends BaseRequest{
    private Logger logger = LogManager.getLogger(BlockUpdateRequest.class);
    /**
     * Height of the block being requested.
     */
    private int index;

    public BlockUpdateRequest(int currentIndex) {
        this.index = currentIndex;
    }

    @Override
    protected String getPath() {
        return "block/update";
    }

    @Override
    protected void handleData(JSONObject dataJson) {
        try {
            RequestError errorCode = RequestError.CLIENT_ERROR;
            String errorMsg;
            try {
                Chain chain = WalletManager.getInstance().getChain();
                String blockStr = dataJson.getString("block");
                chain.importBlock(Base64.decode(blockStr, Base64.DEFAULT));
                int serverIndex = dataJson.getInt("index");
                // Example: block 201 is requested and imported, the server returns index 201, and
                // the height is 201, so the result is success. Any other height reports
                // index_mismatch as CLIENT_ERROR.
                if (chain.getHeight() == serverIndex) {
                    notifySuccess(null);
                } else {
                    notifyError(errorCode, "index_mismatch");
                }
                return;
            } catch (IOException e) {
                // An IOException or LedgerException from decoding or import is reported below as
                // CLIENT_ERROR with its message.
                logger.debug("", e);
                errorMsg = e.getMessage();
            } catch (LedgerException e) {
                logger.debug("", e);
                errorMsg = e.getMessage();
            }
            notifyError(errorCode, errorMsg);
        }catch (Throwable e){
            // Other throwables, such as a missing block or index field, are rethrown and end up as
            // CLIENT_ERROR in BaseRequest.onResponse.
            throw rethrow(e);
        }
    }


    @Override
    protected JSONObject buildParams() throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("index",index);
        return postData;
    }

    // Rethrows checked exceptions without declaring them
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
