package ca.MidaVik.Tests;

import ca.MidaVik.KeyValue.KVSClientAPI;
import ca.MidaVik.KeyValue.KVSErrorCode;
import ca.MidaVik.KeyValue.KVSResponse;
import ca.MidaVik.KeyValue.KVSResponseStatus;
import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.Statistics.TestSequentialConsistencyStats;
import ca.MidaVik.Statistics.TestSimpleStats;
import ca.MidaVik.Utilities.ServerNode;
import ca.MidaVik.Utilities.StoredDataItem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * TestsPool members that store a data set concurrently, read it back while nodes are suspended or
 * crashed, and judge sequential consistency. Item i of a data set is stored under the 4-byte key
 * i + keyOffset, so a later stage finds the data of an earlier one.
 *
 * Sequential consistency bookkeeping: the first store of a data set counts no increments. Every
 * later store of an item counts one increment, successful (ts) or timed out (tt). The retrieved
 * increments (tr) are the version read back (generateRandomData / regenerateValues data) or the
 * integer in the first four bytes of the value (generateData2019 / incrementValues data).
 */
class TestsPoolStore extends Tests {
	private static final int ITEM_TRIES = 3;		// Tries per item request while it times out

	/**
	 * count items with random values of minSize to maxSize bytes, version 0.
	 */
	public static ArrayList<StoredDataItem> generateRandomData(int count, int minSize, int maxSize) {
		ArrayList<StoredDataItem> data = new ArrayList<StoredDataItem>(count);
		for(int i=0; i<count; i++) {
			data.add(new StoredDataItem(randomValue(minSize, maxSize), 0));
		}
		return data;
	}

	/**
	 * As generateRandomData, with the integer value in the first four bytes of every value (so
	 * values are at least 4 bytes long).
	 */
	public static ArrayList<StoredDataItem> generateData2019(int count, int minSize, int maxSize, int value) {
		ArrayList<StoredDataItem> data = generateRandomData(count, Math.max(4, minSize), Math.max(4, maxSize));
		for(StoredDataItem item : data) {
			ByteBuffer.wrap(item.value).putInt(0, value);
		}
		return data;
	}

	/**
	 * Gives count items new random values, starting at item step * count (wrapping around), so
	 * successive steps update successive parts of the data. Each new value carries the version of
	 * the store that will send it. Returns the indexes of the items changed.
	 */
	public static int[] regenerateValues(List<StoredDataItem> data, int minSize, int maxSize, int count, int step) {
		int[] indexes = new int[count];
		for(int i=0; i<count; i++) {
			indexes[i] = (int) (((long) step * count + i) % data.size());
			StoredDataItem item = data.get(indexes[i]);
			item.value = randomValue(minSize, maxSize);
			item.version = item.successfulIncrements + item.timedOutIncrements + 1;
		}
		System.out.println("[Info] Step " + step + ": new values for " + count + " of " + data.size() + " items.");
		return indexes;
	}

	/**
	 * Adds increment to the integer in the first four bytes of the values at the indexes.
	 */
	public static void incrementValues(List<StoredDataItem> data, int[] indexes, int increment) {
		for(int index : indexes) {
			ByteBuffer value = ByteBuffer.wrap(data.get(index).value);
			value.putInt(0, value.getInt(0) + increment);
		}
	}

	/**
	 * Stores every item (PUT) and reads it back (GET) with clients concurrent clients within
	 * maxTimeMS. Passes when at least minPutSuccessPercent of the PUTs and minGetSuccessPercent
	 * of the GETs succeed (a GET succeeds when it returns the stored value and version) and the
	 * servers are alive afterwards. Adds 9 fields: the "Stage S" statistics of the GETs.
	 */
	public static TestStatus testNewConcurrentStoreLoad(List<StoredDataItem> data, List<ServerNode> nodes, String stage, int clients, long maxTimeMS,
			double minPutSuccessPercent, double minGetSuccessPercent, int keyOffset, List<KVSResultField> resultsList) {
		return storeLoad(data, allIndexes(data), nodes, "Stage " + stage, clients, maxTimeMS, minPutSuccessPercent, minGetSuccessPercent, keyOffset, resultsList, false);
	}

