package com.qualato.tianti.network;

import a.ad;
import a.v;

import b.s;

public class ProgressResponseBody extends ad {

    private ad body;
    //进度回调接口
    private DownloadProgressListener listener;
    //包装完成的BufferedSource
    private b.e source;

    /**
     * 构造函数，赋值
     *
     * @param body     待包装的真是需要相应体
     * @param listener 回调接口
     */
    public ProgressResponseBody(ad body, DownloadProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    /**
     * 包装
     *
     * @param source Source
     * @return Source
     */
    private s wrapSource(s source) {
        return new b.h(source) {
            //当前读取字节数
            long bytesRead = 0L;

            @Override
            public long a(b.c sink, long byteCount) {
                long byteRead = super.a(sink, byteCount);
                //增加当前读取的字节数，如果读取完成了byteRead会返回-1
                bytesRead += byteRead != -1 ? byteRead : 0;
                if (listener != null){
                    //回调，如果contentCLength()不知道长度，会返回-1
                    listener.onProgress(bytesRead, body.b(), byteRead == -1);
                }
                return byteRead;
            }
        };
    }

    /**
     * 重写调用实际的响应体的contentType
     *
     * @return MediaType
     */
    @Override
    public v a() {
        return body.a();
    }

    /**
     * 重写调用实际的响应体的contentLength
     *
     * @return contentLength
     */
    @Override
    public long b() {
        return body.b();
    }

    /**
     * 重写调用实际的响应体的source
     *
     * @return BufferedSource
     */
    @Override
    public b.e c() {
        if (source == null) {
            source = b.l.a(wrapSource(body.c()));
        }
        return source;
    }

    /**
     * 回调接口
     */
    public interface DownloadProgressListener {
        /**
         * 下载进度改变时回调
         *
         * @param currentBytesCount 当前下载字节数
         * @param totalBytesCount   总字节数
         * @param done              是否下载完成
         */
        void onProgress(long currentBytesCount, long totalBytesCount, boolean done);
    }
}
