package cc.zuv.ios.executor;

/**
 * 异步执行器
 */
public class Executor {

}
