/*
 * Builds user-data gateway URLs and signs requests to them. Both URL builders prefix the
 * configured gateway address. buildAuthorization reads the signing key on each call, so changing
 * either property takes effect at the next call. sign is the shortcut for a GET with no path and
 * an unsigned payload.
 */
package app.stream.util;

import app.stream.engine.CloudGameEngine;

import com.volcengine.cloudgame.utils.SystemUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * URLs of the user data gateway and their Agw-Auth header. The gateway address and the signing
 * key are settings: the system properties debug.cloudgame.gateway and debug.cloudgame.gateway.key.
 */
public class UrlUtils {
    public static String gateway() {
        // Read on every call, falling back to a local default.
        return SystemUtils.getProperty("debug.cloudgame.gateway", "http://127.0.0.1:8080");
    }

    public static String buildDownloadUrl(String archiveUri) {
        // archiveUri is URL-encoded, so reserved characters such as / and & are escaped into the
        // query value.
        return gateway() + "/userdata/download?archive_uri=" + URLEncoder.encode(archiveUri);
    }

    public static String buildUploadUrl(String archiveUri) {
        return gateway() + "/userdata/upload?archive_uri=" + URLEncoder.encode(archiveUri);
    }

    /** The Agw-Auth header of a GET with this query. */
    public static String sign(String query) throws Exception {
        // The path is null, so it enters the signed text as an empty line.
        return buildAuthorization("GET", null, query, "UNSIGNED-PAYLOAD");
    }

    /**
     * "HMAC-SHA256 Timestamp=<seconds>, Signature=<hex>", the signature being HMAC-SHA256 with the
     * key over method, path, query, payloadHash and the timestamp, one per line (null as "").
     */
    public static String buildAuthorization(String method, String path, String query, String payloadHash) throws Exception {
        // The timestamp is in seconds, so two calls in the same second sign identical text and get
        // the same signature.
        long timestamp = System.currentTimeMillis() / 1000;
        // For example, GET with no path, query a=1 and timestamp 100 signs five lines: GET, an
        // empty line, a=1, UNSIGNED-PAYLOAD and 100.
        String text = (method == null ? "" : method) + "\n" + (path == null ? "" : path) + "\n"
                + (query == null ? "" : query) + "\n" + payloadHash + "\n" + timestamp;
        Mac mac = Mac.getInstance("HmacSHA256");
        // The built-in default key applies when the property is unset.
        String key = SystemUtils.getProperty("debug.cloudgame.gateway.key", "cloudgame");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return "HMAC-SHA256 Timestamp=" + timestamp + ", Signature="
                + CloudGameEngine.bytesToHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
