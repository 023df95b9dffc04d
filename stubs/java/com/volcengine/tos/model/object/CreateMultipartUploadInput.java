// Stand-in for the object store client (com.volcengine.tos) that MultipartTosImpl calls.
package com.volcengine.tos.model.object;

public class CreateMultipartUploadInput {
    private String bucket;
    private String key;

    public String getBucket() {
        return bucket;
    }

    public CreateMultipartUploadInput setBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public String getKey() {
        return key;
    }

    public CreateMultipartUploadInput setKey(String key) {
        this.key = key;
        return this;
    }
}
