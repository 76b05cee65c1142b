package ca.MidaVik.Statistics;

import ca.MidaVik.KeyValue.KVSResultField;

import java.util.List;

/*
 * TestSequentialConsistencyStats Class.
 * 
 * Summary statistics keeping track of counts of specific values in a test of sequential consistency.
 */

public class TestSequentialConsistencyStats extends TestSimpleStats
{
	// Total count of items that were not stored.
	public long COUNT_NOT_STORED_ITEMS = 0;
	
	// Counter of report on compliant operations in respect to sequential consistency.
	public long SEQ_CONSISTENCY_COMPLIANT = 0;		// SC-compliant behaviour (ts <= tr <= ts+tt).
	
	// Counter of report on non-compliant operations in respect to sequential consistency.
	public long SEQ_CONSISTENCY_NON_COMPLIANT = 0;	// Implementation behaves normally but is not SC-compliant (tr < ts).
		
	// Counter of report on anomalies in respect to sequential consistency.
	public long SEQ_CONSISTENCY_BUGGY_IMPLEMENTATION = 0;	// Possible implementation defect (tr > ts+tt).
	
	// Increment counters.
	public long SUCCESS_INCREMENTS = 0;		// Successful increments (ts).
	/**
	 * Summed across nodes, these three decide the class of each result: with ts=10 and tt=2, a tr
	 * of 10 to 12 is compliant, 9 is a violation and 13 marks a possible defect.
	 */
	public long TIMED_OUT_INCREMENTS = 0;	// Timed out increments (tt).
	public long RETRIEVED_INCREMENTS = 0;	// Retrieved increments (tr).

	// Constructor taking zero arguments. All statistics fields start at zero.
	public TestSequentialConsistencyStats() 
	{
		// Explicitly initialize the fields of the Simple Stats instance.
		super();
	}
	
	// Constructor taking an array of TestSequentialConsistencyStats instances and adding them up.
	public TestSequentialConsistencyStats(TestSequentialConsistencyStats[] statsArray)
	{
		// Construct the summary of statistics from the statistics of all nodes
		for(TestSequentialConsistencyStats nodeStats: statsArray)
		{
			// This resolves to the private overload, so both the base counters and the increment
			// and SC counters are summed. An empty array leaves every field zero and VALID_RESULTS
			// true. A null element throws NullPointerException.
			addStatistics(nodeStats);
		}
	}
	
	// Increments all the integer and boolean variables of the current instance with the values of the passed instance.
	private void addStatistics(TestSequentialConsistencyStats currTestStats) 
	{
		// Increment the fields of the Simple Stats instance.
		super.addStatistics(currTestStats);
		
		// Add count of items that were not stored.
		COUNT_NOT_STORED_ITEMS += currTestStats.COUNT_NOT_STORED_ITEMS;
		
		// Add count of successful and timed out increments, as well as retrieved increments.
		SUCCESS_INCREMENTS += currTestStats.SUCCESS_INCREMENTS;
		TIMED_OUT_INCREMENTS += currTestStats.TIMED_OUT_INCREMENTS;
		RETRIEVED_INCREMENTS += currTestStats.RETRIEVED_INCREMENTS;
		
		// Add count of items complying to sequential consistency.
		SEQ_CONSISTENCY_COMPLIANT += currTestStats.SEQ_CONSISTENCY_COMPLIANT;
		
		// Add count of items yielding results out of range for complying to sequential consistency.
		SEQ_CONSISTENCY_NON_COMPLIANT += currTestStats.SEQ_CONSISTENCY_NON_COMPLIANT;
		
		// Add count of items indicating a possible implementation defect.
		SEQ_CONSISTENCY_BUGGY_IMPLEMENTATION += currTestStats.SEQ_CONSISTENCY_BUGGY_IMPLEMENTATION;
	}
	
	/**
	 * Only the base operation counters make up this total. The increment and SC counters are left
	 * out.
	 */
	@Override
	public long getTotalCount(){
		// Calculates the total count of all operations and returns it.
		return super.getTotalCount();
	}
	
