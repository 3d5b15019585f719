/*
 * Single enum instance mapping caller codes to Caller objects in a plain HashMap. Registering an
 * existing code replaces the earlier caller, and an unknown code gives null.
 */
package net.zenbebex.http;

import java.util.HashMap;
import java.util.Map;

public enum CallerFactory {
    INSTANCE;

    private final Map<String, Caller> callers;

    private CallerFactory() {
        this.callers = new HashMap<>();
    }

    public Caller get(String callerCode) {
        return callers.get(callerCode);
    }

    public CallerFactory register(String callerCode, Caller caller) {
        callers.put(callerCode, caller);
        return this;
    }

}
