package com.qualato.tianti.cache;

import com.qualato.tianti.bean.ServerCacheBean;

public interface ServerCacheStore {
    /**
     * Returns the row id of the stored server, or -1 when the insert fails.
     */
    long insertServer(ServerCacheBean server);
}
