package ca.MidaVik.Tests;

import ca.MidaVik.KeyValue.KVSClientAPI;
import ca.MidaVik.KeyValue.KVSErrorCode;
import ca.MidaVik.KeyValue.KVSResponse;
import ca.MidaVik.KeyValue.KVSResponseStatus;
import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.ProtocolBuffers.KeyValueRequest;
import ca.MidaVik.ProtocolBuffers.KeyValueResponse;
import ca.MidaVik.RequestReply.RRClientAPI;
import ca.MidaVik.Statistics.KVSTestStats;
import ca.MidaVik.Utilities.ServerNode;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Implements EVALUATION Test Cases
 * 
 */
public class TestsNewThree extends Tests {
	/*
	 * Private Data Members
	 */
	private static final long SLEEP_DURATION = 5000;	// Default Sleep Time (ms) during tests
	/**
	 * Shared by all client threads. java.util.Random is thread-safe, so concurrent nextInt calls
	 * are allowed.
	 */
	private static Random RAND = new Random();			// Shared random source
	/**
	 * Used both as the retry count for single-request tests and as the WIPEOUT cap per client in
	 * the load tests.
	 */
	private static int MAX_REPEAT = 10;					// Max number of times to repeat some functions
	
	/**
	 * Liveness probe with random int key and value. It passes on the first matching PUT/GET round
	 * trip and fails at once on a wrong value or a PUT error other than a timeout. It returns
	 * TEST_UNDECIDED if all MAX_REPEAT tries time out or their GET does not succeed.
	 */
	public static TestStatus testIfServerAlive(ArrayList<ServerNode> serverNodes) {
		System.out.println("[Test] Checking if server is up ...");

		for(int i=0; i<MAX_REPEAT; i++) {
			int key = RAND.nextInt();
			int value = RAND.nextInt();
	
			KVSResponse putResponse = KVSClientAPI.put(serverNodes, key, value); 
			
			if(putResponse.status == KVSResponseStatus.SUCCESS) {
				KVSResponse response = KVSClientAPI.get(serverNodes, key);
				if(response.status == KVSResponseStatus.SUCCESS) {
					// Only a SUCCESS GET is compared. Any other GET status falls through to the
					// next try.
					if(KVSClientAPI.byteToInt(response.value) == value)
						return TestStatus.TEST_PASSED;
					else {
						System.err.println("Logic error GET Value != PUT Value.");
						System.err.println("Put:" + value + ", Get:" + KVSClientAPI.byteToInt(response.value));
						return TestStatus.TEST_FAILED;
					}
				}
			}
			else if(putResponse.status == KVSResponseStatus.TIMEOUT){
				System.err.println("Unable to PUT value. Request Timeout.");
			}
			else {		// Server failed
				System.err.println("Unable to PUT value. Error.");
				System.err.println("Status: " + putResponse.status);
				System.err.println("Error Code: " + putResponse.errorCode);
				return TestStatus.TEST_FAILED;
			}
		}
		return TestStatus.TEST_UNDECIDED;
	}
	
	/**
	 * Tests correct logic for a simple basic GET scenario
	 * 
	 * @param serverNodes KVS server nodes
	 * @param valueLength value length in bytes
	 * @return TestStatus
	 */
	public static TestStatus testPutGet(ArrayList<ServerNode> serverNodes, int valueLength) {
		System.out.println("[ TEST Basic PUT/GET (PUT -> GET). Value Length = " + valueLength + " Bytes ]");
		
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}	

