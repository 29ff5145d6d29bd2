package app.mobility;

import fenronor.pd.service.MobilityService;

import java.util.concurrent.LinkedBlockingQueue;

// Sends queued commands to the server event log, one at a time
public final class BackgroundWorker implements Runnable {
	/**
	 * Unbounded, so queueCommand never waits for the worker to catch up.
	 */
	private final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<String>();

	public BackgroundWorker() {
	}

	/**
	 * A null command throws NullPointerException, since the queue takes no nulls.
	 */
	public void queueCommand(String command) {
		commands.add(command);
	}

	@Override
	public void run() {
		try {
			// take() blocks until a command arrives, so the loop does not spin while idle.
			while (true)
				MobilityService.sendEventLog("Worker " + commands.take());
		} catch (InterruptedException e) {
			// An interrupt ends the worker.
		}
	}
}
