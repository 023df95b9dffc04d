// Stand-in for the object store client (com.volcengine.tos) that MultipartTosImpl calls.
package com.volcengine.tos.model.object;

public class UploadedPartV2 {
    private int partNumber;
    private String etag;

    public int getPartNumber() {
        return partNumber;
    }

    public UploadedPartV2 setPartNumber(int partNumber) {
        this.partNumber = partNumber;
        return this;
    }

    public String getEtag() {
        return etag;
    }

    public UploadedPartV2 setEtag(String etag) {
        this.etag = etag;
        return this;
    }
}
