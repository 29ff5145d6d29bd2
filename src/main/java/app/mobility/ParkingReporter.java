/*
 * Gathers the data for a parking or traffic report. Callers fill the reporter through the setters,
 * sendEvent and sendTraffic, which only store values and queue samples. flush then takes a wake
 * lock and a Wi-Fi lock and starts a ReportRunnable for this reporter on a new thread. The static
 * helpers dumpMemInfo and Sample.collectLogCat run dumpsys and logcat as subprocesses and return
 * their output as text.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ParkingReporter
{
  /**
   * Runs dumpsys meminfo for this process's id and returns its standard output line by line; on an
   * I/O error it returns whatever was read, which may be an empty string.
   */
  public static String dumpMemInfo()
  {
    StringBuilder builder = new StringBuilder();
    try
    {
      ArrayList commandLine = new ArrayList();
      commandLine.add("dumpsys");
      commandLine.add("meminfo");
      commandLine.add(Integer.toString(android.os.Process.myPid()));
      // The command is passed as an argument array, so no shell parses it.
      Process process = Runtime.getRuntime().exec((String[])commandLine.toArray(new String[commandLine.size()]));
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      try
      {
      while (true)
      {
        String line = reader.readLine();
        if (line == null)
          break;
        builder.append(line);
        builder.append("\n");
        continue;
      }
      }
      finally
      {
        // The process is destroyed once reading ends or fails, so it does not outlive the call.
        process.destroy();
        reader.close();
      }
    }
    catch (IOException e)
    {
      Log.e(ConfigLoader.TAG, "DumpSysCollector.meminfo could not retrieve data", e);
    }
    return builder.toString();
  }

  private PowerManager powerManager;
  private WifiManager wifiManager;
  MobilityService service;
  PowerManager.WakeLock wakeLock;
  WifiManager.WifiLock wifiLock;
  String reporterName;
  String reporterTag;
  public Location location;
  public Location previousLocation;

  String provider;
  String mode;
  int distance;
  String event;
  String clientVersion;
  long accuracy;
  public String osVersion;
  public String deviceModel;
  public String serverResponse;
  public double gpsOnPercent;
  public float accX;
  public int parkCount;
  public float accY;
  public float accZ;
  public long uptime;
  int reporterIndex;
  int trafficIndex;
  int latE6;
  int lngE6;
  public int sensorStatus;
  public int bluetoothStatus;
  public int gpsStatus;
  public int networkStatus;
  List<Sample> samples;
  long parkTime;
  long parkAppUsed;
  long recentCalls;

  ParkingReporter() {}

  /**
   * Each reporter owns one wake lock and one Wi-Fi lock. The wake lock is partial and the Wi-Fi
   * lock full. The samples list is a synchronized wrapper, so single adds are atomic but a batch
   * is not.
   */
  public ParkingReporter(String reporterName, String reporterTag, int firstOption, int secondOption, MobilityService service)
  {
    this.service = service;
    this.powerManager = (PowerManager)this.service.getSystemService(Context.POWER_SERVICE);
    this.wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fenronor service REPORT");
    this.wifiManager = ((WifiManager)this.service.getSystemService(Context.WIFI_SERVICE));
    this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
    this.reporterName = reporterName;
    this.reporterTag = reporterTag;
    // Both message counters start from values stored in the service's properties.
    this.reporterIndex = MobilityService.getIntProperty("ReporterMessageIndex");
    this.trafficIndex = MobilityService.getIntProperty("mTrafficMessageIndex");
    this.samples = Collections.synchronizedList(new ArrayList());
  }

  /**
   * Nothing is transmitted here; the values are only stored on this reporter.
   */
  public final void sendEvent(String provider, String mode, String event, int distance, int latE6, int lngE6,
          long accuracy, String clientVersion)
  {
    this.latE6 = latE6;
    this.lngE6 = lngE6;
    this.provider = provider;
    this.mode = mode;
    this.distance = distance;
    this.event = event;
    this.accuracy = accuracy;
    this.clientVersion = clientVersion;
  }

  public final void setLocations(Location location, Location previousLocation)
  {
    this.location = location;
    this.previousLocation = previousLocation;
  }

  public final void setParkTime(long parkTime)
  {
    this.parkTime = parkTime;
  }

  public final void setRecentCalls(long recentCalls)
  {
    this.recentCalls = recentCalls;
  }

  public final void setParkAppUsed(long parkAppUsed)
  {
    this.parkAppUsed = parkAppUsed;
  }

  /**
   * Moves every sample into the shared list, then clears the caller's list; three queued samples,
   * for example, grow samples by three and leave newSamples empty.
   */
  public final void sendTraffic(ArrayList newSamples)
  {
    int i = 0;
    while (true)
    {
      if (i >= newSamples.size())
      {
        newSamples.clear();
        return;
      }
      this.samples.add((Sample) newSamples.get(i));
      i++;
    }
  }

  public final void flush()
  {
    // The isHeld checks stop repeated flushes from stacking acquisitions, since a default wake
    // lock is reference-counted and needs one release per acquire. This method releases neither
    // lock.
    if (!this.wakeLock.isHeld())
      this.wakeLock.acquire();
    if (!this.wifiLock.isHeld())
      this.wifiLock.acquire();
    new Thread(new ReportRunnable(this)).start();
  }

  public final class Sample
  {
    private ParkingReporter owner;
    public String timestamp;
    public double speedKmh;
    public float accuracy;
    public float bearing;
    public int latE6;
    public int lngE6;
    public long timeMs;

    public Sample(ParkingReporter parkingReporter) {
      this.owner = parkingReporter;
    }

    public Sample() {}

    /**
     * A "-t N" pair in the configured lines sets the line count given to BoundedList. When the
     * API level is below 8, the pair is replaced by "-d". Without "-t", with no N after it, or
     * with N of zero or less, the count is 100.
     */
    public static String collectLogCat(String buffer)
    {
      ArrayList commandLine = new ArrayList();
      commandLine.add("logcat");
      // -b selects a logcat buffer; a null buffer leaves logcat's default buffers.
      if (buffer != null)
      {
        commandLine.add("-b");
        commandLine.add(buffer);
      }
      // The arguments are copied so that removing -t below does not change the configured
      // arguments.
      ArrayList logcatArgs = new ArrayList(Arrays.asList(ConfigLoader.getInstance().getLogcatArguments()));
      int bufferSize = logcatArgs.indexOf("-t");
      int lineCount = -1;
      if ((bufferSize >= 0) && (bufferSize + 1 < logcatArgs.size()))
      {
        // A non-numeric value after -t throws NumberFormatException out of this method, since only
        // IOException is caught.
        lineCount = Integer.parseInt((String)logcatArgs.get(bufferSize + 1));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
        {
          logcatArgs.remove(bufferSize + 1);
          // The higher index is removed first so that the lower one still points at -t.
          logcatArgs.remove(bufferSize);
          logcatArgs.add("-d");
        }
      }
      if (lineCount <= 0)
        lineCount = 100;
      BoundedList lines = new BoundedList(lineCount);
      commandLine.addAll(logcatArgs);
      try
      {
        Process process = Runtime.getRuntime().exec((String[])commandLine.toArray(new String[commandLine.size()]));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Log.d(ConfigLoader.TAG, "Retrieving logcat output...");
        try
        {
        while (true)
        {
          String line = reader.readLine();
          if (line == null)
            break;
          // readLine strips line endings, so each line gets one added back.
          lines.add(line + "\n");
          continue;
        }
        }
        finally
        {
          process.destroy();
          reader.close();
        }
      }
      catch (IOException e)
      {
        Log.e(ConfigLoader.TAG, "LogCatCollector.collectLogCat could not retrieve data.", e);
      }
      return lines.toString();
    }
  }
}
