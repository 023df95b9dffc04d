// Stand-in for the object store client (com.volcengine.tos) that MultipartTosImpl calls.
package com.volcengine.tos.model.object;

public class UploadPartV2Output {
    private String etag;

    public String getEtag() {
        return etag;
    }

    public UploadPartV2Output setEtag(String etag) {
        this.etag = etag;
        return this;
    }
}
