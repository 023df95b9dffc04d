// Stand-in for the object store client (com.volcengine.tos) that MultipartTosImpl calls.
package com.volcengine.tos.model.object;

public class CompleteMultipartUploadV2Input {
    private String bucket;
    private String key;
    private String uploadID;
    private java.util.List<UploadedPartV2> uploadedParts;

    public String getBucket() {
        return bucket;
    }

    public CompleteMultipartUploadV2Input setBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public String getKey() {
        return key;
    }

    public CompleteMultipartUploadV2Input setKey(String key) {
        this.key = key;
        return this;
    }

    public String getUploadID() {
        return uploadID;
    }

    public CompleteMultipartUploadV2Input setUploadID(String uploadID) {
        this.uploadID = uploadID;
        return this;
    }

    public java.util.List<UploadedPartV2> getUploadedParts() {
        return uploadedParts;
    }

    public CompleteMultipartUploadV2Input setUploadedParts(java.util.List<UploadedPartV2> uploadedParts) {
        this.uploadedParts = uploadedParts;
        return this;
    }
}
