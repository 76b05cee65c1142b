package ca.MidaVik.Statistics;

import ca.MidaVik.KeyValue.KVSResultField;

import java.util.List;

/*
 * Class for simple test statistics.
 */

public class TestSimpleStats
{
	/**
	 * Every counter starts at zero and only grows through addStatistics.
	 */
	public long COUNT_SUCCESS = 0; 				// Success counters (key found, no error).

	// TIMEOUT counter (no response on time).
	public long COUNT_TIMEOUT = 0;	

	// Counters of responses with various types of non-timed out error causes.
	public long COUNT_ERROR_KEY_NOT_FOUND = 0;	// key not found.
	public long COUNT_ERROR_UID = 0;				// UID errors.
	public long COUNT_ERROR_INVALID_GET = 0;	// invalid get (value or version).
	public long COUNT_ERROR_OTHER = 0;			// responses with other errors.
	
	// Counter of total value bytes.
	public long TOTAL_BYTES = 0;
			
	// Flag to be set to false when the test results are not valid.
	public boolean VALID_RESULTS = true;

	// Constructor taking no arguments. All statistics fields start at zero.
	public TestSimpleStats() 
	{
	}

	// Constructor taking an array of TestSimpleStats instances and adding them up.
	public TestSimpleStats(TestSimpleStats[] statsArray)
	{
		// Construct the summary of statistics from the statistics of all nodes
		for(TestSimpleStats nodeStats: statsArray)
		{
			// The subclass calls the no-argument constructor, so this one only sums base fields.
			// An empty array gives all zeros, and a null element throws NullPointerException.
			addStatistics(nodeStats);
		}
	}
	
	// Get the total count of all operations (successful, timed out or failed with an error).
	public long getTotalCount()
	{
		// This sum is the denominator of every percentage in printStatistics. TOTAL_BYTES is not
		// an operation count, so it is not included.
		return COUNT_SUCCESS + COUNT_TIMEOUT + COUNT_ERROR_UID + COUNT_ERROR_KEY_NOT_FOUND + COUNT_ERROR_INVALID_GET + COUNT_ERROR_OTHER;
	}

	// Increments all the integer and boolean variables of the current instance with the values of the passed instance.
	public void addStatistics(TestSimpleStats inputStats) 
	{
		// A subclass instance passed here contributes only its base fields.
		this.COUNT_SUCCESS += inputStats.COUNT_SUCCESS;
		COUNT_TIMEOUT += inputStats.COUNT_TIMEOUT;
		COUNT_ERROR_KEY_NOT_FOUND += inputStats.COUNT_ERROR_KEY_NOT_FOUND;
		COUNT_ERROR_UID += inputStats.COUNT_ERROR_UID;
		COUNT_ERROR_INVALID_GET += inputStats.COUNT_ERROR_INVALID_GET;
		COUNT_ERROR_OTHER += inputStats.COUNT_ERROR_OTHER;
		TOTAL_BYTES += inputStats.TOTAL_BYTES;
		// One invalid input marks the whole summary invalid. Once false, the flag never returns to
		// true.
		VALID_RESULTS = VALID_RESULTS && inputStats.VALID_RESULTS;
	}
	
