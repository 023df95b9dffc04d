// Stand-in for the object store client (com.volcengine.tos) that MultipartTosImpl calls.
package com.volcengine.tos.model.object;

public class CreateMultipartUploadOutput {
    private String uploadID;

    public String getUploadID() {
        return uploadID;
    }

    public CreateMultipartUploadOutput setUploadID(String uploadID) {
        this.uploadID = uploadID;
        return this;
    }
}