	/**
	 * testNewConcurrentStoreLoad with the statistics printed only.
	 */
	public static TestStatus testNewConcurrentStoreLoad2019(List<StoredDataItem> data, List<ServerNode> nodes, String stage, int clients, long maxTimeMS,
			double minPutSuccessPercent, double minGetSuccessPercent, int keyOffset) {
		return testNewConcurrentStoreLoad(data, nodes, stage, clients, maxTimeMS, minPutSuccessPercent, minGetSuccessPercent, keyOffset, new ArrayList<KVSResultField>());
	}

	/**
	 * The first store of a sequential consistency data set: testNewConcurrentStoreLoad. Adds 9
	 * fields.
	 */
	public static TestStatus testSeqConsConcurrentStoreLoad(List<StoredDataItem> data, List<ServerNode> nodes, String stage, int clients, long maxTimeMS,
			double minPutSuccessPercent, double minGetSuccessPercent, int keyOffset, List<KVSResultField> resultsList) {
		return testNewConcurrentStoreLoad(data, nodes, stage, clients, maxTimeMS, minPutSuccessPercent, minGetSuccessPercent, keyOffset, resultsList);
	}

	/**
	 * Stores again the items at the indexes, counting each PUT as a successful or timed-out
	 * increment of its item, then reads them back; passes as testNewConcurrentStoreLoad. Adds 9
	 * fields.
	 */
	public static TestStatus testSeqConsConcurrentStoreLoad(List<StoredDataItem> data, int[] indexes, List<ServerNode> nodes, String stage, int clients, long maxTimeMS,
			double minPutSuccessPercent, double minGetSuccessPercent, int keyOffset, List<KVSResultField> resultsList) {
		return storeLoad(data, indexes, nodes, "Stage " + stage, clients, maxTimeMS, minPutSuccessPercent, minGetSuccessPercent, keyOffset, resultsList, true);
	}

	/**
	 * Stores the items at the indexes, each PUT counted as a successful or timed-out increment.
	 * Passes when at most timeoutMaxPercent of the PUTs time out and at most maxFailurePercent
	 * fail. Prints its statistics only (round names them).
	 */
	public static TestStatus updatePairsValues2019(List<StoredDataItem> data, int[] indexes, List<ServerNode> nodes, String stepName, int round, int clients, long maxTimeMS,
			double timeoutMaxPercent, double maxFailurePercent, int keyOffset) {
		String name = "Stage " + stepName + " Round " + round + " PUT";
		TestSimpleStats stats = new TestSimpleStats(runClients(indexes, maxTimeMS, new TestSimpleStats[clients], TestSimpleStats::new,
				(index, s) -> put(data.get(index), nodes, index + keyOffset, s, true)));
		return judgeFailures(stats, name, timeoutMaxPercent, maxFailurePercent);
	}

	/**
	 * Reads the items at the indexes (keys from offset 0) and compares them with the stored
	 * values. Passes when at most timeoutMaxPercent of the GETs time out and at most
	 * maxFailurePercent fail. Prints its statistics only.
	 */
	public static TestStatus checkStoredKeys(List<StoredDataItem> data, int[] indexes, List<ServerNode> nodes, int clients,
			double timeoutMaxPercent, double maxFailurePercent, long maxTimeMS) {
		TestSimpleStats stats = new TestSimpleStats(runClients(indexes, maxTimeMS, new TestSimpleStats[clients], TestSimpleStats::new,
				(index, s) -> get(data.get(index), nodes, index, s)));
		return judgeFailures(stats, "Stored Keys Check GET", timeoutMaxPercent, maxFailurePercent);
	}

