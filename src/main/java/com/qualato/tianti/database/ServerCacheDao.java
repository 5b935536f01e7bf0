/*
 * Writes server cache entries into the vpn_server_cache table of the shared TorrentDatabase and
 * holds that table's schema. insertServer maps each bean field to a column and inserts one row.
 * createTable and upgrade take an open SQLiteDatabase and only run schema statements, leaving the
 * moment of the call to their caller.
 */
package com.qualato.tianti.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.bean.ServerCacheBean;
import com.qualato.tianti.cache.ServerCacheStore;

public class ServerCacheDao implements ServerCacheStore {
    private final TorrentDatabase database;
    private Logger logger = LogManager.getLogger(ServerCacheDao.class);

    /**
     * Protected, so only classes in this package or subclasses can build it; the given
     * TorrentDatabase supplies the writable connection for every insert.
     */
    protected ServerCacheDao(TorrentDatabase torrentDatabase) {
        this.database = torrentDatabase;
    }

    @Override
    public long insertServer(ServerCacheBean serverCacheBean) {
        // The 15 is only an initial capacity; eighteen columns are put below and the map grows to
        // hold them.
        ContentValues contentValues = new ContentValues(15);
        // The primary-key column is filled from getDatabasePrimaryKey, so two beans sharing that
        // value collide.
        contentValues.put("_server_ip", serverCacheBean.getDatabasePrimaryKey());
        contentValues.put("_server_port", Integer.valueOf(serverCacheBean.getPort()));
        contentValues.put("_server_name", serverCacheBean.getName());
        contentValues.put("_server_region", serverCacheBean.getRegion());
        contentValues.put("_server_region_en", serverCacheBean.getRegionEn());
        contentValues.put("_server_price", serverCacheBean.getPrice());
        contentValues.put("_server_online", Integer.valueOf(serverCacheBean.getOnlineNo()));
        contentValues.put("_server_peer_port", Integer.valueOf(serverCacheBean.getPeerBeanPort()));
        contentValues.put("_server_peer_ip", serverCacheBean.getPeerIp());
        contentValues.put("_server_peer_time", Long.valueOf(serverCacheBean.getPeerTime()));
        contentValues.put("_server_peer_name", serverCacheBean.getPeerName());
        contentValues.put("_server_find_time", Long.valueOf(serverCacheBean.getFindTime()));
        contentValues.put("_server_last_connect_time", Long.valueOf(serverCacheBean.getLastConnectTime()));
        contentValues.put("_server_successful_connect", Integer.valueOf(serverCacheBean.getSuccessfulConnectCount()));
        contentValues.put("_server_failed_connect", Integer.valueOf(serverCacheBean.getFailedConnectCount()));
        contentValues.put("_server_limit_begin_time", Long.valueOf(serverCacheBean.getBeginTime()));
        contentValues.put("_server_limit_end_time", Long.valueOf(serverCacheBean.getEndTime()));
        // The boolean is stored as 1 or 0, matching the integer default 0 that upgrade gives this
        // column.
        contentValues.put("_server_invite_limit", Integer.valueOf(serverCacheBean.isInviteProxy() ? 1 : 0));
        long rowId = -1;
        try {
            // Any failure, including a duplicate primary key, is swallowed, so callers get -1
            // instead of an exception; on success the new row id is returned.
            rowId = this.database.getWritableDatabase().insertOrThrow("vpn_server_cache", null, contentValues);
        } catch (Exception e) {
        }
        return rowId;
    }

    public void createTable(SQLiteDatabase db) {
        // Creates the table with every column insertServer writes, so a fresh install needs no
        // later upgrade step for this table.
        db.execSQL("CREATE TABLE vpn_server_cache(_server_ip text  primary key , _server_port integer, _server_name text, _server_region text, _server_region_en text, _server_price text, _server_online integer, _server_peer_port integer, _server_peer_ip text, _server_peer_time integer, _server_peer_name text, _server_find_time integer, _server_last_connect_time integer, _server_successful_connect integer, _server_failed_connect integer, _server_limit_begin_time integer, _server_limit_end_time integer, _server_invite_limit boolean);");
    }

    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 3 and below get the whole table created; going from exactly 4 to 5 adds the
        // three limit columns with default 0, so rows already present read 0 for them. Any other
        // pair of versions changes nothing here.
        if (oldVersion <= 3) {
            createTable(db);
        } else if (oldVersion == 4 && newVersion == 5) {
            for (String sql : new String[]{"alter table vpn_server_cache add column _server_limit_begin_time integer default 0;", "alter table vpn_server_cache add column _server_limit_end_time integer default 0;", "alter table vpn_server_cache add column _server_invite_limit integer default 0;"}) {
                db.execSQL(sql);
            }
        }
    }
}
