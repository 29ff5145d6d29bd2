/*
 * Wraps the single call MobilityService.playSound(4) as a Runnable, so it can be scheduled or run
 * elsewhere.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

public final class ServiceRunnable implements Runnable {
	
	private MobilityService service;
	public ServiceRunnable(MobilityService svc) {
		service = svc;
	}

	@Override
	public final void run() {
		MobilityService.playSound(4);
	}
	
}
