/*
 * Uploads a byte stream to TOS object storage as a multipart upload through one shared instance,
 * and posts JSON event reports over HTTP. Calls follow an order: init builds the client and opens
 * an upload; uploadMultipart sends numbered parts and records each part's number and ETag in
 * uploadedParts; completeMultipartUpload may send a last part and then asks TOS to join the
 * recorded parts, while abortMultipartUpload discards the upload instead. clear resets the upload
 * ID, the part list and the client so the instance can be initialised again. Event reporting reads
 * none of the upload state.
 */
package com.volcengine.cloudgame.tos.cloudstorage.tos;

import android.util.Log;

import com.android.cloudgame.utils.log.ALogUtil;
import com.volcengine.cloudgame.tos.cloudstorage.OkHttpUtil;
import com.volcengine.tos.TOSV2;
import com.volcengine.tos.TOSV2ClientBuilder;
import com.volcengine.tos.TosException;
import com.volcengine.tos.model.object.AbortMultipartUploadInput;
import com.volcengine.tos.model.object.CompleteMultipartUploadV2Input;
import com.volcengine.tos.model.object.CompleteMultipartUploadV2Output;
import com.volcengine.tos.model.object.CreateMultipartUploadInput;
import com.volcengine.tos.model.object.CreateMultipartUploadOutput;
import com.volcengine.tos.model.object.UploadPartBasicInput;
import com.volcengine.tos.model.object.UploadPartV2Input;
import com.volcengine.tos.model.object.UploadPartV2Output;
import com.volcengine.tos.model.object.UploadedPartV2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipartTosImpl {
    private  final static String TAG = "MultipartTosImpl";
    private String endpoint = "";
    private String region = "";
    private String accessKey = "";
    private String secretKey = "";
    private String securityToken = "";
    private String bucketName = "";
    private String objectKey = ""; // 对象保存在TOS中的完整路径
    private TOSV2 tos; // TOSV2对象，用于执行相关操作
    private String uploadID = null; // 创建分片上传时返回的uploadID

    /**
     * Equals 4 * 1024 * 1024 = 4,194,304 bytes (4 MiB), exposed publicly as a size threshold.
     */
    public static final int BUFFER_THRESHOLD = 4 * 1024 * 1024;

    /**
     * One entry per part number, in the order each number was first uploaded; this list is passed
     * as it stands to the completion request and is emptied only by clear.
     */
    List<UploadedPartV2> uploadedParts = new ArrayList<UploadedPartV2>();

    /**
     * Eager singleton, so every caller shares the same client, upload ID and part list, and only
     * one multipart upload can be tracked at a time.
     */
    private static final MultipartTosImpl instance = new MultipartTosImpl();
    public static MultipartTosImpl getInstance() {
        return instance;
    }

    /**
     * If the client is built but createMultipartUpload throws, tos is dropped again, so later
     * uploads and completion fail until the next init.
     */
    public void init(String endpoint, String region, String accessKey, String secretKey, String securityToken, String bucketName, String objectKey) {
        this.endpoint = endpoint;
        this.region = region;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.securityToken = securityToken;
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        try {
            this.tos = new TOSV2ClientBuilder().build(region, endpoint, accessKey, secretKey, securityToken);
            CreateMultipartUploadInput createMultipartUploadInput =
                    new CreateMultipartUploadInput().setBucket(bucketName).setKey(objectKey);
            Map<String, String> customMetaData = new HashMap<String, String>();
            customMetaData.put("name", "volc_user");
            CreateMultipartUploadOutput createMultipartUploadOutput =
                    tos.createMultipartUpload(createMultipartUploadInput);
            Log.i(TAG, "createMultipartUpload succeed, uploadID is " + createMultipartUploadOutput.getUploadID());
            this.uploadID = createMultipartUploadOutput.getUploadID();
        } catch (TosException e) {
            Log.e("TosException", "createMultipartUpload failed");
            e.printStackTrace();
            this.tos = null;
        }

    }

    /**
     * Only local state is dropped; the server-side upload is not aborted, and once tos is null
     * abortMultipartUpload returns early, so abort must be called before clear if the upload
     * should be discarded.
     */
    public void clear() {
        this.uploadID = null;
        uploadedParts.clear();
        this.tos = null;
    }

    public boolean uploadMultipart(byte [] data, int uploadSequence) {
        // True before init, after clear, or after a failed init.
        if (tos == null) {
            Log.e(TAG, "tos is null");
            return false;
        }

        if (data == null || data.length == 0) {
            Log.w(TAG, "upload data is empty");
            // Empty input counts as success without sending anything, so that sequence number gets
            // no part.
            return true;
        }
        return uploadPart(data, uploadSequence);
    }

    /**
     * Sends one part under the current upload ID and records its ETag, returning true only when
     * TOS accepted the part.
     */
    private boolean uploadPart(byte[] data, int partNumber) {
        try {
            UploadPartBasicInput basicInput = new UploadPartBasicInput()
                    .setBucket(bucketName)
                    .setKey(objectKey)
                    .setUploadID(uploadID)
                    .setPartNumber(partNumber);
            InputStream content = new ByteArrayInputStream(data);
            UploadPartV2Input uploadPartV2Input = new UploadPartV2Input()
                    .setUploadPartBasicInput(basicInput)
                    .setContentLength(data.length)
                    .setContent(content);
            UploadPartV2Output uploadPartV2Output = tos.uploadPart(uploadPartV2Input);
            // Looks for an earlier record with the same number, so a retried part 3 overwrites its
            // ETag instead of appearing twice in the list given to completion.
            UploadedPartV2 uploadedPart = uploadedParts.stream()
                    .filter(part -> part.getPartNumber() == partNumber)
                    .findFirst()
                    .orElse(null);
            if (uploadedPart != null) {
                uploadedPart.setEtag(uploadPartV2Output.getEtag());
            }
            else {
                uploadedPart = new UploadedPartV2().setPartNumber(partNumber).setEtag(uploadPartV2Output.getEtag());
                uploadedParts.add(uploadedPart);
            }
            Log.i(TAG, "uploadPart succeed, partNumber is " + partNumber +
                    ", etag is " + uploadPartV2Output.getEtag() +
                    ", size is " + data.length + " bytes");
            return true;
        } catch (TosException e) {
            // A failed part is never added to uploadedParts, so completion will not reference it.
            Log.e("TosException", "uploadPart failed for part " + partNumber, e);
            return false;
        }
    }

    /**
     * data must not be null because its length is read directly. A failed final part returns
     * false without completing. With no parts it returns true and sends no request.
     */
    public boolean completeMultipartUpload(byte[] data, int uploadSequence) {
        if (tos == null) {
            ALogUtil.e(TAG, "tos is null");
            return false;
        }

        // With empty data no last part is sent and completion uses only the parts already
        // recorded; for example, after parts 1 and 2, calling with an empty array and sequence 3
        // joins just 1 and 2.
        if (data.length > 0 && !uploadPart(data, uploadSequence)) {
            return false;
        }

        try {
            // Checked after the last part, so an upload whose only data arrives through this
            // method still has one part to complete with.
            if (uploadedParts.isEmpty()) {
                ALogUtil.w(TAG, "No parts uploaded, cannot complete multipart upload");
                return true;
            }
            // Completion leaves the upload ID and part list in place; clear resets them before
            // another upload.
            CompleteMultipartUploadV2Input completeMultipartUploadV2Input = new CompleteMultipartUploadV2Input()
                    .setBucket(bucketName)
                    .setKey(objectKey)
                    .setUploadID(uploadID)
                    .setUploadedParts(uploadedParts);
            CompleteMultipartUploadV2Output completeMultipartUploadV2Output = tos.completeMultipartUpload(completeMultipartUploadV2Input);
            ALogUtil.i(TAG, "completeMultipartUpload succeed, etag is " + completeMultipartUploadV2Output.getEtag() +
                    ", crc64 value is " + completeMultipartUploadV2Output.getHashCrc64ecma() +
                    ", location is " + completeMultipartUploadV2Output.getLocation());
            return true;
        } catch (TosException e) {
            ALogUtil.e("TosException", "completeMultipartUpload failed", e);
            return false;
        }
    }

    public void abortMultipartUpload() {
        if (tos == null) {
            Log.e(TAG, "tos is null");
            return;
        }

        // No upload ID was stored, so there is nothing on the server to abort.
        if ( uploadID == null) {
            return;
        }
        try {
            AbortMultipartUploadInput abortMultipartUploadRequest = new AbortMultipartUploadInput()
                    .setBucket(bucketName)
                    .setKey(objectKey)
                    .setUploadID(uploadID);
            // Abort does not reset the upload ID or the part list; clear does that.
            tos.abortMultipartUpload(abortMultipartUploadRequest);
            Log.i(TAG, "abortMultipartUpload succeed");
        } catch (TosException e) {
            Log.e("TosException", "abortMultipartUpload failed", e);
        }
    }

    /**
     * Posts asynchronously through OkHttpUtil and returns before any response arrives; the outcome
     * is only logged and nothing is retried.
     */
    public void sendPostRequest(String url, String EventType, String RoomId, String TaskId, int Code, String ErrorMessage, Map<String, String> extHeaders) {
        String eventJson = generateEventJson(EventType, RoomId, TaskId, Code, ErrorMessage);
        OkHttpUtil.post(url, eventJson, extHeaders, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ALogUtil.e(TAG, "sendPostRequest" + e.getMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ALogUtil.i(TAG, "sendPostRequest" + response.toString());
                // Closing the response releases its body and connection, since the body is never
                // read.
                response.close();
            }
        });
    }

    /**
     * Builds a two-level event, for example
     * {"EventType":"X","EventId":"","EventData":"{\"RoomId\":\"r\",\"TaskId\":\"t\",\"Code\":0,\"ErrorMessage\":\"\"}"},
     * with EventId always empty.
     */
    public static String generateEventJson(String EventType,String RoomId,String TaskId,int Code,String ErrorMessage) {
        try {
            JSONObject eventJson = new JSONObject();
            eventJson.put("EventType", EventType);
            eventJson.put("EventId", "");

            JSONObject eventData = new JSONObject();
            eventData.put("RoomId", RoomId);
            eventData.put("TaskId", TaskId);
            eventData.put("Code", Code);
            // A null message becomes an empty string, so the ErrorMessage key is always present.
            if (ErrorMessage != null) {
                eventData.put("ErrorMessage", ErrorMessage);
            } else {
                eventData.put("ErrorMessage", "");
            }
            // EventData is stored as a string, not a nested object, so it appears as escaped JSON
            // text inside the outer object.
            eventJson.put("EventData", eventData.toString());

            return eventJson.toString();
        } catch (JSONException e) {
            Log.e(TAG, "generateEventJson failed", e);
        }
        // Reached only after a JSONException; sendPostRequest would then post this empty string as
        // the body.
        return "";
    }
}
