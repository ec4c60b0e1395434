/*
 * Declares the IOUtils class in the utility package, with no fields or methods.
 */
package cc.zuv.ios.utility;

public class IOUtils {

}
