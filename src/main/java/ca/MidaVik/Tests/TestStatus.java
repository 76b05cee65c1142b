package ca.MidaVik.Tests;

// it's supposed that when a test returns pass/fail, it might have it's own verbose output.
// however when it returns undecided, it might not have a concrete output to tell the result.
public enum TestStatus {
	TEST_PASSED,
	/**
	 * Used as the starting status before any length in a loop has run.
	 */
	TEST_UNDECIDED,
	TEST_FAILED,
	FAIL_IMMEDIATELY		// indicates that an immediate failure should be reported
}
