/*
 * Categories of failure that the request classes pass to ResultCallback.onError.
 */
package com.qualato.tianti.network;

public enum RequestError {
    CLIENT_ERROR,
    SERVER_ERROR,   //服务器内部报错
    ALL_NODE_ERROR, //所有节点连接不上
    NET_ERROR       //网络错误,包括超时
}