	/**
	 * Reads back the stored items of a data set from the alive nodes while the dead ones are
	 * suspended. Keys on suspended nodes may be missing: the check passes when at least
	 * minSuccessPercent of the GETs return the stored value and at most maxTimeoutPercent time
	 * out; 100 - expectedRetrievalPercent is printed as the expected key loss. Adds 9 fields
	 * ("Stage S" statistics).
	 */
	public static TestStatus testNewSuspendVerify(String stage, List<StoredDataItem> data, List<ServerNode> aliveNodes, List<ServerNode> deadNodes, int clients, long maxTimeMS,
			int keyOffset, double maxTimeoutPercent, double minSuccessPercent, double expectedRetrievalPercent, List<KVSResultField> resultsList) {
		System.out.println("[ TEST Stage " + stage + " Verify (" + aliveNodes.size() + " alive nodes, " + deadNodes.size() + " suspended, " + clients + " clients) ]");
		TestSimpleStats stats = readBack(data, aliveNodes, clients, maxTimeMS, keyOffset);
		stats.printStatistics("Stage " + stage, resultsList, 100.0 - expectedRetrievalPercent);
		if(percent(stats.COUNT_SUCCESS, stats) < minSuccessPercent || percent(stats.COUNT_TIMEOUT, stats) > maxTimeoutPercent) {
			System.err.println("[Error] Stage " + stage + ": fewer than " + minSuccessPercent + "% of the keys retrieved or more than " + maxTimeoutPercent + "% timed out.");
			return TestStatus.TEST_FAILED;
		}
		return TestStatus.TEST_PASSED;
	}

	/**
	 * Stores count values of valueSize bytes on all nodes, shuts down the crash nodes and reads
	 * the values back from the alive ones. Passes when the share of keys not retrieved lies
	 * between lowerBound and upperBound (fractions). Adds 9 fields for the store ("Stage Crash")
	 * and, when the store passed, 9 for the read back ("Crash Verify").
	 */
	public static TestStatus testCrashVerify(List<ServerNode> aliveNodes, List<ServerNode> crashNodes, int valueSize, int count, long maxTimeMS,
			double lowerBound, double upperBound, List<KVSResultField> resultsList) {
		ArrayList<ServerNode> allNodes = new ArrayList<ServerNode>(aliveNodes);
		allNodes.addAll(crashNodes);
		ArrayList<StoredDataItem> data = generateRandomData(count, valueSize, valueSize);
		double minSuccessPercent = 100.0 * (1 - upperBound);
		if(testNewConcurrentStoreLoad(data, allNodes, "Crash", TestsConfig.getClientsCount(), maxTimeMS, minSuccessPercent, minSuccessPercent, 0, resultsList) != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Crash test: store before the crash failed.");
			return TestStatus.TEST_FAILED;
		}
		TestsPool.testShutdownList(crashNodes);
		pause(5);
		TestSimpleStats stats = readBack(data, aliveNodes, TestsConfig.getClientsCount(), maxTimeMS, 0);
		double loss = (stats.getTotalCount() - stats.COUNT_SUCCESS) / (double) stats.getTotalCount();
		stats.printStatistics("Crash Verify", resultsList, 100.0 * crashNodes.size() / allNodes.size());
		if(loss < lowerBound || loss > upperBound) {
			System.err.println("[Error] Crash test: key loss " + loss + " outside [" + lowerBound + ", " + upperBound + "].");
			return TestStatus.TEST_FAILED;
		}
		return TestStatus.TEST_PASSED;
	}

	/**
	 * Reads every stored item from the alive nodes and classifies it by its increments. Fails when
	 * any item is not sequentially consistent (tr < ts, tr > ts + tt, or the value of the latest
	 * version is not the one stored) or more than maxTimeoutPercent of the GETs time out. Adds 21
	 * fields ("Stage S SC" statistics), or 10 when no item has any increment.
	 */
	public static TestStatus verifySeqConsistency(List<StoredDataItem> data, List<ServerNode> aliveNodes, List<ServerNode> deadNodes, int clients, long maxTimeMS,
			int keyOffset, String stage, double maxTimeoutPercent, List<KVSResultField> resultsList) {
		return verify(data, aliveNodes, deadNodes, clients, maxTimeMS, keyOffset, "Stage " + stage + " SC", maxTimeoutPercent, resultsList, true, false);
	}

