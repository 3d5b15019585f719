/*
 * Unit checks of the HMAC signer, comma-split roles, the phone number rule and the JSON-to-entity
 * helper, each made through its public call with literal inputs.
 */
package net.zenbebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

import net.zenbebex.cryto.HMAC;
import net.zenbebex.cryto.Signature;
import net.zenbebex.http.Credential;
import net.zenbebex.http.SimpleCredential;
import net.zenbebex.json.JsonObject;
import net.zenbebex.util.BytesUtil;
import net.zenbebex.util.HttpUtil;
import net.zenbebex.util.StringUtil;

import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

class ZenbebexTest {

    /**
     * Builds a signer whose key is the UTF-8 bytes of key, tagged with the same algorithm name as
     * the Mac.
     */
    private static Signature hmac(String algorithm, String key) {
        return new HMAC(algorithm, new SecretKeySpec(BytesUtil.fromUTF8String(key), algorithm));
    }

    @Test
    void hmacVerifiesOnlySameDataAndKey() {
        byte[] data = BytesUtil.fromUTF8String("data");
        byte[] signature = hmac("HmacSHA256", "k1").generate(data);

        assertTrue(hmac("HmacSHA256", "k1").verify(data, signature));
        assertFalse(hmac("HmacSHA256", "k1").verify(BytesUtil.fromUTF8String("other"), signature));
        assertFalse(hmac("HmacSHA256", "k2").verify(data, signature));
        // An unknown algorithm name yields a null signature rather than an exception, and
        // verifying against null gives false.
        assertNull(hmac("NoSuchMac", "k1").generate(data));
        assertFalse(hmac("NoSuchMac", "k1").verify(data, null));
    }

    @Test
    void credentialHasEachCommaSplitRole() {
        Credential credential = new SimpleCredential("u1", "admin,user");

        assertTrue(credential.hasRole("user"));
        // Roles are matched one at a time after splitting on the comma, so the joined string
        // "admin,user" is not itself a role.
        assertFalse(credential.hasRole("admin,user"));
        assertFalse(credential.hasRole("guest"));
    }

    @Test
    void phoneNumberRules() {
        // Ten digits starting with 09 pass. Nine digits, a leading 1, a leading 02 or a letter
        // among the digits each fail.
        assertTrue(StringUtil.isPhoneNo("0912345678"));
        assertFalse(StringUtil.isPhoneNo("091234567"));
        assertFalse(StringUtil.isPhoneNo("1912345678"));
        assertFalse(StringUtil.isPhoneNo("0212345678"));
        assertFalse(StringUtil.isPhoneNo("09123456a8"));
    }

    @Test
    void fromJsonGivesPlainTextUtf8Entity() throws IOException {
        StringEntity entity = HttpUtil.fromJson(JsonObject.parse("{\"msg\":\"héllo\"}"));

        // The entity is labelled text/plain even though it carries JSON, and é comes back
        // unchanged, so the text is encoded as UTF-8.
        assertEquals("text/plain; charset=UTF-8", entity.getContentType().getValue());
        assertEquals("{\"msg\":\"héllo\"}", EntityUtils.toString(entity));
    }
}
