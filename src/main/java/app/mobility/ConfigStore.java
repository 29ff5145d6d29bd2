/*
 * Collects named status values of the mobility app as strings in one Properties map and renders
 * them as text. Each setter converts its arguments to a string and overwrites a fixed key, so only
 * the latest value per key is kept. dump reads back every key in one pass. Callers may also reach
 * the public map directly.
 */
package app.mobility;

import java.util.Enumeration;
import java.util.Properties;

public final class ConfigStore {
    public Properties properties = new Properties();

    /**
     * Stores state and color together as one comma-joined value, e.g. state 2 and color 255 give
     * StateColor=2,255; a later call for another state replaces it.
     */
    public final void setBarColor(int state, int color) {
        properties.setProperty("StateColor",  state + "," + color);
    }
    
    public final void setState(int i) {
        properties.setProperty("State",  String.valueOf(i));
    }
    
    public final void setParkingTime(long parkingStartTime) {
        properties.setProperty("ParkingTime",  String.valueOf(parkingStartTime));
    }
    
    /**
     * Properties rejects null values, so the String setters throw NullPointerException when given
     * null.
     */
    public final void setAccuracyView(String accuracy) {
        properties.setProperty("AccuracyView",  accuracy);
    }
    
    public final void setCellId(String connectedCell) {
        properties.setProperty("CellId",  connectedCell);
    }
    
    public final void setCharge(String charge) {
        properties.setProperty("charge",  charge);
    }
    
    
    public final void setListenerStatus(String listenerStatus) {
        properties.setProperty("ListenerStatus",  listenerStatus);
    }
    
    public final void setAlgoStatus(String algoStatus){
        properties.setProperty("AlgoStatus",  algoStatus);
    }
    
    public final void setApproaching(String str){
        // Stored under the key Approching exactly as written; keys are case-sensitive, so readers
        // must use that same spelling.
        properties.setProperty("Approching",  str);

    }
    public final void setGpsTime(String str){
        properties.setProperty("GPSTime",  str);        
    }
    
    public final void setCarDistance(String str){
        properties.setProperty("CarDistance",  str);        
    }
    
    /**
     * Splits one fix into three keys, all overwritten on each call.
     */
    public final void setGpsSensor(double lat, double lon,double speed){
        properties.setProperty("GPSSensorLat",String.valueOf(lat));
        properties.setProperty("GPSSensorLong",String.valueOf(lon));
        properties.setProperty("GPSSensorSpeed",String.valueOf(speed));
    }
    
    public final void setRestartCounter(int str){
        properties.setProperty("RestartCounter",  String.valueOf(str));        
    }
    
    public final void setCellInfo(String str){
        properties.setProperty("CellInfo", str);
    }

    public final void setDebugText(String str){
        properties.setProperty("DebugText", str);
    }
    
    public final void setParkingSpotLat(double str)
    {
        properties.setProperty("ParkingSpotLat", String.valueOf(str));
    }
    
    public final void setParkingSpotLong(double str)
    {
        properties.setProperty("ParkingSpotLong", String.valueOf(str));
    }
    
    public final void setParkingAccuracy(int str)
    {
        properties.setProperty("ParkingAccuracy", String.valueOf(str));
    }
    
    public final void setAlgoState(int state) {
        properties.setProperty("AlgoState", String.valueOf(state));
    }
    
    public final void setParkDist(long dist) {
        properties.setProperty("ParkDist", String.valueOf(dist));
    }
    
    /**
     * Builds one key=value line per stored key, each ending in a newline, in whatever order the
     * Properties enumeration yields; an empty store gives an empty string.
     */
    public final String dump() {
        StringBuffer buffer = new StringBuffer();
        for (Enumeration<?> p = properties.propertyNames(); p.hasMoreElements();) {
            String desc = (String) p.nextElement();
            buffer.append(desc).append("=").append(properties.getProperty(desc)).append("\n");
        }

        return buffer.toString();
    }
}
