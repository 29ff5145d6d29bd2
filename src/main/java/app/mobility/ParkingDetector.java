/*
 * Tracks a car's parking life cycle from periodic sensor snapshots. Each call to update takes
 * activity, charging, Bluetooth, step, GPS, network and cell readings and moves a state machine
 * from DRIVING through MAYBE_PARKED and VALIDATING to PARKED and PARKING, with STILL as the
 * fallback. Along the way it averages slow GPS fixes into a stored car location and keeps a ring
 * of recent cell ids. It also sets gpsCountdown and networkBlockUntil, which mark when GPS and
 * network location are wanted. Once parked, it follows the distance to the car to raise
 * approachFlag and parkedFlag, and callers read all of this state through the getters between
 * calls.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.util.Log;

public final class ParkingDetector {
    /**
     * The numeric codes do not follow the usual order of travel, which is DRIVING (1),
     * MAYBE_PARKED (2), VALIDATING (3), PARKED (5) and PARKING (4). getState hands out these raw
     * values.
     */
    private static final int STATE_DRIVING = 1;
    private static final int STATE_PARKED = 5;
    private static final int STATE_PARKING = 4;
    private static final int STATE_MAYBE_PARKED = 2;
    private static final int STATE_STILL = 0;
    private static final int STATE_VALIDATING = 3;

    /**
     * STATE_CYCLES is the gpsCountdown given on entering MAYBE_PARKED and is counted in update
     * calls. MOVING_OUT_CYCLE_COUNT caps driveScore, which grows by timeStepSeconds per call.
     */
    private static final int STATE_CYCLES = 120;
    private static final int NOISE_BUFFER_SIZE = 12;
    private static final int MOVING_OUT_CYCLE_COUNT = 330;
    private static final double SPEED_MID = 2.0;

    /**
     * Holds the previous call's charging flag, so that a true value together with !charging means
     * the charger was removed between two calls.
     */
    private boolean wasCharging = false;
    /**
     * anchorTime, anchorLocation and baseDistance form a reference fix for the coarse
     * speedEstimate. They are set only after GPS is lost, and resetState clears them.
     */
    private long anchorTime = 0;
    private long lastDriveTime = 0;
    private long lastLocationFixTime = 0;
    private float speedEstimate = 0f;

    public double resetMarker;
    public long gpsTicks;
    public int state = STATE_STILL;
    /**
     * Set only when MAYBE_PARKED is entered. VALIDATING, PARKED and PARKING therefore keep
     * measuring stateElapsed from that same moment.
     */
    public long stateStartTime;
    public long stateElapsed;
    public long elapsedTime;
    public GeoPoint carLocation;
    public GeoPoint maybePosition;
    public GeoPoint lastLocation;
    /**
     * sampleCount is capped at 10 and can jump straight to 10 to freeze the average. sampleWeight
     * stays the true number of summed fixes, so the sum divided by sampleWeight is the real mean.
     */
    public int sampleCount;
    public double sumLat = 0.0, sumLng = 0.0, sampleWeight = 0.0;
    /**
     * Holds the sum of the sampled accuracies while sampling, then their integer mean. It is -1
     * when the car location came from the network fallback, which turns off approach and distance
     * tracking.
     */
    public int parkedAccuracy;
    public int approachFlag;
    public int parkedFlag;
    public double currentDistance;
    public int idleCount;
    public double previousDistance;
    public double distanceToCar;
    public int roundedDistance;
    public int cellDistance;

    private double baseDistance;

    private double lastAccuracy;

    public GeoPoint networkLocation;
    public double networkDistance;
    private double networkFixTime;
    private double networkError;

    private double candidateFixTime;
    private double candidateError;
    private long candidateTime;

    public boolean maybeParked;
    public boolean networkActive = false;
    public long networkBlockUntil = 0;
    /**
     * Remaining update calls of the current GPS request. Each call decrements it, and raising it
     * uses Math.max so a longer pending request is never cut short by a shorter one.
     */
    public int gpsCountdown;
    /**
     * Wall-clock deadline in milliseconds. Before it passes, the walking logic assumes the user
     * cannot yet be back near the car.
     */
    public long walkingUntil;

    /**
     * Ring of the last 12 distinct low 16-bit cell ids, where 0 marks an empty slot. cellIndex is
     * the slot written last.
     */
    private int[] cellHistory = new int[NOISE_BUFFER_SIZE];
    private int cellIndex = 0;
    private int maxCells = 0;

    private boolean walkingWarned = false;

    public double speedDrop;
    public int newPointFlag;
    public int cycleTime;

    private double lastLat = 0, lastLng = 0;

    private boolean enabledFlag = true;
    public int stationaryCount;
    public int movingCount;
    int approachDistanceLimit = 100;

    /**
     * Static and shared by all instances. distanceBetween writes both the spherical and the planar
     * distance into it on every call.
     */
    private static double[] distanceOut = new double[2];

    private static double earthRadius = 6.371E06;
    public double approachDistance;
    /**
     * Wall-clock time of the first approach of a cooldown period. For five minutes after it, the
     * approach branch of the cell-change check can request GPS.
     */
    public long approachTime;
    public int approachCount;
    public int approachReason;

    public GeoPoint approachLocation;
    /**
     * Counted in update calls. While it is positive, the last-approach checks stay off and
     * approachDistance is kept.
     */
    public int approachCooldown;
    public int approachCounter;

    public int lastState;
    public int driveScore;
    public GeoPoint anchorLocation;
    private boolean allowGps = true;
    public boolean wifiConnected = false;
    private int debugVersion = 15;
    private String debugLog = "";

    public final String getDebugLog() {
        return debugLog;
    }

    private String stateReason = "";
    private boolean approachEnabled = false;

    /**
     * Approach detection needs the enable flag, no Wi-Fi connection, and a car location averaged
     * from GPS samples rather than taken from the network fallback.
     */
    final boolean isApproachEnabled() {
        if (!(approachEnabled || (MobilityService.enableLocationLog & 0) > 0)) {
            return false;
        }
        if (wifiConnected) {
            return false;
        }
        if (parkedAccuracy == -1) {
            return false;
        }
        return true;
    }

    /**
     * Runs one detection cycle and must be called once per interval of timeStepSeconds. Its order
     * matters: the speed estimate, cell tracking and GPS requests come first, then forced DRIVING
     * transitions, then the per-state switch, and last the approach detector, which reads the
     * distanceToCar that the switch just computed.
     */
    public final void update(boolean charging, boolean bluetoothConnected, int detectedState, int parkedSignal, int stepCount, double latitude, double longitude, double speed, int gpsFix, float accuracy, boolean drivePosition, boolean jerkyMotion, double networkLatitude, double networkLongitude, double networkAccuracy, double networkTime, int rawCellId, int cellThreshold, int timeStepSeconds) {
        cycleTime = timeStepSeconds;
        debugLog = "" + debugVersion + "/" + approachDistanceLimit + "/" + approachEnabled + " - " + speedEstimate + " - ";
        // Clamps cellThreshold to the range 4..11, so 2 becomes 4 and 20 becomes 11. The mask
        // keeps the low 16 bits of the cell id, so 0x12345678 becomes 0x5678.
        int cellLimit = Math.max(Math.min(cellThreshold, 11), 4);
        int cellId = rawCellId & 0xffff;
        int activityGapMs = 120000;

        double minSpeedThreshold = 4.0;

        double minDrop = -15.0;
        double dropDecayFactor = 0.95;
        double maxStepGain = 3.0;
        double maxStepLoss = -3.0;
        int approachTimeRangeMs = (5 * 60000);
        int approachCooldownInitialValueCounter = 600;

        // thermOnDistance (8 m) and thermOnCloseDistance (40 m) are the last-approach radii. The
        // 50 m and 30 m values are the exit and re-entry thresholds between PARKED and PARKING.
        double thermOnDistance = 8;
        double thermOnCloseDistance = 40.0;
        double thermOffDistanceHysteresis = 50.0;
        double thermOnCloseDistanceMinusSticker = 30.0;

        // fix speed estimation
        if (state != STATE_DRIVING) {
            // Only fixes better than 40 m are kept as the latest location for the speed estimate.
            if (gpsFix == 1 && accuracy < 40.0F) {
                lastLocation.lat = latitude;
                lastLocation.lng = longitude;
                lastLocationFixTime = System.currentTimeMillis();
                lastAccuracy = accuracy;
            }

            if (anchorTime > 0 && lastLocationFixTime > 0) {
                // Distance travelled beyond both fixes' accuracy, clamped at 0. For example, 1000
                // m from the anchor with accuracy 20 and baseDistance 30 gives 950 m. Over 200 s
                // that is 4.75 per second, which exceeds 3 and forces DRIVING further down.
                double dd_meters = distanceBetween(lastLocation, anchorLocation) - lastAccuracy;
                dd_meters -= baseDistance;
                if (dd_meters < 0) dd_meters = 0;
                long dd_time = lastLocationFixTime - anchorTime;

                double dd_seconds = dd_time / 1000.0;
                // Requiring more than 120 s between the two fixes keeps short jitter from
                // producing a high estimate.
                if (dd_seconds > 120) {
                    speedEstimate = (float) (dd_meters / dd_seconds);
                }
            }

            if (gpsFix == 0) {
                // When GPS is lost, a fix more than three minutes newer than the anchor becomes
                // the new anchor. Because anchorTime starts at 0, the first fix held before a GPS
                // loss always becomes the anchor.
                if (lastLocationFixTime > 0 && lastLocationFixTime - anchorTime > (3 * 60 * 1000)) {
                    anchorLocation.lat = lastLocation.lat;
                    anchorLocation.lng = lastLocation.lng;
                    anchorTime = lastLocationFixTime;
                    baseDistance = lastAccuracy;
                }
                lastLocation.lat = 0;
                lastLocation.lng = 0;
                lastLocationFixTime = 0;
            }
        }

        // cellLimit is at least 4, so maxCells takes it on every call.
        if (cellLimit > 0)
            maxCells = cellLimit;

        GeoPoint currentPoint = new GeoPoint(0, 0);
        currentPoint.lat = latitude;
        currentPoint.lng = longitude;


        // Counts fast fixes whose coordinates changed. A slow fix or a call without a fix resets
        // the count, while a fast fix at the same coordinates leaves it unchanged.
        if (speed > minSpeedThreshold && gpsFix == 1) {
            if (lastLat != latitude || lastLng != longitude) {
                movingCount += 1;
            }
        } else {
            movingCount = 0;
        }
        lastLng = longitude;
        lastLat = latitude;

        // approachCounter rises while more than 7 steps are counted and saturates at 15. Each
        // further call at the cap forces parkedSignal to 1 for this call only.
        if (stepCount > 7) {
            approachCounter = approachCounter + 1;
            if (approachCounter > 15) {
                approachCounter = 15;
                parkedSignal = 1;
            }
        } else if (approachCounter > 0) {
            approachCounter = approachCounter - 1;
        }

        // Charging overrides a parking signal, including one forced by the step counter just
        // above.
        if (charging) {
            parkedSignal = 0;
        }

        // driving detection
        if (detectedState == 1) {
            // Driving activity adds the interval length, capped at 330.
            driveScore = driveScore + timeStepSeconds;
            if (driveScore > MOVING_OUT_CYCLE_COUNT) {
                driveScore = MOVING_OUT_CYCLE_COUNT;
            }
            lastDriveTime = System.currentTimeMillis();

        } else if (driveScore > 0) {
            // decrease the drive score once no driving was seen for a while
            if (lastDriveTime + activityGapMs < System.currentTimeMillis()) {
                // The score decays only after 120 s without driving activity. It drops by a whole
                // interval while it is larger than one, then by 1 per call, so it never goes below
                // 0.
                if (driveScore > timeStepSeconds) {
                    driveScore = driveScore - timeStepSeconds;
                } else {
                    driveScore = driveScore - 1;
                }
            }
        }

        elapsedTime = elapsedTime + (long) timeStepSeconds;

        // gpsTicks counts the calls made while a GPS request was active.
        if (gpsCountdown > 0) {
            gpsTicks = gpsTicks + 1;
            gpsCountdown = gpsCountdown - 1;
        }
        // A GPS fix while driving ends the countdown.
        if (state == STATE_DRIVING && gpsFix == 1) {
            gpsCountdown = 0;
        }

        // exit (walking) mode
        if (gpsFix == 1 && accuracy < 50.0F && (state == STATE_PARKING || state == STATE_PARKED)) {
            // Walking time is estimated from the distance beyond approachDistanceLimit at 2 per
            // second using integer division. For example, 350 m with a limit of 100 gives 250 / 2
            // = 125 s. During an approach cooldown the time is at least 60 s.
            int distance = (int) distanceBetween(currentPoint, carLocation) - approachDistanceLimit;
            if (distance < 0) {
                distance = 0;
            }
            // walking time until the user can be close to the parked car again
            long time = distance / 2 * 1000L;
            if (approachCooldown > 0 && time < 60000L) {
                time = 60000L;
            }
            walkingUntil = System.currentTimeMillis() + time;
            // A walk longer than 10 s limits the current GPS request to at most 5 more calls.
            if (time > 10000L)
                gpsCountdown = Math.min(gpsCountdown, 5);
        }


        // Clears the cell ring and stored network location once the network block has expired. The
        // cell ring is kept while MAYBE_PARKED or DRIVING.
        resetCellSamples(false);
        // Records cellId in the ring when it is new, and returns how many ids the ring now holds.
        int distinctCells = countDistinctCells(cellId);

        int cellToDriving = 0;
        // check for cell change

        if (detectedState == 1 && state != STATE_DRIVING) {
            // Driving activity seen while not in DRIVING keeps network location requested for five
            // minutes and rechecks how far the cell position has moved.
            networkBlockUntil = System.currentTimeMillis() + 5 * 60 * 1000;
            networkDistance = 0;
            // The new network fix replaces the stored one if none is stored, if no fix is
            // available now, or if it lies inside the stored error. For example, with a stored
            // error of 800, a fix 200 m away with accuracy 100 gives 300 < 800 and is kept as the
            // tighter fix.
            if (networkLocation.lat == 0 && networkLocation.lng == 0 || networkLatitude == 0 && networkLongitude == 0
                    || distanceBetween(networkLocation, new GeoPoint(networkLatitude, networkLongitude)) + networkAccuracy < networkError) {
                if (networkLatitude != 0 || networkLongitude != 0) {
                    networkLocation.lat = networkLatitude;
                    networkLocation.lng = networkLongitude;
                    networkError = networkAccuracy;
                    networkFixTime = networkTime;
                }
            } else {
                GeoPoint networkPoint = new GeoPoint(networkLatitude, networkLongitude);
                networkDistance = distanceBetween(networkLocation, networkPoint);
                // Movement beyond both error radii. With a stored error of 500, a fix 1200 m away
                // with accuracy 300 gives 400, which passes the 150 m trigger below.
                networkDistance = networkDistance - networkAccuracy - networkError;
            }

            boolean goActivate = false;
            // cell - if changed more then 150 meters, set to driving
            if (networkDistance > 150 && state != STATE_MAYBE_PARKED && state != STATE_VALIDATING) {
                stateReason = "DRIVING - Network distance";
                goActivate = true;
                // cell - if changed by any distance and in bluetooth, set to driving
            } else if (networkDistance > 0 && bluetoothConnected && state != STATE_MAYBE_PARKED && state != STATE_VALIDATING) {
                stateReason = "DRIVING - BtConnected";
                goActivate = true;
            } else if (bluetoothConnected && drivePosition && charging) {
                stateReason = "DRIVING - Bt_Pos_Charge combo";
                cellToDriving = 1;
                // cell - if changed by any distance and in driving_position and charging, set to driving
            } else if (networkDistance > 0 && drivePosition && charging) {
                stateReason = "DRIVING - Drive Position";
                goActivate = true;
            } else if (distinctCells > maxCells && networkDistance > 0) {
                stateReason = "GPS on DRIVING - " + maxCells + " cells";
                goActivate = true;
            } else if (state == STATE_MAYBE_PARKED && stateElapsed < 5 * 60) {
                stateReason = "GPS on DRIVING - fast MAYBE_PARKED";
                goActivate = true;
            } else if (charging && driveScore >= 60) {
                stateReason = "GPS on DRIVING - Charging";
                goActivate = true;
            } else if (driveScore >= 5 * 60) {
                stateReason = "GPS on DRIVING - long acc";
                goActivate = true;
            } else if (bluetoothConnected) {
                stateReason = "GPS on DRIVING - Bluetooth";
                goActivate = true;
            } else if ((approachTime + approachTimeRangeMs > System.currentTimeMillis())) {
                stateReason = "GPS on DRIVING - Approach";
                goActivate = true;
            }

            // && binds tighter than ||, so this reads (goActivate && !wifiConnected) || !allowGps.
            // The sound plays only when no GPS request was pending.
            if (goActivate && !wifiConnected || !allowGps) {
                if (gpsCountdown == 0) {
                    MobilityService.playSound(5);
                }
                // GPS is requested for at least 15 calls. A long driving score raises this to 30
                // and starts the score over.
                gpsCountdown = Math.max(15, gpsCountdown);

                if (driveScore >= 5 * 60) {
                    gpsCountdown = Math.max(30, gpsCountdown);
                    driveScore = 0;
                }

                if ((MobilityService.debugLog & 0) > 0) {
                    Log.e("Algorithm: ", "---Cell id  = " + getCellIdsText() + " drive count " + driveScore);
                }
            } else {
                if ((MobilityService.debugLog & 0) > 0)
                    Log.e("Algorithm: ", "---Cell id low - GPS off  " + getCellIdsText());
            }
        }

        // distance approach/walking mode
        if (carLocation.lat != -1000 && (networkLatitude != 0 || networkLongitude != 0)) {
            GeoPoint p = new GeoPoint(networkLatitude, networkLongitude);
            double dist = distanceBetween(p, carLocation);
            // Distance from the network fix to the car minus the fix's accuracy, clamped at 0. It
            // is -1 when there is no network fix or when clearCarLocation has set the -1000
            // marker.
            cellDistance = (int) dist;
            cellDistance = (int) (cellDistance - networkAccuracy);
            if (cellDistance < 0) cellDistance = 0;
            if (isApproachEnabled()) {
                debugLog = debugLog + " - Approace detection enabled - ";
            } else {
                debugLog = debugLog + " - Approace detection disabled - ";
            }
        } else {
            cellDistance = -1;
        }

        // Approach walking logic runs only when parked, when more than 7 steps were counted
        // recently, and when approach detection is enabled.
        if (approachCounter > 0 && (state == STATE_PARKING || state == STATE_PARKED) && isApproachEnabled()) {
            debugLog = debugLog + "Parking inside tel aviv ";
            // While the user walks near a parked car, network location stays requested for two
            // more minutes.
            networkBlockUntil = System.currentTimeMillis() + 2 * 60 * 1000;

            if (walkingUntil > System.currentTimeMillis()) {
                if ((MobilityService.debugLog & 0) > 0)
                    Log.e("Algorithm: ", "---walking too far from car - GPS off   ---=============");

                // walkingWarned makes the warning sound play once per walking window and is
                // re-armed when the window ends.
                if (!walkingWarned) {
                    MobilityService.playSound(8);
                    walkingWarned = true;
                }

            } else {
                walkingWarned = false;
                // A known cell distance below the approach limit requests GPS for at least 30
                // calls.
                if ((cellDistance < approachDistanceLimit && cellDistance != -1) || !allowGps) {
                    if (gpsCountdown == 0) {
                        MobilityService.playSound(6);
                    }
                    gpsCountdown = Math.max(gpsCountdown, 30);
                    stateReason = "GPS on Walking";

                    if ((MobilityService.debugLog & 0) > 0)
                        Log.e("Algorithm: ", "---Cell distance low " + cellDistance + " Ac = " + networkAccuracy + " GPS on walking---===============");


                } else {
                    if ((MobilityService.debugLog & 0) > 0)
                        Log.e("Algorithm: ", "---Cell distance high - GPS off  " + cellDistance + " Ac = " + networkAccuracy + " ---=============");
                }
            }
        }


        if (parkedSignal == 1) {
            // A parking signal clears the cell samples even during a network block and arms
            // maybeParked, which MAYBE_PARKED needs before it can advance.
            resetCellSamples(true);
            maybeParked = true;
            driveScore = 0;
        }
        if (jerkyMotion) {
            driveScore = 0;
        }

        // Network location stays on until networkBlockUntil and never while DRIVING. Switching it
        // on clears the stored network fix, so the first new fix starts fresh.
        if (networkBlockUntil >= System.currentTimeMillis() && state != STATE_DRIVING) {

            if (!networkActive) {
                if ((MobilityService.debugLog & 0) > 0)
                    Log.e("Algorithm: ", "---Network location enabled");

                networkLocation.lat = 0;
                networkLocation.lng = 0;
            }
            networkActive = true;

        } else {
            if (networkActive) {
                if ((MobilityService.debugLog & 0) > 0) Log.e("Algorithm: ", "---Network location disabled");
            }
            networkLocation.lat = 0;
            networkLocation.lng = 0;
            networkActive = false;
        }

        // Five consecutive moving fast fixes, a high coarse speed estimate, or the Bluetooth,
        // position and charging combination each force DRIVING and wipe the per-park state.
        if (speed > minSpeedThreshold && gpsFix == 1 && accuracy < 40 && movingCount > 4) {
            state = STATE_DRIVING;
            resetState();
        }
        if (speedEstimate > 3) {
            state = STATE_DRIVING;
            resetState();
        }

        if (cellToDriving != 0) {
            state = STATE_DRIVING;
            resetState();
            MobilityService.playDrivingSound();
        }

        // Set to 1 only on the call that stores the first slow sample of a parking attempt.
        newPointFlag = 0;

        switch (state) {
            case STATE_DRIVING:  //==DRIVING
                stateElapsed = 0;
                sampleCount = 0;
                // wasCharging holds the previous call's charging state. Together with !charging, it
                // means the charger was just removed.
                if ((jerkyMotion || parkedSignal == 1 || wasCharging) && !charging) {
                    // The entry clears maybeParked, so a further parking signal is required to
                    // leave MAYBE_PARKED toward VALIDATING. A slow fix at this moment becomes the
                    // first car sample.
                    state = STATE_MAYBE_PARKED;

                    maybeParked = false;
                    stateElapsed = 0;
                    gpsCountdown = STATE_CYCLES;
                    stateReason = "GPS on Maybe parked";
                    idleCount = 0;
                    stateStartTime = System.currentTimeMillis();
                    if (gpsFix == 1 && speed < SPEED_MID) {
                        MobilityService.playSound(9);

                        maybePosition = currentPoint;
                        sampleCount = 1;
                        sumLat = currentPoint.lat;
                        sumLng = currentPoint.lng;
                        sampleWeight = 1;
                        newPointFlag = 1;
                        carLocation.lat = currentPoint.lat;
                        carLocation.lng = currentPoint.lng;
                        parkedAccuracy = (int) accuracy;
                    }
                }
                break;
            case STATE_MAYBE_PARKED: // MAYBE PARKED
                // The first slow fix seeds the average. Later slow fixes, up to 10 in all, add to
                // the running mean and accuracy sum and limit the GPS request to 10 more calls.
                stateElapsed = (System.currentTimeMillis() - stateStartTime) / 1000;
                // low speed point arrived.
                if (gpsFix == 1 && speed < SPEED_MID) {
                    if (sampleCount == 0) {
                        MobilityService.playSound(9);
                        sampleCount = 1;
                        maybePosition = currentPoint;
                        sumLat = currentPoint.lat;
                        sumLng = currentPoint.lng;
                        sampleWeight = 1;

                        newPointFlag = 1;
                        carLocation.lat = currentPoint.lat;
                        carLocation.lng = currentPoint.lng;
                        parkedAccuracy = (int) accuracy;
                    } else if (sampleCount < 10) {
                        // insert point
                        sumLat = sumLat + currentPoint.lat;
                        sumLng = sumLng + currentPoint.lng;
                        sampleWeight += 1;
                        sampleCount = sampleCount + 1;
                        parkedAccuracy += (int) accuracy;
                        carLocation.lat = sumLat / sampleWeight;
                        carLocation.lng = sumLng / sampleWeight;
                        gpsCountdown = Math.min(gpsCountdown, 10);
                    }

                    distanceToCar = distanceBetween(currentPoint, maybePosition);

                } else {
                    // The first call without a slow fix after sampling began sets the count to 10,
                    // which freezes the average at the fixes collected so far.
                    if (sampleCount > 0) sampleCount = 10;

                    idleCount++;
                }


                // With a parking signal and at least four samples, the mean accuracy becomes sum /
                // sampleWeight. For example, accuracies 12, 8, 10 and 14 give 44 / 4 = 11.
                if (maybeParked && sampleCount >= 4) {
                    parkedAccuracy /= sampleWeight;
                    state = STATE_VALIDATING;
                    gpsCountdown = Math.min(gpsCountdown, 10);


                }

                // After 120 s with fewer than four samples, the network fix becomes the car
                // location, marked by parkedAccuracy -1. The candidate fields record its time and
                // error for later replacement.
                if (maybeParked && stateElapsed > 120 && sampleCount < 4) {
                    networkBlockUntil = System.currentTimeMillis() + 5 * 60 * 1000;
                    state = STATE_VALIDATING;
                    parkedAccuracy = -1;
                    carLocation.lat = networkLatitude;
                    carLocation.lng = networkLongitude;

                    candidateFixTime = networkTime;
                    candidateError = networkAccuracy;
                    candidateTime = System.currentTimeMillis();
                }

                // Without any parking signal for 900 s, the attempt is dropped back to STILL.
                if (!maybeParked && stateElapsed > 900) {
                    state = STATE_STILL;
                    resetState();
                    resetCellSamples(true);
                }

                break;

            case STATE_VALIDATING:  //==VALIDATING
                // stateElapsed still counts from the MAYBE_PARKED entry, so the 180 s limit below
                // includes the sampling time.
                stateElapsed = (System.currentTimeMillis() - stateStartTime) / 1000;
                if (gpsFix == 1) {
                    distanceToCar = distanceBetween(currentPoint, carLocation);

                }

                // A network-based car location is replaced by the current network fix when the
                // stored one predates the fallback, is less accurate, or is empty, provided a fix
                // is available now.
                if (parkedAccuracy == -1 && (candidateFixTime < candidateTime || // if the network fix predates the fallback
                        candidateError > networkAccuracy || carLocation.lat == 0 && carLocation.lng == 0) // or no location
                        &&
                        (networkLatitude != 0 || networkLongitude != 0)) {  // and there is network location now


                    parkedAccuracy = -1;

                    carLocation.lat = networkLatitude;
                    carLocation.lng = networkLongitude;

                    candidateFixTime = networkTime;
                    candidateError = networkAccuracy;

                }

                // After 180 s the car is declared PARKED, unless a network-based location's fix
                // predates the fallback. In that case the detector waits up to 300 s, then
                // returns to STILL.
                if (stateElapsed > 180) {
                    if (candidateFixTime < candidateTime && parkedAccuracy == -1) {
                        if (stateElapsed > 300) {
                            state = STATE_STILL;
                            resetState();
                            resetCellSamples(true);
                        }
                    } else {
                        state = STATE_PARKED;
                        resetCellSamples(true);
                    }
                }
                break;

            case STATE_PARKING:  // ==PARKING
                stateElapsed = (System.currentTimeMillis() - stateStartTime) / 1000;
                if (gpsFix == 1) {
                    distanceToCar = distanceBetween(currentPoint, carLocation);
                    // Re-entry is at 30 m and exit at 50 m. The 20 m gap keeps GPS
                    // jitter from flipping between PARKED and PARKING.
                    if (distanceToCar < thermOnCloseDistanceMinusSticker) {
                        state = STATE_PARKED;
                    }
                }
                break;

            case STATE_PARKED:  // ==PARKED
                stateElapsed = (System.currentTimeMillis() - stateStartTime) / 1000;
                if (gpsFix == 1) {
                    distanceToCar = distanceBetween(currentPoint, carLocation);

                    // Moving more than 50 m from the car means leaving it, and the stored-parking
                    // flag is cleared.
                    if (distanceToCar > thermOffDistanceHysteresis) {
                        parkedFlag = 0;
                        state = STATE_PARKING;


                    }
                }

                break;
            default:
                break;
        }
        // remember the charging state for the next update
        wasCharging = charging;


        // approach detector:
        debugLog = debugLog + stateReason;
        debugLog = debugLog + " - ";
        // currentDistance -1 means no usable distance. The first valid fix sets previousDistance
        // equal to it, so the first step change is 0.
        if (gpsFix == 1 && parkedAccuracy != -1) {
            if (currentDistance == -1) {
                previousDistance = distanceToCar;
                currentDistance = distanceToCar;
            } else {
                previousDistance = currentDistance;
                currentDistance = distanceToCar;
            }

            roundedDistance = (int) distanceToCar;
        } else {
            currentDistance = -1;
        }

        // The drop score is kept only while PARKED or PARKING with a car location from GPS
        // samples. Otherwise it is held at 0.
        if (state != STATE_PARKED && state != STATE_PARKING || parkedAccuracy == -1) {
            speedDrop = 0;
        } else {

            // The window is 1.5 times the limit in integer arithmetic, so 150 m for a limit of
            // 100. Inside it, with recent steps and accuracy under 100, each call adds the
            // distance decrease clamped to ±3. Outside the window, or without a fix, the score
            // decays by 5% per call.
            if (currentDistance < approachDistanceLimit * 3 / 2 && gpsFix == 1) {
                if (gpsFix == 1 && accuracy < 100 && approachCounter > 0) {
                    double dist_update = previousDistance - currentDistance;
                    if (dist_update > 3) dist_update = maxStepGain;
                    else if (dist_update < -3.0) dist_update = maxStepLoss;

                    speedDrop = speedDrop + dist_update;
                }
            } else {
                speedDrop = speedDrop * dropDecayFactor;
            }
            // deep drop
            if (speedDrop < -15.0) speedDrop = minDrop;

            // APPROACH
            if (gpsFix == 1 && currentDistance < approachDistanceLimit && speedDrop > currentDistance / 2.0 && speedDrop > 7.5) {
                // For example, three calls each 3 m closer give a score of 9. At 16 m from the
                // car, 9 > 8 and 9 > 7.5, so an approach is raised. At 20 m the score would need
                // to exceed 10.
                approachFlag = 1;
                approachReason = 0;
            } else {
                approachFlag = 0;
            }
            // limit the drop to the current distance
            if (speedDrop > currentDistance && currentDistance != -1) {
                // Capping the score at the current distance keeps an old drop from firing once the
                // user stands next to the car.
                speedDrop = currentDistance;
            }

            if (speedDrop == 0) {
                approachFlag = 0;
            }
        }


        // parkedFlag is raised only when PARKING returns to PARKED more than 180 s after the
        // MAYBE_PARKED entry. A direct move from VALIDATING to PARKED does not raise it.
        if (lastState == STATE_PARKING && state == STATE_PARKED) {
            if (stateElapsed > 180) {
                parkedFlag = 1;
            }
        }

        // CHECK FOR LAST DRIVING APPROACH
        if ((state == STATE_PARKING || state == STATE_PARKED) && parkedAccuracy != -1) {

            // Reason 1 is a fix within 8 m while steps are counted, and reason 2 is within 40 m
            // with Bluetooth connected. Reason 2 is checked last, so it wins when both hold.
            if (stateElapsed > 180 && approachCooldown == 0 && approachCounter > 0 && gpsFix == 1 && currentDistance < thermOnDistance) {
                approachFlag = 1;
                approachReason = 1;
            }
            // if Bluetooth_approach

            if (stateElapsed > 180 && approachCooldown == 0 && gpsFix == 1 && currentDistance < thermOnCloseDistance && bluetoothConnected) {
                approachFlag = 1;
                approachReason = 2;
            }
        }
        // After resetState, approachReason is -1 and no text is added.
        if (approachReason == 2) {
            debugLog = debugLog + "Last Approach Bluetooth";
            debugLog = debugLog + " - ";
        } else if (approachReason == 1) {
            debugLog = debugLog + "Last Approach Suddenly near";
            debugLog = debugLog + " - ";
        } else if (approachReason == 0) {
            debugLog = debugLog + "Last Approach Approach detected";
            debugLog = debugLog + " - ";
        }

        if (approachFlag == 1) {
            // An approach starts a 600-call cooldown, which the decrement below shortens to 599 on
            // this same call. The first approach of a cooldown records its distance, point and
            // time.
            approachCooldown = approachCooldownInitialValueCounter;
            if (approachDistance == -1 && gpsFix == 1) {
                approachDistance = currentDistance;
                approachCount = 1;
                approachLocation.lat = currentPoint.lat;
                approachLocation.lng = currentPoint.lng;
                approachTime = System.currentTimeMillis();
            }
        }

        if (approachCooldown > 0) {
            approachCooldown--;
            // if the current approach distance differs by more than 25 m, restart from this point
            if (approachDistance > 0 && currentDistance > 0 && Math.abs(approachDistance - currentDistance) > 25.0 && gpsFix == 1) {
                // During the cooldown, a distance that moves more than 25 m away from the recorded
                // one re-anchors the approach at this point, while approachTime keeps its original
                // value.
                approachDistance = currentDistance;
                approachCount = 1;
                approachLocation.lat = currentPoint.lat;
                approachLocation.lng = currentPoint.lng;
            }
        } else {
            // A cleared approachDistance lets the next approach record fresh values.
            approachDistance = -1;
        }

        // Lets the next call detect a PARKING to PARKED change.
        lastState = state;
    }


    /**
     * Stores cellId only when no slot already holds it, advancing cellIndex before writing, so the
     * first id goes to slot 1. The second pass counts, for each slot, the empty slots plus the
     * matches in other slots, and subtracts that total from 12. Because only new ids are stored,
     * no non-zero id repeats, and the result is the number of non-empty slots. For example, three
     * ids and nine zeros give 12 - 9 = 3.
     */
    private int countDistinctCells(int cellId) {
        int holes = 0;
        int score = 0;
        for (int i = 0; i < NOISE_BUFFER_SIZE; i++) {
            if (cellId == cellHistory[i]) {
                score++;
            }
            if (cellHistory[i] == 0) {
                holes++;
            }
        }
        // A new tower plays a sound only when the ring is not completely empty.
        if (score == 0 && holes < NOISE_BUFFER_SIZE) {
            // not fit any location and only partially filled
            MobilityService.playSound(7); // new tower
        }

        if (score == 0) {
            // add the cell id if it is not stored yet
            cellIndex++;
            if (cellIndex >= NOISE_BUFFER_SIZE) cellIndex = 0;
            cellHistory[cellIndex] = cellId;
        }

        int unique_cells = 0;
        for (int i = 0; i < NOISE_BUFFER_SIZE; i++) {
            int unique = cellHistory[i];
            if (cellHistory[i] != 0) {
                for (int j = 0; j < NOISE_BUFFER_SIZE; j++) {
                    // compare each with other for duplicates
                    if (j != i && unique == cellHistory[j]) {
                        unique_cells++;
                    }
                }
            } else {
                unique_cells++;
            }
        }
        unique_cells = NOISE_BUFFER_SIZE - unique_cells;
        return unique_cells;
    }

    /**
     * Lists the non-empty slots in slot order, each followed by a comma. For example, 0x1a2b3c is
     * shown as 2b3c.
     */
    public final String getCellIdsText() {
        String ca = "";
        for (int i = 0; i < NOISE_BUFFER_SIZE; i++) {
            if (cellHistory[i] != 0) {
                String cellhex_id = Integer.toHexString(cellHistory[i]);
                // keep only the last 4 hex digits; the current slot is marked with stars
                if (cellhex_id.length() > 4) cellhex_id = cellhex_id.substring(cellhex_id.length() - 4);

                if (cellIndex == i)
                    ca = ca + "*" + cellhex_id + "*,";
                else
                    ca = ca + cellhex_id + ",";
            }
        }
        return ca;
    }

    /**
     * Passing true clears even during a network block. The stored network fix is cleared in either
     * case, while the cell ring is kept in MAYBE_PARKED and DRIVING.
     */
    private void resetCellSamples(boolean reset) {
        if (networkBlockUntil < System.currentTimeMillis() || reset) {

            if (state == STATE_MAYBE_PARKED || state == STATE_DRIVING) {
                // keep
            } else {

                for (int i = 0; i < NOISE_BUFFER_SIZE; i++) {
                    cellHistory[i] = 0;
                }
            }
            networkLocation.lat = 0;
            networkLocation.lng = 0;
        }
    }

    /**
     * distanceToCar is set to 10000 so that no parking distance check passes until a fresh fix is
     * measured. The -1 values mark the marker, rounded distance, cell distance and approach reason
     * as unknown.
     */
    private void resetState() {
        parkedFlag = 0;
        approachFlag = 0;
        speedDrop = 0;
        previousDistance = 0;
        distanceToCar = 10000;
        sampleCount = 0;
        stateElapsed = 0;
        idleCount = 0;
        resetMarker = -1;
        roundedDistance = -1;
        cellDistance = -1;
        approachCooldown = 0;
        approachReason = -1;
        approachCount = 0;
        lastLocation.lat = 0;
        lastLocation.lng = 0;
        anchorLocation.lat = 0;
        anchorLocation.lng = 0;
        lastLocationFixTime = 0;
        anchorTime = 0;
        speedEstimate = 0f;
        lastLat = 0;
        lastLng = 0;
    }

    /**
     * Great-circle distance in metres by the spherical law of cosines, using an earth radius of
     * 6371 km.
     */
    public static double distanceBetween(GeoPoint p1, GeoPoint p2) {
        double lat1 = p1.lat / 180 * Math.PI;
        double lat2 = p2.lat / 180 * Math.PI;
        double lng1 = p1.lng / 180 * Math.PI;
        double lng2 = p2.lng / 180 * Math.PI;

        double cosv = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1);
        // Rounding can push the cosine of nearly equal points just past ±1, where Math.acos would
        // return NaN.
        if (cosv > 1.0) cosv = 1.0;
        if (cosv < -1.0) cosv = -1.0;
        double dist = earthRadius * Math.acos(cosv);
        double latd = p1.lat - p2.lat;
        double lngd = p1.lng - p2.lng;
        // Planar estimate that treats one degree of either coordinate as 111120 m. It is stored
        // only in distanceOut and is not returned.
        double latm = Math.sqrt(latd * latd + lngd * lngd) * 111120.0;
        distanceOut[1] = latm;
        distanceOut[0] = Math.abs(dist);
        return StrictMath.abs(dist);
    }

    public final int getState() {
        return state;
    }

    public final int getParkingStored() {
        return parkedFlag;
    }

    public final int getSampleCount() {
        return sampleCount;
    }

    public final long getStateElapsed() {
        return stateElapsed;
    }

    public final long getParkedAccuracyValue() {
        return parkedAccuracy;
    }

    public final int getCellDistance() {
        return cellDistance;
    }

    public final boolean isMaybeParked() {
        return maybeParked;
    }

    /**
     * Milliseconds left in the walking window, never negative.
     */
    public final long getWalkingRemainingMs() {
        long now = System.currentTimeMillis();
        long diff = walkingUntil - now;
        return diff < 0 ? 0 : diff;
    }


    /**
     * Negative once the block has expired; differences below the int range, as before any block
     * was set, give Integer.MIN_VALUE.
     */
    public final int getLocationBlockRemaining() {
        long now = System.currentTimeMillis();
        long diff = networkBlockUntil - now;
        return (int) Math.max(diff, Integer.MIN_VALUE);
    }

    public final int getParkedAccuracy() {
        return parkedAccuracy;
    }

    public final int getIdleCount() {
        return idleCount;
    }

    public final int getMaxCells() {
        return maxCells;
    }

    public final void setApproach(boolean enable) {
        approachEnabled = enable;
        if ((MobilityService.debugLog & 0) > 0) {
            Log.i("ALG", "set approach " + enable);
        }
    }

    public final void setWifiState(boolean enable) {
        wifiConnected = enable;
        if ((MobilityService.debugLog & 0) > 0) {
            Log.i("ALG", "set wifi state " + enable);
        }
    }

    /**
     * Sets the radius in metres used by the walking time, cell distance and approach checks, and
     * by the 1.5-times drop window.
     */
    public final void setApproachDistance(int distance) {
        approachDistanceLimit = distance;
        if ((MobilityService.debugLog & 0) > 0) {
            Log.i("ALG", "set setApproachDistance " + distance);
        }
    }

    /**
     * The -1000 latitude is the marker that disables the cell-distance calculation in update until
     * a new car location is sampled.
     */
    public final void clearCarLocation() {
        carLocation.lat = -1000;
        carLocation.lng = -1000;
        sampleCount = 0;
    }
}
