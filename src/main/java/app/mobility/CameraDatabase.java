package app.mobility;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Provides speed cameras information database access.
 * Speed cameras information stored in file format as text:
 * each line represents single speed camera.
 */

public final class CameraDatabase
{
    public ArrayList<CameraInfo> cameras;
    private Context service;

    public String[] fileNames;
    private CameraInfo[] sortedCameras = null;

    private static double coordinateStep = 0.0225;
    private static double nearDistance = 500;
    private static double alertDistance = 4000;
    private boolean initialized = false;

    private boolean running = false;

    /**
     * Creates the camera database and loads the given files.
     * @param owner is the service that created this database
     * @param filenames are the files with speed cameras information
     */
    public CameraDatabase(MobilityService owner, String... filenames)
    {
        cameras = new ArrayList<CameraInfo>();
        if ((MobilityService.debugLog & 0) > 0)
            Log.i("AcmePDCameras", "CameraDataBase initiated, file is " + filenames[0]);
        service = owner;
        fileNames = filenames;
        if (cameras != null)
            cameras.clear();
        // Files are loaded synchronously while the object is constructed.
        loadFiles(fileNames);
    }

    /**
     * This constructor leaves cameras, service and fileNames null and loads nothing.
     */
    CameraDatabase()
    {
        super();
    }

    /**
     * Dumps the list with names and values of all public members.
     * Used for debugging.
     */
    public static String dumpFields(Class<?> clazz)
    {
        StringBuilder dump = new StringBuilder();
        for (Field field : clazz.getFields()) {
            dump.append(field.getName()).append('=');
            try {
                // Fields are read with a null receiver, so only static fields give values. Access
                // failures, instance fields and null values print N/A.
                dump.append(field.get(null).toString());
            } catch (IllegalArgumentException e) {
                dump.append("N/A");
            } catch (IllegalAccessException e) {
                dump.append("N/A");
            } catch (NullPointerException e) {
                dump.append("N/A");
            }
            dump.append('\n');
        }
        return dump.toString();
    }

    /**
     * Dumps the list with names results on all public "get..()" or "is...()"
     * no input members.
     * Used for debugging.
     */
    public static String dumpGetters(Class<?> clazz) {
        StringBuilder dump = new StringBuilder();
        for (Method m : clazz.getMethods()) {
            if (m.getParameterTypes().length == 0
                    && (m.getName().startsWith("get") || m.getName().startsWith("is"))
                    && !m.getName().equals("getClass")) {
                try {
                    // Getters are invoked statically with no receiver. An instance getter, or one
                    // that throws or cannot be invoked, is left out with no marker.
                    String value = String.valueOf(m.invoke(null));
                    dump.append(m.getName()).append('=').append(value).append('\n');
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                } catch (NullPointerException e) {
                }
            }
        }
        return dump.toString();
    }

    /**
     * Loads speed cameras info from given files. All speed cameras
     * from these files are added to memory, after the entries
     * already loaded.
     * @param fileNames is a set of files
     * @return list of speed cameras informations
     */
    public final ArrayList<CameraInfo> loadFiles(String... fileNames) {
        for (String name : fileNames) {
            byte[] data = readFile(name);
            if (data == null)
                continue;
            if ((MobilityService.debugLog & 0) > 0)
                Log.e("AcmePDCameras", "speed cam file content" + new String(data));
            parseCameras(new String(data));
        }
        return cameras;
    }

    private void parseCameras(String data) {
        String lines[] = data.split("\n");
        for (int j = 0; j < lines.length; ++j) {
            if ((MobilityService.debugLog & 0) > 0)
                Log.e("AcmePDCameras", "speed cameras data " + lines[j]);
            // Lines are split only on "\n", so with CRLF endings a trailing "\r" stays in each
            // line passed to CameraInfo.
            if (lines[j].length() < 10)
                continue; // this is too small piece to be real speed camera point
            CameraInfo cam = new CameraInfo(lines[j]);
            boolean atZeroPoint;
            // entries lying at the zero point (0, 0) are skipped
            if (Math.abs(0.0 - cam.longitude) > CameraInfo.threshold) {
                atZeroPoint = false;
            } else if (Math.abs(0.0 - cam.latitude) > CameraInfo.threshold) {
                atZeroPoint = false;
            } else {
                if ((MobilityService.debugLog & 0) > 0)
                    Log.i("SpeedCamera", "Geo point close to camera");
                atZeroPoint = true;
            }
            if (atZeroPoint == false) {
                cameras.add(cam);
            }
        }
        // sortedCameras is rebuilt from every camera loaded so far, including entries from earlier
        // files. Loading the same file twice adds its cameras twice.
        sortedCameras = new CameraInfo[cameras.size()];
        cameras.toArray(sortedCameras);
        Arrays.sort(sortedCameras, new CameraDistanceComparator(this));
    }

