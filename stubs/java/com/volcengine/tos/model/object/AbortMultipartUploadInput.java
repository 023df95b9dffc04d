// Stand-in for the object store client (com.volcengine.tos) that MultipartTosImpl calls.
package com.volcengine.tos.model.object;

public class AbortMultipartUploadInput {
    private String bucket;
    private String key;
    private String uploadID;

    public String getBucket() {
        return bucket;
    }

    public AbortMultipartUploadInput setBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public String getKey() {
        return key;
    }

    public AbortMultipartUploadInput setKey(String key) {
        this.key = key;
        return this;
    }

    public String getUploadID() {
        return uploadID;
    }

    public AbortMultipartUploadInput setUploadID(String uploadID) {
        this.uploadID = uploadID;
        return this;
    }
}
