/*
 * Wraps another request body so that each upload write reports the bytes sent so far to a
 * listener. writeTo routes the delegate's output through a forwarding sink that counts bytes, and
 * content type and length come straight from the delegate.
 */
package com.qualato.tianti.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    //实际的待包装请求体
    private RequestBody delegate;
    //进度回调接口
    private UploadProgressListener listener;
    //包装完成的BufferedSink
    private BufferedSink sink;

    public ProgressRequestBody(RequestBody delegate, UploadProgressListener listener) {
        this.listener = listener;
        this.delegate = delegate;
    }

    /**
     * bytesWritten and contentLength live in the wrapper, so they last as long as this body's
     * cached sink.
     */
    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            //当前写入字节数
            long bytesWritten = 0L;
            //总字节长度，避免多次调用contentLength()方法
            long contentLength = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The length is read on the first write. If the delegate reports -1, done is never
                // true; if it reports 0, the length is re-read on each write. Example: a 3000-byte
                // body written as 2048 then 952 bytes reports (2048, 3000, false) then (3000,
                // 3000, true).
                if (contentLength == 0) {
                    //获得contentLength的值，后续不再调用
                    contentLength = ProgressRequestBody.this.contentLength();
                }
                //增加当前写入的字节数
                bytesWritten += byteCount;
                //回调
                listener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
            }
        };
    }

    /**
     * 重写调用实际的请求体的contentType
     *
     * @return MediaType
     */
    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    /**
     * 重写调用实际的请求体的contentLength
     *
     * @return contentLength
     */
    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    /**
     * 重写进行写入
     *
     * @param sink BufferedSink
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The wrapped sink is built once and kept for later writeTo calls.
        if (this.sink == null) {
            this.sink = Okio.buffer(wrapSink(sink));
        }
        delegate.writeTo(this.sink);
        // Pushes buffered bytes through the counting sink; without this, the last chunk could stay
        // in the buffer and the final done callback might not fire.
        this.sink.flush();
    }

    public interface UploadProgressListener {
        /**
         * 上传进度改变时回调
         *
         * @param currentBytesCount 当前已上传字节数
         * @param totalBytesCount   数据总字节数
         * @param done              是否上传完成
         */
        void onProgress(long currentBytesCount, long totalBytesCount, boolean done);
    }
}