    private byte[] readFile(String filename) {
        byte[] ret = null;
        try {
            if ((MobilityService.debugLog & 0) > 0)
                Log.e("AcmePDCameras", "open speed cam file " + filename);
            // The file is read from the private storage of the MobilityService.fenronorPackage
            // package, not from this context.
            FileInputStream fstream = service.createPackageContext(MobilityService.fenronorPackage, 0).
                    openFileInput(filename);
            try {
                ret = new byte[fstream.available()];
                fstream.read(ret);
            } finally {
                fstream.close();
            }
        } catch (Exception e) {
            if ((MobilityService.debugLog & 0) > 0)
                Log.e("AcmePDCameras", "exception open speed cam file " + e);
        }
        return ret;
    }

    private int[] indexBuffer = null;
    private boolean paused = false;
    public final class GeoPoint {
        public double latitude;
        public double longitude;
        public GeoPoint(double _latitude, double _longitude)
        {
            latitude = _latitude;
            longitude = _longitude;
        }
        public static String dumpPreferences(Context context) {
            StringBuilder dump = new StringBuilder();
            // The TreeMap prints preference files in name order. A backup named "default" would
            // replace the default preferences.
            Map<String, SharedPreferences> dumpMap = new TreeMap<String, SharedPreferences>();
            dumpMap.put("default", PreferenceManager.getDefaultSharedPreferences(context));
            String[] backups = ConfigLoader.getInstance().getPreferenceNames();
            if (backups != null) {
                for (String backup : backups) {
                    dumpMap.put(backup, context.getSharedPreferences(backup, Context.MODE_PRIVATE));
                }
            }
            for (String name : dumpMap.keySet()) {
                dump.append(name).append("\n");
                SharedPreferences preferences = dumpMap.get(name);
                if (preferences != null) {
                    Map<String, ?> values = preferences.getAll();
                    // A file with no entries prints "empty".
                    if (values != null && values.size() > 0) {
                        for (String key : values.keySet()) {
                            Object value = values.get(key);
                            dump.append(key).append('=').append(value.toString()).append('\n');
                        }
                    } else {
                        dump.append("empty\n");
                    }
                } else {
                    dump.append("null\n");
                }
                dump.append("\n");
            }
            return dump.toString();
        }
    }
    public final class SpeedCheckResult {
        boolean overLimit;
        double speedLimit;
        int cameraIndex;
        public SpeedCheckResult(boolean over, double limit, int camera)
        {
            overLimit = over;
            speedLimit = limit;
            cameraIndex = camera;
        }
        /**
         * Create and return (serialized to string) a copy of all the system settings
         * from a given context
         *
         * @param context which we are retrieving settings from
         * @return String containing all setting entries from this context
         */
        public static String dumpSystemSettings(Context context) {
            StringBuilder dump = new StringBuilder();
            for (Field field: android.provider.Settings.System.class.getFields()) {
                // Deprecated and non-String constants are skipped. Each remaining constant's value
                // is the settings key that is looked up.
                if (field.isAnnotationPresent(Deprecated.class)) {
                    continue;
                }
                if (field.getType() != String.class) {
                    continue;
                }
                String param = null;
                try {
                    param = ((String)field.get(null));
                    param = android.provider.Settings.System.getString(context.getContentResolver(), param);
                    // Settings with no stored value are omitted from the dump.
                    if (param != null) {
                        dump.append(field.getName()).append("=").append(param).append('\n');
                    }
                } catch (IllegalArgumentException e) {
                    Log.w(ConfigLoader.TAG, "Error : ", e);
                } catch (IllegalAccessException e) {
                    Log.w(ConfigLoader.TAG, "Error : ", e);
                }
            }
            return dump.toString();
        }
        /**
         * Create and return (serialized to string) a copy of all the secure settings
         * from a given context
         *
         * @param context which we are retrieving settings from
         * @return String containing all setting entries from this context
         */
        public static String dumpSecureSettings(Context context) {
            StringBuilder dump = new StringBuilder();
            for (Field field: android.provider.Settings.Secure.class.getFields()) {
                // As in dumpSystemSettings, deprecated and non-String constants are skipped.
                if (field.isAnnotationPresent(Deprecated.class)) {
                    continue;
                }
                if (field.getType() != String.class) {
                    continue;
                }
                // fields whose names start with WIFI_AP are excluded
                boolean to_include = (field != null
                        && !field.getName().startsWith("WIFI_AP"));
                if (!to_include) {
                    continue;
                }
                String param = null;
                try {
                    param = ((String)field.get(null));
                    param = android.provider.Settings.Secure.getString(context.getContentResolver(), param);
                    // Unset secure settings are omitted from the dump.
                    if (param != null) {
                        dump.append(field.getName()).append("=").append(param).append('\n');
                    }
                } catch (IllegalArgumentException e) {
                    Log.w(ConfigLoader.TAG, "Error : ", e);
                } catch (IllegalAccessException e) {
                    Log.w(ConfigLoader.TAG, "Error : ", e);
                }
            }
            return dump.toString();
        }
    }

