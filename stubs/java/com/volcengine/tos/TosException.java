// Stand-in for the object store client (com.volcengine.tos) that MultipartTosImpl calls.
package com.volcengine.tos;

public class TosException extends RuntimeException {
    public TosException(String message) {
        super(message);
    }

    public TosException(String message, Throwable cause) {
        super(message, cause);
    }
}