	/**
	 * verifySeqConsistency that fails only on timeouts. Adds 21 fields (10 without increments).
	 */
	public static TestStatus verifySeqConsistencyNoChecks(List<StoredDataItem> data, List<ServerNode> aliveNodes, List<ServerNode> deadNodes, int clients, long maxTimeMS,
			int keyOffset, String stage, double maxTimeoutPercent, List<KVSResultField> resultsList) {
		return verify(data, aliveNodes, deadNodes, clients, maxTimeMS, keyOffset, "Stage " + stage + " SC", maxTimeoutPercent, resultsList, false, false);
	}

	/**
	 * verifySeqConsistency for generateData2019 data, whose values count the increments. Adds 21
	 * fields ("Sequential Consistency 2019" statistics), or 10 when no item has any increment.
	 */
	public static TestStatus verifySeqConsistency2019(List<StoredDataItem> data, List<ServerNode> aliveNodes, int clients, long maxTimeMS,
			int keyOffset, double maxTimeoutPercent, List<KVSResultField> resultsList) {
		return verify(data, aliveNodes, new ArrayList<ServerNode>(), clients, maxTimeMS, keyOffset, "Sequential Consistency 2019", maxTimeoutPercent, resultsList, true, true);
	}

	private static TestStatus storeLoad(List<StoredDataItem> data, int[] indexes, List<ServerNode> nodes, String name, int clients, long maxTimeMS,
			double minPutSuccessPercent, double minGetSuccessPercent, int keyOffset, List<KVSResultField> resultsList, boolean increments) {
		System.out.println("[ TEST " + name + " Concurrent Store/Load (" + indexes.length + " items, " + nodes.size() + " nodes, " + clients + " clients) ]");
		long startTime = System.currentTimeMillis();
		TestSimpleStats putStats = new TestSimpleStats(runClients(indexes, maxTimeMS, new TestSimpleStats[clients], TestSimpleStats::new,
				(index, s) -> put(data.get(index), nodes, index + keyOffset, s, increments)));
		long remaining = Math.max(1, maxTimeMS - (System.currentTimeMillis() - startTime));
		TestSimpleStats getStats = new TestSimpleStats(runClients(indexes, remaining, new TestSimpleStats[clients], TestSimpleStats::new,
				(index, s) -> get(data.get(index), nodes, index + keyOffset, s)));
		// The PUT statistics are printed only; the GETs tell the outcome of each key, stored and loaded.
		putStats.printStatistics(name + " PUT", new ArrayList<KVSResultField>(), 0);
		getStats.printStatistics(name, resultsList, 0);

		if(percent(putStats.COUNT_SUCCESS, putStats) < minPutSuccessPercent || percent(getStats.COUNT_SUCCESS, getStats) < minGetSuccessPercent) {
			System.err.println("[Error] " + name + ": fewer than " + minPutSuccessPercent + "% of the PUTs or " + minGetSuccessPercent + "% of the GETs succeeded.");
			return TestStatus.TEST_FAILED;
		}
		if(TestsTwo.testIsAlive(nodes) != TestStatus.TEST_PASSED) {
			System.err.println("[Error] " + name + ": servers not alive after the test.");
			return TestStatus.TEST_FAILED;
		}
		return TestStatus.TEST_PASSED;
	}

	private static TestSimpleStats readBack(List<StoredDataItem> data, List<ServerNode> nodes, int clients, long maxTimeMS, int keyOffset) {
		return new TestSimpleStats(runClients(allIndexes(data), maxTimeMS, new TestSimpleStats[clients], TestSimpleStats::new, (index, s) -> {
			if(data.get(index).storedAtServer) {
				get(data.get(index), nodes, index + keyOffset, s);
			}
		}));
	}

