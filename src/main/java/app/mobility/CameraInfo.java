/*
 * Parses one semicolon-separated camera record into position, limit and direction fields, and
 * separately supplies a per-installation identifier. The identifier is a random UUID written once
 * to a file in the app's files directory, then read back and cached in a static field for later
 * calls.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class CameraInfo
{
  public static double threshold = 0.0225D;
  public double longitude = 0.0D;
  public double latitude = 0.0D;
  private int type = 0;
  public int limit = 0;
  private int heading = 0;
  public int direction = 0;
  private String address;
  private String name;
  private static String installationId;

public CameraInfo()
{
	;
}

  /**
   * The line holds semicolon-separated fields: longitude, latitude, type, limit, heading,
   * direction, address, name. A bad or missing field stops parsing there; earlier fields keep
   * their parsed values and later ones keep their defaults. Trailing empty fields are dropped by
   * split, so an empty address or name also ends parsing.
   */
  public CameraInfo(String line)
  {
	  this.address = "";
	  this.name = "";

	  // The pattern is a character class matching one semicolon, so the split is on a literal
	  // semicolon.
	  String[] arr = line.split("[;]");
      if ((arr.length < 6) && ((MobilityService.debugLog & 0) > 0))
        Log.e("FenronorPDCameras", "Check string format " + line);
      try
      {
        this.longitude = Double.parseDouble(arr[0]);
        this.latitude = Double.parseDouble(arr[1]);
        this.type = Integer.parseInt(arr[2]);
        this.limit = Integer.parseInt(arr[3]);
        this.heading = Integer.parseInt(arr[4]);
        this.direction = Integer.parseInt(arr[5]);
        this.address = arr[6];
        this.name = arr[7];
        if ((MobilityService.debugLog & 0) > 0)
          Log.e("FenronorPDCameras", "new camera at lat: " + this.latitude + " long: " + this.longitude + " limit: " + this.limit);
      }
      catch (Exception e)
      {
          if ((MobilityService.debugLog & 0) > 0)
        	  Log.e("FenronorPDCameras", "Couldn't convert a string " + line);
      }
  }
  
  /**
   * Synchronized so that two first callers cannot both create the file. On an exception the fixed
   * message is returned and the cache stays null, so the next call tries again.
   */
  public synchronized static String getInstallationId(Context context) {
	    if (installationId == null) {
	        File installationFile = new File(context.getFilesDir(), "ACRA-INSTALLATION");
	        try {
	            // The file is written only when absent, so the same UUID comes back across
	            // restarts until the file is deleted.
	            if (!installationFile.exists()) writeInstallationFile(installationFile);
	            installationId = readFile(installationFile);
	        } catch (IOException e) {
	            Log.w(ConfigLoader.TAG, "Couldn't retrieve InstallationId for " + context.getPackageName(), e);
	            return "Couldn't retrieve InstallationId";
	        } catch (RuntimeException e) {
	            Log.w(ConfigLoader.TAG, "Couldn't retrieve InstallationId for " + context.getPackageName(), e);
	            return "Couldn't retrieve InstallationId";
	        }
	    }
	    return installationId;
	}
  
  private static void writeInstallationFile(File installationFile) throws IOException {
	    FileOutputStream out = new FileOutputStream(installationFile);
	    try {
	        String id = UUID.randomUUID().toString();
	        // The 36-character UUID text is written without a newline, so readFile returns exactly
	        // that text.
	        out.write(id.getBytes());
	    } finally {
	        out.close();
	    }
	}
  
  private static String readFile(File file) throws IOException {
	    RandomAccessFile f = new RandomAccessFile(file, "r");
	    try {
	        // Reads the whole file; a UUID is plain ASCII, so the default charset decodes it
	        // unchanged.
	        byte[] bytes = new byte[(int) f.length()];
	        f.readFully(bytes);
	        return new String(bytes);
	    } finally {
	        f.close();
	    }
	}
}
