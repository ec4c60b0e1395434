/*
 * Declares an empty cookie store type that holds no state and has no methods.
 */
package cc.zuv.ios.httpconn.httpco;

public class HttpCookieStore {
}
