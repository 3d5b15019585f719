/*
 * Contract for producing a signature over a byte array and for checking a given signature against
 * that data.
 */
package net.zenbebex.cryto;

/**
 * Signature
 *
 */
public interface Signature {

    byte[] generate(byte[] data);

    boolean verify(byte[] data, byte[] signature);

}
