/*
 * Stand-in for the maker's own library, which this project may not use: a small working
 * replacement holding only the members this project calls, written from their callers.
 */
package cc.zuv.work.support.worktask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cc.zuv.ZuvException;

/**
 * A named thread: startup runs initial, then oper again and again, then destroy. An exception
 * from initial or oper ends the loop; destroy runs only when initial has succeeded.
 */
public class ControlledTask {

	private static final Logger log = LoggerFactory.getLogger(ControlledTask.class);

	public interface Operation {
		void initial() throws ZuvException;

		void oper() throws ZuvException;

		void destroy() throws ZuvException;
	}

	private final Thread thread;

	public ControlledTask(String name, final Operation operation) {
		this.thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean initialed = false;
				try {
					operation.initial();
					initialed = true;
					while (!Thread.currentThread().isInterrupted()) {
						operation.oper();
					}
				} catch (ZuvException e) {
					log.error("任务结束 {}", e.getMessage());
				} finally {
					if (initialed) {
						operation.destroy();
					}
				}
			}
		}, name);
	}

	public void startup() {
		thread.start();
	}
}
