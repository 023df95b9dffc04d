// Stand-in for the object store client (com.volcengine.tos) that MultipartTosImpl calls.
package com.volcengine.tos.model.object;

public class CompleteMultipartUploadV2Output {
    private String etag;
    private String location;
    private long hashCrc64ecma;

    public String getEtag() {
        return etag;
    }

    public CompleteMultipartUploadV2Output setEtag(String etag) {
        this.etag = etag;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public CompleteMultipartUploadV2Output setLocation(String location) {
        this.location = location;
        return this;
    }

    public long getHashCrc64ecma() {
        return hashCrc64ecma;
    }

    public CompleteMultipartUploadV2Output setHashCrc64ecma(long hashCrc64ecma) {
        this.hashCrc64ecma = hashCrc64ecma;
        return this;
    }
}
