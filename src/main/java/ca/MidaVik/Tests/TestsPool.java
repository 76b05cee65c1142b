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
import ca.MidaVik.Utilities.PoPUtils;
import ca.MidaVik.Utilities.ServerNode;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tests of single nodes, whole clusters, performance and the deployment checks done through PoP.
 */
public class TestsPool extends TestsPoolStore {
	private static Random RAND = new Random();			// Shared random source
	private static int MAX_REPEAT = 10;					// Tries per request that may time out

	private static final String LOCAL_HOST = "127.0.0.1";	// The local deployment tested in submit mode
	private static final int LOCAL_PORT = 43100;
	private static final int LOCAL_CAPACITY_VALUE_BYTES = 10000;
	private static final long LOCAL_CAPACITY_TEST_TIME_MS = 540_000;	// 9 minutes
	private static final double INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT = 90.0;
	/** Share of the nodes whose PID testPIDPoPThresholdAll must find. */
	private static final double PID_THRESHOLD_PERCENT = 50.0;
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

		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}

		for(int i=0; i<MAX_REPEAT; i++) {
			byte[] key = new byte[32];
			byte[] value1 = new byte[valueLength];
			byte[] value2 = new byte[valueLength];
			RAND.nextBytes(key);
			RAND.nextBytes(value1);
			RAND.nextBytes(value2);
			int version1 = RAND.nextInt();
			int version2 = version1 + 1;

			KVSResponse response = KVSClientAPI.put(serverNodes, key, value1, version1);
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
			if(Arrays.equals(response.value, value2) && response.version == version2) {
				return TestStatus.TEST_PASSED;
			}
			System.err.println("Logic error GET value/version != second PUT value/version.");
			System.err.println("Put version: " + version2 + ", Get version: " + response.version);
			return TestStatus.TEST_FAILED;
		}
		return TestStatus.TEST_UNDECIDED;
	}

	/**
	 * A PUT with a key of keyLength bytes must be refused with the invalid key error.
	 */
	public static TestStatus testInvalidKey(ArrayList<ServerNode> serverNodes, int keyLength) {
		System.out.println("[ TEST Invalid Key. Key Length = " + keyLength + " Bytes ]");
		return testPutRefused(serverNodes, new byte[keyLength], new byte[32], KVSErrorCode.ERROR_INVALID_KEY);
	}

	/**
	 * A PUT with a value of valueLength bytes must be refused with the invalid value error.
	 */
	public static TestStatus testInvalidValue(ArrayList<ServerNode> serverNodes, int valueLength) {
		System.out.println("[ TEST Invalid Value. Value Length = " + valueLength + " Bytes ]");
		return testPutRefused(serverNodes, new byte[32], new byte[valueLength], KVSErrorCode.ERROR_INVALID_VALUE);
	}

	/**
	 * At-most-once on a REM of a missing key: REM -> PUT -> the same REM again (same message ID).
	 * The repeated REM must get the cached no key reply and leave the key stored.
	 */
	public static TestStatus testAtMostOncePolicyEmptyREMs(ArrayList<ServerNode> serverNodes) {
		System.out.println("[ TEST At-Most-Once Client Policy Empty REMs (REM -> PUT -> REM -> GET) ]");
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
		TestStatus status = requestAll(serverNodes, "WIPEOUT", KVSClientAPI::wipeout, (node, response) -> true);
		if(wait) {
			pause(TestsConfig.getInterTestsPausePeriod());
		}
		return status;
	}

	/**
	 * Asks every node for its PID and keeps it in the node.
	 */
	public static TestStatus testGetPIDAll(List<ServerNode> serverNodes) {
		System.out.println("[Info] Retrieving the process IDs of all nodes");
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
		return testDistributedPerformanceTimed(List.of(node), clients, testStats, maxTimeMS);
	}

	/**
	 * Concurrent store/load of count values of valueSize bytes by clients clients (stage "0" of
	 * testNewConcurrentStoreLoad, which adds its fields to resultsList).
	 */
	public static TestStatus testInsertCapacity(List<ServerNode> serverNodes, int valueSize, int count, long maxTimeMS, List<KVSResultField> resultsList, int clients) {
		System.out.println("[ TEST Concurrent Store/Load (" + count + " values of " + valueSize + " bytes, " + clients + " clients) ]");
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
			TestStatus status = testSinglePerformanceTimed(node, clients, testStats, maxTimeMS / serverNodes.size());
			testStats.printAggregateSummaryStats(null, "Scan " + node);
			if(status == TestStatus.TEST_PASSED) {
				passed++;
			} else {
				System.err.println("[Error] Front end " + node + ": " + status);
			}
		}
		resultsList.add(new KVSResultField("Scan Distributed Deployment Front-Ends Passed", (double) passed));
		return passed == serverNodes.size() ? TestStatus.TEST_PASSED : TestStatus.TEST_FAILED;
	}

	/**
	 * Each host of the nodes must be reachable through PoP.
	 */
	public static TestStatus testSSH(List<ServerNode> serverNodes, String secret) {
		TestStatus status = TestStatus.TEST_PASSED;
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
		return countPIDsPoP(serverNodes, secret) == serverNodes.size() ? TestStatus.TEST_PASSED : TestStatus.TEST_FAILED;
	}

	/**
	 * As testPIDPoPAll, but passes when the PIDs of at least PID_THRESHOLD_PERCENT of the nodes
	 * were found.
	 */
	public static TestStatus testPIDPoPThresholdAll(List<ServerNode> serverNodes, String secret) {
		int found = countPIDsPoP(serverNodes, secret);
		System.out.println("[Info] Found the PIDs of " + found + " of " + serverNodes.size() + " nodes");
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
			PoPReply reply = assignmentID == 7
					? PoPUtils.getMemoryInfoAssignment7(node.getHostName(), node.getPid(), memoryLimit, secret)
					: PoPUtils.getMemoryInfo(node.getHostName(), node.getPid(), memoryLimit, secret);
			String[] fields = reply.output.split("@@");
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
		return compareInstanceAndNetem(node, secret, instanceTypeStart + "*" + instanceTypeEnd,
				t -> t.startsWith(instanceTypeStart) && t.endsWith(instanceTypeEnd), imageType, netemConfig);
	}

	/**
	 * Tests the KVS deployed at 127.0.0.1:43100: it must be alive and, in the capacity test of
	 * TestsTwo (PUTs up to 70/64 of the limit), refuse PUTs before storing more than memoryLimit
	 * bytes. A pass adds the capacity field of that test to resultsList.
	 */
	public static TestStatus testLocalDeployment(long memoryLimit, List<KVSResultField> resultsList) {
		System.out.println("[Info] Testing the local deployment of your KVS on " + LOCAL_HOST + ":" + LOCAL_PORT);
		ArrayList<ServerNode> localNodes = new ArrayList<ServerNode>(List.of(new ServerNode(LOCAL_HOST, LOCAL_PORT)));
		if(TestsNewThree.testIfServerAlive(localNodes) != TestStatus.TEST_PASSED) {
			System.err.println("[Error] The local deployment on " + LOCAL_HOST + ":" + LOCAL_PORT + " is not working.");
			return TestStatus.TEST_FAILED;
		}
		TestStatus status = TestsTwo.testSingleClientCapacity(localNodes, LOCAL_CAPACITY_VALUE_BYTES,
				memoryLimit * 70 / 64 / LOCAL_CAPACITY_VALUE_BYTES, LOCAL_CAPACITY_TEST_TIME_MS, memoryLimit, resultsList);
		if(status == TestStatus.FAIL_IMMEDIATELY) {
			System.err.println("[Error] The local deployment stored more than " + memoryLimit + " bytes.");
		}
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
			KVSResponse response = request.apply(List.of(node));
			for(int i=1; i<MAX_REPEAT && response.status == KVSResponseStatus.TIMEOUT; i++) {
				response = request.apply(List.of(node));
			}
			if(response.status != KVSResponseStatus.SUCCESS) {
				System.err.println("[Error] " + command + " failed on " + node + ": " + response.status + " " + response.errorCode);
				status = TestStatus.TEST_FAILED;
			} else if(!check.test(node, response)) {
				status = TestStatus.TEST_FAILED;
			}
		}
		return status;
	}

	/** A PUT of key and value (random bytes) must get the expected error. Only timeouts retry. */
	private static TestStatus testPutRefused(ArrayList<ServerNode> serverNodes, byte[] key, byte[] value, KVSErrorCode expected) {
		for(int i=0; i<MAX_REPEAT; i++) {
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
			KeyValueRequest.KVRequest.Builder request = KeyValueRequest.KVRequest.newBuilder().setCommand(command).setKey(ByteString.copyFrom(key));
			if(command == KVSClientAPI.PUT) {
				request.setValue(ByteString.copyFrom(firstValue));
			}
			byte[] payload = request.build().toByteArray();

			RRClientAPI rrClient = new RRClientAPI(randomServer.getHostName(), randomServer.getPortNumber());
			KeyValueResponse.KVResponse repeated;
			try {
				KeyValueResponse.KVResponse first = sendAndParse(rrClient, payload, null);
				byte[] msgID = rrClient.getRequestMessageID();
				if(first == null || first.getErrCode() != firstErrCode) {
					System.err.println("First request did not return error code " + firstErrCode + "!");
					continue;
				}
				if(KVSClientAPI.put(randomServerList, key, value).status != KVSResponseStatus.SUCCESS) {
					System.err.println("PUT was not successful!");
					continue;
				}
				repeated = sendAndParse(rrClient, payload, msgID);
			} finally {
				rrClient.close();
			}
			if(repeated == null) {
				System.err.println("Repeated request timeout!");
				continue;
			}
			if(repeated.getErrCode() != firstErrCode) {
				System.err.println("The repeated request was executed again (error code " + repeated.getErrCode() + ")!");
				return TestStatus.TEST_FAILED;
			}

			KVSResponse response = KVSClientAPI.get(randomServerList, key);
			if(response.status == KVSResponseStatus.SUCCESS && Arrays.equals(response.value, value)) {
				return TestStatus.TEST_PASSED;
			}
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
			PoPReply reply = PoPClientAPI.execNewCommand(node.getHostName(), secret, "ss -H -ulpn 'sport = :" + node.getPortNumber() + "'");
			Matcher m = PID_PATTERN.matcher(reply.output);
			if(reply.success && m.find()) {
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
		String[] fields = reply.output.split("@@", -1);
		if(!reply.success || fields.length < 5) {
			System.err.println("[Error] Unable to read the deployment of " + node.getHostName() + ": " + reply);
			return TestStatus.TEST_FAILED;
		}
		for(int i=0; i<fields.length; i++) {
			fields[i] = fields[i].trim();
		}
		System.out.println("[Info] Instance type: " + fields[0] + "; OS: " + fields[1] + "; tc: " + fields[2] + " | " + fields[3] + "; " + fields[4]);
		TestStatus status = TestStatus.TEST_PASSED;
		if(!instanceTypeOk.test(fields[0])) {
			System.err.println("[Error] The server instance type is " + fields[0] + ", expected " + instanceType);
			status = TestStatus.TEST_FAILED;
		}
		if(!fields[1].contains(imageType)) {
			System.err.println("[Error] The server OS is " + fields[1] + ", expected " + imageType);
			status = TestStatus.TEST_FAILED;
		}
		if(!fields[2].contains(netemConfig) && !fields[3].contains(netemConfig)) {
			System.err.println("[Error] The server network is not set to " + netemConfig);
			status = TestStatus.TEST_FAILED;
		}
		return status;
	}
}
