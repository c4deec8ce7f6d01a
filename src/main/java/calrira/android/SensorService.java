/*
 * Declares a sensor service: name, type, accuracy, raw readings and a blocking wait for values.
 */
package calrira.android;

public interface SensorService extends AndroidService {
	public String getSensorName();
	public int getType();
	public int getAccuracy();
	public float[] getRawValues();
	public float[] waitForValues();
}
