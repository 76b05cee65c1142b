package ca.MidaVik.Utilities;

/**
 * Thrown when the test should be aborted
 */
public class TestAbortedException extends Exception {

}
