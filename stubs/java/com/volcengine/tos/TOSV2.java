// Stand-in for the object store client (com.volcengine.tos) that MultipartTosImpl calls. Buckets,
// multipart uploads, parts and objects live in a local folder named by the endpoint: the endpoint
// itself when it is an absolute path, else a folder of that name under java.io.tmpdir.
package com.volcengine.tos;

import com.volcengine.tos.model.object.AbortMultipartUploadInput;
import com.volcengine.tos.model.object.CompleteMultipartUploadV2Input;
import com.volcengine.tos.model.object.CompleteMultipartUploadV2Output;
import com.volcengine.tos.model.object.CreateMultipartUploadInput;
import com.volcengine.tos.model.object.CreateMultipartUploadOutput;
import com.volcengine.tos.model.object.UploadPartBasicInput;
import com.volcengine.tos.model.object.UploadPartV2Input;
import com.volcengine.tos.model.object.UploadPartV2Output;
import com.volcengine.tos.model.object.UploadedPartV2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class TOSV2 {
    private final File mRoot;
    private final String mAccessKey;
    private final String mSecretKey;

    /**
     * Region and securityToken are ignored here and the endpoint only names a local folder,
     * whereas the real client sends each request over the network to the endpoint, signed with the
     * region and credentials.
     */
    TOSV2(String region, String endpoint, String accessKey, String secretKey, String securityToken) {
        File dir = new File(endpoint == null ? "" : endpoint);
        mRoot = dir.isAbsolute() ? dir : new File(System.getProperty("java.io.tmpdir"), dir.getPath());
        mAccessKey = accessKey;
        mSecretKey = secretKey;
    }

    public CreateMultipartUploadOutput createMultipartUpload(CreateMultipartUploadInput input) {
        // Nothing here checks that the bucket exists, so an upload to any bucket name starts; the
        // real service answers a bucket that does not exist with an error.
        checkRequest(input.getBucket(), input.getKey());
        String uploadID = UUID.randomUUID().toString().replace("-", "");
        File upload = new File(mRoot, ".uploads/" + uploadID);
        write(new File(upload, "target"), (input.getBucket() + "\n" + input.getKey()).getBytes(StandardCharsets.UTF_8));
        return new CreateMultipartUploadOutput().setUploadID(uploadID);
    }

    public UploadPartV2Output uploadPart(UploadPartV2Input input) {
        UploadPartBasicInput basic = input.getUploadPartBasicInput();
        File upload = upload(basic.getBucket(), basic.getKey(), basic.getUploadID());
        if (basic.getPartNumber() < 1) {
            throw new TosException("invalid part number " + basic.getPartNumber());
        }
        byte[] data;
        try (InputStream in = input.getContent()) {
            data = input.getContentLength() > 0 ? in.readNBytes((int) input.getContentLength()) : in.readAllBytes();
        } catch (IOException e) {
            throw new TosException("read part content failed", e);
        }
        write(new File(upload, String.valueOf(basic.getPartNumber())), data);
        return new UploadPartV2Output().setEtag(md5(data));
    }

    /** Writes the listed parts in part-number order as the object and removes the upload. */
    public CompleteMultipartUploadV2Output completeMultipartUpload(CompleteMultipartUploadV2Input input) {
        File upload = upload(input.getBucket(), input.getKey(), input.getUploadID());
        List<UploadedPartV2> parts = new ArrayList<>(input.getUploadedParts());
        parts.sort(Comparator.comparingInt(UploadedPartV2::getPartNumber));
        File object = new File(mRoot, input.getBucket() + "/" + input.getKey());
        File temp = new File(upload, "object");
        long crc = 0;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (java.io.OutputStream out = Files.newOutputStream(temp.toPath())) {
                for (UploadedPartV2 part : parts) {
                    File file = new File(upload, String.valueOf(part.getPartNumber()));
                    byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                    if (data == null || !md5(data).equals(part.getEtag())) {
                        throw new TosException("invalid part " + part.getPartNumber());
                    }
                    out.write(data);
                    md5.update(data);
                    crc = crc64(crc, data);
                }
            }
            object.getParentFile().mkdirs();
            Files.move(temp.toPath(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);
            delete(upload);
            return new CompleteMultipartUploadV2Output().setEtag(hex(md5.digest()))
                    .setLocation(object.getAbsolutePath()).setHashCrc64ecma(crc);
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new TosException("complete multipart upload failed", e);
        }
    }

    public void abortMultipartUpload(AbortMultipartUploadInput input) {
        delete(upload(input.getBucket(), input.getKey(), input.getUploadID()));
    }

    private void checkRequest(String bucket, String key) {
        // Only empty keys are refused here, while the real service also refuses keys whose request
        // signature does not verify.
        if (mAccessKey == null || mAccessKey.isEmpty() || mSecretKey == null || mSecretKey.isEmpty()) {
            throw new TosException("access denied: empty credentials");
        }
        if (bucket == null || bucket.isEmpty() || key == null || key.isEmpty()) {
            throw new TosException("empty bucket or key");
        }
    }

    /** The folder of an upload started for this bucket and key; unknown ids raise TosException. */
    private File upload(String bucket, String key, String uploadID) {
        checkRequest(bucket, key);
        File upload = new File(mRoot, ".uploads/" + uploadID);
        try {
            String target = new String(Files.readAllBytes(new File(upload, "target").toPath()), StandardCharsets.UTF_8);
            if (uploadID != null && target.equals(bucket + "\n" + key)) {
                return upload;
            }
        } catch (IOException ignored) {
        }
        throw new TosException("no such upload " + uploadID);
    }

    private static void write(File file, byte[] data) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new TosException("write " + file + " failed", e);
        }
    }

    private static void delete(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    private static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new TosException("md5", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Continues a CRC-64/XZ (ECMA-182 polynomial, reflected, init and xorout all ones), the
     * checksum the store reports; start from 0.
     */
    static long crc64(long crc, byte[] data) {
        crc = ~crc;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
        }
        return ~crc;
    }
}
