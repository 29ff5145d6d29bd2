/*
 * Turns position and speed updates into speed camera alerts: CameraDatabase decides whether the
 * driver is over a camera's limit, and if so a toast with a limit-specific image is shown and a
 * language-specific sound is played. Repeat alerts are damped on three levels: the same camera is
 * not re-alerted until sixty seconds after its alert, toasts are at least four seconds apart, and
 * a new sound is skipped while the shared MediaPlayer is flagged as playing. Static helpers gather
 * device id, display metrics and configuration text, each returning a fallback on
 * RuntimeException.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Speed camera alerts: shows a toast with the speed limit and plays an alert sound.
 */
public final class SoundPlayer {
    
    public CameraDatabase        cameraDatabase;
    private MobilityService       mobilityService;
    public int alertCount;
    private long lastAlertTime; // Don't show alerts too frequently, or we get flooded.
    private int lastCameraId; // Last object ID we warned about (-1 if no recent alert exists)
    private long lastCheckTime; // msecs from boot
    /**
     * Forms the sound resource name sc_<language>, so the default looks up raw resource sc_hebrew.
     */
    public String language;
    /**
     * Shared by all instances; together with playing it keeps two alert sounds from overlapping.
     */
    public static MediaPlayer mediaPlayer = null;
    public static boolean playing = false;

    /**
     * Leaves cameraDatabase null, so this instance cannot run checkLocation or processSpeedUpdate;
     * use the two-argument constructor for alerts.
     */
    public SoundPlayer() {
    }

    public SoundPlayer(MobilityService service, String fileName) {
        alertCount = 0;
        lastAlertTime = 0L;
        lastCameraId = -1;
        lastCheckTime = 0L;
        language = "hebrew";
        mobilityService = service;
        // Hands fileName and the service to CameraDatabase, which backs every location and speed
        // check.
        cameraDatabase = new CameraDatabase(mobilityService, fileName);
        if ((MobilityService.debugLog & 0) > 0)
            Log.i("FenronorPDCameras", "SpeedControl intiated, file is " + fileName);
    }

    /**
     * Retrieves the device ID by using {@link TelephonyManager}.
     * 
     * @param context
     * @return String: String representation of the device's ID. Null if not available.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        // getDeviceId throws SecurityException, a RuntimeException, when the phone-state
        // permission is missing; it is caught so callers just get null.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        } catch (RuntimeException e) {
            Log.w(ConfigLoader.TAG, "Couldn't retrieve DeviceId for : " + context.getPackageName(), e);
        }
        return deviceId;
    }

    /**
     * Delegates directly to CameraDatabase; the argument order is longitude before latitude.
     */
    public final boolean checkLocation(double longitude, double latitude, double accuracy) {
        return cameraDatabase.isNearCamera(longitude, latitude, accuracy);
    }

    public static String getDisplayDetails(Context context) {
        try {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics disCharge = new DisplayMetrics();
            display.getMetrics(disCharge);

            StringBuilder info = new StringBuilder();
            // Emits one key=value line per field; the last line has no trailing newline.
            info.append("width=").append(display.getWidth()).append('\n');
            info.append("height=").append(display.getHeight()).append('\n');
            info.append("pixelFormat=").append(display.getPixelFormat()).append('\n');
            info.append("refreshRate=").append(display.getRefreshRate()).append("fps\n");
            info.append("metrics.density=x").append(disCharge.density).append('\n');
            info.append("metrics.scaledDensity=x").append(disCharge.scaledDensity).append('\n');
            info.append("metrics.widthPixels=").append(disCharge.widthPixels).append('\n');
            info.append("metrics.heightPixels=").append(disCharge.heightPixels).append('\n');
            info.append("metrics.xdpi=").append(disCharge.xdpi).append('\n');
            info.append("metrics.ydpi=").append(disCharge.ydpi);
            return info.toString();
        } catch (RuntimeException e) {
            Log.w(ConfigLoader.TAG, "Couldn't retrieve DisplayDetails for : " + context.getPackageName(), e);
        }
        return "Couldn't retrieve Display Details";
    }

