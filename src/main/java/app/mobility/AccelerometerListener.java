/*
 * Turns accelerometer events into timing statistics and decimated samples for the driving
 * detector, working on shared state reached through MobilityService's static accessors. Every
 * accepted event updates the sample time, a 20-interval running average of the gap between
 * samples, the longest gap seen and a counter. The average from each finished window sets
 * decimation, the number of events per forwarded sample. Only every decimation-th event stores its
 * x, y and z and goes on to the driving detector, together with flags built from battery status,
 * the last network location request and the parking algorithm's state.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

//Accelerometer sensor listener
public final class AccelerometerListener implements SensorEventListener {
    
    /**
     * Service passed in at construction; used only as the argument to MobilityService's static
     * per-service accessors, such as the location-time ones below.
     */
    private MobilityService service;
    
        public AccelerometerListener(MobilityService svc)
        {
            super();
            service = svc;
        }
    
	/**
	 * Accuracy changes are ignored; only the sample values and their timing are used.
	 */
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Steps run in a fixed order: timing bookkeeping on every accepted event, then the decimation
	 * gate, then the driving detector for the events that pass it.
	 */
	public final void onSensorChanged(SensorEvent event) {
            // Rejected events change no shared state, so they count neither as samples nor as
            // intervals.
            if ((event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) || (event.values.length < 3)) 
		return;
                
                if ( (MobilityService.debugLog & 0) > 0)
                    Log.i("ParkSense", this.getClass().getName() + " mAccelerometerEventListener.onSensorChanged enter ");

                // elapsedRealtime counts milliseconds since boot and keeps running in deep sleep,
                // so intervals are not skewed by changes to the wall clock.
                MobilityService.getSensors().sampleTime = SystemClock.elapsedRealtime();
                
                // An accelLastTime of -1 marks the first sample, which has no interval to add.
                if (MobilityService.getSensors().accelLastTime != -1) {
                    // intervalSum and accelSampleCount rise together, so when the count reaches 20
                    // the sum covers exactly 20 gaps.
                    MobilityService.getSensors().intervalSum += (MobilityService.getSensors().sampleTime - MobilityService.getSensors().accelLastTime);
                    MobilityService.getSensors().accelSampleCount++;
                }

                // A window closes after 20 intervals; 20 gaps of 20 ms give intervalSum 400 and
                // avgSampleInterval 400/20 = 20 ms, with integer division dropping any remainder.
                if (MobilityService.getSensors().accelSampleCount == 20) {
                        long divisor = MobilityService.getSensors().accelSampleCount;
                        // Read before the new average is stored, so decimation below comes from
                        // the previous window's average and trails the latest one by a window.
                        long oldInterval = MobilityService.getSensors().avgSampleInterval;
                        
                        if (divisor > 0)
                            MobilityService.getSensors().avgSampleInterval =  MobilityService.getSensors().intervalSum/divisor;
                        
                        // Both are reset together so the next window again sums exactly 20 gaps.
                        MobilityService.getSensors().intervalSum = 0;
                        MobilityService.getSensors().accelSampleCount = 0;
                        // A zero or negative old average leaves decimation unchanged and avoids
                        // dividing by zero.
                        if (oldInterval > 0) {
                            // 200/oldInterval rounded to the nearest whole number: 200/20 gives
                            // 10, 200/30 gives 7.
                            MobilityService.getSensors().decimation = (int) (0.5 + 200.0/oldInterval);
                        }
                        // Publishes the newest average gap in ms, as text, in the status report
                        // each time a window closes.
                        MobilityService.getStatusReport().properties.setProperty("AccSAmpleRate", String.valueOf(MobilityService.getSensors().avgSampleInterval));
                }
		// track the longest interval between samples
                if(MobilityService.getSensors().accelLastTime > 0) {
                    // accBackgroundMs is only ever raised here, so it keeps the largest gap seen:
                    // last sample at 5000 and this one at 5900 store 900 if the stored value is
                    // smaller.
                    if (MobilityService.getSensors().sampleTime - MobilityService.getSensors().accelLastTime > MobilityService.stateData.accBackgroundMs)
                            MobilityService.stateData.accBackgroundMs = MobilityService.getSensors().sampleTime - MobilityService.getSensors().accelLastTime;
                }
                // Must come after the interval sum and the gap check, which both read the previous
                // sample's time.
                MobilityService.getSensors().accelLastTime = MobilityService.getSensors().sampleTime;
              
                // Counted on every accepted event, before the gate, so it runs from 1 up to
                // decimation.
                MobilityService.getSensors().accelCount++;
                if ( (MobilityService.enableAlgorithmLog & 0) > 0){
                        MobilityService.getSensors().accelX = event.values[0];
                        MobilityService.getSensors().accelY = event.values[1];
                        MobilityService.getSensors().accelZ = event.values[2];
                        
                        String fastLog = String.valueOf(MobilityService.getSensors().sampleTime);
                        fastLog += "," + MobilityService.getSensors().accelX;
                        fastLog += "," + MobilityService.getSensors().accelY;
                        fastLog += "," + MobilityService.getSensors().accelZ;
                        fastLog += "," + MobilityService.stateData.stateCode;
                        fastLog += "\n";
                        MobilityService.setOrigLogBuffer(this.service, MobilityService.getOrigLogBuffer(this.service) + fastLog);
                            if (System.currentTimeMillis() - MobilityService.getOrigLogWriteTime(this.service) > 60000) {
                                		try{
                                			if (MobilityService.getLogger().origLogWriter != null)
                                				MobilityService.getLogger().origLogWriter.write(MobilityService.getOrigLogBuffer(this.service));
                                			else
                                				MobilityService.initLogFiles();
                                			MobilityService.setOrigLogBuffer(this.service, "");
                                                MobilityService.setOrigLogWriteTime(this.service, System.currentTimeMillis());
                                    	} catch (IOException e) {
                                    		e.printStackTrace();
                                    		MobilityService.exceptionCount++;
                                    		MobilityService.lastExceptionMessage = "mFastAccOrigLoggerFile";
                                                MobilityService.setOrigLogBuffer(this.service, "");
                                    	}
                            }
                }
                
                // With decimation 10 the tenth event finds accelCount 10, resets it and continues,
                // while the nine before return here. A decimation of zero or less lets every event
                // through, since the count is at least 1.
                if (MobilityService.getSensors().accelCount >= MobilityService.getSensors().decimation) {
                    MobilityService.getSensors().accelCount = 0;
                } else {
                    return;
                }

                // Stored only for events that pass the gate, so these fields hold the latest
                // sample handed to the driving detector.
                MobilityService.getSensors().accelX = event.values[0];
                MobilityService.getSensors().accelY = event.values[1];
                MobilityService.getSensors().accelZ = event.values[2];
                if ( (MobilityService.enableAlgorithmLog & 0) > 0){
                        String fastLog = String.valueOf(MobilityService.getSensors().sampleTime);
                        fastLog += "," + MobilityService.getSensors().accelX;
                        fastLog += "," + MobilityService.getSensors().accelY;
                        fastLog += "," + MobilityService.getSensors().accelZ;
                        fastLog += "," + MobilityService.stateData.stateCode;
                        fastLog += "\n";
                        MobilityService.setAccLogBuffer(service, MobilityService.getAccLogBuffer(service) + fastLog);
                            if (System.currentTimeMillis() - MobilityService.getAccLogWriteTime(service) > 60000) {
                                		try{
                                			if (MobilityService.getLogger().accLogWriter != null)
                                				MobilityService.getLogger().accLogWriter.write(MobilityService.getAccLogBuffer(service));
                                			else
                                				MobilityService.initLogFiles();
                                			MobilityService.setAccLogBuffer(service, "");
                                                MobilityService.setAccLogWriteTime(service, System.currentTimeMillis());
                                    	} catch (IOException e) {
                                    		e.printStackTrace();
                                    		MobilityService.exceptionCount++;
                                    		MobilityService.lastExceptionMessage = "mFastAccLoggerFile.write";
                                                MobilityService.setAccLogBuffer(service, "");
                                    	}
                            }
                }
                boolean recentNetLoc = false;
                // Off the charger (statuses other than 0 and 3) the last location time is refreshed;
                // on it, network updates requested within the last 10 minutes count instead.
                if ((MobilityService.stateData.batteryStatus != 0) && (MobilityService.stateData.batteryStatus != 3) ) {
                		MobilityService.setLastLocationTime(service, SystemClock.elapsedRealtime());
                }
                else if (MobilityService.getLastNetLocationTime(service) + 600000L > SystemClock.elapsedRealtime()) {
                    // Example: a request at elapsed 1,000,000 ms counts as recent until elapsed
                    // 1,600,000 ms.
                    recentNetLoc = true;
                }
                
                // detect driving
                boolean approaching = false;
                
                // With approach detection off, approaching stays false.
                if ( MobilityService.getParkingAlgorithm().isApproachEnabled()) {
                    ParkingDetector parkingAlgorithm = MobilityService.getParkingAlgorithm();
                    // Approaching means cellDistance is set (not -1) and still below
                    // approachCount.
                    approaching = parkingAlgorithm.cellDistance != -1 && parkingAlgorithm.cellDistance < parkingAlgorithm.approachCount;
                }
                
                // Any one of fix state 1, a recent network request or parking state 2 passes enterPark
                // as true.
                boolean enterPark = (MobilityService.getSensors().gpsFresh == 1) 
                       || recentNetLoc
                        ||(MobilityService.getParkingAlgorithm().state == 2);
                
                // Receives the decimated sample with flags computed from the current state just
                // above, so a change to any of those sources takes effect on the next forwarded
                // sample.
                MobilityService.getDrivingDetector().processSample(MobilityService.getSensors().accelX, 
                		MobilityService.getSensors().accelY, MobilityService.getSensors().accelZ, MobilityService.stateData.algorithmState, 
                		MobilityService.isParkDistancePending(), approaching, enterPark);
                
                if ( (MobilityService.debugLog & 0) > 0)
                    Log.i("ParkSense", this.getClass().getName() + " mAccelerometerEventListener.onSensorChanged exit ");
	}
 
}
