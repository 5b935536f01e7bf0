package com.qualato.tianti.cache;

import com.qualato.tianti.bean.ServerCacheBean;

public interface ServerCacheStore {
    /**
     * Returns a long, most likely the id of the stored row.
     */
    long insertServer(ServerCacheBean server);
}
