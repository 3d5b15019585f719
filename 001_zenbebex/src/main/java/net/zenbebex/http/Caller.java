/*
 * A caller exposes its Signature; process throws UnsupportedOperationException unless an
 * implementation overrides it.
 */
package net.zenbebex.http;

import net.zenbebex.cryto.Signature;

public interface Caller {

    Signature signature();

    default void process(String apiName, APIContext apiCtx) {
        throw new UnsupportedOperationException();
    }

}
