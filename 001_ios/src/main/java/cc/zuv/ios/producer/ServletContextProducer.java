package cc.zuv.ios.producer;

/**
 * 数据流创建器
 */
public class ServletContextProducer {
}
