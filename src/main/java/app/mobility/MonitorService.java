package app.mobility;

/**
 * Owns the SleepLoopTask, the wait that gives the crash toast time to show.
 */
public final class MonitorService
{
	// set by SleepLoopTask when its wait is over
	public static volatile boolean sleepFinished = false;

	public void startSleep()
	{
		// Cleared before the task starts so a finish left over from an earlier sleep is not taken
		// as this one's.
		sleepFinished = false;
		new SleepLoopTask(this).execute();
	}

	// Blocks until the sleep task has finished or maxMs have passed.
	public void waitForSleep(long maxMs)
	{
		long end = System.currentTimeMillis() + maxMs;
		while (!sleepFinished && System.currentTimeMillis() < end)
		{
			try
			{
				// Polls every 100 ms, so the return can lag the task's finish by up to that long.
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
