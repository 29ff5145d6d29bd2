/*
 * Waits at least four seconds on an AsyncTask background thread, then sets the static
 * MonitorService.sleepFinished flag.
 */
package app.mobility;

import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;

final class SleepLoopTask extends AsyncTask<Object, Void, Void>
{
    private MonitorService owner;
    
    SleepLoopTask(MonitorService ownerService) {
        owner = ownerService;
    }
    
    @Override
    protected Void doInBackground(Object... objects) {
        return runSleepLoop();
    }
    
    private static Void runSleepLoop()
    {
        final long interval = 4000;
        long sleepTime = 0;
        Time now = new Time();
        Time endTime = new Time();
        
        now.setToNow();
        long startTimeMs = now.toMillis(false);
        
        // Elapsed time is measured from the start, and each pass sleeps a full 4000 ms, so a sleep
        // interrupted after 1500 ms leads to another full sleep, about 5500 ms in total.
        while (sleepTime < interval) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                Log.e(ConfigLoader.TAG, "Error : ", e);
            }
            // TODO : do we need this? if this can be interrupted, we might want to nog sleep the entire time blindly..
            endTime.setToNow();
            // Uses wall-clock time, so a clock change can alter the wait.
            sleepTime = endTime.toMillis(false)- startTimeMs;
        }
        MonitorService.sleepFinished = true;
        return null;
    }

}
