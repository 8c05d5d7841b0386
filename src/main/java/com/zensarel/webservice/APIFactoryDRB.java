/*
 * Builds a Retrofit instance whose single OkHttp interceptor rewrites each call to the given URL
 * and verb, then signs it with AWS Signature Version 4 before sending. sign reduces the request to
 * a canonical form (verb, path, sorted query, sorted headers, payload hash), hashes that into a
 * string to sign, derives a signing key from the secret through four chained HMACs, and adds the
 * Authorization header. Credentials are read from preferences on every request, so new credentials
 * stored at sign-in apply to every call sent afterwards.
 */
package com.zensarel.webservice;

import android.content.Context;
import android.text.TextUtils;

import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for the DRB API. Each request goes out with the verb and the full URL the caller
 * built, and is signed with AWS Signature Version 4 using the session credentials stored at sign-in.
 */
public class APIFactoryDRB {

    /**
     * Region and service are part of the credential scope; they must match the endpoint's, or the
     * server computes a different signature.
     */
    private static final String REGION = "us-east-1";
    private static final String SERVICE = "execute-api";
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";

    /**
     * Builds a new client and Retrofit instance on each call, each bound to one URL and verb.
     */
    public static Retrofit getRetrofitClientDRB(final Context context, final String httpMethod, final String url,
                                                Object body) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // The interface paths are "."; the request goes to the caller's URL with the caller's verb.
                        Request request = chain.request().newBuilder()
                                .url(url)
                                .method(httpMethod, chain.request().body())
                                .build();
                        DRBPreference preference = DRBPreference.getInstance(context);
                        // The Date is taken when the request is sent, and that is the time
                        // X-Amz-Date and the scope day record.
                        return chain.proceed(sign(request,
                                preference.getValue(PreferenceKeys.ACCESS_KEY),
                                preference.getValue(PreferenceKeys.SECRET_KEY),
                                preference.getValue(PreferenceKeys.SESSION_TOKEN),
                                REGION, SERVICE, new Date()));
                    }
                })
                .build();

        return new Retrofit.Builder()
                .baseUrl(url + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Adds Host, X-Amz-Date, X-Amz-Security-Token and the Signature Version 4 Authorization header.
     * Every header on the request is signed.
     */
    static Request sign(Request request, String accessKey, String secretKey, String sessionToken,
                        String region, String service, Date now) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String amzDate = format.format(now);
        // X-Amz-Date has the form yyyyMMdd'T'HHmmss'Z' in UTC; its first eight characters are the
        // scope day.
        String date = amzDate.substring(0, 8);

        HttpUrl url = request.url();
        // A default port is left out: https on 443 gives just the host, while port 8443 gives
        // "host:8443".
        String host = url.port() == HttpUrl.defaultPort(url.scheme()) ? url.host() : url.host() + ":" + url.port();
        // header() replaces any earlier value of the same name rather than adding another.
        request = request.newBuilder()
                .header("Host", host)
                .header("X-Amz-Date", amzDate)
                .header("X-Amz-Security-Token", sessionToken)
                .build();

        // Canonical headers: lower-case names in order, trimmed values, repeated names joined by ",".
        TreeMap<String, String> headers = new TreeMap<>();
        // The TreeMap's lower-case keys give the sorted order the canonical form needs; a value
        // such as "a   b " becomes "a b".
        for (String name : request.headers().names()) {
            List<String> values = new ArrayList<>();
            for (String value : request.headers(name)) {
                values.add(value.trim().replaceAll(" +", " "));
            }
            headers.put(name.toLowerCase(Locale.US), TextUtils.join(",", values));
        }
        StringBuilder canonicalHeaders = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            canonicalHeaders.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        // The same names in the same order, joined by ";": "host;x-amz-date;x-amz-security-token"
        // when no other headers are set.
        String signedHeaders = TextUtils.join(";", headers.keySet());

        // Canonical query: encoded name=value pairs in sorted order.
        List<String> query = new ArrayList<>();
        for (int i = 0; i < url.querySize(); i++) {
            String value = url.queryParameterValue(i);
            // Names and values are each encoded before sorting; a parameter without a value is
            // signed as "name=".
            query.add(encode(url.queryParameterName(i)) + "=" + encode(value == null ? "" : value));
        }
        Collections.sort(query);

        Buffer payload = new Buffer();
        if (request.body() != null) {
            // The body is copied into a buffer only to hash it; with no body, the hash is that of
            // zero bytes.
            request.body().writeTo(payload);
        }

        // Each path segment is encoded again on top of the encoding it already has (all services but S3).
        String canonicalRequest = request.method() + "\n"
                + encode(url.encodedPath()).replace("%2F", "/") + "\n"
                + TextUtils.join("&", query) + "\n"
                + canonicalHeaders + "\n"
                + signedHeaders + "\n"
                + hex(sha256(payload.readByteArray()));

        // The credential scope: day, region, service and the fixed terminator, as in
        // "<yyyyMMdd>/us-east-1/execute-api/aws4_request".
        String scope = date + "/" + region + "/" + service + "/aws4_request";
        String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
                + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));

        // Each HMAC keys the next one: the secret, then the day, region, service and
        // "aws4_request", so the key signs only this day's requests for this region and service.
        byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), date);
        key = hmac(key, region);
        key = hmac(key, service);
        key = hmac(key, "aws4_request");
        String signature = hex(hmac(key, stringToSign));

        // Authorization is added after signing, so it is not among the signed headers.
        return request.newBuilder()
                .header("Authorization", ALGORITHM + " Credential=" + accessKey + "/" + scope
                        + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature)
                .build();
    }

    // URI encoding as Signature Version 4 defines it: everything but A-Z a-z 0-9 - _ . ~ becomes %XY.
    private static String encode(String text) {
        // Also applied to the already-encoded path: "/v1/a%20b" becomes "%2Fv1%2Fa%2520b", and
        // restoring "/" gives "/v1/a%2520b".
        StringBuilder encoded = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            // Works on UTF-8 bytes masked to 0..255, so "é" becomes "%C3%A9" and a space becomes
            // "%20", never "+".
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                encoded.append(c);
            } else {
                encoded.append(String.format(Locale.US, "%%%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }

    private static byte[] sha256(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            // Wrapped in IOException so the failure can leave intercept, which may throw only
            // IOException.
            throw new IOException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Lower-case, two digits per byte, as the signature format requires: byte 0x0A gives
            // "0a".
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }
}
