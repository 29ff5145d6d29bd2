/*
 * Updates screenOn in the service's shared static state for screen-on and screen-off broadcasts;
 * other actions leave it unchanged. The service passed in is only stored.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenStateReceiver extends BroadcastReceiver
{
  private MobilityService service;

  public ScreenStateReceiver(MobilityService service)
  {
    this.service = service;
  }

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    // An intent with no action would make getAction().equals throw.
    if (intent.getAction().equals("android.intent.action.SCREEN_ON"))
    {
      MobilityService.state.screenOn = true;
      if (System.currentTimeMillis() - MobilityService. state.lastScreenTime < 600000L)
      {
        // screen turned on again within ten minutes; nothing further is done
      }
    }
    if (intent.getAction().equals("android.intent.action.SCREEN_OFF"))
    {
      MobilityService. state.screenOn = false;
    }
  }
}
