package calrira.android;

/**
 * Various utilities for dealing with the values returned by sensors.
 * 
 *
 */
public class SensorUtils {
}
