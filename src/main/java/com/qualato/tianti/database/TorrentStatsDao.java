/*
 * Records how much flow each torrent hash earned and answers the totals and lists built from that
 * data. updateFlowAndState is the write path for credited flow: for a matching address it
 * overwrites the row's flow and marks it with state -200, inserting a placeholder row when the
 * hash is new. insertRecord and updateState write rows directly. The readers aggregate over those
 * rows, getSummary by state and the day and detail queries by positive flow.
 */
package com.qualato.tianti.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;
import com.daltavo.core.wallet.WalletAddress;
import com.daltavo.core.wallet.WalletManager;
import com.daltavo.core.wallet.Address;
import com.qualato.tianti.bean.RecordBean;
import com.qualato.tianti.bean.RecordDetailsBean;
import com.qualato.tianti.bean.RecordItemBean;
import com.qualato.tianti.cache.DailyStatsRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps one row per torrent hash in torrent_find and rolls rows up into totals, per-day groups and
 * per-slot detail lists. The key fields are static, so every instance shares the account read last,
 * by a constructor or a flow update.
 */
public class TorrentStatsDao implements DailyStatsRepository {
    private static String keyHex;
    /**
     * Raw address of the current account; keyHex is its hex form, which updateFlowAndState
     * compares against the hex of each incoming address.
     */
    private static byte[] keyBytes;
    private final TorrentDatabase database;
    private Logger logger;

    public TorrentStatsDao(TorrentDatabase torrentDatabase) {
        this.logger = LogManager.getLogger(TorrentStatsDao.class);
        this.database = torrentDatabase;
        Address currentAccount = WalletManager.getInstance().getCurrentAccount();
        // With no current account, the shared key fields keep whatever an earlier instance or flow
        // update stored, which is null before the first one.
        if (currentAccount != null) {
            keyBytes = currentAccount.getKeyPair().getAddress();
            keyHex = ByteUtil.toHex(keyBytes);
        }
    }

    public void createTable(SQLiteDatabase db) {
        // The hash is the primary key, so insertRecord throws for a hash already stored; upgrade
        // is empty, so an existing torrent_find keeps this schema unchanged.
        db.execSQL("CREATE TABLE torrent_find(_torrent_hash text  primary key , _torrent_name text, _under_index integer, _torrent_time integer, _torrent_day text, _torrent_flow integer, _torrent_state integer, _torrent_size integer, _torrent_count integer);");
    }

    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Returns {total record count, count of records in state -200, summed flow of those records}
    @Override
    public long[] getSummary() {
        long[] summary = new long[3];
        Cursor cursor = null;
        try {
            // Reads every row and filters in Java rather than in SQL; for rows (state -200, flow
            // 10), (-200, 5) and (0, 7) the result is {3, 2, 15}, and an empty table gives {0, 0,
            // 0}.
            cursor = this.database.getWritableDatabase().query("torrent_find", null, null, null, null, null, null);
            summary[0] = cursor.getCount();
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex("_torrent_state")) == -200) {
                    summary[1] = summary[1] + 1;
                    summary[2] = summary[2] + cursor.getLong(cursor.getColumnIndex("_torrent_flow"));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return summary;
    }

