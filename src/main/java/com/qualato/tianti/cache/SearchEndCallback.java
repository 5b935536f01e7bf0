package com.qualato.tianti.cache;

/**
 * dht 搜索结束回调
 */

public interface SearchEndCallback {
}
