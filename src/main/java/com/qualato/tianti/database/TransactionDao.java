/*
 * Stores wallet transaction outputs in the info_tran table keyed by their id, with amount, owner
 * address as hex, spent flag, time, lock index and a type. saveTransaction writes or replaces an
 * output while keeping any lock index already stored for it, and updateLockIndex and markConsumed
 * later change single columns. Readers split an address's unspent outputs at a block index, either
 * rebuilding Transfer objects through queryUnconsumed or building display beans through
 * queryTransactions. getRecordDetails lists rows of other addresses within a time window as
 * history entries.
 */
package com.qualato.tianti.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;
import com.daltavo.core.wallet.WalletAddress;
import com.daltavo.transaction.TransactionOutput;
import com.daltavo.core.transaction.api.Transfer;
import com.daltavo.core.transaction.util.LedgerException;
import com.qualato.tianti.bean.RecordDetailsBean;
import com.qualato.tianti.bean.RecordTransactionBean;
import com.qualato.tianti.cache.TransactionRecordRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TransactionDao implements TransactionRecordRepository {
    private Logger logger = LogManager.getLogger(TransactionDao.class);

    private final TorrentDatabase db;

    public TransactionDao(TorrentDatabase db) {
        this.db = db;
    }

    /**
     * Reads the lock index of the unspent row with this id. It returns 0 when there is no such row
     * or the row is already consumed, and saveTransaction treats 0 as no stored value.
     */
    public int getLockIndex(String xPath) {
        int lockIndex = 0;
        Cursor cursor = null;
        try {
            cursor = db.getWritableDatabase().query("info_tran",new String[]{"_lockIndex"},"_consume=? and _xpath=?",new String[]{"0",xPath},null,null,null,null);

            // _xpath is the primary key, so at most one row can match and the first row is the
            // only one.
            if(cursor.getCount()>0) {
                cursor.moveToFirst();
                lockIndex = cursor.getInt(cursor.getColumnIndex("_lockIndex"));
            }
            logger.debug("checkShouldUpdateLockIndex xPath is {} lockIndex is {}", xPath, lockIndex);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lockIndex;
    }

    @Override
    public Collection<Transfer> getUnconsumedUpTo(byte[] address, int blockIndex) {
        return queryUnconsumed("_address=? and _lockIndex<=? and _consume=?",
                new String[]{ByteUtil.toHex(address), String.valueOf(blockIndex), "0"});
    }

    @Override
    public List<RecordDetailsBean> getRecordDetails(byte[] address, long startTime, long endTime) {
        List<RecordDetailsBean> beans = new ArrayList<>();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Cursor cursor = null;
        try {
            // Selects rows whose address differs from the given one, strictly inside (startTime,
            // endTime), with no ordering applied.
            cursor = db.getWritableDatabase().query("info_tran",new String[]{"_amount","_createTime","_type","_address"},
                    "_address<>? and _createTime > ? and _createTime < ?",
                    new String[]{ByteUtil.toHex(address), "" + startTime, "" + endTime}, null, null, null);
            while (cursor.moveToNext()) {
                RecordDetailsBean recordDetailsBean = new RecordDetailsBean();
                short type = cursor.getShort(cursor.getColumnIndex("_type"));
                // Type 3 maps to details type 4 and shows the counterparty account as the first
                // eight characters of its display address. Type 4 maps to details type 3, and any
                // other type maps to 2. All three get the transfer-output source.
                if (type == 3) {
                    String counterparty = cursor.getString(cursor.getColumnIndex("_address"));
                    WalletAddress userAccount = WalletAddress.fromHash(ByteUtil.hexToBytes(counterparty));
                    recordDetailsBean.setDetailsType(4);
                    recordDetailsBean.setSource(RecordDetailsBean.SOURCE_TRANSFER_OUTPUT);
                    recordDetailsBean.setUserAccount(userAccount.toDisplayString().substring(0, 8));
                } else {
                    if (type == 4) {
                        recordDetailsBean.setDetailsType(3);
                        recordDetailsBean.setSource(RecordDetailsBean.SOURCE_TRANSFER_OUTPUT);
                    } else {
                        recordDetailsBean.setDetailsType(2);
                        recordDetailsBean.setSource(RecordDetailsBean.SOURCE_TRANSFER_OUTPUT);
                    }
                }
                recordDetailsBean.setFlow(cursor.getLong(cursor.getColumnIndex("_amount")));
                recordDetailsBean.setTime(cursor.getLong(cursor.getColumnIndex("_createTime")));
                recordDetailsBean.setTimeString(formatter.format(recordDetailsBean.getTime()));
                beans.add(recordDetailsBean);
            }
        } catch (LedgerException e) {
            logger.debug("get all transfer error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return beans;
    }

    public void createTable(SQLiteDatabase db) {
        String txSql = "CREATE TABLE info_tran (" +
                "_xpath char(64) primary key, " +
                "_amount INTEGER, " +
                "_address char(40), " +
                "_consume boolean, " +
                "_createTime INTEGER, " +
                "_lockIndex INTEGER, " +
                "_type INTEGER " +
                ");";
        db.execSQL(txSql);
    }

    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a database whose old version is exactly 2 is changed: the stored block index in
        // info_block is set to 0, and the _type column is added with 0 for existing rows.
        if (oldVersion == 2) {
            db.execSQL("update info_block set _value=0 where _key='blockIndex'");
            db.execSQL("alter table info_tran add _type INTEGER default 0");
        }
    }

    @Override
    public void saveTransaction(Transfer transaction, short type) {
        ContentValues cv = new ContentValues();
        cv.put("_xpath", transaction.getId());
        cv.put("_amount", transaction.getAmount());
        cv.put("_address", ByteUtil.toHex(transaction.getKeyHash()));
        cv.put("_consume", transaction.isSpent());
        // _createTime is filled from getCreateTime(); queryUnconsumed reads it back into the same fee
        // slot.
        cv.put("_createTime", transaction.getCreateTime());
        cv.put("_type",type);
        // keep the lock index already stored for an unconsumed output
        int lockIndex = this.getLockIndex(transaction.getId());
        // A stored 0 falls back to the transfer's own lock index. For example, stored 0 with
        // transfer 15 saves 15, while stored 12 keeps 12 whatever the transfer holds.
        if (lockIndex == 0) {
            cv.put("_lockIndex", transaction.getLockIndex());
        } else {
            cv.put("_lockIndex", lockIndex);
        }
        logger.debug("replaceTransaction xpath:{} lockIndex is {}",transaction.getId(),transaction.getLockIndex());
        // replace rewrites the whole row with the same _xpath, so _consume, amount and type all
        // come from the transfer passed in.
        db.getWritableDatabase().replace("info_tran", null, cv);
    }

    @Override
    public void updateLockIndex(String xPath, int lockIndex) {
        ContentValues cv=new ContentValues();
        cv.put("_lockIndex", lockIndex);
        // Changes only the lock index, and no row is touched when the id is unknown.
        db.getWritableDatabase().update("info_tran", cv, "_xpath=?", new String[]{xPath});
    }

    @Override
    public Collection<Transfer> getUnconsumedAfter(byte[] address, int blockIndex) {
        // Complements getUnconsumedUpTo. With block 10, a lock index of 10 falls in the up-to set
        // and 11 falls in this one, so each unspent output lands in exactly one.
        return queryUnconsumed("_address=? and _lockIndex>? and _consume=?",
                new String[]{ByteUtil.toHex(address), String.valueOf(blockIndex), "0"});
    }

    @Override
    public void markConsumed(String xPath) {
        ContentValues cv=new ContentValues();
        cv.put("_consume",true);
        // Only the flag changes. The row stays in the table but drops out of every query filtered
        // on _consume=0.
        db.getWritableDatabase().update("info_tran", cv, "_xpath=?", new String[]{xPath});
    }

    /**
     * Uses the same split as the Transfer queries but returns display beans ordered oldest first.
     */
    public List<RecordTransactionBean> getTransactionsUpTo(byte[] address, int blockIndex) {
        return queryTransactions("_address=? and _lockIndex<=? and _consume=?",
                new String[]{ByteUtil.toHex(address), String.valueOf(blockIndex), "0"});
    }

    public List<RecordTransactionBean> getTransactionsAfter(byte[] address, int blockIndex) {
        return queryTransactions("_address=? and _lockIndex>? and _consume=?",
                new String[]{ByteUtil.toHex(address), String.valueOf(blockIndex), "0"});
    }

    private List<RecordTransactionBean> queryTransactions(String where, String[] args) {
        List<RecordTransactionBean> beans = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.getWritableDatabase().query("info_tran",null,where,args,null,null,"_createTime asc");
            while (cursor.moveToNext()) {
                RecordTransactionBean bean = new RecordTransactionBean();
                bean.setCreateTime(cursor.getLong(cursor.getColumnIndex("_createTime")));
                bean.setFlow(cursor.getLong(cursor.getColumnIndex("_amount")));
                bean.setLockIndex(cursor.getInt(cursor.getColumnIndex("_lockIndex")));
                String xpath = cursor.getString(cursor.getColumnIndex("_xpath"));
                // Ids must begin with the block index followed by a dash. For example, "120-3"
                // gives block index 120.
                int index = Integer.parseInt(xpath.substring(0, xpath.indexOf("-")));
                bean.setBlockIndex(index);
                beans.add(bean);
            }
        } finally {
            if (cursor != null ) {
                cursor.close();
            }
        }
        return beans;
    }

    private Collection<Transfer> queryUnconsumed(String where, String[] args) {
        Collection<Transfer> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.getWritableDatabase().query("info_tran",null,where,args,null,null,"_createTime asc");
            while (cursor.moveToNext()) {
                // The flag is read as text and counts as spent only when it equals "1".
                String consume = cursor.getString(cursor.getColumnIndex("_consume"));
                boolean spent = consume.equals("1");
                long amount = cursor.getLong(cursor.getColumnIndex("_amount"));
                String xPath = cursor.getString(cursor.getColumnIndex("_xpath"));
                String address = cursor.getString(cursor.getColumnIndex("_address"));
                long fee = cursor.getLong(cursor.getColumnIndex("_createTime"));
                int lockIndex = cursor.getInt(cursor.getColumnIndex("_lockIndex"));
                byte[] addr = ByteUtil.hexToBytes(address);
                // Rebuilds each output from the row: amount and owner bytes, then id and stored
                // time, then lock index, then the spent state.
                Transfer transfer = new TransactionOutput(amount, addr);
                transfer.setIdAndTime(xPath, fee);
                transfer.setLockIndex(lockIndex);
                if (spent)
                    transfer.spend();
                result.add(transfer);
            }
        } catch (LedgerException e) {
            logger.debug("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

}