	private static TestStatus verify(List<StoredDataItem> data, List<ServerNode> aliveNodes, List<ServerNode> deadNodes, int clients, long maxTimeMS,
			int keyOffset, String name, double maxTimeoutPercent, List<KVSResultField> resultsList, boolean checks, boolean valueCounts) {
		System.out.println("[ TEST " + name + " Verify (" + aliveNodes.size() + " alive nodes, " + deadNodes.size() + " suspended, " + clients + " clients) ]");
		TestSequentialConsistencyStats stats = new TestSequentialConsistencyStats(runClients(allIndexes(data), maxTimeMS,
				new TestSequentialConsistencyStats[clients], TestSequentialConsistencyStats::new,
				(index, s) -> classify(data.get(index), aliveNodes, index + keyOffset, s, valueCounts)));
		stats.printStatistics(name, resultsList, 100.0 * deadNodes.size() / (aliveNodes.size() + deadNodes.size()));

		if(percent(stats.COUNT_TIMEOUT, stats) > maxTimeoutPercent) {
			System.err.println("[Error] " + name + ": more than " + maxTimeoutPercent + "% of the GETs timed out.");
			return TestStatus.TEST_FAILED;
		}
		if(checks && (stats.SEQ_CONSISTENCY_NON_COMPLIANT > 0 || stats.SEQ_CONSISTENCY_BUGGY_IMPLEMENTATION > 0)) {
			System.err.println("[Error] " + name + ": items not sequentially consistent.");
			return TestStatus.TEST_FAILED;
		}
		return TestStatus.TEST_PASSED;
	}

	// GETs one stored item and classifies it by its successful (ts), timed-out (tt) and retrieved
	// (tr) increments.
	private static void classify(StoredDataItem item, List<ServerNode> nodes, int key, TestSequentialConsistencyStats s, boolean valueCounts) {
		if(!item.storedAtServer) {
			s.COUNT_NOT_STORED_ITEMS++;
			return;
		}
		KVSResponse response = retryOnTimeout(() -> KVSClientAPI.get(nodes, KVSClientAPI.intToByte(key)));
		if(response.status != KVSResponseStatus.SUCCESS) {
			countError(response, s);
			return;
		}
		int tr = valueCounts ? KVSClientAPI.byteToInt(response.value) : response.version;
		int latest = valueCounts ? KVSClientAPI.byteToInt(item.value) : item.version;
		int ts = item.successfulIncrements;
		int tt = item.timedOutIncrements;
		boolean changed = tr == latest && !Arrays.equals(response.value, item.value);	// not the value stored under this count
		if(changed) {
			s.COUNT_ERROR_INVALID_GET++;
		} else {
			s.COUNT_SUCCESS++;
			s.TOTAL_BYTES += response.value.length;
		}
		s.SUCCESS_INCREMENTS += ts;
		s.TIMED_OUT_INCREMENTS += tt;
		s.RETRIEVED_INCREMENTS += tr;
		if(changed || tr < ts) {
			s.SEQ_CONSISTENCY_NON_COMPLIANT++;
		} else if(tr > ts + tt) {
			s.SEQ_CONSISTENCY_BUGGY_IMPLEMENTATION++;
		} else {
			s.SEQ_CONSISTENCY_COMPLIANT++;
		}
	}

	// PUTs one item; with increments, counts the PUT as a successful or timed-out increment.
	private static void put(StoredDataItem item, List<ServerNode> nodes, int key, TestSimpleStats s, boolean increments) {
		KVSResponse response = retryOnTimeout(() -> KVSClientAPI.put(nodes, KVSClientAPI.intToByte(key), item.value, item.version));
		if(response.status == KVSResponseStatus.SUCCESS) {
			s.COUNT_SUCCESS++;
			s.TOTAL_BYTES += item.value.length;
			item.storedAtServer = true;
			if(increments) item.successfulIncrements++;
		} else {
			if(increments && response.status == KVSResponseStatus.TIMEOUT) item.timedOutIncrements++;
			countError(response, s);
		}
	}

