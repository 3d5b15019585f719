/*
 * Credential holding an id and a comma-separated role string, which is split once at construction
 * into a set for exact, case-sensitive role checks.
 */
package net.zenbebex.http;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SimpleCredential implements Credential {

    private final String id;
    private final String allRoles;
    private final Set<String> roles = new HashSet<>();

    public SimpleCredential(String id, String allRoles) {
        this.id = id;
        this.allRoles = allRoles;
        // Parts are not trimmed, so "admin, user" yields " user". An empty string yields one empty
        // role, and a null string throws.
        roles.addAll(Arrays.asList(this.allRoles.split(",")));
    }
    @Override
    public String id() {
        return id;
    }

    @Override
    public String roles() {
        return allRoles;
    }

    @Override
    public boolean hasRole(String role) {
        return roles.contains(role);
    }
}
