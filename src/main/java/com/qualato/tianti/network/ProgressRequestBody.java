package com.qualato.tianti.network;

import a.ab;
import a.v;

import b.r;

public class ProgressRequestBody extends ab {

    //实际的待包装请求体
    private ab delegate;
    //进度回调接口
    private UploadProgressListener listener;
    //包装完成的BufferedSink
    private b.d sink;

    public ProgressRequestBody(ab delegate, UploadProgressListener listener) {
        this.listener = listener;
        this.delegate = delegate;
    }

    private r wrapSink(r sink) {
        return new b.g(sink) {
            //当前写入字节数
            long bytesWritten = 0L;
            //总字节长度，避免多次调用contentLength()方法
            long contentLength = 0L;

            @Override
            public void a_(b.c source, long byteCount) {
                super.a_(source, byteCount);
                if (contentLength == 0) {
                    //获得contentLength的值，后续不再调用
                    contentLength = ProgressRequestBody.this.b();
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
    public v a() {
        return delegate.a();
    }

    /**
     * 重写调用实际的请求体的contentLength
     *
     * @return contentLength
     */
    @Override
    public long b() {
        return delegate.b();
    }

    /**
     * 重写进行写入
     *
     * @param sink BufferedSink
     */
    @Override
    public void a(b.d sink) {
        if (this.sink == null) {
            this.sink = b.l.a(wrapSink(sink));
        }
        delegate.a(this.sink);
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