    @Override
    public long[] getDayStats(String day) {
        Cursor cursor = null;
        long[] stats = new long[2];
        try {
            // An aggregate without GROUP BY yields one row, so the loop runs once; rows with zero
            // or negative flow are left out of both the sum and the count. The day must match the
            // yyyy-mm-dd text insertRecord stores.
            cursor = this.database.getWritableDatabase().query("torrent_find", new String[]{"sum(" + "_torrent_flow" + ")", "count(*)"}, "_torrent_day = ? and _torrent_flow>0", new String[]{day}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    stats[0] = cursor.getLong(cursor.getColumnIndex("sum(" + "_torrent_flow" + ")"));
                    stats[1] = cursor.getLong(cursor.getColumnIndex("count(*)"));
                }
            }
            return stats;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public ArrayList<RecordItemBean> getDayItems() {
        ArrayList<RecordItemBean> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            // One item per stored day with its row count and flow total; unlike getDayStats, rows
            // with zero flow are counted too. Sorting the yyyy-mm-dd text descending puts the
            // newest day first.
            cursor = this.database.getWritableDatabase().query("torrent_find", new String[]{"_torrent_day", "count(*)", "sum(" + "_torrent_flow" + ")"}, null, null, "_torrent_day", null, "_torrent_day desc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RecordItemBean recordItemBean = new RecordItemBean();
                    recordItemBean.setRecordDay(cursor.getString(cursor.getColumnIndex("_torrent_day")));
                    recordItemBean.setRecordItemCount(cursor.getInt(cursor.getColumnIndex("count(*)")));
                    recordItemBean.setRecordFlow(cursor.getLong(cursor.getColumnIndex("sum(" + "_torrent_flow" + ")")));
                    recordItemBean.setOpen(false);
                    items.add(recordItemBean);
                }
            }
            return items;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public ArrayList<RecordBean> getRecordsByDay(String day) {
        ArrayList<RecordBean> records = new ArrayList<>();
        Cursor cursor = null;
        try {
            // All rows of that day regardless of state or flow, oldest first by _torrent_time.
            cursor = this.database.getWritableDatabase().query("torrent_find", null, "_torrent_day = ?", new String[]{day}, null, null, "_torrent_time asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RecordBean recordBean = new RecordBean();
                    recordBean.setTorrentHash(cursor.getString(cursor.getColumnIndex("_torrent_hash")));
                    recordBean.setTorrentName(cursor.getString(cursor.getColumnIndex("_torrent_name")));
                    recordBean.setUnderIndex(cursor.getInt(cursor.getColumnIndex("_under_index")));
                    recordBean.setTorrentTime(cursor.getLong(cursor.getColumnIndex("_torrent_time")));
                    recordBean.setTorrentDay(cursor.getString(cursor.getColumnIndex("_torrent_day")));
                    recordBean.setTorrentFlow(cursor.getLong(cursor.getColumnIndex("_torrent_flow")));
                    recordBean.setTorrentState(cursor.getLong(cursor.getColumnIndex("_torrent_state")));
                    recordBean.setTorrentFileSize(cursor.getLong(cursor.getColumnIndex("_torrent_size")));
                    recordBean.setTorrentFileCount(cursor.getLong(cursor.getColumnIndex("_torrent_count")));
                    records.add(recordBean);
                }
            }
            return records;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void updateState(String hash, long state) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_torrent_state", state);
        // Only changes an existing row; for an unknown hash no row matches and nothing is stored,
        // unlike updateFlowAndState, which inserts one.
        this.database.getWritableDatabase().update("torrent_find", contentValues, "_torrent_hash=?", new String[]{hash});
    }

    @Override
    public void insertRecord(String hash, String name, int underIndex, long time, long flow, long state, long fileSize, long fileCount) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_torrent_hash", hash);
        contentValues.put("_torrent_name", name);
        contentValues.put("_under_index", underIndex);
        contentValues.put("_torrent_time", time);
        // java.sql.Date.toString gives the day as yyyy-mm-dd in the default time zone, the form
        // the day queries compare against.
        contentValues.put("_torrent_day", new java.sql.Date(time).toString());
        contentValues.put("_torrent_flow", flow);
        contentValues.put("_torrent_state", state);
        contentValues.put("_torrent_size", fileSize);
        contentValues.put("_torrent_count", fileCount);
        // insertOrThrow raises SQLiteConstraintException when the hash already exists, and the
        // exception reaches the caller.
        this.database.getWritableDatabase().insertOrThrow("torrent_find", null, contentValues);
    }

    @Override
    public ArrayList<RecordDetailsBean> queryFlowDetails(long startTime, long endTime) {
        ArrayList<RecordDetailsBean> details = new ArrayList<>();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Cursor cursor = null;
        try {
            // Both time bounds are exclusive and zero-flow rows are skipped. Grouping by
            // _under_index gives one bean per index with its flow summed; the time for a group
            // comes from one of its rows, which SQLite does not pin down, and groups are sorted by
            // that time, newest first.
            cursor = this.database.getWritableDatabase().query("torrent_find", new String[]{"_torrent_time", "sum(" + "_torrent_flow" + ")"}, "_torrent_time > ? and _torrent_time < ? and _torrent_flow > 0", new String[]{"" + startTime, "" + endTime}, "_under_index", null, "_torrent_time desc");
            while (cursor.moveToNext()) {
                RecordDetailsBean recordDetailsBean = new RecordDetailsBean();
                long time = cursor.getLong(cursor.getColumnIndex("_torrent_time"));
                // This name must match the projection's sum(_torrent_flow) column text exactly; a
                // change to one has to be made to the other.
                long flow = cursor.getLong(cursor.getColumnIndex("sum(_torrent_flow)"));
                recordDetailsBean.setDetailsType(0);
                recordDetailsBean.setFlow(flow);
                recordDetailsBean.setSource(RecordDetailsBean.SOURCE_DIG);
                recordDetailsBean.setTime(time);
                recordDetailsBean.setTimeString(simpleDateFormat.format(new Date(time)));
                details.add(recordDetailsBean);
            }
            return details;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void updateFlowAndState(String hash, byte[] address, int blockIndex, long createTime, long flow) {
        try {
            // Formatting the address is only for the log; if it throws, the error is logged and
            // the update goes on.
            this.logger.debug("updateTorrentFlowAndState: " + WalletAddress.fromHash(address).toDisplayString(), new Object[0]);
        } catch (Exception e) {
            this.logger.debug("", e);
        }
        // Only flow credited to the current account's address is recorded; the key is read again
        // here, so an account created or chosen after this DAO was made is the one compared
        Address currentAccount = WalletManager.getInstance().getCurrentAccount();
        if (currentAccount != null) {
            keyBytes = currentAccount.getKeyPair().getAddress();
            keyHex = ByteUtil.toHex(keyBytes);
        }
        if (ByteUtil.toHex(address).equals(keyHex)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_torrent_flow", flow);
            contentValues.put("_torrent_state", -200L);
            // The update replaces the stored flow rather than adding to it: a row holding 5
            // becomes 8 after a call with flow 8. State -200 is what getSummary counts.
            if (this.database.getWritableDatabase().update("torrent_find", contentValues, "_torrent_hash=?", new String[]{hash}) == 0) {
                // No row had this hash, so a new one is made with a placeholder name and -1 for
                // file size and count; its day comes from createTime.
                insertRecord(hash, "******", blockIndex, createTime, flow, -200L, -1L, -1L);
            }
        }
    }
}