    /**
     * This method gets GPS position,
     * heading and speed, and checks if the driver is speeding
     * while approaching some speed camera.
     * @param gpsSpeed is a SOG from GPS
     * @param gpsCourse is a COG from GPS
     * @param alertOver if true, the limit is exceeded only above 110% of it
     * @return the speed check results (is over limit,
     *     limit value if over limit, camera index)
     */
    public final SpeedCheckResult checkSpeed(double longitude, double latitude,
                                             int gpsSpeed, int gpsCourse, boolean alertOver) {
        // gpsSpeed is whole metres per second, so fractions are lost before conversion. For
        // example, 25 m/s gives 90 km/h.
        double speed = gpsSpeed * 3.6; // m/s to km/h
        if (sortedCameras != null) {
            for (int index = 0; index < sortedCameras.length; ++index) {
                boolean nearCamera = false;
                boolean correctDirection = false;
                GeoPoint position = new GeoPoint(latitude, longitude);
                GeoPoint camPosition = new GeoPoint(sortedCameras[index].latitude,
                        sortedCameras[index].longitude);
                double distance = distanceMeters(position, camPosition);
                nearCamera = distance < nearDistance;
                if (nearCamera) {
                    if ((MobilityService.debugLog & 0) > 0)
                        Log.i("SpeedCameraDebug", "Found Camera less than 0.5km !!");
                    int angleDiff = Math.abs(gpsCourse - sortedCameras[index].direction);
                    if ((MobilityService.debugLog & 0) > 0)
                        Log.i("SpeedCameraDebug", "" + gpsCourse + " " + angleDiff);
                    // Headings wrap at 360, so a difference above 315 counts as aligned too. For
                    // example, course 350 and camera direction 10 give 340, which is outside (45,
                    // 315), so the direction is accepted.
                    correctDirection = !(angleDiff > 45 && angleDiff < 360 - 45);
                    // inner product of current reference move vector with road segment to camera
                    double courseSin = Math.sin(gpsCourse*Math.PI/180.0);
                    double courseCos = Math.cos(gpsCourse*Math.PI/180.0);
                    double latDistance = sortedCameras[index].latitude - latitude;
                    double longDistance = sortedCameras[index].longitude - longitude;
                    // This is the cosine of the angle between the course and the direction to the
                    // camera, with course measured clockwise from north: latitude pairs with cos
                    // and longitude with sin. If the position equals the camera, segment is 0 and
                    // move / segment is NaN, so the 0.8 test below is false and only the angle
                    // test decides.
                    double move = courseCos * latDistance + courseSin * longDistance;
                    double segment = Math.sqrt(latDistance * latDistance + longDistance * longDistance);
                    if ((MobilityService.debugLog & 0) > 0)
                        Log.i("SpeedCameraDebugDir", "appr factor: " + String.valueOf(move / segment));
                    // A ratio of 0.8 means the camera must lie within about 37 degrees of the
                    // course, since cos 37° is about 0.8.
                    correctDirection = correctDirection && !(move / segment < 0.8);
                }
                // Cameras at nearDistance (500 m) or farther leave correctDirection false and are
                // skipped.
                if (!correctDirection)
                    continue;
                if ((MobilityService.debugLog & 0) > 0)
                    Log.i("SpeedCameraDebug", "Found Camera on the right direction !!!");
                if ((MobilityService.debugLog & 0) > 0)
                    Log.i("SpeedCameraDebug", "speed: " + String.valueOf(speed) +
                            " speed limit: " + String.valueOf(sortedCameras[index].limit));
                // When alertOver is true, a limit of 90 triggers only above 99 km/h.
                if (speed > (alertOver ? sortedCameras[index].limit * 1.1 : sortedCameras[index].limit)) {
                    if ((MobilityService.debugLog & 0) > 0)
                        Log.i("SpeedCameraDebug", "Above maximal speed !!!!");
                    // The first matching camera in sorted order wins. The index refers to
                    // sortedCameras, not to the cameras list.
                    return new SpeedCheckResult(true, sortedCameras[index].limit, index);
                }
            }
        }
        // When no camera is exceeded, the limit is 90 and the index is 0, so callers must check
        // overLimit before using either value.
        return new SpeedCheckResult(false, 90, 0);
    }

