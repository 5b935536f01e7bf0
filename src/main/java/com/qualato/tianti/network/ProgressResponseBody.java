/*
 * Wraps a response body so that reading it reports the bytes received so far to a listener. source
 * lazily builds a counting source over the real body's source, while contentType and contentLength
 * pass straight through. Progress is reported only as the caller actually reads.
 */
package com.qualato.tianti.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private ResponseBody body;
    //进度回调接口
    private DownloadProgressListener listener;
    //包装完成的BufferedSource
    private BufferedSource source;

    /**
     * 构造函数，赋值
     *
     * @param body     待包装的真是需要相应体
     * @param listener 回调接口
     */
    public ProgressResponseBody(ResponseBody body, DownloadProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    /**
     * 包装
     *
     * @param source Source
     * @return Source
     */
    private Source wrapSource(Source source) {
        // bytesRead belongs to the wrapper, which source caches, so repeated source calls share
        // one running count.
        return new ForwardingSource(source) {
            //当前读取字节数
            long bytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                // At end of stream, read returns -1, which adds nothing and reports done as true.
                // Example: a 5000-byte body read as 4096, then 904, then -1 reports (4096, 5000,
                // false), (5000, 5000, false), (5000, 5000, true).
                long byteRead = super.read(sink, byteCount);
                //增加当前读取的字节数，如果读取完成了byteRead会返回-1
                bytesRead += byteRead != -1 ? byteRead : 0;
                // The listener may be null, and reading then works without progress reports.
                if (listener != null){
                    //回调，如果contentCLength()不知道长度，会返回-1
                    listener.onProgress(bytesRead, body.contentLength(), byteRead == -1);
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
    public MediaType contentType() {
        return body.contentType();
    }

    /**
     * 重写调用实际的响应体的contentLength
     *
     * @return contentLength
     */
    @Override
    public long contentLength() {
        return body.contentLength();
    }

    /**
     * 重写调用实际的响应体的source
     *
     * @return BufferedSource
     */
    @Override
    public BufferedSource source() {
        // Only the first call wraps the source; later calls return the same buffered source, so
        // all reads go through one buffer and one count.
        if (source == null) {
            source = Okio.buffer(wrapSource(body.source()));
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
