// Stand-in for the object store client (com.volcengine.tos) that MultipartTosImpl calls.
package com.volcengine.tos.model.object;

public class UploadPartBasicInput {
    private String bucket;
    private String key;
    private String uploadID;
    private int partNumber;

    public String getBucket() {
        return bucket;
    }

    public UploadPartBasicInput setBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public String getKey() {
        return key;
    }

    public UploadPartBasicInput setKey(String key) {
        this.key = key;
        return this;
    }

    public String getUploadID() {
        return uploadID;
    }

    public UploadPartBasicInput setUploadID(String uploadID) {
        this.uploadID = uploadID;
        return this;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public UploadPartBasicInput setPartNumber(int partNumber) {
        this.partNumber = partNumber;
        return this;
    }
}
