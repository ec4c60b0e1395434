/*
 * Declares a class in the producer implementations package that holds only a logger field.
 */
package cc.zuv.ios.producer.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRandomProducer {

	private static final Logger log = LoggerFactory.getLogger(FileRandomProducer.class);

}