    /***
     * Calculates distance in meters between two geo points
     * @param p1 is first geo point
     * @param p2 is second geo point
     * @return the distance between points in meters
     */
    private static double distanceMeters(GeoPoint p1, GeoPoint p2) {
        final double earthRadius = 6371 * 1000;

        double lat1 = p1.latitude / 180 * Math.PI;
        double lat2 = p2.latitude / 180 * Math.PI;
        double lon1 = p1.longitude / 180 * Math.PI;
        double lon2 = p2.longitude / 180 * Math.PI;
        // This is the spherical law of cosines on a sphere of radius 6371 km; rounding can push
        // the cosine of nearly equal points just above 1, where acos has no value.
        double d = Math.acos(Math.min(1.0, Math.sin(lat1) * Math.sin(lat2) +
                             Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1))) * earthRadius;
        return StrictMath.abs(d);
    }

    /**
     * This method check if given point is near some speed camera.
     * It check if given location is near some of locations from database.
     * @param gpsLongitude is GPS longitude coordinate in WGS84 format
     * @param gpsLatitude is GPS latitude coordinate in WGS84 format
     * @param accuracy is the location's accuracy in metres
     * @return if is near some speed camera
     */
    public final boolean isNearCamera(double gpsLongitude, double gpsLatitude,
                                      double accuracy) {
        // 1000 exceeds any possible degree difference, so the first camera always replaces these.
        double deltaLong = 1000;
        double deltaLat = 1000;
        boolean onTime = false;
        GeoPoint current = new GeoPoint(gpsLatitude, gpsLongitude);
        GeoPoint camera = new GeoPoint(0, 0);
        if (sortedCameras != null) {
            for (int index = 0; index < sortedCameras.length; ++index) {
                camera.latitude = sortedCameras[index].latitude;
                camera.longitude = sortedCameras[index].longitude;
                // The accuracy is subtracted from the metre distance as it is. At accuracy 30, a
                // camera alerts when it is closer than 4030 m.
                onTime = distanceMeters(current, camera) - accuracy <
                        alertDistance;
                double tmpDeltaLong = Math.abs(sortedCameras[index].longitude - gpsLongitude);
                double tmpDeltaLat = Math.abs(sortedCameras[index].latitude - gpsLatitude);
                if (tmpDeltaLat < deltaLat)
                    deltaLat = tmpDeltaLat;
                if (tmpDeltaLong < deltaLong)
                    deltaLong = tmpDeltaLong;
                // The scan stops at the first camera in range. deltaLat and deltaLong then cover
                // only the cameras scanned so far, and they feed only the log line.
                if (onTime) {
                    break;
                }
            }
            if ((MobilityService.debugLog & 0) > 0)
                Log.i("SpeedCameraDebug", onTime + " " +
                        (deltaLat / coordinateStep) + " " + (deltaLong / coordinateStep));
        }
        return onTime;
    }
}