		// A key PUT once after a WIPEOUT is expected to report version 0.
		int DEFAULT_VERSION = 0;
		// Retries with a new key only when the PUT or GET does not succeed. A wrong value or
		// version fails at once.
		for(int i=0; i<MAX_REPEAT; i++) {
			byte[] key = new byte[32];
			byte[] value = new byte[valueLength];
			RAND.nextBytes(key);
			RAND.nextBytes(value);

			KVSResponse response; 
			if(KVSClientAPI.put(serverNodes, key, value).status == KVSResponseStatus.SUCCESS) {
				response = KVSClientAPI.get(serverNodes, key);
				if(response.status == KVSResponseStatus.SUCCESS) {
					if(Arrays.equals(response.value, value) && response.version == DEFAULT_VERSION)
						return TestStatus.TEST_PASSED;
					else {
						System.err.println("Logic error GET Value != PUT Value.");
						System.err.println("Put: value-version) " + value +"-" + DEFAULT_VERSION + ", Get: value-version" + response.value + "-" + response.version);
						return TestStatus.TEST_FAILED;
					}
				}
			}
		}
		return TestStatus.TEST_UNDECIDED;
	}
	
	/**
	 * Tests At Most Once policy: a REM resent with the same message ID
	 * must get the same (successful) response instead of being executed again.
	 * 
	 * @param serverNodes KVS server nodes
	 * @return TestStatus
	 */
	public static TestStatus testAtMostOncePolicy(ArrayList<ServerNode> serverNodes) {
		final int VALUE_LENGTH = 32;
		
		System.out.println("[ TEST At-Most-Once Client Policy (PUT -> REM -> REM). Value length =  " + VALUE_LENGTH + " Bytes ]");
		
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}	
		
		for(int i=0; i<MAX_REPEAT; i++) {
			byte[] key = new byte[32];
			byte[] value = new byte[VALUE_LENGTH];
			RAND.nextBytes(key);
			RAND.nextBytes(value);
			
			// One node is used for the PUT and both REMs so the resent REM reaches the node that
			// answered the first one. The filler PUTs in the advanced test go there too.
			ServerNode randomServer = serverNodes.get(getRandomInteger(0, serverNodes.size()-1, RAND));
			ArrayList<ServerNode> randomServerList = new ArrayList<ServerNode>();
			randomServerList.add(randomServer);
			
			KVSResponseStatus putStatus = KVSClientAPI.put(randomServerList, key, value).status;
			
			if(putStatus == KVSResponseStatus.TIMEOUT)
			{
				System.err.println("PUT timeout!");
				continue;
			}
			
			if(putStatus != KVSResponseStatus.SUCCESS)
			{
				System.err.println("PUT was not successful!");
				continue;
			}
			
			// Command 3 = REM
			byte[] kvRequestPaylodRem = KeyValueRequest.KVRequest
					.newBuilder()
					.setCommand(3)
					.setKey(ByteString.copyFrom(key))
					.build()
					.toByteArray();
			
			RRClientAPI rrClient = new RRClientAPI(randomServer.getHostName(), randomServer.getPortNumber());
			
			byte[] recvRem1 = rrClient.sendAndReceive(kvRequestPaylodRem);
			// Read right after the first send, so the resend below carries the same message ID
			// rather than a new one.
			byte[] msgIDRem = rrClient.getRequestMessageID();
			
			if(rrClient.isTimeout()) {
				System.err.println("First REM timeout!");
				rrClient.close();
				continue;
			}
			
			// First check if the first remove was successful or not!
			try {
				int errCode = KeyValueResponse.KVResponse
							  .parseFrom(recvRem1)
							  .getErrCode();
				
				// The first REM must succeed. If the key was already missing, a not-found reply to
				// the second REM would prove nothing.
				if(errCode != 0) {
					System.err.println("First REM was not successful!");
					rrClient.close();
					continue;
				}
			}
			catch(InvalidProtocolBufferException ex)
			{
				System.err.println("Unable to parse response for first REM!");
				rrClient.close();
				continue;
			}
			
			// Second REM with the same message ID
			byte[] recvRem2 = rrClient.sendAndReceive(kvRequestPaylodRem, msgIDRem);
			rrClient.close();
			
			if(rrClient.isTimeout()) {
				System.err.println("Second REM timeout!");
				continue;
			}
			
			// Second REM should receive the cached success response, not a key not found (1) error
			try {
				int errCode = KeyValueResponse.KVResponse
						  .parseFrom(recvRem2)
						  .getErrCode();
				
				// Only 0 and 1 decide the test. Any other code moves on to a fresh attempt with a
				// new key.
				if(errCode == 0) {
					return TestStatus.TEST_PASSED;
				}
				else if(errCode == 1) {
					System.err.println("Server responded with no key error for the second REM request!");
					return TestStatus.TEST_FAILED;	
				}
				else {
					System.err.println("Unexpected error code for the second REM request!");
					continue;
				}
			}
			catch(InvalidProtocolBufferException ex)
			{
				System.err.println("Unable to parse response for the second REM!");
				continue;
			}
		}
		return TestStatus.TEST_UNDECIDED;
	}
	
	
	/**
	 * Tests At Most Once policy (advanced case):
	 * after the first REM, random PUTs are sent for most of the minimum cache
	 * duration, then the REM is resent with the same message ID.
	 * 
	 * Pauses 10 seconds before each attempt.
	 * 
	 * @param serverNodes KVS server nodes
	 * @return TestStatus
	 */
	public static TestStatus testAtMostOncePolicyAdvanced(ArrayList<ServerNode> serverNodes) {
		final int KEY_LENGTH = 32;
		final int VALUE_LENGTH = 32;
		
		System.out.println("[ TEST At-Most-Once Client Policy (PUT -> REM -> many PUT -> REM). Value length =  " + VALUE_LENGTH + " Bytes ]");
		
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}	
		
		for(int i=0; i<MAX_REPEAT; i++) {
			// Runs before every attempt, including the first, so reply-cache entries from earlier
			// requests can expire before a new window starts.
			System.out.println("Pausing for 10 seconds to wait for the cache to be cleared!"); TestsPool.pause(10);
			
			byte[] key = new byte[KEY_LENGTH];
			byte[] value = new byte[VALUE_LENGTH];
			RAND.nextBytes(key);
			RAND.nextBytes(value);
			
			ServerNode randomServer = serverNodes.get(getRandomInteger(0, serverNodes.size()-1, RAND));
			ArrayList<ServerNode> randomServerList = new ArrayList<ServerNode>();
			randomServerList.add(randomServer);
			
			
			// Taken before the PUT so the final check covers the full PUT -> REM -> PUTs -> REM
			// span.
			Instant start = Instant.now();
			
			KVSResponseStatus putStatus = KVSClientAPI.put(randomServerList, key, value).status;
			
			if(putStatus == KVSResponseStatus.TIMEOUT)
			{
				System.err.println("PUT timeout!");
				continue;
			}
			
			if(putStatus != KVSResponseStatus.SUCCESS)
			{
				System.err.println("PUT was not successful!");
				continue;
			}
			// After this point at least one PUT was successful
			
			// Command 3 = REM
			byte[] kvRequestPaylodRem = KeyValueRequest.KVRequest
					.newBuilder()
					.setCommand(3)
					.setKey(ByteString.copyFrom(key))
					.build()
					.toByteArray();
			
			RRClientAPI rrClient = new RRClientAPI(randomServer.getHostName(), randomServer.getPortNumber());
			
			byte[] recvRem1 = rrClient.sendAndReceive(kvRequestPaylodRem);
			byte[] msgIDRem = rrClient.getRequestMessageID();
			
			if(rrClient.isTimeout()) {
				System.err.println("First REM timeout!");
				rrClient.close();
				continue;
			}
			
			// First check if the first remove was successful or not!
			try {
				int errCode = KeyValueResponse.KVResponse
							  .parseFrom(recvRem1)
							  .getErrCode();
				
				if(errCode != 0) {
					System.err.println("First REM was not successful!");
					rrClient.close();
					continue;
				}
			}
			catch(InvalidProtocolBufferException ex)
			{
				System.err.println("Unable to parse response for first REM!");
				rrClient.close();
				continue;
			}
			
			// The filler window is timed from the first REM reply, but the bound at the end is
			// checked against start, which is taken before the PUT.
			Instant startTime = Instant.now();
			
			// Keep sending random requests until 80% of the cache duration has passed
			while(true)
			{
				Instant currentTime = Instant.now();
				long timeElapsed = Duration.between(startTime, currentTime).toMillis();

				// Check if a 80% of the cache duration has passed already!
				if(timeElapsed > TestsConfig.getMinCacheDuration() * 1000L * 0.8) {
					break;
				}
				
				// Send more requests
				// So that the old ID's get removed
				byte[] randomKey = new byte[KEY_LENGTH];
				byte[] randomValue = new byte[VALUE_LENGTH];
				RAND.nextBytes(randomKey);
				RAND.nextBytes(randomValue);
				
				// Filler PUT failures and timeouts are ignored. Only elapsed time ends this loop.
				KVSResponseStatus fillerPutStatus = KVSClientAPI.put(randomServerList, randomKey, randomValue).status;
				if(fillerPutStatus == KVSResponseStatus.TIMEOUT)
				{
					System.err.println("PUT timeout!");
					continue;
				}
				
				if(fillerPutStatus != KVSResponseStatus.SUCCESS)
				{
					System.err.println("PUT was not successful!");
					continue;
				}
			}
			
			// Final check to see that the random key PUTs were actually within the minimum cache duration!
			Instant end = Instant.now();
			long timeElapsed = Duration.between(start, end).toMillis();
			
			// The whole window, from before the PUT to the second REM, must fit inside the minimum
			// cache duration. Otherwise a key-not-found reply could come from normal expiry, so
			// the attempt is discarded rather than failed.
			if(timeElapsed > TestsConfig.getMinCacheDuration() * 1000L) {
				System.err.println("Random PUTs were not sent within " + TestsConfig.getMinCacheDuration() + "s.");
				rrClient.close();
				continue;
			}
			
			// Send second REM
			byte[] recvRem2 = rrClient.sendAndReceive(kvRequestPaylodRem, msgIDRem);
			rrClient.close();
			
			if(rrClient.isTimeout()) {
				System.err.println("Second REM timeout!");
				continue;
			}
			
			// Second REM should receive the cached success response, not a key not found (1) error
			try {
				int errCode = KeyValueResponse.KVResponse
						  .parseFrom(recvRem2)
						  .getErrCode();
				
				if(errCode == 0) {
					return TestStatus.TEST_PASSED;
				}
				else if(errCode == 1) {
					System.err.println("Server responded with no key error for the second REM request!");
					return TestStatus.TEST_FAILED;	
				}
				else {
					System.err.println("Unexpected error code for the second REM request!");
					continue;
				}
			}
			catch(InvalidProtocolBufferException ex)
			{
				System.err.println("Unable to parse response for the second REM!");
				continue;
			}
		}
		return TestStatus.TEST_UNDECIDED;
	}
	
	
	/**
	 * Timed variant of testMultiClientPerformance. Each client loops PUT -> GET on its own key
	 * until maxTimeMS passes, and the result depends only on logic errors and the liveness probe
	 * afterwards.
	 */
	public static TestStatus testMultiClientPerformanceTimed(ArrayList<ServerNode> serverNodes, int clients, KVSTestStats testStats, long maxTimeMS) { 
		System.out.println("[ TEST Multi Client Performance ("+ clients + " clients, " + (maxTimeMS / 1000.0) + " seconds): PUT -> GET (closed loop) ]");
	
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}
		
		// Each client thread writes only its own slot. The main thread reads the flags after
		// join(), which makes those writes visible.
		Boolean clientCorrectLogic[] = new Boolean[clients];
		// Each list is touched only by its own client thread until join(), so a plain ArrayList is
		// enough.
		ArrayList<KVSResponse>[] clientResponses = new ArrayList[clients];
		
		for(int i=0; i<clients; i++) {
			clientResponses[i] = new ArrayList<KVSResponse>();
			clientCorrectLogic[i] = true; 
		}
		
		Thread thread[] = new Thread[clients];
		for(int i=0; i<clients; i++) {
			final int clientID = i;
			thread[i] = new Thread() { public void run() {
				final long startTime = System.currentTimeMillis();
				int wipeoutAttempts = 0;
				// No loop bound. With maxTimeMS of 0 or less, a client stops only on a logic error
				// or after passing the WIPEOUT cap.
				for(int i=1; ; i++) {
					// Each client uses its own ID as key, so clients never overwrite each other's
					// value. A WIPEOUT sent by one client can still erase the others' keys.
					int key = clientID;
					int value = Math.abs(RAND.nextInt());
					
					KVSResponse serverResponse[] = new KVSResponse[2];
					serverResponse[0] = KVSClientAPI.put(serverNodes, key, value);
					serverResponse[1] = KVSClientAPI.get(serverNodes, key);
					
					clientResponses[clientID].add(serverResponse[0]);
					clientResponses[clientID].add(serverResponse[1]);
					
					// Only a mismatch between two SUCCESS replies counts as a logic error. A GET
					// that fails after another client's WIPEOUT is not counted.
					if(serverResponse[0].status == KVSResponseStatus.SUCCESS &&
					   serverResponse[1].status == KVSResponseStatus.SUCCESS &&
					   KVSClientAPI.byteToInt(serverResponse[1].value) != value) {
						System.err.println("Logic error after " + i + " closed loops. GET Value != PUT Value.");
						System.err.println("Put:" + value + ", Get:" + KVSClientAPI.byteToInt(serverResponse[1].value));
						clientCorrectLogic[clientID] = false;
						break;
					}
					// Checked on every PUT whatever its status. After a WIPEOUT the client keeps
					// looping until the cap below is passed.
					if(serverResponse[0].errorCode == KVSErrorCode.ERROR_OUT_OF_SPACE ||
					   serverResponse[0].errorCode == KVSErrorCode.ERROR_INTERNAL_FAILURE ||
					   serverResponse[0].errorCode == KVSErrorCode.ERROR_OVERLOAD) {
						System.out.println("Server reported error code " + serverResponse[0].errorCode + " after " + i + " closed loops! Sending WIPEOUT");
						System.out.println("WIPEOUT: " + KVSClientAPI.wipeout(serverNodes).status);
						wipeoutAttempts++;
						// With MAX_REPEAT at 10, the 11th capacity error from this client marks it
						// as failed.
						if(wipeoutAttempts > MAX_REPEAT) {
							System.err.println("Logic error after " + i + " closed loops. WIPEOUT attempts exceeded.");
							clientCorrectLogic[clientID] = false;
							break;
						}
					}
					
					// Check if we have exceeded max test time limit
					if(maxTimeMS > 0 && (System.currentTimeMillis() - startTime) > maxTimeMS) {
						System.out.println("Test time limit reached: " + (maxTimeMS / 1000.0) + "s.");
						System.out.println("Test completed after " + i + " closed loops.");
						break;
					}
				}
			  }
			};
		}
		
		// Start Clients
		final long startTime = System.currentTimeMillis();
		for(int i=0; i < clients; i++) {
			thread[i].start();
		}
	
		// Wait for them to join
		for (Thread t : thread) {
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Covers only the client phase. The sleep, cleanup WIPEOUT and liveness probe below are
		// not included.
		final long elapsedTime = System.currentTimeMillis() - startTime;
		
		// Test Aborted!
		for(int c=0; c<clients; c++) {
			if(!clientCorrectLogic[c]) {
				TestStatus testStatus = TestStatus.TEST_FAILED;
				
				System.err.println("Test Failed. Logic Error.");
				
				System.err.println("Test Aborted!");
				
				testStats.setTestStatus(testStatus);
				testStats.setTestDuration(elapsedTime);
				for(int i=0; i<clients; i++) {
					testStats.addResponses(i, clientResponses[i]);
				}
				
				return TestStatus.TEST_FAILED;
			}
		}
		
		// Sleep a bit
		try {
			// Waits SLEEP_DURATION (5000 ms) before the cleanup WIPEOUT and liveness probe.
			Thread.sleep(SLEEP_DURATION);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Wipeout after test
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS)
			System.err.println("Unable to wipeout KVS after test.");
	
		TestStatus testStatus;
		// Check if server is alive
		switch(testIfServerAlive(serverNodes)) {
			case TEST_PASSED:
				System.out.println("Test Passed. Server is ok.");
				testStatus = TestStatus.TEST_PASSED;
				break;
			case TEST_FAILED:
				System.err.println("Test Failed. Server not responding correctly after test!");
				testStatus = TestStatus.TEST_FAILED;
				break;
			case TEST_UNDECIDED:
				System.err.println("Test Failed. Server is down.");
				testStatus = TestStatus.TEST_FAILED;
				break;
			default:
				testStatus = TestStatus.TEST_UNDECIDED;
		}
	
		testStats.setTestStatus(testStatus);
		testStats.setTestDuration(elapsedTime);
		for(int i=0; i<clients; i++) {
			testStats.addResponses(i, clientResponses[i]);
		}
		
		return testStatus;
	}
	
	
	
	/**
	 * Tests concurrent Client performance
	 * Closed loops: starts one thread per client, performing subsequent puts and gets.
	 * Returns TEST_PASSED if all gets correctly return the corresponding put values and the server is alive afterwards.
	 * Returns TEST_FAILED on a logic error or if the server is not responding correctly after the test.
	 * Returns TEST_UNDECIDED if the initial wipeout fails or the time limit is exceeded.
	 * 
	 * @param serverNodes KVS server nodes
	 * @return TestStatus
	 */
	public static TestStatus testMultiClientPerformance(ArrayList<ServerNode> serverNodes, int clients, int clientLoops, KVSTestStats testStats, long maxTimeMS) {
		System.out.println("[ TEST Multi Client Performance ("+ clients + " clients, " + clientLoops + " closed loops per client): PUT -> GET (closed loop) ]");
	
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}
		
		Boolean clientCorrectLogic[] = new Boolean[clients];
		Boolean clientExceedTestTime[] = new Boolean[clients];
		ArrayList<KVSResponse>[] clientResponses = new ArrayList[clients];
		
		for(int i=0; i<clients; i++) {
			clientResponses[i] = new ArrayList<KVSResponse>();
			clientCorrectLogic[i] = true; 
			clientExceedTestTime[i] = false; 
		}
		
		Thread thread[] = new Thread[clients];
		for(int i=0; i<clients; i++) {
			final int clientID = i;
			thread[i] = new Thread() { public void run() {
				final long startTime = System.currentTimeMillis();
				int wipeoutAttempts = 0;
				// Each client runs at most clientLoops PUT/GET pairs. Exceeding maxTimeMS first is
				// treated as an abort.
				for(int i=1; i<=clientLoops; i++) {
					int key = clientID;
					
					int value = Math.abs(RAND.nextInt());
					
					KVSResponse serverResponse[] = new KVSResponse[2];
					serverResponse[0] = KVSClientAPI.put(serverNodes, key, value);
					serverResponse[1] = KVSClientAPI.get(serverNodes, key);
					
					clientResponses[clientID].add(serverResponse[0]);
					clientResponses[clientID].add(serverResponse[1]);
					
					
					// Both PUT and GET are successful, but the values do not match
					if(serverResponse[0].status == KVSResponseStatus.SUCCESS &&
					   serverResponse[1].status == KVSResponseStatus.SUCCESS &&
					   KVSClientAPI.byteToInt(serverResponse[1].value) != value) {
						System.err.println("Logic error after " + i + " closed loops. GET Value != PUT Value.");
						System.err.println("Put:" + value + ", Get:" + KVSClientAPI.byteToInt(serverResponse[1].value));
						clientCorrectLogic[clientID] = false;
						break;
					}
					
					// PUT result was not successful
					if(serverResponse[0].errorCode == KVSErrorCode.ERROR_OUT_OF_SPACE ||
					   serverResponse[0].errorCode == KVSErrorCode.ERROR_INTERNAL_FAILURE ||
					   serverResponse[0].errorCode == KVSErrorCode.ERROR_OVERLOAD) {
						System.out.println("Server reported error code " + serverResponse[0].errorCode + " after " + i + " closed loops! Sending WIPEOUT");
						System.out.println("WIPEOUT: " + KVSClientAPI.wipeout(serverNodes).status);
						wipeoutAttempts++;
						if(wipeoutAttempts > MAX_REPEAT) {
							System.err.println("Logic error after " + i + " closed loops. WIPEOUT attempts exceeded.");
							clientCorrectLogic[clientID] = false;
							break;
						}
					}
					
					// Check if we have exceeded max test time limit
					if(maxTimeMS > 0 && (System.currentTimeMillis() - startTime) > maxTimeMS) {
						System.err.println("Test is taking too long! Exceeded specified limit: " + (maxTimeMS / 1000.0) + "s");
						System.err.println("Aborting after " + i + " closed loops.");
						clientExceedTestTime[clientID] = true;
						break;
					}
				}
			  }
			};
		}
		
		// Start Clients
		final long startTime = System.currentTimeMillis();
		for(int i=0; i < clients; i++) {
			thread[i].start();
		}
	
		// Wait for them to join
		for (Thread t : thread) {
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		final long elapsedTime = System.currentTimeMillis() - startTime;
		
		// Test Aborted!
		for(int c=0; c<clients; c++) {
			if(!clientCorrectLogic[c]) {
				TestStatus testStatus = TestStatus.TEST_FAILED;
				
				System.err.println("Test Failed. Logic Error.");
				
				System.err.println("Test Aborted!");
				
				testStats.setTestStatus(testStatus);
				testStats.setTestDuration(elapsedTime);
				for(int i=0; i<clients; i++) {
					testStats.addResponses(i, clientResponses[i]);
				}
				
				return TestStatus.TEST_FAILED;
			}
			
			if(clientExceedTestTime[c]) {
				TestStatus testStatus = TestStatus.TEST_UNDECIDED;
				System.err.println("Test is taking too long! Exceeded specified limit: " + (maxTimeMS / 1000.0) + "s");
				System.err.println("Test Aborted!");
				
				testStats.setTestStatus(testStatus);
				testStats.setTestDuration(elapsedTime);
				for(int i=0; i<clients; i++) {
					testStats.addResponses(i, clientResponses[i]);
				}
				
				// A timeout returns TEST_UNDECIDED, not a failure.
				return TestStatus.TEST_UNDECIDED;
			}
		}
		
		// Sleep a bit
		try {
			Thread.sleep(SLEEP_DURATION);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Wipeout after test
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS)
			System.err.println("Unable to wipeout KVS after test.");
	
		TestStatus testStatus;
		// Check if server is alive
		switch(testIfServerAlive(serverNodes)) {
			case TEST_PASSED:
				System.out.println("Test Passed. Server is ok.");
				testStatus = TestStatus.TEST_PASSED;
				break;
			case TEST_FAILED:
				System.err.println("Test Failed. Server not responding correctly after test!");
				testStatus = TestStatus.TEST_FAILED;
				break;
			case TEST_UNDECIDED:
				System.err.println("Test Failed. Server is down.");
				testStatus = TestStatus.TEST_FAILED;
				break;
			default:
				testStatus = TestStatus.TEST_UNDECIDED;
		}
	
		testStats.setTestStatus(testStatus);
		testStats.setTestDuration(elapsedTime);
		for(int i=0; i<clients; i++) {
			testStats.addResponses(i, clientResponses[i]);
		}
		
		return testStatus;
	}
	
	/**
	 * Tests KVS capacity for a single client using random values and sequential keys.
	 * Returns TEST_PASSED if the server is alive after the test.
	 * Returns TEST_FAILED on a logic error, too many timeouts, or if the server is not responding correctly after the test.
	 * Returns TEST_UNDECIDED if the initial wipeout fails or the time limit is exceeded.
	 * 
	 * @param serverNodes KVS server nodes
	 * @return TestStatus
	 */
	public static TestStatus testSingleClientCapacity(ArrayList<ServerNode> serverNodes, int valueSize, long maxPuts, long maxTimeMS) {
		// Starts at -1 so the first PUT uses key 0. After the loop, key+1 is the number of PUTs
		// sent, including the one that got the capacity error.
		int key = -1;
		int timeOuts = 0;
		byte[] value = new byte[valueSize];
		long startTime = System.currentTimeMillis();
		
		// Example: 1024 PUTs of 1024 bytes give 1048576 bytes, shown as 1.0 MiB. maxPuts is a
		// long, so the product does not overflow int.
		System.out.println("[ TEST Single Client Capacity (Value Size = " + valueSize + " bytes, Limit = "+ maxPuts + " PUTs, ~" + (maxPuts * valueSize) / (1024.0 * 1024.0) + " MiB) : PUT -> GET (closed loop) ]");
	
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}
		
		for(long i=1; i<=maxPuts; i++) {
			key++;
			RAND.nextBytes(value);
			
			KVSResponse serverResponse[] = new KVSResponse[2];
			serverResponse[0] = KVSClientAPI.put(serverNodes, KVSClientAPI.intToByte(key), value);
			serverResponse[1] = KVSClientAPI.get(serverNodes, key);
		
			// PUT and GET is successful, but the values do not match
			if(serverResponse[0].status == KVSResponseStatus.SUCCESS &&
				serverResponse[1].status == KVSResponseStatus.SUCCESS &&
				!Arrays.equals(serverResponse[1].value, value)) {
					System.err.println("Logic error after " + i + " closed loops (~"  + (i * valueSize) / (1024.0 * 1024.0) + " MiB). GET Value != PUT Value.");
					System.err.println("Put:" + value.toString() + ", Get:" + serverResponse[1].value.toString());
					return TestStatus.TEST_FAILED;
			}
			
			// PUT failed but GET was successful, cannot be possible
			if(serverResponse[0].status == KVSResponseStatus.ERROR_KVS &&
			   serverResponse[1].status == KVSResponseStatus.SUCCESS) {
				System.err.println(serverResponse[0].errorCode);
				System.err.println("Logic error after " + i + " closed loops (~"  + (i * valueSize) / (1024.0 * 1024.0) + " MiB). Successful GET after failed PUT.");
				return TestStatus.TEST_FAILED;
			}
			
			// PUT result was not successful
			if(serverResponse[0].status == KVSResponseStatus.ERROR_KVS) {
				System.err.println(serverResponse[0].errorCode);
				System.err.println("Received error code after " + i + " closed loops (~"  + (i * valueSize) / (1024.0 * 1024.0) +  " MiB).");
				
				// Completed, KVS can handle this many PUT requests
				if(serverResponse[0].errorCode == KVSErrorCode.ERROR_OUT_OF_SPACE ||
				   serverResponse[0].errorCode == KVSErrorCode.ERROR_INTERNAL_FAILURE ||
				   serverResponse[0].errorCode == KVSErrorCode.ERROR_OVERLOAD) {
					break;
				}
			}
			else {				// Test has stalled and reached timeout. KVS server probably crashed!
				// A timeout is counted only when both PUT and GET time out. The count is never
				// reset, so the fifth such loop in total, not in a row, fails the test.
				if(serverResponse[0].status == KVSResponseStatus.TIMEOUT && serverResponse[1].status == KVSResponseStatus.TIMEOUT)  {
					timeOuts++;
				}
				
				if(timeOuts >= 5) {
					System.err.println("Server timeouts exceeded. Server probably crashed!");
					return TestStatus.TEST_FAILED;
				}
				
				if(maxTimeMS > 0 && (System.currentTimeMillis() - startTime) > maxTimeMS) {
					System.err.println("Test is taking too long! Exceeded specified limit: " + (maxTimeMS / 1000.0) + "s");
					System.err.println("Aborting after " + i + " closed loops (~"  + (i * valueSize) / (1024.0 * 1024.0) + " MiB).");
					return TestStatus.TEST_UNDECIDED;
				}
			}
		}
		
		// With maxPuts of 0 the loop never runs, key stays -1 and 0 PUTs are reported.
		System.out.println("PUTs sent = " + (key+1)  + "(~" + ((key+1)* valueSize) / (1024.0 * 1024.0) + " MiB) , Limit = " + maxPuts);
		
		// Sleep a bit
		try {
			Thread.sleep(SLEEP_DURATION);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Wipeout after test
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS)
			System.err.println("Unable to wipeout KVS after test.");
	
		// Check if server is alive
		switch(testIfServerAlive(serverNodes)) {
			case TEST_PASSED:
				System.out.println("Test Passed. Server is ok.");
				return TestStatus.TEST_PASSED;
			case TEST_FAILED:
				System.err.println("Test Failed. Server not responding correctly after test!");
				return TestStatus.TEST_FAILED;
			case TEST_UNDECIDED:
				System.err.println("Test Failed. Server is down.");
				return TestStatus.TEST_FAILED;
			default:
				return TestStatus.TEST_UNDECIDED;
		}
	}
	
	/**
	 * Tests KVS capacity for a single client using random values and sequential keys.
	 * Returns TEST_PASSED if the server is alive after the test; the capacity is then added to the result map.
	 * Returns TEST_FAILED on a logic error, too many timeouts, or if the server is not responding correctly after the test.
	 * Returns TEST_UNDECIDED if the initial wipeout fails or the time limit is exceeded.
	 * 
	 * @param serverNodes KVS server nodes
	 * @param resultMap result fields
	 * @return TestStatus
	 */
	public static TestStatus testSingleClientCapacity(ArrayList<ServerNode> serverNodes, int valueSize, long maxPuts, long maxTimeMS, ArrayList<KVSResultField> resultMap) {
		int key = -1;
		int timeOuts = 0;
		byte[] value = new byte[valueSize];
		long startTime = System.currentTimeMillis();
		
		System.out.println("[ TEST Single Client Capacity (Value Size = " + valueSize + " bytes, Limit = "+ maxPuts + " PUTs, ~" + (maxPuts * valueSize) / (1024.0 * 1024.0) + " MiB) : PUT -> GET (closed loop) ]");
	
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}
		
		for(long i=1; i<=maxPuts; i++) {
			key++;
			RAND.nextBytes(value);
			
			KVSResponse serverResponse[] = new KVSResponse[2];
			serverResponse[0] = KVSClientAPI.put(serverNodes, KVSClientAPI.intToByte(key), value);
			serverResponse[1] = KVSClientAPI.get(serverNodes, key);
		
			// PUT and GET is successful, but the values do not match
			if(serverResponse[0].status == KVSResponseStatus.SUCCESS &&
				serverResponse[1].status == KVSResponseStatus.SUCCESS &&
				!Arrays.equals(serverResponse[1].value, value)) {
					System.err.println("Logic error after " + i + " closed loops (~"  + (i * valueSize) / (1024.0 * 1024.0) + " MiB). GET Value != PUT Value.");
					System.err.println("Put:" + value.toString() + ", Get:" + serverResponse[1].value.toString());
					return TestStatus.TEST_FAILED;
			}
			
			// PUT failed but GET was successful, cannot be possible
			if(serverResponse[0].status == KVSResponseStatus.ERROR_KVS &&
			   serverResponse[1].status == KVSResponseStatus.SUCCESS) {
				System.err.println(serverResponse[0].errorCode);
				System.err.println("Logic error after " + i + " closed loops (~"  + (i * valueSize) / (1024.0 * 1024.0) + " MiB). Successful GET after failed PUT.");
				return TestStatus.TEST_FAILED;
			}
			
			// PUT result was not successful
			if(serverResponse[0].status == KVSResponseStatus.ERROR_KVS) {
				System.err.println(serverResponse[0].errorCode);
				System.err.println("Received error code after " + i + " closed loops (~"  + (i * valueSize) / (1024.0 * 1024.0) +  " MiB).");
				
				// Completed, KVS can handle this many PUT requests
				if(serverResponse[0].errorCode == KVSErrorCode.ERROR_OUT_OF_SPACE ||
				   serverResponse[0].errorCode == KVSErrorCode.ERROR_INTERNAL_FAILURE ||
				   serverResponse[0].errorCode == KVSErrorCode.ERROR_OVERLOAD) {
					break;
				}
			}
			else {				// Test has stalled and reached timeout. KVS server probably crashed!
				if(serverResponse[0].status == KVSResponseStatus.TIMEOUT && serverResponse[1].status == KVSResponseStatus.TIMEOUT)  {
					timeOuts++;
				}
				
				if(timeOuts >= 5) {
					System.err.println("Server timeouts exceeded. Server probably crashed!");
					return TestStatus.TEST_FAILED;
				}
				
				if(maxTimeMS > 0 && (System.currentTimeMillis() - startTime) > maxTimeMS) {
					System.err.println("Test is taking too long! Exceeded specified limit: " + (maxTimeMS / 1000.0) + "s");
					System.err.println("Aborting after " + i + " closed loops (~"  + (i * valueSize) / (1024.0 * 1024.0) + " MiB).");
					return TestStatus.TEST_UNDECIDED;
				}
			}
		}
		
		System.out.println("PUTs sent = " + (key+1)  + "(~" + ((key+1)* valueSize) / (1024.0 * 1024.0) + " MiB) , Limit = " + maxPuts);
		
		// Sleep a bit
		try {
			Thread.sleep(SLEEP_DURATION);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Wipeout after test
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS)
			System.err.println("Unable to wipeout KVS after test.");
	
		// Check if server is alive
		switch(testIfServerAlive(serverNodes)) {
			case TEST_PASSED:
				System.out.println("Test Passed. Server is ok.");
				// Math.ceil rounds up. Example: 1500 PUTs of 1000 bytes is 1500000 bytes, about
				// 1.43 MiB, recorded as 2.0.
				resultMap.add(new KVSResultField("Single Client Capacity (MiB)", Math.ceil(((key+1)* valueSize) / (1024.0 * 1024.0))));
				return TestStatus.TEST_PASSED;
				
			case TEST_FAILED:
				System.err.println("Test Failed. Server not responding correctly after test!");
				return TestStatus.TEST_FAILED;
			case TEST_UNDECIDED:
				System.err.println("Test Failed. Server is down.");
				return TestStatus.TEST_FAILED;
			default:
				return TestStatus.TEST_UNDECIDED;
		}
	}
	
	
	/**
	 * Simple crash test
	 * 
	 * @param serverNodes KVS server nodes
	 * @return TestStatus
	 */
	public static TestStatus testMultiClientCrash(ArrayList<ServerNode> serverNodes) {
		// Both threads run 50 loops on the fixed key 431. The PUT/GET thread races the REM/WIPEOUT
		// thread.
		final int REPEAT = 50;
		final int KEY = 431;
		
		System.out.println("[ TEST Multi Client Crash: PUT -> GET (closed loop) + REM -> WIPEOUT (closed loop) ]");
	
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}
		
		Thread thread[] = new Thread[2];
		thread[0] = new Thread() { public void run() {
			// Drawn once, so every PUT in this thread writes the same value.
			int value = RAND.nextInt();
			for(int i=0; i<REPEAT; i++) {
				KVSResponse serverResponse[] = new KVSResponse[2];
				// Replies are not checked. Only the liveness probe after the threads finish
				// decides the result.
				serverResponse[0] = KVSClientAPI.put(serverNodes, KEY, value);
				serverResponse[1] = KVSClientAPI.get(serverNodes, KEY);
			}
		  }
		};
		
		thread[1] = new Thread() { public void run() {
			for(int i=0; i<REPEAT; i++) {
				KVSResponse serverResponse[] = new KVSResponse[2];
				serverResponse[0] = KVSClientAPI.remove(serverNodes, KEY);
				serverResponse[1] = KVSClientAPI.wipeout(serverNodes);
			}
		  }
		};
		
		// Start Clients
		for(int i=0; i < 2; i++) {
			thread[i].start();
		}
	
		// Wait for them to join
		for (Thread t : thread) {
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Sleep a bit
		try {
			Thread.sleep(SLEEP_DURATION);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Wipeout after test
		if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS)
			System.err.println("Unable to wipeout KVS after test.");
	
		// Check if server is alive
		switch(testIfServerAlive(serverNodes)) {
			case TEST_PASSED:
				System.out.println("Test Passed. Server is ok.");
				return TestStatus.TEST_PASSED;
			case TEST_FAILED:
				System.err.println("Test Failed. Server not responding correctly after test!");
				return TestStatus.TEST_FAILED;
			case TEST_UNDECIDED:
				System.err.println("Test Failed. Server is down.");
				return TestStatus.TEST_FAILED;
			default:
				return TestStatus.TEST_UNDECIDED;
		}
	}
	
	/**
	 * Prints a result summary to console and calculates the result verification code
	 * 
	 * @param resultMap result fields
	 * @return verification code
	 */
	public static double printResultMapSummary(ArrayList<KVSResultField> resultMap) {
		double code = 0;
		
		System.out.println("Results Summary:");
		for(KVSResultField entry:resultMap) {
			System.out.println(entry.key + " : " + entry.value);
			
			// Non-numeric values are skipped
			try {
				// entry.value is parsed as text, so fractional values such as the rounded capacity
				// from testSingleClientCapacity add in directly.
				code += Double.parseDouble(entry.value);
			}catch(Exception ex)
			{
				
			}
		}
		
		// Example: numeric values summing to 100.0 give |100 - 185761| = 185661, and 185661 %
		// 32256 = 24381.0; a sum of 185801.0 gives 40.0. The result always lies in [0, 32256).
		code = code - 185761.0;
		code = Math.abs(code) % 32256;
		System.out.println("Result Verification Code : "+ code);
		
		return code;
	}
	
}