	// Print the statistics field values to the standard output and add them to the result list.
	public void printStatistics(String TEST_NAME, List<KVSResultField> testResults, double EXPECTED_KEY_TIMEOUT_PERCENT) 
	{
		// Get the count of all requests of this test to calculate percentage ratios out of these counters.
		long COUNT_TOTAL = getTotalCount();
		
		System.out.println("[Info] " + TEST_NAME + " Of " + COUNT_TOTAL + " stored keys: " + COUNT_SUCCESS +
						   " SUCCESS, " + COUNT_TIMEOUT + " TIMEOUT, " +
						   COUNT_ERROR_KEY_NOT_FOUND + " KEY-NOT-FOUND, " + COUNT_ERROR_UID + " ERROR-UID, " +
						   COUNT_ERROR_INVALID_GET + " ERROR-INVALID-GET (value or version), " +
						   COUNT_ERROR_OTHER + " ERROR-OTHER.");
		// Key loss is the share of operations that did not succeed: 190 successes out of 200 give
		// 5.0%. With no operations it prints NaN.
		System.out.println("[Info] " + TEST_NAME + " Expected Key Loss: " + EXPECTED_KEY_TIMEOUT_PERCENT + "%. " +
						   "Actual Key Loss: " + (COUNT_TOTAL - COUNT_SUCCESS) * 100.0 / COUNT_TOTAL +"%");
		
		// 1048576 is 2^20 bytes, so 3145728 bytes print as 3.0 MiB.
		System.out.println("[Info] " + TEST_NAME + " Total Value Size (MiB): " + TOTAL_BYTES / 1048576.0 + " MiB.");
		System.out.println("[Info] " + TEST_NAME + " SUCCESS Response Count: " + (double) COUNT_SUCCESS + ".");

		// Multiplying by 100.0 before the division keeps it floating point: 1 of 3 gives 33.33…,
		// not 0.
		System.out.println("[Info] " + TEST_NAME + " % SUCCESS: " + COUNT_SUCCESS * 100.0 / COUNT_TOTAL + "%.");
		System.out.println("[Info] " + TEST_NAME + " % FAILED (Not SUCCESS): " + (COUNT_TOTAL - COUNT_SUCCESS) * 100.0 / COUNT_TOTAL + "%.");
		System.out.println("[Info] " + TEST_NAME + " % TIMEOUT: " + COUNT_TIMEOUT * 100.0 / COUNT_TOTAL +"%.");
		System.out.println("[Info] " + TEST_NAME + " % KEY-NOT-FOUND: " + COUNT_ERROR_KEY_NOT_FOUND * 100.0 / COUNT_TOTAL +"%.");
		System.out.println("[Info] " + TEST_NAME + " % ERROR-UID: " + COUNT_ERROR_UID * 100.0 / COUNT_TOTAL +"%.");
		System.out.println("[Info] " + TEST_NAME + " % ERROR-INVALID-GET (value or version): " + COUNT_ERROR_INVALID_GET * 100.0 / COUNT_TOTAL +"%.");
		System.out.println("[Info] " + TEST_NAME + " % ERROR-OTHER: " + COUNT_ERROR_OTHER * 100.0 / COUNT_TOTAL +"%.");

		// Add miscellaneous statistics to the result list.
		testResults.add(new KVSResultField(TEST_NAME + " Total Value Size (MiB)", TOTAL_BYTES / 1048576.0));
		// The result list repeats the printed percentages with the same COUNT_TOTAL denominator,
		// so a test with no operations stores NaN values.
		testResults.add(new KVSResultField(TEST_NAME + " SUCCESS Response Count", (double) COUNT_SUCCESS));
		testResults.add(new KVSResultField(TEST_NAME + " % SUCCESS", COUNT_SUCCESS * 100.0 / COUNT_TOTAL));
		testResults.add(new KVSResultField(TEST_NAME + " % FAILED (Not SUCCESS)", (COUNT_TOTAL - COUNT_SUCCESS) * 100.0 / COUNT_TOTAL));
		testResults.add(new KVSResultField(TEST_NAME + " % TIMEOUT", COUNT_TIMEOUT * 100.0 / COUNT_TOTAL));
		testResults.add(new KVSResultField(TEST_NAME + " % KEY-NOT-FOUND", COUNT_ERROR_KEY_NOT_FOUND * 100.0 / COUNT_TOTAL));
		testResults.add(new KVSResultField(TEST_NAME + " % ERROR-UID", COUNT_ERROR_UID * 100.0 / COUNT_TOTAL));
		testResults.add(new KVSResultField(TEST_NAME + " % ERROR-INVALID-GET (value or version)", COUNT_ERROR_INVALID_GET * 100.0 / COUNT_TOTAL));
		testResults.add(new KVSResultField(TEST_NAME + " % ERROR-OTHER", COUNT_ERROR_OTHER * 100.0 / COUNT_TOTAL));
	}
}