	// Print the test sequential consistency statistics fields on the console.
	@Override
	public void printStatistics(String TEST_NAME, List<KVSResultField> testResults, double EXPECTED_KEY_TIMEOUT_PERCENT) 
	{
		// Print the fields of the Simple Stats instance.
		super.printStatistics(TEST_NAME, testResults, EXPECTED_KEY_TIMEOUT_PERCENT);
		
		// Without any increment counts only the not-stored count is reported.
		if (RETRIEVED_INCREMENTS == 0 && SUCCESS_INCREMENTS == 0 && TIMED_OUT_INCREMENTS == 0)
		{
			System.out.println("[Info] " + TEST_NAME + " NOT-STORED keys Count: " + (double) COUNT_NOT_STORED_ITEMS + ".");
			
			// In this branch only one entry follows the base entries, so the length of the result
			// list depends on whether any increment counter is nonzero.
			testResults.add(new KVSResultField(TEST_NAME + " NOT-STORED keys Count", (double) COUNT_NOT_STORED_ITEMS));
		}
		else
		{
			// The padding lines up the values of the following lines.
			System.out.println("[Info] " + TEST_NAME + " NOT-STORED keys Count:                      " + (double) COUNT_NOT_STORED_ITEMS + ".");
	
			System.out.println("[Info] " + TEST_NAME + " Retrieved Increments Count (tr):            " + (double) RETRIEVED_INCREMENTS);
			System.out.println("[Info] " + TEST_NAME + " Timed Out Increments Count (tt):            " + (double) TIMED_OUT_INCREMENTS);
			System.out.println("[Info] " + TEST_NAME + " Successful Increments Count (ts):           " + (double) SUCCESS_INCREMENTS);
			System.out.println("[Info] " + TEST_NAME + " SC Violations Count (tr<ts):                " + (double)SEQ_CONSISTENCY_NON_COMPLIANT);
			System.out.println("[Info] " + TEST_NAME + " SC Compliant Count (ts<=tr<=ts+tt):         " + (double)SEQ_CONSISTENCY_COMPLIANT);
			System.out.println("[Info] " + TEST_NAME + " SC Buggy-Implementation Count (tr>tt+ts):   " + (double)SEQ_CONSISTENCY_BUGGY_IMPLEMENTATION);
			System.out.println();
			// The three SC percentages share this denominator, so they add up to 100 when it is
			// nonzero. When it is zero they come out as NaN.
			long SC_TOTAL = SEQ_CONSISTENCY_COMPLIANT + SEQ_CONSISTENCY_NON_COMPLIANT + SEQ_CONSISTENCY_BUGGY_IMPLEMENTATION;
			System.out.println("[Info] " + TEST_NAME + " % SC Compliant:                     " + getPercentageRatio(SEQ_CONSISTENCY_COMPLIANT, SC_TOTAL));
			System.out.println("[Info] " + TEST_NAME + " % SC Violations:                    " + getPercentageRatio(SEQ_CONSISTENCY_NON_COMPLIANT, SC_TOTAL));
			System.out.println("[Info] " + TEST_NAME + " % SC Buggy-Implementation:          " + getPercentageRatio(SEQ_CONSISTENCY_BUGGY_IMPLEMENTATION, SC_TOTAL));
			// These ratios are taken against ts, not SC_TOTAL, so tr/ts goes above 100 whenever tr
			// exceeds ts. With ts=0 they are NaN or Infinity.
			System.out.println("[Info] " + TEST_NAME + " % Retrieved Increments (tr/ts):     " + getPercentageRatio(RETRIEVED_INCREMENTS, SUCCESS_INCREMENTS));
			System.out.println("[Info] " + TEST_NAME + " % Timed Out Increments (tt/ts):     " + getPercentageRatio(TIMED_OUT_INCREMENTS, SUCCESS_INCREMENTS));
			
			// Add miscellaneous statistics to the result list.
			testResults.add(new KVSResultField(TEST_NAME + " NOT-STORED keys Count", (double) COUNT_NOT_STORED_ITEMS));
			// Entries are added as ts, tr, tt, which differs from the printed order tr, tt, ts.
			testResults.add(new KVSResultField(TEST_NAME + " Successful Increments Count Sum (ts)", (double) SUCCESS_INCREMENTS));
			testResults.add(new KVSResultField(TEST_NAME + " Retrieved Increments Count Sum (tr)", (double) RETRIEVED_INCREMENTS));
			testResults.add(new KVSResultField(TEST_NAME + " Timed-out Increments Count Sum (tt)", (double) TIMED_OUT_INCREMENTS));
			testResults.add(new KVSResultField(TEST_NAME + " SC Violations Count (tr<ts)", (double)SEQ_CONSISTENCY_NON_COMPLIANT));
			testResults.add(new KVSResultField(TEST_NAME + " SC Compliant Count (ts<=tr<=ts+tt)", (double)SEQ_CONSISTENCY_COMPLIANT));
			testResults.add(new KVSResultField(TEST_NAME + " SC Buggy-Implementation Count (tr>tt+ts)", (double)SEQ_CONSISTENCY_BUGGY_IMPLEMENTATION));
			testResults.add(new KVSResultField(TEST_NAME + " % SC Compliant", getPercentageRatio(SEQ_CONSISTENCY_COMPLIANT, SC_TOTAL)));
			testResults.add(new KVSResultField(TEST_NAME + " % SC Violations", getPercentageRatio(SEQ_CONSISTENCY_NON_COMPLIANT, SC_TOTAL)));
			testResults.add(new KVSResultField(TEST_NAME + " % SC Buggy-Implementation", getPercentageRatio(SEQ_CONSISTENCY_BUGGY_IMPLEMENTATION, SC_TOTAL)));
			testResults.add(new KVSResultField(TEST_NAME + " % Retrieved Increments (tr/ts)", getPercentageRatio(RETRIEVED_INCREMENTS, SUCCESS_INCREMENTS)));
			testResults.add(new KVSResultField(TEST_NAME + " % Timed Out Increments (tt/ts)", getPercentageRatio(TIMED_OUT_INCREMENTS, SUCCESS_INCREMENTS)));
		}
	}
	
	// Return the ratio between two counters as a percentage.
	private double getPercentageRatio(long counter, long total)
	{
		// 100.0 makes the division floating point, so 3 of 4 gives 75.0 rather than a truncated
		// integer. A zero divisor yields Infinity, or NaN when counter is also zero, instead of
		// throwing.
		return 100.0 * counter / total;
	}
}
