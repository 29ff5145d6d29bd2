/*
 * Holds one predicted parking spot: its point, grade, type, old flag, last time and address.
 * toString formats them all and needs point and last to be non-null.
 */
package app.mobility;

import java.sql.Timestamp;

public final class ParkingPrediction
{
	  private Timestamp last;
	  public GeoPoint point;
	  public int grade;
	  public String address;
	  private boolean old;
	  public int type;

	  public ParkingPrediction(GeoPoint point, int grade, int type, boolean old, Timestamp last, String address)
	  {
	    this.point = point;
	    this.grade = grade;
	    this.type = type;
	    this.old = old;
	    this.last = last;
	    this.address = address;
	  }

	  @Override
	  public final String toString()
	  {
	    return "Lat: " + this.point.lat + " Long: " + this.point.lng + " Type: " + this.type + " Grade: " + this.grade + " Old: " + this.old + " Last: " + this.last.toString() + " Addr: " + this.address;
	  }
	}
