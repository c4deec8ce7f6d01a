package calrira.units;

/**
 *  This is the exception that is thrown if a unit has an invalid
 *  dimension index.
 */

public class InvalidIndexException extends Exception {
}
