package com.qualato.tianti.cache;

/**
 * Dht分享搜索挖矿监听器
 */
public interface SearchDigControlListener {
}
