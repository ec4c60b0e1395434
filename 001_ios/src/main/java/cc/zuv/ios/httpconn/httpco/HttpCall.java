/*
 * Implements IHttpCall cancellation by interrupting the Thread passed to the constructor.
 */
package cc.zuv.ios.httpconn.httpco;

import cc.zuv.ios.httpconn.IHttpCall;

public class HttpCall implements IHttpCall {

    private final Thread thread;

    public HttpCall(Thread thread) {
        this.thread = thread;
    }

    @Override
    public void cancel() {
        // An interrupt only sets a flag or breaks a blocking wait, so the thread stops only once
        // its own code reacts to it.
        thread.interrupt();
    }
}
