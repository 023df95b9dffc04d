// Stand-in for the object store client (com.volcengine.tos) that MultipartTosImpl calls.
package com.volcengine.tos.model.object;

public class UploadPartV2Input {
    private UploadPartBasicInput uploadPartBasicInput;
    private long contentLength;
    private java.io.InputStream content;

    public UploadPartBasicInput getUploadPartBasicInput() {
        return uploadPartBasicInput;
    }

    public UploadPartV2Input setUploadPartBasicInput(UploadPartBasicInput uploadPartBasicInput) {
        this.uploadPartBasicInput = uploadPartBasicInput;
        return this;
    }

    public long getContentLength() {
        return contentLength;
    }

    public UploadPartV2Input setContentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    public java.io.InputStream getContent() {
        return content;
    }

    public UploadPartV2Input setContent(java.io.InputStream content) {
        this.content = content;
        return this;
    }
}
