/*
 * Checks APIFactoryDRB.sign against a fixed Signature Version 4 example. Given the access key,
 * secret key, session token, region, service and a fixed instant, the returned request must carry
 * exactly the expected Authorization, X-Amz-Date and X-Amz-Security-Token headers. Fixing the Date
 * makes the signature repeatable, so any change in canonicalisation, header ordering or key
 * derivation shows up as a mismatch.
 */
package com.zensarel.webservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class APIFactoryDRBTest {

    // AWS's Signature Version 4 test suite, case post-sts-header-before: a POST signed with session
    // credentials, the security token being one of the signed headers (as on every DRB request).
    @Test
    public void signatureMatchesAwsPublishedExampleWithSessionToken() throws Exception {
        String token = "AQoDYXdzEPT//////////wEXAMPLEtc764bNrC9SAPBSM22wDOk4x4HIZ8j4FZTwdQWLWsKWHGBuFqwAeMicRXmxfpSPfIe"
                + "oIYRqTflfKD8YUuwthAx7mSEI/qkPpKPi/kMcGdQrmGdeehM4IC1NtBmUpp2wUE8phUZampKsburEDy0KPkyQDYwT7WZ0wq5VSXD"
                + "vp75YU9HFvlRd8Tx6q6fE8YQcHNVXAkiY9q6d+xo0rKwT38xVqr7ZD0u0iPPkUL64lIZbqBAz+scqKmlzm8FDrypNC9Yjc8fPOL"
                + "n9FX9KSYvKTr4rvx3iSIlTJabIQwj2ICCR/oLxBA==";
        // An empty POST to the root path, so the payload hash that enters the signature is the
        // hash of zero bytes.
        Request request = new Request.Builder()
                .url("https://example.amazonaws.com/")
                .post(RequestBody.create(null, new byte[0]))
                .build();

        // All headers are read from the returned request, not from the one passed in.
        Request signed = APIFactoryDRB.sign(request, "AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", token,
                "us-east-1", "service", new Date(1440938160000L)); // 2015-08-30T12:36:00Z

        // The credential scope is key, day, region, service and aws4_request. The signed headers
        // are listed in lower case and sorted, and the security token is among them, so the
        // signature covers it.
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, "
                        + "SignedHeaders=host;x-amz-date;x-amz-security-token, "
                        + "Signature=85d96828115b5dc0cfc3bd16ad9e210dd772bbebba041836c64533a82be05ead",
                signed.header("Authorization"));
        // X-Amz-Date is the same instant as the Date argument, written in compact UTC basic
        // format.
        assertEquals("20150830T123600Z", signed.header("X-Amz-Date"));
        assertEquals(token, signed.header("X-Amz-Security-Token"));
    }
}
