package calrira.units;

/**
 *  This is the exception that is thrown if a unit already exists.
 */

public class ExistsException extends Exception {
}
