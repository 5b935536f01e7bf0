/*
 * Persists the last processed block as key-value rows in the info_block table, storing the block
 * index as an integer and the block hash as a hex string under fixed keys. All reads and writes go
 * through the shared TorrentDatabase helper. Writes use replace, so each key keeps a single row.
 * saveBlock writes its two keys in separate statements, so a caller that needs both to land
 * together must wrap the call in the helper's transaction methods.
 */
package com.qualato.tianti.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;
import com.qualato.tianti.cache.BlockInfoRepository;

public class BlockInfoDao implements BlockInfoRepository {
    private Logger logger= LogManager.getLogger(BlockInfoDao.class);

    private final TorrentDatabase db;

    public BlockInfoDao(TorrentDatabase db){
        this.db=db;
    }

    @Override
    public int getBlockIndex(){
        return getInfoInt("blockIndex",0);
    }

    /**
     * Returns def when no row has the key. Only the first match is read, which is enough because
     * _key is the primary key.
     */
    public int getInfoInt(String key,int def){
        int value=def;
        Cursor cursor=null;
        try {
            cursor = db.getWritableDatabase().query("info_block",null,"_key=?",new String[]{key},null,null,null);
            if (cursor.moveToNext()) {
                value= cursor.getInt(cursor.getColumnIndex("_value"));

                logger.debug("get {} {}",key,value);
            }
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Returns null when the key was never stored, and getBlockHash relies on that.
     */
    public String getInfoString(String key){
        String value =null;
        Cursor cursor=null;
        try {
            cursor = db.getWritableDatabase().query("info_block",null,"_key=?",new String[]{key},null,null,null);
            if (cursor.moveToNext()) {
                value= cursor.getString(cursor.getColumnIndex("_value"));

                logger.debug("get {} {}",key,value);
            }
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return value;
    }

    @Override
    public void saveBlock(int blockIndex,byte[] blockHash){
        // Index and hash are written as two independent replaces, so an interrupted call can leave
        // a new index beside an older hash.
        putInt("blockIndex", blockIndex);
        putString("blockHash", ByteUtil.toHex(blockHash));
    }

    @Override
    public byte[] getBlockHash(){
        String hexStr=getInfoString("blockHash");
        // A null string means no block was saved yet, so null is returned instead of an empty
        // array.
        if(hexStr!=null) {
            return ByteUtil.hexToBytes(hexStr);
        }
        return null;
    }

    /**
     * Both kinds of value share the text _value column, and putInt's integers are read back
     * through getInt.
     */
    public void createTable(SQLiteDatabase db){
        String sql="CREATE TABLE info_block ("+
                "_key VARCHAR(10)  primary key , "+
                "_value text"+
                ");";
        db.execSQL(sql);
    }
    public void upgradeTable(SQLiteDatabase db,int oldVersion,int newVersion){
    }

    public void putInt(String key,Integer value){
        ContentValues cv=new ContentValues();
        cv.put("_key",key);
        cv.put("_value",value);

        logger.debug("put {} {}",key,value);

        // replace drops any row with the same _key before inserting, so repeated saves overwrite
        // rather than duplicate.
        db.getWritableDatabase().replace("info_block", null, cv);
    }

    public void putString(String key,String value){
        ContentValues cv=new ContentValues();
        cv.put("_key",key);
        cv.put("_value",value);

        logger.debug("put {} {}",key,value);

        db.getWritableDatabase().replace("info_block", null, cv);
    }
}
