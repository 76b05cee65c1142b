/*
 * Implements the individual test steps, each returning a TestStatus. They cover single-node and
 * at-most-once checks over raw RRClientAPI messages and per-node commands through KVSClientAPI.
 * PoP-driven checks find, suspend and resume server processes. Multi-client store and load runs
 * track each StoredDataItem's increments to judge sequential consistency. PIDs found by
 * testGetPIDAll or countPIDsPoP are kept in the ServerNode objects, so one of them must run before
 * testSuspendList, testResumeList or testMemory. The concurrent runs all go through runClients,
 * which splits the indexes over threads, each filling its own statistics object, before the totals
 * are judged against percentage limits.
 */
package ca.MidaVik.Tests;

import ca.MidaVik.KeyValue.KVSClientAPI;
import ca.MidaVik.KeyValue.KVSErrorCode;
import ca.MidaVik.KeyValue.KVSResponse;
import ca.MidaVik.KeyValue.KVSResponseStatus;
import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.PoPRequestReply.PoPClientAPI;
import ca.MidaVik.PoPRequestReply.PoPReply;
import ca.MidaVik.ProtocolBuffers.KeyValueRequest;
import ca.MidaVik.ProtocolBuffers.KeyValueResponse;
import ca.MidaVik.RequestReply.RRClientAPI;
import ca.MidaVik.Statistics.KVSTestStats;
import ca.MidaVik.Statistics.TestSequentialConsistencyStats;
import ca.MidaVik.Statistics.TestSimpleStats;
import ca.MidaVik.Utilities.PoPUtils;
import ca.MidaVik.Utilities.ServerNode;
import ca.MidaVik.Utilities.StoredDataItem;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

/**
 * Tests of single nodes, whole clusters, performance and the deployment checks done through PoP.
 */
public class TestsPool extends Tests {
	/**
	 * Serves the single-threaded tests here; randomValue draws from ThreadLocalRandom instead.
	 */
	private static Random RAND = new Random();			// Shared random source
	/**
	 * On top of RRClientAPI's own retries, a node that never answers costs up to ten full timeout
	 * sequences per request, 15 s with the default 1500 ms.
	 */
	private static int MAX_REPEAT = 10;					// Tries per request that may time out

	private static final String LOCAL_HOST = "127.0.0.1";	// The local deployment tested in submit mode
	private static final int LOCAL_PORT = 43100;
	/**
	 * Every capacity PUT carries this many bytes, so the number of PUTs scales with the memory
	 * limit divided by it.
	 */
	private static final int LOCAL_CAPACITY_VALUE_BYTES = 10000;
	private static final long LOCAL_CAPACITY_TEST_TIME_MS = 540_000;	// 9 minutes
	/**
	 * Used as both the PUT and the GET threshold of testInsertCapacity.
	 */
	private static final double INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT = 90.0;
	/** Share of the nodes whose PID testPIDPoPThresholdAll must find. */
	private static final double PID_THRESHOLD_PERCENT = 50.0;
	/**
	 * Captures the digits after "pid=" in the ss output; only the first match is used, so with
	 * several processes on the port the first listed one is kept.
	 */
	private static final Pattern PID_PATTERN = Pattern.compile("pid=(\\d+)");

	/**
	 * PUT -> GET probe of one node, as TestsNewThree.testIfServerAlive.
	 */
	public static TestStatus testIfSingleServerAlive(ServerNode node) {
		return TestsNewThree.testIfServerAlive(new ArrayList<ServerNode>(List.of(node)));
	}

	/**
	 * PUT -> PUT -> GET on one key, each PUT with its own value and version. The GET must return
	 * the second value and version. Only timeouts lead to another try with a new key.
	 */
	public static TestStatus testPutGetWithVersion(ServerNode node, int valueLength) {
		System.out.println("[ TEST Double PUT with version (PUT -> PUT -> GET). Value Length = " + valueLength + " Bytes ]");
		List<ServerNode> serverNodes = List.of(node);

		// Starts from an empty store; a wipeout that does not succeed, a timeout included, ends
		// the test as undecided.
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}

