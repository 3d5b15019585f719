/*
 * Holds a caller's Signature, fixed at construction, so concrete callers only add their own
 * process handling.
 */
package net.zenbebex.http;

import net.zenbebex.cryto.Signature;

public abstract class BaseCaller implements Caller {

    private final Signature signature;

    public BaseCaller(Signature signature) {
        this.signature = signature;
    }

    /**
     *
     *
     * @return signature
     */
    @Override
    public Signature signature() {
        return signature;
    }
}