	// GETs one item; it succeeds when the value and version are those stored.
	private static void get(StoredDataItem item, List<ServerNode> nodes, int key, TestSimpleStats s) {
		KVSResponse response = retryOnTimeout(() -> KVSClientAPI.get(nodes, KVSClientAPI.intToByte(key)));
		if(response.status != KVSResponseStatus.SUCCESS) {
			countError(response, s);
		} else if(Arrays.equals(response.value, item.value) && response.version == item.version) {
			s.COUNT_SUCCESS++;
			s.TOTAL_BYTES += response.value.length;
		} else {
			s.COUNT_ERROR_INVALID_GET++;
		}
	}

	private static void countError(KVSResponse response, TestSimpleStats s) {
		if(response.status == KVSResponseStatus.TIMEOUT) {
			s.COUNT_TIMEOUT++;
		} else if(response.errorCode == KVSErrorCode.ERROR_NO_KEY) {
			s.COUNT_ERROR_KEY_NOT_FOUND++;
		} else {
			s.COUNT_ERROR_OTHER++;
		}
	}

	private static KVSResponse retryOnTimeout(Supplier<KVSResponse> request) {
		KVSResponse response = request.get();
		for(int i=1; i<ITEM_TRIES && response.status == KVSResponseStatus.TIMEOUT; i++) {
			response = request.get();
		}
		return response;
	}

	/**
	 * Runs request on every index with one thread per entry of stats (client c takes every
	 * clients-th index and fills stats[c]) and returns stats. Indexes not reached within maxTimeMS
	 * count as timeouts.
	 */
	private static <S extends TestSimpleStats> S[] runClients(int[] indexes, long maxTimeMS, S[] stats, Supplier<S> newStats, BiConsumer<Integer, S> request) {
		final int clients = stats.length;
		Thread thread[] = new Thread[clients];
		final long startTime = System.currentTimeMillis();
		for(int i=0; i<clients; i++) {
			final int clientID = i;
			stats[i] = newStats.get();
			thread[i] = new Thread() { public void run() {
				for(int k=clientID; k<indexes.length; k+=clients) {
					if(maxTimeMS > 0 && System.currentTimeMillis() - startTime > maxTimeMS) {
						stats[clientID].COUNT_TIMEOUT++;
					} else {
						request.accept(indexes[k], stats[clientID]);
					}
				}
			  }
			};
			thread[i].start();
		}
		for(Thread t : thread) {
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return stats;
	}

	private static TestStatus judgeFailures(TestSimpleStats stats, String name, double timeoutMaxPercent, double maxFailurePercent) {
		stats.printStatistics(name, new ArrayList<KVSResultField>(), 0);
		if(percent(stats.COUNT_TIMEOUT, stats) > timeoutMaxPercent || percent(stats.getTotalCount() - stats.COUNT_SUCCESS, stats) > maxFailurePercent) {
			System.err.println("[Error] " + name + ": more than " + timeoutMaxPercent + "% timed out or more than " + maxFailurePercent + "% failed.");
			return TestStatus.TEST_FAILED;
		}
		return TestStatus.TEST_PASSED;
	}

	private static double percent(long count, TestSimpleStats stats) {
		return stats.getTotalCount() == 0 ? 0 : count * 100.0 / stats.getTotalCount();
	}

	private static int[] allIndexes(List<StoredDataItem> data) {
		return IntStream.range(0, data.size()).toArray();
	}

	private static byte[] randomValue(int minSize, int maxSize) {
		ThreadLocalRandom rand = ThreadLocalRandom.current();
		byte[] value = new byte[getRandomInteger(minSize, maxSize, rand)];
		rand.nextBytes(value);
		return value;
	}
}
