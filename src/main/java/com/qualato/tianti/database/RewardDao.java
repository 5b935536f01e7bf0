/*
 * Records reward rows in the reward table, one per meta hash, linking a child address to its
 * parent address together with the reward credited to the parent, a creation time and a block
 * index. Addresses and hashes are stored as hex strings, so every query converts its byte arrays
 * with ByteUtil.toHex before matching. Readers aggregate these rows per parent address: they count
 * distinct children, total the rewards, sum them per block or since a time, and list per-child,
 * per-block records within a time window for display.
 */
package com.qualato.tianti.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;
import com.daltavo.core.wallet.WalletAddress;
import com.daltavo.core.transaction.util.LedgerException;
import com.qualato.tianti.bean.RecordDetailsBean;
import com.qualato.tianti.bean.RewardBean;
import com.qualato.tianti.cache.FlowCalculator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class RewardDao implements FlowCalculator {

    private Logger logger = LogManager.getLogger(RewardDao.class);

    private final TorrentDatabase db;

    protected RewardDao(TorrentDatabase db) {
        this.db = db;
    }


    /**
     * Replaces by the _metaHash primary key, so saving the same meta hash again overwrites the
     * earlier row with the new values.
     */
    @Override
    public void saveReward(byte[] metaHash, byte[] childAddress, byte[] parentAddress, long createTime, int blockIndex, long rewardParent) {
        ContentValues values=new ContentValues();
        String metaHashKey= ByteUtil.toHex(metaHash);
        values.put("_metaHash",metaHashKey);
        values.put("_address",ByteUtil.toHex(childAddress));//child address
        values.put("_parentAddress",ByteUtil.toHex(parentAddress));
        values.put("_rewardParent", rewardParent);//rewardParent
        values.put("_createTime",createTime);
        values.put("_blockIndex",blockIndex);
        logger.debug("updateReward key:{}", metaHashKey);
        db.getWritableDatabase().replace("reward",null,values);
    }


    @Override
    public int getRewardCount(byte[] parentAddress) {
        Cursor cursor=null;
        try {
            // Grouping by _address yields one row per distinct child, so the cursor's row count is
            // the number of children, not of rewards. For example, three rows from two children
            // give 2.
            cursor = db.getWritableDatabase().query("reward", new String[]{"count(*)"}, "_parentAddress=?", new String[]{ByteUtil.toHex(parentAddress)}, "_address", null, null);
            return cursor.getCount();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
    }

    /**
     * Returns {row count, sum of _rewardParent} over every row of the parent. Rows of 5 and 7 give
     * {2, 12}, and a parent with no rows gives {0, 0}.
     */
    public long[] getRewardTotals(byte[] parentAddress) {
        long[] ret=new long[]{0,0};
        Cursor cursor=null;
        try {
            cursor = db.getWritableDatabase().query("reward",null,"_parentAddress=?",new String[]{ByteUtil.toHex(parentAddress)},null,null,null);
            ret[0]=cursor.getCount();
            while (cursor.moveToNext()){
                ret[1]+=cursor.getLong(cursor.getColumnIndex("_rewardParent"));
            }
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return ret;
    }
    @Override
    public long getRewardByBlock(byte[] parentAddress, int blockIndex) {
        Cursor cursor=null;
        long reward = 0 ;
        try {
            // An aggregate without grouping returns a single row, so the loop body runs once and
            // reads the sum from that row's only column.
            cursor = db.getWritableDatabase().query("reward", new String[]{"sum(_rewardParent)"}, "_parentAddress=? and _blockIndex=?", new String[]{ByteUtil.toHex(parentAddress),String.valueOf(blockIndex)}, null, null, null);
            while (cursor.moveToNext()){
                if(cursor.getColumnNames().length>0){
                    reward= cursor.getLong(cursor.getColumnIndex(cursor.getColumnNames()[0]));
                }
                logger.debug("select count is {}, current block reward is {}",cursor.getColumnNames().length,reward);
            }
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return reward;
    }

    @Override
    public long getTodayReward(byte[] parentAddress,long today) {
        Cursor cursor=null;
        long reward = 0 ;
        try {
            // The comparison is strict, so a reward stamped exactly at today is not counted.
            cursor = db.getWritableDatabase().query("reward", new String[]{"sum(_rewardParent)"}, "_parentAddress=? and _createTime>?", new String[]{ByteUtil.toHex(parentAddress),String.valueOf(today)}, null, null, null);
            while (cursor.moveToNext()){
                if(cursor.getColumnNames().length>0){
                    reward= cursor.getLong(cursor.getColumnIndex(cursor.getColumnNames()[0]));
                    logger.debug("select count is {} today reward is {}",cursor.getColumnNames().length,reward);
                }
            }
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return reward;
    }
    @Override
    public ArrayList<RecordDetailsBean> getRewardRecords(byte[] parentAddress, long start, long end) {
        ArrayList<RecordDetailsBean> beans = new ArrayList<RecordDetailsBean>();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Cursor rewardCur = null;
        try {
            // Groups by child and block and keeps only positive rewards strictly inside (start,
            // end), so each record is one child's summed reward for one block, newest first. The
            // time read back comes from one row within the group.
            rewardCur= db.getWritableDatabase().query("reward",
                    new String[] {"_address","_createTime","sum(_rewardParent)"},
                    "_parentAddress = ? and _createTime > ? and _createTime < ? and _rewardParent > 0", new String[]{ByteUtil.toHex(parentAddress),"" + start,"" + end},
                    "_address, _blockIndex",
                    null, "_createTime desc");
            int addressIndex = rewardCur.getColumnIndex("_address");
            int createTimeIndex = rewardCur.getColumnIndex("_createTime");
            int rewardIndex = rewardCur.getColumnIndex("sum(_rewardParent)");
            while (rewardCur.moveToNext()){
                RecordDetailsBean bean = new RecordDetailsBean();
                bean.setDetailsType(1);
                // The account label is the first eight characters of the child's display address.
                // A LedgerException from the conversion ends the loop, and the records built so
                // far are returned.
                bean.setUserAccount(WalletAddress.fromHash(ByteUtil.hexToBytes(rewardCur.getString(addressIndex))).toDisplayString().substring(0,8));
                bean.setSource(RecordDetailsBean.SOURCE_DIG);
                long time = rewardCur.getLong(createTimeIndex);
                bean.setTime(time);
                bean.setTimeString(simpleDateFormat.format(new Date(time)));
                bean.setFlow(rewardCur.getLong(rewardIndex));
                beans.add(bean);
            }
        }catch (LedgerException e) {
            logger.debug("address to account error",e);
        }finally {
            rewardCur.close();
        }
        return beans;
    }

    public void createTable(SQLiteDatabase db){
        String rewardSql="CREATE TABLE reward ("+
                "_metaHash char(40) primary key, "+
                "_address  char(40), "+
                "_parentAddress char(40), "+
                "_rewardParent INTEGER, "+
                "_createTime INTEGER, "+
                "_blockIndex INTEGER "+
                ");";
        db.execSQL(rewardSql);
    }

    public void upgradeTable(SQLiteDatabase db,int oldVersion,int newVersion){

    }

    /**
     * Lists every row for the parent, oldest first and without aggregation. The child address is
     * kept as the stored hex string rather than converted.
     */
    public Collection<RewardBean> getRewards(byte[] parentAddress){
        long start=System.currentTimeMillis();

        Collection<RewardBean> beans=new ArrayList<>();
        Cursor cursor=null;
        try {
            cursor = db.getWritableDatabase().query("reward",null,"_parentAddress=?",new String[]{ByteUtil.toHex(parentAddress)},null,null,"_createTime asc");
            int addressIndex = cursor.getColumnIndex("_address");
            int blockIndexIndex = cursor.getColumnIndex("_blockIndex");
            int timeIndex = cursor.getColumnIndex("_createTime");
            int rewardParentIndex = cursor.getColumnIndex("_rewardParent");
            while (cursor.moveToNext()) {
                RewardBean bean=new RewardBean();
                bean.setChildAddress(cursor.getString(addressIndex));

                bean.setBlockIndex(cursor.getInt(blockIndexIndex));
                bean.setCreateTime(cursor.getLong(timeIndex));

                bean.setRewardParent(cursor.getLong(rewardParentIndex));
                beans.add(bean);
            }
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        // Logs how many milliseconds the query and bean building took, measured from start.
        logger.debug("time = " + (System.currentTimeMillis() - start));
        return beans;
    }
}
