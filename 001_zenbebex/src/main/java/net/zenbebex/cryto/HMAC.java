package net.zenbebex.cryto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

/**
 * HMAC
 *
 */
public final class HMAC implements Signature {

    /**
     * The algorithm name is handed to Mac.getInstance unchanged on every call.
     */
    private final String algorithm;
    private final Key key;

    public HMAC(String algorithm, Key key) {
        this.algorithm = algorithm;
        this.key = key;
    }

    @Override
    public byte[] generate(byte[] data) {
        try {
            // A new Mac on each call means no Mac state is shared between calls or threads.
            Mac mac = Mac.getInstance(algorithm);
            mac.init(key);
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
            // Returns null when the algorithm is unknown or the key is rejected.
            return null;
        }
    }

    @Override
    public boolean verify(byte[] data, byte[] signature) {
        // isEqual is used so the comparison time does not depend on the position of the first
        // differing byte.
        // A null from generate() fails verification, even against a null signature.
        byte[] expected = generate(data);
        return null != expected && MessageDigest.isEqual(signature, expected);
    }

}
