// Stand-in for the object store client (com.volcengine.tos) that MultipartTosImpl calls.
package com.volcengine.tos;

public class TOSV2ClientBuilder {
    public TOSV2 build(String region, String endpoint, String accessKey, String secretKey, String securityToken) {
        return new TOSV2(region, endpoint, accessKey, secretKey, securityToken);
    }
}
