/*
 * Collects the KVSResponse lists of a load test by client number, together with the status and
 * duration the test sets, and turns them into a report. printAggregateSummaryStats counts the
 * outcomes and sorts the latencies of answered requests. It prints each field with a "[Stats]"
 * prefix and can also append the same fields to a results list. The duration must be set before
 * printing, or the throughput is reported as 0.
 */
package ca.MidaVik.Statistics;

import ca.MidaVik.KeyValue.KVSResponse;
import ca.MidaVik.KeyValue.KVSResponseStatus;
import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.Tests.TestStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * Statistics of a load test: the responses of each client, the test's status and duration.
 */

public class KVSTestStats
{
	/**
	 * TreeMap keeps clients in ascending order; the Clients field counts keys here, so a client
	 * that added an empty list still counts.
	 */
	private final Map<Integer, List<KVSResponse>> clientResponses = new TreeMap<>();
	private TestStatus testStatus = TestStatus.TEST_UNDECIDED;
	private long testDurationMs = 0;

	public void addResponses(int client, List<KVSResponse> responses)
	{
		// A second call for the same client appends to its list instead of replacing it.
		clientResponses.computeIfAbsent(client, c -> new ArrayList<>()).addAll(responses);
	}

	public void setTestStatus(TestStatus testStatus)
	{
		this.testStatus = testStatus;
	}

	public void setTestDuration(long testDurationMs)
	{
		this.testDurationMs = testDurationMs;
	}

	public long getResponseCount()
	{
		long count = 0;
		for (List<KVSResponse> responses : clientResponses.values()) {
			count += responses.size();
		}
		return count;
	}

	public void printAggregateSummaryStats()
	{
		// These overloads pass an empty name, so field names get no prefix.
		printAggregateSummaryStats(null, "", null);
	}

	public void printAggregateSummaryStats(List<KVSResultField> results)
	{
		printAggregateSummaryStats(results, "", null);
	}

	public void printAggregateSummaryStats(List<KVSResultField> results, String testName)
	{
		printAggregateSummaryStats(results, testName, null);
	}

	// Prints throughput, latency and outcome counts; adds them to the results when a list is given,
	// and the CPU load when one is given.
	public void printAggregateSummaryStats(List<KVSResultField> results, String testName, String cpuLoad)
	{
		// A name prefixes each field with a space, e.g. "A" gives "A Throughput (req/s)".
		String name = testName.isEmpty() ? "" : testName + " ";
		long total = getResponseCount();
		long success = 0, timeout = 0, error = 0;
		List<Double> latencies = new ArrayList<>();
		for (List<KVSResponse> responses : clientResponses.values()) {
			for (KVSResponse r : responses) {
				if (r.status == KVSResponseStatus.SUCCESS) {
					success++;
				} else if (r.status == KVSResponseStatus.TIMEOUT) {
					timeout++;
				} else {
					// ERROR_KVS and INVALID_RESPONSE both count as errors.
					error++;
				}
				// Timeouts carry the whole retry wait and no reply, so they are left out of the
				// latencies; errors still count.
				if (r.status != KVSResponseStatus.TIMEOUT) {
					// Nanoseconds to milliseconds.
					latencies.add(r.latencyNanos / 1e6);
				}
			}
		}
		// percentile relies on ascending order.
		latencies.sort(null);
		double seconds = testDurationMs / 1000.0;
		double average = latencies.stream().mapToDouble(Double::doubleValue).average().orElse(0);

		List<KVSResultField> fields = new ArrayList<>();
		fields.add(new KVSResultField(name + "Clients", (double) clientResponses.size()));
		fields.add(new KVSResultField(name + "Test Status", testStatus.toString()));
		fields.add(new KVSResultField(name + "Test Duration (s)", seconds));
		fields.add(new KVSResultField(name + "Response Count", (double) total));
		// Example: 3000 responses in 1500 ms give 2000 req/s; a zero duration reports 0.
		fields.add(new KVSResultField(name + "Throughput (req/s)", seconds > 0 ? total / seconds : 0));
		fields.add(new KVSResultField(name + "% SUCCESS", total > 0 ? success * 100.0 / total : 0));
		fields.add(new KVSResultField(name + "% TIMEOUT", total > 0 ? timeout * 100.0 / total : 0));
		fields.add(new KVSResultField(name + "% ERROR", total > 0 ? error * 100.0 / total : 0));
		fields.add(new KVSResultField(name + "Average Latency (ms)", average));
		fields.add(new KVSResultField(name + "Median Latency (ms)", percentile(latencies, 50)));
		fields.add(new KVSResultField(name + "95th Percentile Latency (ms)", percentile(latencies, 95)));
		fields.add(new KVSResultField(name + "99th Percentile Latency (ms)", percentile(latencies, 99)));
		fields.add(new KVSResultField(name + "Max Latency (ms)", percentile(latencies, 100)));
		if (cpuLoad != null) {
			fields.add(new KVSResultField(name + "CPU Load", cpuLoad));
		}

		for (KVSResultField field : fields) {
			System.out.println("[Stats] " + field.key + ": " + field.value);
		}
		if (results != null) {
			results.addAll(fields);
		}
	}

	private static double percentile(List<Double> sorted, int p)
	{
		if (sorted.isEmpty()) {
			return 0;
		}
		// Nearest rank: with 20 latencies p = 50 picks index ceil(10.0) - 1 = 9, the 10th
		// smallest, and p = 100 picks the last, the maximum.
		return sorted.get((int) Math.ceil(p / 100.0 * sorted.size()) - 1);
	}
}
