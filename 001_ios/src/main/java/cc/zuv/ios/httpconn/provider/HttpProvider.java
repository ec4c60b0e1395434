/*
 * Declares a public class in the HTTP connection provider package with no members.
 */
package cc.zuv.ios.httpconn.provider;

public class HttpProvider {
}