    public final boolean processSpeedUpdate(MobilityService ownerService, double lon, double lat, int speedMps, int bearing, boolean alertOver) {
        CameraDatabase.SpeedCheckResult res;
        res = cameraDatabase.checkSpeed(lon, lat, speedMps, bearing, alertOver);
        // Clears the remembered camera once sixty seconds have passed since the last alert, before
        // comparing, e.g. camera 7 alerted at uptime 100 s is ignored at 130 s but alerts again at
        // 170 s.
        if (lastCheckTime + 60000L < SystemClock.elapsedRealtime()) {
            lastCameraId = -1;
        }
        if (res.overLimit) {
            // Only a camera different from the remembered one triggers the toast, sound, timestamp
            // and event log; the return value still reports overLimit even when the alert is
            // suppressed.
            if (res.cameraIndex != lastCameraId) {
                showCameraToast(ownerService, res.speedLimit);
                playAlertSound(ownerService);
                lastCameraId = res.cameraIndex;
                lastCheckTime = SystemClock.elapsedRealtime();
                MobilityService.sendEventLog("SpeedCam: Lat=" + lat + ";Lon=" + lon + ";speed=" + speedMps);
            }
        }
        return res.overLimit;
    }
    
    public static String getCrashConfig(Context context) {
        try {
            Configuration config = context.getResources().getConfiguration();
            return ConfigFormatter.format(config);
        } catch (RuntimeException e) {
            Log.w(ConfigLoader.TAG, "Couldn't retrieve CrashConfiguration for : " + context.getPackageName(), e);
        }
        return "Couldn't retrieve crash config";
    }

    private void showCameraToast(MobilityService context, double limit) {
        // Drops toasts that come within four seconds of the previous shown toast, whichever camera
        // caused them.
        if (lastAlertTime + 4000 > SystemClock.elapsedRealtime())
            return;
        lastAlertTime = SystemClock.elapsedRealtime();

        Toast msg = new Toast(context);
        LinearLayout l1 = new LinearLayout(context);
        l1.setOrientation(LinearLayout.VERTICAL);
        ImageView fader = new ImageView(context);

        // Limits are compared exactly against 50 to 110 in steps of ten; any other value, such as
        // 75, gets the generic speed_camera_ahead image.
        if (limit == 50.0){
            fader.setImageResource(MobilityService.getResourceId(context.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_50"));
        } else if (limit == 60.0){
            fader.setImageResource(MobilityService.getResourceId(context.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_60"));
        } else if (limit == 70.0){
            fader.setImageResource(MobilityService.getResourceId(context.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_70"));
        } else if (limit == 80.0){
            fader.setImageResource(MobilityService.getResourceId(context.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_80"));
        } else if (limit == 90.0){
            fader.setImageResource(MobilityService.getResourceId(context.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_90"));
        } else if (limit == 100.0) {
            fader.setImageResource(MobilityService.getResourceId(context.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_100"));
        } else if (limit == 110.0){
            fader.setImageResource(MobilityService.getResourceId(context.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_110"));
        } else {
            fader.setImageResource(MobilityService.getResourceId(context.getApplicationContext().getPackageName(), "drawable", "speed_camera_ahead"));
        }
        // Images and the fadein animation are resolved by name through getResourceId, so their
        // resource names must match these strings.
        fader.setAnimation(AnimationUtils.loadAnimation(context, MobilityService.getResourceId(context.getApplicationContext().getPackageName(), "anim", "fadein")));
        l1.addView(fader);
        msg.setView(l1);
        msg.setDuration(Toast.LENGTH_LONG);
        msg.show();
    }

    private void playAlertSound(MobilityService context) {
    	// Skips the sound while the static flag says a clip is playing, so overlapping alerts from
    	// any instance do not stack.
    	if (mediaPlayer != null && playing){
			return;
    	}
        try {
            // MediaPlayer.create returns null when the clip cannot be prepared, in which case
            // nothing plays and playing stays unchanged; any exception is swallowed so a failed
            // sound never breaks the speed update.
            if ((mediaPlayer = MediaPlayer.create(context, MobilityService.getResourceId(context.getApplicationContext().getPackageName(), "raw", "sc_" + language))) != null) {
                mediaPlayer.setScreenOnWhilePlaying(true);
                playing = true;
                mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
                mediaPlayer.start();
            }
        } catch (Exception e) { 
            return;
        }
    }
}
