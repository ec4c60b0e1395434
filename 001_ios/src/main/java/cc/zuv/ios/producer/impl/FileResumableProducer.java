/*
 * Declares another public class in the producer implementations package without any members.
 */
package cc.zuv.ios.producer.impl;

public class FileResumableProducer {
}
