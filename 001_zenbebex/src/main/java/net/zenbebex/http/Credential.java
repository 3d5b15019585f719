package net.zenbebex.http;

/**
 * Identity stored per request on APIContext. roles() returns all roles as one string.
 */
public interface Credential {

    /**
     *
     * @return subject 用户Id or client Id
     */
    String id();

    /**
     *
     * @return roles 用户分配角色
     */
    String roles();

    /**
     *
     * @param role
     * @return true if the specified role is assigned to credential
     */
    boolean hasRole(String role);

}