		for(int i=0; i<MAX_REPEAT; i++) {
			// A fresh random 32-byte key each try, so a PUT that a timed-out try may have applied
			// does not affect the next one.
			byte[] key = new byte[32];
			byte[] value1 = new byte[valueLength];
			byte[] value2 = new byte[valueLength];
			RAND.nextBytes(key);
			RAND.nextBytes(value1);
			RAND.nextBytes(value2);
			// version2 is version1 + 1; for Integer.MAX_VALUE it wraps to Integer.MIN_VALUE, and
			// the check below still compares it exactly.
			int version1 = RAND.nextInt();
			int version2 = version1 + 1;

			KVSResponse response = KVSClientAPI.put(serverNodes, key, value1, version1);
			// Each step runs only after the previous one succeeded, so response holds the first
			// non-success outcome or else the GET's result.
			if(response.status == KVSResponseStatus.SUCCESS) {
				response = KVSClientAPI.put(serverNodes, key, value2, version2);
			}
			if(response.status == KVSResponseStatus.SUCCESS) {
				response = KVSClientAPI.get(serverNodes, key);
			}
			if(response.status == KVSResponseStatus.TIMEOUT) {
				System.err.println("Request Timeout.");
				continue;
			}
			if(response.status != KVSResponseStatus.SUCCESS) {
				System.err.println("Request Not Successful: " + response.status + " " + response.errorCode);
				return TestStatus.TEST_FAILED;
			}
			// Both bytes and version must be the second PUT's; getting the first value back means
			// the second PUT was not applied.
			if(Arrays.equals(response.value, value2) && response.version == version2) {
				return TestStatus.TEST_PASSED;
			}
			System.err.println("Logic error GET value/version != second PUT value/version.");
			System.err.println("Put version: " + version2 + ", Get version: " + response.version);
			return TestStatus.TEST_FAILED;
		}
		// Reached only when all MAX_REPEAT tries timed out.
		return TestStatus.TEST_UNDECIDED;
	}

	/**
	 * A PUT with a key of keyLength bytes must be refused with the invalid key error.
	 */
	public static TestStatus testInvalidKey(ArrayList<ServerNode> serverNodes, int keyLength) {
		System.out.println("[ TEST Invalid Key. Key Length = " + keyLength + " Bytes ]");
		// Only the key length varies; the value is fixed at 32 bytes.
		return testPutRefused(serverNodes, new byte[keyLength], new byte[32], KVSErrorCode.ERROR_INVALID_KEY);
	}

	/**
	 * A PUT with a value of valueLength bytes must be refused with the invalid value error.
	 */
	public static TestStatus testInvalidValue(ArrayList<ServerNode> serverNodes, int valueLength) {
		System.out.println("[ TEST Invalid Value. Value Length = " + valueLength + " Bytes ]");
		// Only the value length varies; the key is fixed at 32 bytes.
		return testPutRefused(serverNodes, new byte[32], new byte[valueLength], KVSErrorCode.ERROR_INVALID_VALUE);
	}

	/**
	 * At-most-once on a REM of a missing key: REM -> PUT -> the same REM again (same message ID).
	 * The repeated REM must get the cached no key reply and leave the key stored.
	 */
	public static TestStatus testAtMostOncePolicyEmptyREMs(ArrayList<ServerNode> serverNodes) {
		System.out.println("[ TEST At-Most-Once Client Policy Empty REMs (REM -> PUT -> REM -> GET) ]");
		// The first REM of a new key must give ERROR_NO_KEY, code 1.
		return testAtMostOnceRepeat(serverNodes, KVSClientAPI.REM, KVSErrorCode.ERROR_NO_KEY.code);
	}

	/**
	 * At-most-once on a GET of a missing key: GET -> PUT -> the same GET again (same message ID).
	 * The repeated GET must get the cached no key error code, not the stored value.
	 */
	public static TestStatus testAtMostOncePolicyErrorReturnCode(ArrayList<ServerNode> serverNodes) {
		System.out.println("[ TEST At-Most-Once Client Policy Error Return Code (GET -> PUT -> GET -> GET) ]");
		return testAtMostOnceRepeat(serverNodes, KVSClientAPI.GET, KVSErrorCode.ERROR_NO_KEY.code);
	}

	/**
	 * At-most-once on PUTs: PUT value1 -> PUT value2 -> the first PUT again (same message ID) ->
	 * GET. The repeated PUT must not be executed again, so the GET must return value2.
	 */
	public static TestStatus testAtMostOncePolicyPuts(ArrayList<ServerNode> serverNodes) {
		System.out.println("[ TEST At-Most-Once Client Policy PUTs (PUT -> PUT -> PUT -> GET) ]");
		// The first PUT must succeed, so error code 0 is expected.
		return testAtMostOnceRepeat(serverNodes, KVSClientAPI.PUT, 0);
	}

	public static TestStatus testWipeoutAll(List<ServerNode> serverNodes) {
		return testWipeoutAll(serverNodes, true);
	}

	/**
	 * Sends WIPEOUT to every node; each must answer with success. With wait, pauses afterwards for
	 * the wipeout to finish.
	 */
	public static TestStatus testWipeoutAll(List<ServerNode> serverNodes, boolean wait) {
		System.out.println("[Info] Wiping out all " + serverNodes.size() + " nodes");
		// Every successful reply passes the check, so only the status is judged.
		TestStatus status = requestAll(serverNodes, "WIPEOUT", KVSClientAPI::wipeout, (node, response) -> true);
		if(wait) {
			// Waits even when some node failed.
			pause(TestsConfig.getInterTestsPausePeriod());
		}
		return status;
	}

	/**
	 * Asks every node for its PID and keeps it in the node.
	 */
	public static TestStatus testGetPIDAll(List<ServerNode> serverNodes) {
		System.out.println("[Info] Retrieving the process IDs of all nodes");
		// requestAll calls this only on success, so the PID read here comes from a real reply.
		return requestAll(serverNodes, "GET_PID", KVSClientAPI::getPID, (node, response) -> {
			node.setPid(response.pid);
			System.out.println("[Info] " + node + " PID: " + response.pid);
			return true;
		});
	}

	/**
	 * Every node must report expectedCount members.
	 */
	public static TestStatus testGetMembershipCountAll(List<ServerNode> serverNodes, int expectedCount) {
		System.out.println("[Info] Checking that every node counts " + expectedCount + " members");
		return requestAll(serverNodes, "GET_MEMBERSHIP_COUNT", KVSClientAPI::getMembershipCount, (node, response) -> {
			// Each mismatch is printed, and requestAll keeps checking the remaining nodes.
			if(response.membershipCount != expectedCount) {
				System.err.println("[Error] " + node + " counts " + response.membershipCount + " members, expected " + expectedCount);
			}
			return response.membershipCount == expectedCount;
		});
	}

	/**
	 * Passes when no node answers isAlive (TestsTwo.testIsAlive times out on each).
	 */
	public static TestStatus testIfAllDead(List<ServerNode> serverNodes) {
		TestStatus status = TestStatus.TEST_PASSED;
		for(ServerNode node : serverNodes) {
			// A node counts as dead only when testIsAlive returns TEST_UNDECIDED; passed or failed
			// both count as still answering.
			if(TestsTwo.testIsAlive(List.of(node)) != TestStatus.TEST_UNDECIDED) {
				System.err.println("[Error] " + node + " is still answering.");
				status = TestStatus.TEST_FAILED;
			}
		}
		return status;
	}

	/**
	 * Sends SHUTDOWN to every node. A node that shuts down may not answer, so replies are not judged.
	 */
	public static void testShutdownList(List<ServerNode> serverNodes) {
		for(ServerNode node : serverNodes) {
			// One request per node with no retry loop; its status is printed, whatever it is.
			System.out.println("[Info] Shutting down " + node + ": " + KVSClientAPI.shutdown(List.of(node)).status);
		}
	}

	/**
	 * Basic PUT -> GET with every request sent to a random node (TestsNewThree.testPutGet).
	 */
	public static TestStatus testDistributedBasic(List<ServerNode> serverNodes, int valueLength) {
		return TestsNewThree.testPutGet(new ArrayList<ServerNode>(serverNodes), valueLength);
	}

	/**
	 * Timed multi-client PUT -> GET with every request sent to a random node.
	 */
	public static TestStatus testDistributedPerformanceTimed(List<ServerNode> serverNodes, int clients, KVSTestStats testStats, long maxTimeMS) {
		return TestsNewThree.testMultiClientPerformanceTimed(new ArrayList<ServerNode>(serverNodes), clients, testStats, maxTimeMS);
	}

	/**
	 * Timed multi-client PUT -> GET with every request sent to one node.
	 */
	public static TestStatus testSinglePerformanceTimed(ServerNode node, int clients, KVSTestStats testStats, long maxTimeMS) {
		// A one-node list makes every random pick that node.
		return testDistributedPerformanceTimed(List.of(node), clients, testStats, maxTimeMS);
	}

	/**
	 * Concurrent store/load of count values of valueSize bytes by clients clients (stage "0" of
	 * testNewConcurrentStoreLoad, which adds its fields to resultsList).
	 */
	public static TestStatus testInsertCapacity(List<ServerNode> serverNodes, int valueSize, int count, long maxTimeMS, List<KVSResultField> resultsList, int clients) {
		System.out.println("[ TEST Concurrent Store/Load (" + count + " values of " + valueSize + " bytes, " + clients + " clients) ]");
		// Min and max are both valueSize, so every value is exactly that long, stored under keys 0
		// to count - 1 since the key offset is 0.
		return testNewConcurrentStoreLoad(generateRandomData(count, valueSize, valueSize), serverNodes, "0", clients, maxTimeMS,
				INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, 0, resultsList);
	}

	/**
	 * Runs the timed performance test with each node in turn as the single front end, sharing
	 * maxTimeMS among them. Adds one field: the number of nodes that passed.
	 */
	public static TestStatus testScanDistributedDeployment(List<ServerNode> serverNodes, int clients, long maxTimeMS, List<KVSResultField> resultsList) {
		System.out.println("[ TEST Scan of the Distributed Deployment (" + serverNodes.size() + " front ends, " + clients + " clients) ]");
		int passed = 0;
		for(ServerNode node : serverNodes) {
			KVSTestStats testStats = new KVSTestStats();
			// Each front end gets an equal share, e.g. 60000 ms over 4 nodes gives 15000 ms each;
			// an empty list never reaches the division and passes.
			TestStatus status = testSinglePerformanceTimed(node, clients, testStats, maxTimeMS / serverNodes.size());
			// The statistics of each scan are printed, and the null list keeps them out of
			// resultsList.
			testStats.printAggregateSummaryStats(null, "Scan " + node);
			if(status == TestStatus.TEST_PASSED) {
				passed++;
			} else {
				System.err.println("[Error] Front end " + node + ": " + status);
			}
		}
		resultsList.add(new KVSResultField("Scan Distributed Deployment Front-Ends Passed", passed));
		return passed == serverNodes.size() ? TestStatus.TEST_PASSED : TestStatus.TEST_FAILED;
	}

	/**
	 * Each host of the nodes must be reachable through PoP.
	 */
	public static TestStatus testSSH(List<ServerNode> serverNodes, String secret) {
		TestStatus status = TestStatus.TEST_PASSED;
		// Nodes sharing a host are checked once, in the order hostsOf keeps.
		for(String host : hostsOf(serverNodes)) {
			PoPReply reply = PoPUtils.checkSSH(host, secret);
			if(!reply.success) {
				System.err.println("[Error] Unable to reach " + host + " through PoP: " + reply);
				status = TestStatus.TEST_FAILED;
			}
		}
		return status;
	}

	/**
	 * Finds through PoP the PID of the process on each node's UDP port and keeps it in the node.
	 */
	public static TestStatus testPIDPoPAll(List<ServerNode> serverNodes, String secret) {
		// All nodes are looked up even after one fails, so every PID that can be found is stored.
		return countPIDsPoP(serverNodes, secret) == serverNodes.size() ? TestStatus.TEST_PASSED : TestStatus.TEST_FAILED;
	}

	/**
	 * As testPIDPoPAll, but passes when the PIDs of at least PID_THRESHOLD_PERCENT of the nodes
	 * were found.
	 */
	public static TestStatus testPIDPoPThresholdAll(List<ServerNode> serverNodes, String secret) {
		int found = countPIDsPoP(serverNodes, secret);
		System.out.println("[Info] Found the PIDs of " + found + " of " + serverNodes.size() + " nodes");
		// Compared without division: 2 of 4 nodes gives 200 >= 200 and passes, 1 of 4 gives 100 <
		// 200 and fails, and an empty list gives 0 >= 0 and passes.
		return found * 100.0 >= serverNodes.size() * PID_THRESHOLD_PERCENT ? TestStatus.TEST_PASSED : TestStatus.TEST_FAILED;
	}

	public static TestStatus testSuspendList(List<ServerNode> serverNodes, String secret) {
		return testSuspendList(serverNodes, secret, true);
	}

	/**
	 * Suspends (SIGSTOP) each node's process through PoP, by the PID found earlier. Verbose prints
	 * each suspended node.
	 */
	public static TestStatus testSuspendList(List<ServerNode> serverNodes, String secret, boolean verbose) {
		// The PID must have been stored by testGetPIDAll or countPIDsPoP; signalList refuses a
		// negative one before any PoP call.
		return signalList(serverNodes, verbose, "Suspended", node -> PoPUtils.suspendServerProcess(node.getHostName(), secret, node.getPid()));
	}

	public static TestStatus testResumeList(List<ServerNode> serverNodes, String secret) {
		return testResumeList(serverNodes, secret, true);
	}

	/**
	 * Resumes (SIGCONT) each node's process through PoP, by the PID found earlier. Verbose prints
	 * each resumed node.
	 */
	public static TestStatus testResumeList(List<ServerNode> serverNodes, String secret, boolean verbose) {
		return signalList(serverNodes, verbose, "Resumed", node -> PoPUtils.resumeServerProcess(node.getHostName(), secret, node.getPid()));
	}

	/**
	 * Every node's process must have been started with -Xmx[memoryLimit]m. For assignment 7 the
	 * java processes of the host are checked instead of the node's PID.
	 */
	public static TestStatus testMemory(List<ServerNode> serverNodes, int memoryLimit, String secret, int assignmentID) {
		System.out.println("[Info] Checking that the servers run with -Xmx" + memoryLimit + "m");
		TestStatus status = TestStatus.TEST_PASSED;
		for(ServerNode node : serverNodes) {
			// Either way, the second "@@"-separated field of the output must contain the flag.
			PoPReply reply = assignmentID == 7
					? PoPUtils.getMemoryInfoAssignment7(node.getHostName(), node.getPid(), memoryLimit, secret)
					: PoPUtils.getMemoryInfo(node.getHostName(), node.getPid(), memoryLimit, secret);
			String[] fields = reply.output.split("@@");
			// A substring check: "-Xmx512m" passes for a limit of 512, while "-Xmx5120m" does not,
			// as it lacks "Xmx512m".
			if(!reply.success || fields.length < 2 || !fields[1].contains("Xmx" + memoryLimit + "m")) {
				System.err.println("[Error] " + node + " (PID " + node.getPid() + ") does not run with -Xmx" + memoryLimit + "m: " + reply);
				status = TestStatus.TEST_FAILED;
			}
		}
		return status;
	}

	/**
	 * The node's instance type must match instanceTypePattern (shown as instanceType).
	 */
	public static TestStatus testCompareInstanceAndNetemA7(ServerNode node, String secret, String instanceType, Pattern instanceTypePattern, String imageType, String netemConfig) {
		// matches needs the whole type string to fit the pattern, not just a part of it.
		return compareInstanceAndNetem(node, secret, instanceType, t -> instanceTypePattern.matcher(t).matches(), imageType, netemConfig);
	}

	/**
	 * The node's instance type must be instanceType.
	 */
	public static TestStatus testCompareInstanceAndNetemA9(ServerNode node, String secret, String instanceType, String imageType, String netemConfig) {
		return compareInstanceAndNetem(node, secret, instanceType, instanceType::equals, imageType, netemConfig);
	}

	/**
	 * The node's instance type must start with instanceTypeStart and end with instanceTypeEnd.
	 */
	public static TestStatus testCompareInstanceAndNetemA10(ServerNode node, String secret, String instanceTypeStart, String instanceTypeEnd, String imageType, String netemConfig) {
		// The start and end joined by "*" appear in the error message only.
		return compareInstanceAndNetem(node, secret, instanceTypeStart + "*" + instanceTypeEnd,
				t -> t.startsWith(instanceTypeStart) && t.endsWith(instanceTypeEnd), imageType, netemConfig);
	}

	/**
	 * Tests the KVS deployed at 127.0.0.1:43100: it must be alive and, in the capacity test of
	 * TestsTwo (PUTs up to 70/64 of the limit), refuse PUTs before storing more than memoryLimit
	 * bytes. Once alive, it adds its status to resultsList, after the capacity field that a passing
	 * capacity test adds.
	 */
	public static TestStatus testLocalDeployment(long memoryLimit, List<KVSResultField> resultsList) {
		System.out.println("[Info] Testing the local deployment of your KVS on " + LOCAL_HOST + ":" + LOCAL_PORT);
		// The address is fixed, so this test takes no node list.
		ArrayList<ServerNode> localNodes = new ArrayList<ServerNode>(List.of(new ServerNode(LOCAL_HOST, LOCAL_PORT)));
		// A local server that is not alive fails at once and adds no result field.
		if(TestsNewThree.testIfServerAlive(localNodes) != TestStatus.TEST_PASSED) {
			System.err.println("[Error] The local deployment on " + LOCAL_HOST + ":" + LOCAL_PORT + " is not working.");
			return TestStatus.TEST_FAILED;
		}
		// The PUT count is memoryLimit * 70 / 64 / 10000 in long arithmetic; 67108864 bytes gives
		// 73400320 / 10000 = 7340 PUTs.
		TestStatus status = TestsTwo.testSingleClientCapacity(localNodes, LOCAL_CAPACITY_VALUE_BYTES,
				memoryLimit * 70 / 64 / LOCAL_CAPACITY_VALUE_BYTES, LOCAL_CAPACITY_TEST_TIME_MS, memoryLimit, resultsList);
		if(status == TestStatus.FAIL_IMMEDIATELY) {
			System.err.println("[Error] The local deployment stored more than " + memoryLimit + " bytes.");
		}
		// Any status but TEST_PASSED is recorded as 0.0.
		resultsList.add(new KVSResultField("Local Deployment Test", TestUtils.statusToDouble(status)));
		return status;
	}

	/*
	 * Helpers
	 */

	/**
	 * Sends the request to every node, again while it times out, up to MAX_REPEAT times. Each node
	 * must answer with success and pass check.
	 */
	private static TestStatus requestAll(List<ServerNode> serverNodes, String command, Function<List<ServerNode>, KVSResponse> request, BiPredicate<ServerNode, KVSResponse> check) {
		TestStatus status = TestStatus.TEST_PASSED;
		for(ServerNode node : serverNodes) {
			// Each node gets its own one-node list, so KVSClientAPI's random pick always reaches
			// that node.
			KVSResponse response = retryOnTimeout(() -> request.apply(List.of(node)), MAX_REPEAT);
			// check runs only on success, so it can read the response fields without testing the
			// status.
			if(response.status != KVSResponseStatus.SUCCESS) {
				System.err.println("[Error] " + command + " failed on " + node + ": " + response.status + " " + response.errorCode);
				status = TestStatus.TEST_FAILED;
			} else if(!check.test(node, response)) {
				// No message here; a check that has something to say prints it itself.
				status = TestStatus.TEST_FAILED;
			}
		}
		return status;
	}

	/** A PUT of key and value (random bytes) must get the expected error. Only timeouts retry. */
	private static TestStatus testPutRefused(ArrayList<ServerNode> serverNodes, byte[] key, byte[] value, KVSErrorCode expected) {
		for(int i=0; i<MAX_REPEAT; i++) {
			// The caller's arrays are refilled in place each try, so their lengths stay the ones
			// requested.
			RAND.nextBytes(key);
			RAND.nextBytes(value);
			KVSResponse response = KVSClientAPI.put(serverNodes, key, value);
			if(response.status == KVSResponseStatus.TIMEOUT) {
				System.err.println("Request Timeout.");
			} else if(response.status == KVSResponseStatus.ERROR_KVS && response.errorCode == expected) {
				return TestStatus.TEST_PASSED;
			} else {
				System.err.println("PUT did not return " + expected + ": " + response.status + " " + response.errorCode);
				return TestStatus.TEST_FAILED;
			}
		}
		return TestStatus.TEST_UNDECIDED;
	}

	/**
	 * command (PUT of a random value, GET or REM) on a new key, which must answer firstErrCode ->
	 * PUT of another value -> the first request again with the same message ID, which must get the
	 * cached firstErrCode -> GET, which must return the other value. Other outcomes of the first
	 * request or the PUT, and timeouts, start another try with a new key.
	 */
	private static TestStatus testAtMostOnceRepeat(ArrayList<ServerNode> serverNodes, int command, int firstErrCode) {
		// The store starts empty, so the first GET or REM of a new random key finds nothing.
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}

		for(int i=0; i<MAX_REPEAT; i++) {
			byte[] key = new byte[32];
			byte[] firstValue = new byte[32];
			byte[] value = new byte[32];
			RAND.nextBytes(key);
			RAND.nextBytes(firstValue);
			RAND.nextBytes(value);

			// One node gets every request, so the repeat reaches the node that cached the first reply.
			ServerNode randomServer = serverNodes.get(getRandomInteger(0, serverNodes.size()-1, RAND));
			List<ServerNode> randomServerList = List.of(randomServer);
			// command is set as-is, so the same builder serves PUT, GET and REM.
			KeyValueRequest.KVRequest.Builder request = KeyValueRequest.KVRequest.newBuilder().setCommand(command).setKey(ByteString.copyFrom(key));
			// Only a PUT carries a value; GET and REM send the key alone, and no version is set.
			if(command == KVSClientAPI.PUT) {
				request.setValue(ByteString.copyFrom(firstValue));
			}
			// Serialized once and sent twice, so the repeat is byte-identical to the first
			// request.
			byte[] payload = request.build().toByteArray();

			// A raw RRClientAPI is needed because the repeat must reuse the first message ID, and
			// KVSClientAPI makes a new client and ID for every call.
			RRClientAPI rrClient = new RRClientAPI(randomServer.getHostName(), randomServer.getPortNumber());
			// Assigned inside the try; every path that leaves the try without it goes on to the
			// next try.
			KeyValueResponse.KVResponse repeated;
			try {
				KeyValueResponse.KVResponse first = sendAndParse(rrClient, payload, null);
				// Read right after the first send; the PUT below runs through its own client, so
				// this ID stays the one to repeat.
				byte[] msgID = rrClient.getRequestMessageID();
				// A mismatch or a timeout starts a new try instead of failing.
				if(first == null || first.getErrCode() != firstErrCode) {
					System.err.println("First request did not return error code " + firstErrCode + "!");
					continue;
				}
				// The PUT changes the key between the two sends, so a server that ran the repeat
				// again would now find the key for GET or REM, or overwrite it for PUT.
				if(KVSClientAPI.put(randomServerList, key, value).status != KVSResponseStatus.SUCCESS) {
					System.err.println("PUT was not successful!");
					continue;
				}
				repeated = sendAndParse(rrClient, payload, msgID);
			} finally {
				// The finally block closes the socket on every path, the continues above included.
				rrClient.close();
			}
			if(repeated == null) {
				System.err.println("Repeated request timeout!");
				continue;
			}
			// Any other code means the request ran again, e.g. a repeated GET answering 0 with the
			// new value.
			if(repeated.getErrCode() != firstErrCode) {
				System.err.println("The repeated request was executed again (error code " + repeated.getErrCode() + ")!");
				return TestStatus.TEST_FAILED;
			}

			KVSResponse response = KVSClientAPI.get(randomServerList, key);
			// After a REM that ran again, the key is gone, so this GET fails; after a repeated PUT
			// it returns the first value instead of value.
			if(response.status == KVSResponseStatus.SUCCESS && Arrays.equals(response.value, value)) {
				return TestStatus.TEST_PASSED;
			}
			// Only a timeout of this GET allows another try.
			if(response.status != KVSResponseStatus.TIMEOUT) {
				System.err.println("The repeated request was executed again (GET: " + response.status + " " + response.errorCode + ")!");
				return TestStatus.TEST_FAILED;
			}
			System.err.println("GET timeout!");
		}
		return TestStatus.TEST_UNDECIDED;
	}

	/** Sends the payload (under msgID when given) and parses the reply; null on timeout or a bad reply. */
	private static KeyValueResponse.KVResponse sendAndParse(RRClientAPI rrClient, byte[] payload, byte[] msgID) {
		byte[] reply = msgID == null ? rrClient.sendAndReceive(payload) : rrClient.sendAndReceive(payload, msgID);
		// Tested through isTimeout; sendAndReceive returns null in exactly that case.
		if(rrClient.isTimeout()) {
			return null;
		}
		try {
			return KeyValueResponse.KVResponse.parseFrom(reply);
		} catch(InvalidProtocolBufferException ex) {
			System.err.println("Unable to parse the response!");
			return null;
		}
	}

	private static Set<String> hostsOf(List<ServerNode> serverNodes) {
		// LinkedHashSet drops duplicate hosts and keeps the order in which the nodes are listed.
		Set<String> hosts = new LinkedHashSet<String>();
		for(ServerNode node : serverNodes) {
			hosts.add(node.getHostName());
		}
		return hosts;
	}

	/** Looks up through PoP the PID listening on each node's UDP port; returns how many were found. */
	private static int countPIDsPoP(List<ServerNode> serverNodes, String secret) {
		int found = 0;
		for(ServerNode node : serverNodes) {
			// ss lists listening UDP sockets with their processes, numeric and without a header,
			// filtered to the node's port; the owning process appears as pid=N.
			PoPReply reply = PoPClientAPI.execNewCommand(node.getHostName(), secret, "ss -H -ulpn 'sport = :" + node.getPortNumber() + "'");
			Matcher m = PID_PATTERN.matcher(reply.output);
			// Needs a successful command and a pid= match; an empty listing, with no socket on the
			// port, gives no match.
			if(reply.success && m.find()) {
				// Replaces any PID stored earlier for the node, e.g. by testGetPIDAll.
				node.setPid(Integer.parseInt(m.group(1)));
				System.out.println("[Info] " + node + " PID: " + node.getPid());
				found++;
			} else {
				System.err.println("[Error] No process found on " + node + ": " + reply);
			}
		}
		return found;
	}

	/** Sends a signal through PoP to each node's process; all must succeed. */
	private static TestStatus signalList(List<ServerNode> serverNodes, boolean verbose, String action, Function<ServerNode, PoPReply> signal) {
		TestStatus status = TestStatus.TEST_PASSED;
		for(ServerNode node : serverNodes) {
			// A negative PID is refused without a PoP call and counts as a failure.
			if(node.getPid() < 0) {
				System.err.println("[Error] The PID of " + node + " is unknown.");
				status = TestStatus.TEST_FAILED;
				continue;
			}
			PoPReply reply = signal.apply(node);
			if(!reply.success) {
				System.err.println("[Error] " + action + " failed for " + node + " (PID " + node.getPid() + "): " + reply);
				status = TestStatus.TEST_FAILED;
			} else if(verbose) {
				System.out.println("[Info] " + action + " " + node + " (PID " + node.getPid() + ")");
			}
		}
		return status;
	}

	/**
	 * Reads through PoP the node's instance type, OS, traffic control and net-tools version. The
	 * instance type must pass instanceTypeOk, the OS must contain imageType and one interface's
	 * traffic control must contain netemConfig.
	 */
	private static TestStatus compareInstanceAndNetem(ServerNode node, String secret, String instanceType, Predicate<String> instanceTypeOk, String imageType, String netemConfig) {
		PoPReply reply = PoPUtils.getDeploymentInfo(node.getHostName(), secret);
		// The -1 limit keeps trailing empty fields, so output whose last fields are empty still
		// splits into five.
		String[] fields = reply.output.split("@@", -1);
		// Fewer than five fields fails at once, before any check; extra fields are allowed and
		// ignored.
		if(!reply.success || fields.length < 5) {
			System.err.println("[Error] Unable to read the deployment of " + node.getHostName() + ": " + reply);
			return TestStatus.TEST_FAILED;
		}
		for(int i=0; i<fields.length; i++) {
			// Trimmed so surrounding whitespace and newlines do not break the exact, prefix and
			// suffix matches.
			fields[i] = fields[i].trim();
		}
		System.out.println("[Info] Instance type: " + fields[0] + "; OS: " + fields[1] + "; tc: " + fields[2] + " | " + fields[3] + "; " + fields[4]);
		// All three checks run, so every mismatch is printed.
		TestStatus status = TestStatus.TEST_PASSED;
		if(!instanceTypeOk.test(fields[0])) {
			System.err.println("[Error] The server instance type is " + fields[0] + ", expected " + instanceType);
			status = TestStatus.TEST_FAILED;
		}
		if(!fields[1].contains(imageType)) {
			System.err.println("[Error] The server OS is " + fields[1] + ", expected " + imageType);
			status = TestStatus.TEST_FAILED;
		}
		// Either of the two traffic control fields may hold the setting.
		if(!fields[2].contains(netemConfig) && !fields[3].contains(netemConfig)) {
			System.err.println("[Error] The server network is not set to " + netemConfig);
			status = TestStatus.TEST_FAILED;
		}
		return status;
	}

	/*
	 * TestsPool members that store a data set concurrently, read it back while nodes are suspended or
	 * crashed, and judge sequential consistency. Item i of a data set is stored under the 4-byte key
	 * i + keyOffset, so a later stage finds the data of an earlier one.
	 *
	 * Sequential consistency bookkeeping: the first store of a data set counts no increments. Every
	 * later store of an item counts one increment, successful (ts) or, when not confirmed (timed out
	 * or refused), timed out (tt), as it may have been applied. The retrieved
	 * increments (tr) are the version read back (generateRandomData / regenerateValues data) or the
	 * integer in the first four bytes of the value (generateData2019 / incrementValues data).
	 */
	private static final int ITEM_TRIES = 3;		// Tries per item request while it times out

	/**
	 * count items with random values of minSize to maxSize bytes, version 0.
	 */
	public static ArrayList<StoredDataItem> generateRandomData(int count, int minSize, int maxSize) {
		// A count of 0 gives an empty list.
		ArrayList<StoredDataItem> data = new ArrayList<StoredDataItem>(count);
		for(int i=0; i<count; i++) {
			// Version 0 is the version the first store sends with each PUT.
			data.add(new StoredDataItem(randomValue(minSize, maxSize), 0));
		}
		return data;
	}

	/**
	 * As generateRandomData, with the integer value in the first four bytes of every value (so
	 * values are at least 4 bytes long).
	 */
	public static ArrayList<StoredDataItem> generateData2019(int count, int minSize, int maxSize, int value) {
		// The 4-byte minimum leaves room for the counter: sizes 2 to 10 become 4 to 10.
		ArrayList<StoredDataItem> data = generateRandomData(count, Math.max(4, minSize), Math.max(4, maxSize));
		for(StoredDataItem item : data) {
			// Absolute putInt at offset 0 writes big-endian into the item's own array, so
			// byteToInt reads the same counter back.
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
			// Long arithmetic keeps step * count from overflowing; 10 items, count 4 and step 2
			// give indexes 8, 9, 0, 1.
			indexes[i] = (int) (((long) step * count + i) % data.size());
			StoredDataItem item = data.get(indexes[i]);
			item.value = randomValue(minSize, maxSize);
			// One past all increments counted so far: with ts 2 and tt 1, the next store sends
			// version 4, and counting it makes the total 4.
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
			// Changes the item's value array in place; an index listed twice is incremented twice,
			// and int addition wraps at Integer.MAX_VALUE.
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
		// Covers every item and counts no increments, which makes this the first store of a data
		// set.
		return storeLoad(data, allIndexes(data), nodes, "Stage " + stage, clients, maxTimeMS, minPutSuccessPercent, minGetSuccessPercent, keyOffset, resultsList, false);
	}

	/**
	 * testNewConcurrentStoreLoad with the statistics printed only.
	 */
	public static TestStatus testNewConcurrentStoreLoad2019(List<StoredDataItem> data, List<ServerNode> nodes, String stage, int clients, long maxTimeMS,
			double minPutSuccessPercent, double minGetSuccessPercent, int keyOffset) {
		// The fresh list receives the 9 fields, so none reach the caller.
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
		// The true flag makes each PUT count as an increment of its item.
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
		// Each PUT counts as an increment; nothing is read back, so only the PUT outcomes are
		// judged.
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
		// Items never stored add nothing, unless the time limit has passed, when runClients counts
		// every remaining index as a timeout.
		TestSimpleStats stats = readBack(data, aliveNodes, clients, maxTimeMS, keyOffset);
		stats.printStatistics("Stage " + stage, resultsList, 100.0 - expectedRetrievalPercent);
		// Both limits are percents of all counted GETs, and percent gives 0 when nothing was
		// counted, so a run with no stored items fails unless minSuccessPercent is 0.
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
		// Store requests go to any node, the crash nodes included.
		ArrayList<ServerNode> allNodes = new ArrayList<ServerNode>(aliveNodes);
		allNodes.addAll(crashNodes);
		ArrayList<StoredDataItem> data = generateRandomData(count, valueSize, valueSize);
		// Both store thresholds follow the upper loss bound: an upperBound of 0.3 requires about
		// 70 percent of the PUTs and GETs to succeed.
		double minSuccessPercent = 100.0 * (1 - upperBound);
		if(testNewConcurrentStoreLoad(data, allNodes, "Crash", TestsConfig.getClientsCount(), maxTimeMS, minSuccessPercent, minSuccessPercent, 0, resultsList) != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Crash test: store before the crash failed.");
			return TestStatus.TEST_FAILED;
		}
		// SHUTDOWN replies are not judged; the pause follows before reading back.
		TestsPool.testShutdownList(crashNodes);
		pause(5);
		// Reads only from the alive nodes, and skips items whose PUT never succeeded.
		TestSimpleStats stats = readBack(data, aliveNodes, TestsConfig.getClientsCount(), maxTimeMS, 0);
		// Every GET that did not return the stored value counts as lost, timeouts included: 1000
		// GETs with 850 successes give 0.15.
		double loss = (stats.getTotalCount() - stats.COUNT_SUCCESS) / (double) stats.getTotalCount();
		// The expected loss printed is the crash nodes' share, e.g. 1 of 5 nodes gives 20.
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
		// No dead nodes, so the expected loss printed is 0.
		return verify(data, aliveNodes, new ArrayList<ServerNode>(), clients, maxTimeMS, keyOffset, "Sequential Consistency 2019", maxTimeoutPercent, resultsList, true, true);
	}

	private static TestStatus storeLoad(List<StoredDataItem> data, int[] indexes, List<ServerNode> nodes, String name, int clients, long maxTimeMS,
			double minPutSuccessPercent, double minGetSuccessPercent, int keyOffset, List<KVSResultField> resultsList, boolean increments) {
		System.out.println("[ TEST " + name + " Concurrent Store/Load (" + indexes.length + " items, " + nodes.size() + " nodes, " + clients + " clients) ]");
		// The PUT and GET phases share this one time budget.
		long startTime = System.currentTimeMillis();
		TestSimpleStats putStats = new TestSimpleStats(runClients(indexes, maxTimeMS, new TestSimpleStats[clients], TestSimpleStats::new,
				(index, s) -> put(data.get(index), nodes, index + keyOffset, s, increments)));
		// The GETs get the time left, at least 1 ms, since runClients treats 0 or less as no
		// limit: a 60000 ms budget with 45000 ms of PUTs leaves 15000 ms.
		long remaining = Math.max(1, maxTimeMS - (System.currentTimeMillis() - startTime));
		// All PUTs have finished before any GET starts, so every GET follows the whole store
		// phase.
		TestSimpleStats getStats = new TestSimpleStats(runClients(indexes, remaining, new TestSimpleStats[clients], TestSimpleStats::new,
				(index, s) -> get(data.get(index), nodes, index + keyOffset, s)));
		// The PUT statistics are printed only; the GETs tell the outcome of each key, stored and loaded.
		putStats.printStatistics(name + " PUT", new ArrayList<KVSResultField>(), 0);
		getStats.printStatistics(name, resultsList, 0);

		// Thresholds are percents of every counted PUT or GET, so indexes skipped after the time
		// limit count against them as timeouts.
		if(percent(putStats.COUNT_SUCCESS, putStats) < minPutSuccessPercent || percent(getStats.COUNT_SUCCESS, getStats) < minGetSuccessPercent) {
			System.err.println("[Error] " + name + ": fewer than " + minPutSuccessPercent + "% of the PUTs or " + minGetSuccessPercent + "% of the GETs succeeded.");
			return TestStatus.TEST_FAILED;
		}
		// Checked last, so a run that met the thresholds still fails when a node no longer
		// answers.
		if(TestsTwo.testIsAlive(nodes) != TestStatus.TEST_PASSED) {
			System.err.println("[Error] " + name + ": servers not alive after the test.");
			return TestStatus.TEST_FAILED;
		}
		return TestStatus.TEST_PASSED;
	}

	private static TestSimpleStats readBack(List<StoredDataItem> data, List<ServerNode> nodes, int clients, long maxTimeMS, int keyOffset) {
		return new TestSimpleStats(runClients(allIndexes(data), maxTimeMS, new TestSimpleStats[clients], TestSimpleStats::new, (index, s) -> {
			// storedAtServer is set by a successful put below; items without it are not requested.
			if(data.get(index).storedAtServer) {
				get(data.get(index), nodes, index + keyOffset, s);
			}
		}));
	}

	private static TestStatus verify(List<StoredDataItem> data, List<ServerNode> aliveNodes, List<ServerNode> deadNodes, int clients, long maxTimeMS,
			int keyOffset, String name, double maxTimeoutPercent, List<KVSResultField> resultsList, boolean checks, boolean valueCounts) {
		System.out.println("[ TEST " + name + " Verify (" + aliveNodes.size() + " alive nodes, " + deadNodes.size() + " suspended, " + clients + " clients) ]");
		// Each thread classifies its share of the items into its own statistics object, and the
		// array is passed on for printing and the checks.
		TestSequentialConsistencyStats stats = new TestSequentialConsistencyStats(runClients(allIndexes(data), maxTimeMS,
				new TestSequentialConsistencyStats[clients], TestSequentialConsistencyStats::new,
				(index, s) -> classify(data.get(index), aliveNodes, index + keyOffset, s, valueCounts)));
		// The expected loss printed is the dead nodes' share of all nodes, e.g. 2 of 8 gives 25.
		stats.printStatistics(name, resultsList, 100.0 * deadNodes.size() / (aliveNodes.size() + deadNodes.size()));

		// The timeout limit applies even without checks; it is all that
		// verifySeqConsistencyNoChecks judges.
		if(percent(stats.COUNT_TIMEOUT, stats) > maxTimeoutPercent) {
			System.err.println("[Error] " + name + ": more than " + maxTimeoutPercent + "% of the GETs timed out.");
			return TestStatus.TEST_FAILED;
		}
		// Non-compliant items, with a lost or changed update, and buggy ones, with more increments
		// seen than sent, both fail.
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
			// Items never stored are counted apart and add no increments.
			s.COUNT_NOT_STORED_ITEMS++;
			return;
		}
		// Up to three GETs while they time out, each one a full timeout sequence in RRClientAPI.
		KVSResponse response = retryOnTimeout(() -> KVSClientAPI.get(nodes, KVSClientAPI.intToByte(key)), ITEM_TRIES);
		if(response.status != KVSResponseStatus.SUCCESS) {
			countError(response, s);
			return;
		}
		// With valueCounts, tr is the counter in the returned value's first four bytes; otherwise
		// it is the version the server returned.
		int tr = valueCounts ? KVSClientAPI.byteToInt(response.value) : response.version;
		// The count of the item's current value: its counter with valueCounts, otherwise its
		// version.
		int latest = valueCounts ? KVSClientAPI.byteToInt(item.value) : item.version;
		int ts = item.successfulIncrements;
		int tt = item.timedOutIncrements;
		// E.g. tr 3 equals the item's latest count 3, yet the bytes differ from the value last
		// stored with that count.
		boolean changed = tr == latest && !Arrays.equals(response.value, item.value);	// not the value stored under this count
		if(changed) {
			s.COUNT_ERROR_INVALID_GET++;
		} else {
			s.COUNT_SUCCESS++;
			s.TOTAL_BYTES += response.value.length;
		}
		// Increments are summed for every answered item, changed ones included.
		s.SUCCESS_INCREMENTS += ts;
		s.TIMED_OUT_INCREMENTS += tt;
		s.RETRIEVED_INCREMENTS += tr;
		// Compliant means ts <= tr <= ts + tt: with ts 2 and tt 1, tr 2 or 3 passes, 1 is
		// non-compliant as a confirmed store was lost, and 4 is more than was ever sent.
		if(changed || tr < ts) {
			s.SEQ_CONSISTENCY_NON_COMPLIANT++;
		} else if(tr > ts + tt) {
			s.SEQ_CONSISTENCY_BUGGY_IMPLEMENTATION++;
		} else {
			s.SEQ_CONSISTENCY_COMPLIANT++;
		}
	}

	// PUTs one item; with increments, counts the PUT as a successful increment, or as a timed-out
	// (possibly applied) one when it is not confirmed.
	private static void put(StoredDataItem item, List<ServerNode> nodes, int key, TestSimpleStats s, boolean increments) {
		// The same value and version go out on every try; an error answer is not retried.
		KVSResponse response = retryOnTimeout(() -> KVSClientAPI.put(nodes, KVSClientAPI.intToByte(key), item.value, item.version), ITEM_TRIES);
		if(response.status == KVSResponseStatus.SUCCESS) {
			s.COUNT_SUCCESS++;
			s.TOTAL_BYTES += item.value.length;
			// Marks the item for later reads; nothing here clears the mark, so a later failed
			// store leaves it set.
			item.storedAtServer = true;
			if(increments) item.successfulIncrements++;
		} else {
			if(increments) item.timedOutIncrements++;
			countError(response, s);
		}
	}

	// GETs one item; it succeeds when the value and version are those stored.
	private static void get(StoredDataItem item, List<ServerNode> nodes, int key, TestSimpleStats s) {
		KVSResponse response = retryOnTimeout(() -> KVSClientAPI.get(nodes, KVSClientAPI.intToByte(key)), ITEM_TRIES);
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

	/** Sends the request, again while it times out, up to tries times. */
	private static KVSResponse retryOnTimeout(Supplier<KVSResponse> request, int tries) {
		KVSResponse response = request.get();
		// Counts the first call: 3 tries means at most three calls, and 0 or 1 still calls once.
		for(int i=1; i<tries && response.status == KVSResponseStatus.TIMEOUT; i++) {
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
		// The number of clients is the length of the array the caller allocated; with zero,
		// nothing runs and nothing is counted.
		final int clients = stats.length;
		Thread thread[] = new Thread[clients];
		final long startTime = System.currentTimeMillis();
		for(int i=0; i<clients; i++) {
			final int clientID = i;
			// Each thread writes only stats[clientID]; client c handles positions c, c + clients
			// and so on, so with 3 clients client 1 takes positions 1, 4, 7.
			stats[i] = newStats.get();
			thread[i] = new Thread() { public void run() {
				for(int k=clientID; k<indexes.length; k+=clients) {
					// Once the limit has passed, each remaining position of this client counts as
					// a timeout without a request, so the totals still cover every index; a
					// maxTimeMS of 0 or less means no limit.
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
		// Waits for every thread before returning the stats; an interrupt while joining is printed
		// and the next thread is joined.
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
		// The fields go to a fresh list, so the caller's results are left unchanged.
		stats.printStatistics(name, new ArrayList<KVSResultField>(), 0);
		// Failures are all outcomes other than success, timeouts included, so a failure limit
		// below the timeout limit is reached first.
		if(percent(stats.COUNT_TIMEOUT, stats) > timeoutMaxPercent || percent(stats.getTotalCount() - stats.COUNT_SUCCESS, stats) > maxFailurePercent) {
			System.err.println("[Error] " + name + ": more than " + timeoutMaxPercent + "% timed out or more than " + maxFailurePercent + "% failed.");
			return TestStatus.TEST_FAILED;
		}
		return TestStatus.TEST_PASSED;
	}

	private static double percent(long count, TestSimpleStats stats) {
		// An empty count gives 0 instead of dividing by zero; 45 of 60 gives 75.0.
		return stats.getTotalCount() == 0 ? 0 : count * 100.0 / stats.getTotalCount();
	}

	private static int[] allIndexes(List<StoredDataItem> data) {
		// 0 to size - 1, in order.
		return IntStream.range(0, data.size()).toArray();
	}

	private static byte[] randomValue(int minSize, int maxSize) {
		ThreadLocalRandom rand = ThreadLocalRandom.current();
		// Both bounds are inclusive, so min 10 and max 10 always give 10 bytes.
		byte[] value = new byte[getRandomInteger(minSize, maxSize, rand)];
		rand.nextBytes(value);
		return value;
	}
}
