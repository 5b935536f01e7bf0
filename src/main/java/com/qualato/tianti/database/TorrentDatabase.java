/*
 * Opens the app's SQLite database and owns one instance of each table DAO, each built with this
 * helper so they all share its writable connection. The first open calls onCreate, which creates
 * every table, and later version changes go through onUpgrade, which hands them to each DAO in a
 * fixed order. Callers reach the DAOs through interface-typed getters on a lazily created
 * singleton and can group writes with the begin and commit helpers.
 */
package com.qualato.tianti.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.cache.BlockInfoRepository;
import com.qualato.tianti.cache.DailyStatsRepository;
import com.qualato.tianti.cache.FlowCalculator;
import com.qualato.tianti.cache.ServerCacheStore;
import com.qualato.tianti.cache.TransactionRecordRepository;
import com.qualato.tianti.core.DHTApplication;

public class TorrentDatabase extends SQLiteOpenHelper {

    private static TorrentDatabase instance;

    private Logger logger= LogManager.getLogger(TorrentDatabase.class);

    public static final String NAME = "Torrent.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version and this one the
     * next time the database is opened.
     */
    public static final int VERSION = 5;

    private final TransactionDao transactionDao = new TransactionDao(this);
    private final BlockInfoDao blockInfoDao = new BlockInfoDao(this);
    private final TorrentStatsDao torrentDao = new TorrentStatsDao(this);
    private final RewardDao rewardDao = new RewardDao(this);

    private final ServerCacheDao serverCacheDao = new ServerCacheDao(this);
    public TorrentDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * Double-checked locking makes concurrent first calls create one instance, built from the
     * application context.
     */
    public static TorrentDatabase getInstance() {
        if (instance == null) {
            synchronized (TorrentDatabase.class) {
                if (instance == null) {
                    instance = new TorrentDatabase(DHTApplication.getAppContext());
                }
            }
        }
        return instance;
    }

    public BlockInfoRepository getBlockInfoDao() {
        return blockInfoDao;
    }

    public TransactionRecordRepository getTransactionDao() {
        return transactionDao;
    }

    public DailyStatsRepository getTorrentDao() {
        return torrentDao;
    }

    public FlowCalculator getRewardDao() {
        return rewardDao;
    }
    public ServerCacheStore getServerCacheDao() {
        return serverCacheDao;
    }

    /**
     * Asks the shared writable connection, so it reflects transactions begun by any DAO or caller
     * using this helper.
     */
    public boolean isInTransaction(){
        return getWritableDatabase().inTransaction();
    }
    public void beginTransaction(){
        getWritableDatabase().beginTransaction();
    }
    /**
     * Does nothing outside a transaction. Otherwise it marks the transaction successful and ends
     * it, so the writes made since beginTransaction are committed.
     */
    public void commitTransaction(){
        if(getWritableDatabase().inTransaction()) {
            getWritableDatabase().setTransactionSuccessful();
            getWritableDatabase().endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        blockInfoDao.createTable(db);
        transactionDao.createTable(db);
        torrentDao.createTable(db);
        rewardDao.createTable(db);
        serverCacheDao.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each DAO decides from oldVersion what to change. The transaction DAO's step also
        // rewrites a row of info_block.
        blockInfoDao.upgradeTable(db, oldVersion, newVersion);
        transactionDao.upgradeTable(db, oldVersion, newVersion);
        torrentDao.upgrade(db, oldVersion, newVersion);
        rewardDao.upgradeTable(db, oldVersion, newVersion);
        serverCacheDao.upgrade(db, oldVersion, newVersion);
    }

}
