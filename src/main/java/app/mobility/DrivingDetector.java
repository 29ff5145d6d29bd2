/*
 * Classifies phone motion from accelerometer samples and picks the service's timer interval. Each
 * processSample call updates a running mean of gravity-free acceleration and tracks swings between
 * peaks and valleys. It stores step, drive and shake votes in three ring buffers and shifts
 * 16-sample axis histories. It then restarts the service timer at 1, 15, 30 or 60 seconds when the
 * chosen interval differs from the current one. All buffers and histories must be allocated before
 * the first call.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

public final class DrivingDetector
{
  public double average;
  public int bufferIndex;
  public double[] stepBuffer;
  public int[] driveVotes;
  public int[] shakeBuffer;
  public int index;
  public int sampleIndex;
  public double lastAccel;
  public int spikeState;
  public int spikeCountdown;
  public int stepCount;
  public double baseline;
  public int shakeCount;
  public double peak;
  public int walking;
  public double stepSum;
  public int moving;
  public int drivingCount;
  public double valley;
  public int windowSize;
  public int swingDirection;

  public double[] xHistory;

  public double[] yHistory;

  public double[] zHistory;

  public static boolean drivePosition = false;
  public static boolean jerky = false;

  /**
   * Compares each of the first 8 entries with the entry 8 places later and returns the larger of
   * the rise and fall counts. For example, history[0]=5 and history[8]=2 give a diff of 3, which
   * counts as one rise. The array needs at least 16 entries.
   */
  private static int countPeaks(double[] history)
  {
    int falls = 0;
    int rises = 0;
    for (int i = 0; ; i++)
    {
      if (i > 7)
      {
        int result = rises;
        if (falls > rises)
          result = falls;
        return result;
      }
      double diff = history[i] - history[(i + 8)];
      if (diff > 2.0D)
        rises++;
      if (diff < -2.0D)
        falls++;
    }
  }

  public final void processSample(float x, float y, float z, int parkingState, boolean fastRequested, boolean approaching, boolean fastRequired)
  {
    double ax = x;
    double ay = y;
    double az = z;
    // Weight of the exponential average: a windowSize of 4 gives 0.05, so each sample moves the
    // average 5% of the way toward itself.
    double weight = 1.0D / (this.windowSize * 5);
    double keep = 1.0D - weight;
    // Subtracting 9.8 leaves about zero for a device at rest.
    double accel = Math.sqrt(ax * ax + ay * ay + az * az) - 9.8D;
    if (accel - this.lastAccel > 1.5D)
      this.spikeCountdown = 10;
    this.lastAccel = accel;
    this.average = (keep * this.average + weight * accel);
    if (accel > 3.0D)
      this.spikeState = 5;
    // Each ring slot is subtracted from its running total before being cleared, so each total
    // covers only the last pass through its buffer.
    this.stepSum -= this.stepBuffer[this.bufferIndex];
    if (this.stepBuffer[this.bufferIndex] > 0.0D)
      this.stepCount -= 1;
    this.stepBuffer[this.bufferIndex] = 0.0D;
    this.drivingCount -= this.driveVotes[this.index];
    this.driveVotes[this.index] = 0;
    if (this.drivingCount < 0)
      this.drivingCount = 0;
    this.shakeCount -= this.shakeBuffer[this.sampleIndex];
    this.shakeBuffer[this.sampleIndex] = 0;
    if (this.shakeCount < 0)
      this.shakeCount = 0;
    // swingDirection must start at 1 or -1. With any other value, neither branch runs and no peaks
    // are ever counted.
    if (this.swingDirection == 1)
    {
      if (accel > this.peak)
        this.peak = accel;
      if (accel < this.average)
      {
        // A swing over 3 counts as a step weighted by its size, capped at 6; for example, a peak
        // of 4.5 and a valley of -1.0 give 5.5. Swings between 0.4 and 3 vote for driving instead,
        // and any swing over 0.2 also marks a shake.
        if (Math.abs(this.peak - this.valley) > 3.0D)
        {
          double swing = Math.abs(this.peak - this.valley);
          swing = Math.max(swing, 1.0D);
          swing = Math.min(swing, 6.0D);
          this.stepBuffer[this.bufferIndex] = swing;
          this.stepSum += swing;
          this.stepCount += 1;
        }
        else if (Math.abs(this.peak - this.valley) > 0.4D)
        {
          this.driveVotes[this.index] = 1;
          this.drivingCount += 1;
        }
        if (Math.abs(this.peak - this.valley) > 0.2D)
        {
          this.shakeBuffer[this.sampleIndex] = 1;
          this.shakeCount += 1;
        }
        this.swingDirection = -1;
        this.valley = accel;
      }
    }
    else if (this.swingDirection == -1)
    {
      if (accel < this.valley)
        this.valley = accel;
      if (accel > this.average)
      {
        this.swingDirection = 1;
        this.peak = accel;
      }
    }
    this.bufferIndex += 1;
    this.index += 1;
    this.sampleIndex += 1;
    // stepBuffer needs windowSize*15 slots; driveVotes and shakeBuffer need windowSize*20.
    if (this.bufferIndex >= this.windowSize * 15)
      this.bufferIndex = 0;
    if (this.index >= this.windowSize * 20)
      this.index = 0;
    if (this.sampleIndex >= this.windowSize * 20)
      this.sampleIndex = 0;
    // This method sets walking, moving and jerky but never clears them; jerky is static and so
    // shared by all instances.
    if (this.stepSum >= 60.0D)
      this.walking = 1;
    if (this.drivingCount >= 15)
      this.moving = 1;
    if (countPeaks(this.xHistory) + countPeaks(this.yHistory) + countPeaks(this.zHistory) > 15)
      jerky = true;
    // shift the axis histories by one and track their minimums
    double minY = ay;
    double minX = ax;
    for (int i = 15; i > 0; i--)
    {
      this.xHistory[i] = this.xHistory[(i - 1)];
      this.yHistory[i] = this.yHistory[(i - 1)];
      this.zHistory[i] = this.zHistory[(i - 1)];
      minY = Math.min(minY, this.yHistory[i]);
      minX = Math.min(minX, this.xHistory[i]);
    }
    this.xHistory[0] = ax;
    this.yHistory[0] = ay;
    this.zHistory[0] = az;
    // Because only minimums are kept, a > 8 test needs all 16 readings of that axis above 8, while
    // a < -8 test holds if any one reading is below -8.
    if ((minY > 8.0D) || (minX > 8.0D) || (minY < -8.0D) || (minX < -8.0D))
      drivePosition = true;
    else
      drivePosition = false;
    // Branches are tried in order and the first match wins: parkingState 1 with jerky set selects
    // 1 second, and without jerky 15 seconds. The timer is restarted only when its interval
    // differs, so repeated samples do not keep restarting it.
    if (((approaching) && (this.stepCount > 1) && ((parkingState == 4) || (parkingState == 5))) || (
           (this.stepCount > 1) && (parkingState == 2)) || ((jerky) && (parkingState == 1)) || (fastRequired) || (fastRequested))
    {
      if (MobilityService.timerIntervalSeconds != 1)
        MobilityService.startTimer1Second();
    }
    else if (parkingState == 1)
    {
      if (MobilityService.timerIntervalSeconds != 15)
        MobilityService.startTimer15Seconds();
    }
    else if (this.shakeCount > 0)
    {
      if (MobilityService.timerIntervalSeconds != 30)
        MobilityService.startTimer30Seconds();
    }
    else if (MobilityService.timerIntervalSeconds != 60)
    {
      MobilityService.startTimer60Seconds();
    }
  }
}
