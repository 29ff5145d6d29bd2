/*
 * Each run fetches the service's client binder and hands its current message to the binder's
 * messenger. What is sent is therefore whatever the binder holds when run executes, not when this
 * runnable was created.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.util.Log;

	// Sends the client binder's pending message to all connected clients
  public final class DisplayUpdater
  implements Runnable
{
	@Override
	public final void run()
	{
	if ((MobilityService.debugLog & 0) > 0)
	    Log.i("FenronorPD", MobilityService.instance.getClass().getName() + " mMessageHandlerSendToAllRunnable entry");
	    MobilityService.getClientBinder().messenger.sendToAll(MobilityService.getClientBinder().message);
	    if ((MobilityService.debugLog & 0) > 0)
	   	    Log.i("FenronorPD", MobilityService.instance.getClass().getName() + " mMessageHandlerSendToAllRunnable exit");
	}
  }
