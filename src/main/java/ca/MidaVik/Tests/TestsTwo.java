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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** 
 * Class that holds server tests 
 */

public class TestsTwo extends Tests {

    /**
     * Pause in milliseconds before the post-test wipeout and liveness check of the load, capacity
     * and crash tests.
     */
    private static final long SLEEP_DURATION = 5000;    // sleep for 5s

    /**
     * Shared by all tests and by the client threads of the multi-client tests.
     */
    private static Random RAND = new Random();
    /**
     * Retry budget for tests that tolerate timeouts, and also the per-client wipeout limit in
     * testMultiClientPerformance.
     */
    private static int MAX_REPEAT = 10;

    // Test server with isAlive operation
    public static TestStatus testIsAlive(List<ServerNode> serverNodes) {
        // Only a timeout leads to another try, and any reply other than SUCCESS fails at once.
        // MAX_REPEAT timeouts in a row give TEST_UNDECIDED.
        System.out.println("[Test isAlive]");
        for (int i = 0; i < MAX_REPEAT; i++) {
            KVSResponse response = KVSClientAPI.isAlive(serverNodes);
            if (response.status == KVSResponseStatus.TIMEOUT) {
                System.err.println("Request Timeout.");
            } else if (response.status == KVSResponseStatus.SUCCESS) {
                return TestStatus.TEST_PASSED;  // test is run 10 times because of possible errors -> we need to receive a response from at least one test to pass it
            } else {
                System.err.println("Response Error.");
                return TestStatus.TEST_FAILED;
            }
        }
        return TestStatus.TEST_UNDECIDED;   // timeouts occurred
    }


    // Test PUT requests followed by GET requests
    public static TestStatus testPutGet(ArrayList<ServerNode> serverNodes, int valueLength, int pauseSeconds){
        // Unlike the other single-key tests, a PUT or GET that is not SUCCESS, whatever the
        // reason, only starts another iteration with a new key. Only a GET that returns a
        // different value fails.
        System.out.println("[ TEST Basic PUT/GET (PUT -> GET). Value Length = " + valueLength + " Bytes. Pausing " + pauseSeconds + " between PUT & GET. ]");
        KVSResponse response;
        if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {  // make sure that KVS is empty
            System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
            return TestStatus.TEST_UNDECIDED;
        } else {
            for (int i = 0; i < MAX_REPEAT; i++) {
                // A fresh random 32-byte key on each iteration keeps a retry from reading a value
                // written by an earlier, partly timed-out try.
                byte[] key = new byte[32];
                byte[] value = new byte[valueLength];
                RAND.nextBytes(key);
                RAND.nextBytes(value);
                KVSResponse putResponse = KVSClientAPI.put(serverNodes, key, value);
                if (putResponse.status == KVSResponseStatus.SUCCESS) {
                    pause(pauseSeconds);  // wait for n seconds
                    response = KVSClientAPI.get(serverNodes, key);
                    if (response.status == KVSResponseStatus.SUCCESS) {
                        if (Arrays.equals(response.value, value)) {
                            return TestStatus.TEST_PASSED;   // test is run 10 times because of possible timeouts -> we need to receive a replica from at least one test to pass it
                        } else {
                            System.err.println("Logic error GET Value != PUT Value.");                            
                            System.err.println("Put:" + value + ", Get:" + response.value);
                            return TestStatus.TEST_FAILED;
                        }
                    }
                }
            }
        }
        return TestStatus.TEST_UNDECIDED;   // timeouts occurred
    }


    // PUT, GET, REM, GET
    public static TestStatus testPutGetRemGet(ArrayList<ServerNode> serverNodes, int valueLength){
        // A timeout at any step starts over with a new key, and any other unexpected status fails
        // at once. The GET for the removed key must answer ERROR_KVS with ERROR_NO_KEY.
        System.out.println("[ TEST Basic REMOVE (PUT -> GET -> REM -> GET). Value Length = " + valueLength + " Bytes. ]");
        KVSResponse response;
        if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {  // make sure that KVS is empty
            System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
            return TestStatus.TEST_UNDECIDED;
        } else {
            for (int i = 0; i < MAX_REPEAT; i++) {
                byte[] key = new byte[32];
                byte[] value = new byte[valueLength];
                RAND.nextBytes(key);
                RAND.nextBytes(value);
                KVSResponse response2 = KVSClientAPI.put(serverNodes, key, value);
                // check if PUT was successful
                if (response2.status == KVSResponseStatus.TIMEOUT) {
                    System.err.println("PUT Request Timeout.");
                } else if (response2.status == KVSResponseStatus.SUCCESS) {
                    response2 = KVSClientAPI.get(serverNodes, key);
                    // check if GET request was successful
                    if (response2.status == KVSResponseStatus.TIMEOUT) {
                        System.err.println("GET Request Timeout.");
                    } else if (response2.status == KVSResponseStatus.SUCCESS) {
                        if (Arrays.equals(response2.value, value)) {    // byte[] == byte[] doesn't work
                            response = KVSClientAPI.remove(serverNodes, key);
                            // check REM has been committed
                            if (response.status == KVSResponseStatus.TIMEOUT) {
                                System.err.println("REM Request Timeout.");
                            } else if (response.status == KVSResponseStatus.SUCCESS) {
                                response = KVSClientAPI.get(serverNodes, key);
                                // assume a correct behavior is getting now error (deleted)
                                if (response.status == KVSResponseStatus.TIMEOUT) {
                                    System.err.println("GET Request Timeout.");
                                } else if (response.status == KVSResponseStatus.ERROR_KVS && response.errorCode == KVSErrorCode.ERROR_NO_KEY) {
                                    return TestStatus.TEST_PASSED;   // test is run 10 times because of possible timeouts -> we need to receive a replica from at least one test to pass it
                                } else {
                                    System.err.println("GET Request Did Not Return Error For Deleted Key!");
                                    return TestStatus.TEST_FAILED;
                                }
                            } else {
                                System.err.println("REM Request Not Successful.");
                                return TestStatus.TEST_FAILED;
                            }
                        } else {
                            System.err.println("Logic error GET Value != PUT Value.");
                            System.err.println("Put:" + value + ", Get:" + response2.value);
                            return TestStatus.TEST_FAILED;
                        }
                    } else {
                        System.err.println("GET Request Not Successful.");
                        return TestStatus.TEST_FAILED;
                    }
                } else {
                    System.err.println("PUT Request Not Successful.");
                    return TestStatus.TEST_FAILED;
                }
            }
        }
        return TestStatus.TEST_UNDECIDED;   // timeouts occurred
    }


    // PUT, PUT
    public static TestStatus testPutPutGet(ArrayList<ServerNode> serverNodes, int valueLength){
        // Checks that a second PUT to the same key replaces the first value: the GET must return
        // value2, not value.
        System.out.println("[ TEST Back-to-back put requests (PUT -> PUT -> GET). Value Length = " + valueLength + " Bytes. ]");
        KVSResponse response;
        if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {  // make sure that KVS is empty
            System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
            return TestStatus.TEST_UNDECIDED;
        } else {
            for (int i = 0; i < MAX_REPEAT; i++) {
                byte[] key = new byte[32];
                byte[] value = new byte[valueLength];
                RAND.nextBytes(key);
                RAND.nextBytes(value);
                KVSResponse putResponse = KVSClientAPI.put(serverNodes, key, value);
                // check if first PUT was successful
                if (putResponse.status == KVSResponseStatus.TIMEOUT) {
                    System.err.println("PUT1 Request Timeout.");
                } else if (putResponse.status == KVSResponseStatus.SUCCESS) {
                    byte[] value2 = new byte[valueLength];      // put request to same key as in previous step
                    RAND.nextBytes(value2);
                    putResponse = KVSClientAPI.put(serverNodes, key, value2);
                    // check if second PUT was successful
                    if (putResponse.status == KVSResponseStatus.TIMEOUT) {
                        System.err.println("PUT2 Request Timeout.");
                    } else if (putResponse.status == KVSResponseStatus.SUCCESS) {
                        response = KVSClientAPI.get(serverNodes, key);  // GET value for key from KVS after second PUT
                        // check if GET request was successful
                        if (response.status == KVSResponseStatus.TIMEOUT) {
                            System.err.println("GET Request Timeout.");
                        } else if (response.status == KVSResponseStatus.SUCCESS) {
                            if (Arrays.equals(response.value, value2)) {    // test response
                                return TestStatus.TEST_PASSED;   // test is run 10 times because of possible timeouts -> we need to receive a replica from at least one test to pass it
                            } else {
                                System.err.println("Logic error GET Value != PUT2 Value.");
                                System.err.println("Put1:" + value + ", Get:" + response.value);
                                System.err.println("Put2:" + value2 + ", Get:" + response.value);
                                return TestStatus.TEST_FAILED;
                            }
                        } else {    // FAILED test
                            System.err.println("GET Request Not Successful.");
                            return TestStatus.TEST_FAILED;
                        }
                    } else {    // FAILED test
                        System.err.println("PUT2 Request Not Successful.");
                        return TestStatus.TEST_FAILED;
                    }
                } else {    // FAILED test
                    System.err.println("PUT1 Request Not Successful.");
                    return TestStatus.TEST_FAILED;
                }
            }
        }
        return TestStatus.TEST_UNDECIDED;   // timeouts occurred
    }


    // PUT, REM, REM
    public static TestStatus testPutRemRem(ArrayList<ServerNode> serverNodes, int valueLength){
        // The second REM on the same key must fail with ERROR_NO_KEY. Success or any other error
        // fails the test, and only timeouts lead to another try.
        System.out.println("[ TEST Double remove (PUT -> REM -> REM). Value Length = " + valueLength + " Bytes. ]");
        KVSResponse response;
        if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {  // make sure that KVS is empty
            System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
            return TestStatus.TEST_UNDECIDED;
        } else {
            for (int i = 0; i < MAX_REPEAT; i++) {
                byte[] key = new byte[32];
                byte[] value = new byte[valueLength];
                RAND.nextBytes(key);
                RAND.nextBytes(value);
                KVSResponse putResponse = KVSClientAPI.put(serverNodes, key, value);
                // check if first PUT was successful
                if (putResponse.status == KVSResponseStatus.TIMEOUT) {
                    System.err.println("PUT Request Timeout.");
                } else if (putResponse.status == KVSResponseStatus.SUCCESS) {
                    response = KVSClientAPI.remove(serverNodes, key);
                    // check if first REM was successful
                    if (response.status == KVSResponseStatus.TIMEOUT) {
                        System.err.println("REM1 Request Timeout.");
                    } else if (response.status == KVSResponseStatus.SUCCESS) {
                        response = KVSClientAPI.remove(serverNodes, key);
                        // assume a correct behavior is getting now error (deleted key)
                        if (response.status == KVSResponseStatus.TIMEOUT) {
                            System.err.println("REM2 Request Timeout.");    // test is run 10 times because of possible timeouts -> we need to receive a replica from at least one test to pass it
                        } else if(response.status == KVSResponseStatus.ERROR_KVS && response.errorCode == KVSErrorCode.ERROR_NO_KEY){ // if second REM request fails as expected
                            return TestStatus.TEST_PASSED;
                        } else {    // FAILED test response
                            System.err.println("REM2 Request Did Not Return Error For Deleted Key!");
                            return TestStatus.TEST_FAILED;
                        }
                    } else {    // FAILED test response
                        System.err.println("REM1 Request Not Successful.");
                        return TestStatus.TEST_FAILED;
                    }
                } else {    // FAILED test response
                    System.err.println("PUT Request Not Successful.");
                    return TestStatus.TEST_FAILED;
                }
            }
        }
        return TestStatus.TEST_UNDECIDED;   // timeouts occurred
    }


    // Test Illegal Commands
    public static TestStatus testInvalidCommand(ArrayList<ServerNode> serverNodes) {
        // The reply to KVSClientAPI.invalid must be ERROR_KVS with ERROR_UNRECOGNIZED_COMMAND to
        // pass. Only timeouts retry.
        System.out.println("[ TEST Invalid Command. ]");
        for (int i = 0; i < MAX_REPEAT; i++) {
            KVSResponse response = KVSClientAPI.invalid(serverNodes);
            if (response.status == KVSResponseStatus.TIMEOUT) {
                System.err.println("Request Timeout.");
            } else if (response.status == KVSResponseStatus.ERROR_KVS && response.errorCode == KVSErrorCode.ERROR_UNRECOGNIZED_COMMAND) {
                return TestStatus.TEST_PASSED;  // test is run 10 times because of possible errors -> we need to receive a response from at least one test to pass it
            } else {
                System.err.println("Invalid Request Did Not Return Error!");
                return TestStatus.TEST_FAILED;
            }
        }
        return TestStatus.TEST_UNDECIDED;   // timeouts occurred
    }


    // Test MultiClient PUT and GET. Each client THREAD send PUT requests, followed by GET requests. Returns when all THREADS terminate.
    public static TestStatus testMultiClientPerformance(ArrayList<ServerNode> serverNodes, int clients, int clientLoops, KVSTestStats testStats, long maxTimeMS) {
        // Runs one thread per client, each doing clientLoops PUT/GET pairs on its own key. A logic
        // error in any client gives TEST_FAILED, and a client over maxTimeMS gives TEST_UNDECIDED.
        // Otherwise the result is that of the liveness check after a pause. On every one of these
        // paths, testStats receives a status, the duration and all client responses.
        System.out.println("[ TEST Multi Client Performance (" + clients + " clients, " + clientLoops+ " closed loops per client): PUT -> GET (closed loop) ]");

        if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS){  // make sure that KVS is emptied before testing
            System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
            return TestStatus.TEST_UNDECIDED;
        }

        // clientCorrectLogic will be set to false by client if logic error occurs (GET value != PUT value)
        final Boolean[] clientCorrectLogic = new Boolean[clients];
        // Each thread writes only its own index of these arrays and of clientResponses, so no
        // locking is needed. The main thread reads them only after join, which makes the threads'
        // writes visible to it.
        final Boolean[] clientExceedTestTime = new Boolean[clients];

        // array of arrayList that contain server responses -> one entry for each client
        final ArrayList<KVSResponse>[] clientResponses = new ArrayList[clients];

        // init arrayLists and booleans
        for(int i = 0; i < clients; i++){
            clientResponses[i] = new ArrayList<KVSResponse>();
            clientCorrectLogic[i] = true;
            clientExceedTestTime[i] = false;
        }

        // each client will be a separate thread and will send number of PUT/GET request
        Thread[] thread = new Thread[clients];
        for (int i = 0; i < clients; i++) {
            final int clientID = i;
            thread[i] = new Thread() {
                @Override
                public void run() {
                    long startTime = System.currentTimeMillis();
                    int wipeoutAttempts = 0; // abort test if server fails to make space
                    for (int i = 1; i <= clientLoops; i++) {
                        // Using the client ID as the key means no other client PUTs to this key,
                        // so a GET can only return a different value if the server answers
                        // wrongly.
                        int key = clientID; // let key be the same as client ID for each PUT/GET pair
                        int value = Math.abs(RAND.nextInt());
                        KVSResponse[] serverResponse = new KVSResponse[2];
                        serverResponse[0] = KVSClientAPI.put(serverNodes, key, value);
                        serverResponse[1] = KVSClientAPI.get(serverNodes, key);
                        clientResponses[clientID].add(serverResponse[0]);
                        clientResponses[clientID].add(serverResponse[1]);
                        // Values are compared only when both calls succeed. Timeouts and error
                        // replies are recorded in clientResponses but never fail the test here.
                        if(serverResponse[0].status == KVSResponseStatus.SUCCESS && serverResponse[1].status == KVSResponseStatus.SUCCESS){
                            // if response status of both requests is SUCCESS, compare PUT and GET values (convert GET value byte to int)
                            if(KVSClientAPI.byteToInt(serverResponse[1].value) != value){
                                System.err.println("Logic error after " + i + " closed loops. GET Value != PUT Value.");
                                System.err.println("Put:" + value + ", Get:" + KVSClientAPI.byteToInt(serverResponse[1].value));
                                clientCorrectLogic[clientID] = false;
                                return;
                            }
                        }

                        // Only the PUT's error code is checked here. A WIPEOUT clears the whole
                        // store, including the keys of all other clients. The counter is per
                        // thread, so the eleventh wipeout by one client (11 > MAX_REPEAT of 10)
                        // marks that client as a logic failure.
                        if(serverResponse[0].errorCode == KVSErrorCode.ERROR_OUT_OF_SPACE || serverResponse[0].errorCode == KVSErrorCode.ERROR_INTERNAL_FAILURE || serverResponse[0].errorCode == KVSErrorCode.ERROR_OVERLOAD) {
                            System.out.println("Server reported error code " + serverResponse[0].errorCode + " after " + i + " closed loops! Sending WIPEOUT");
                            System.out.println("WIPEOUT: " + KVSClientAPI.wipeout(serverNodes).status);
                            wipeoutAttempts++;
                            if (wipeoutAttempts > MAX_REPEAT) {
                                System.err.println("Logic error after " + i + " closed loops. WIPEOUT attempts exceeded.");
                                clientCorrectLogic[clientID] = false;
                                return;
                            }
                        }

                        // A maxTimeMS of zero or less disables the limit. The check runs only
                        // after a full PUT/GET pair, so one pair can overrun the limit.
                        if(maxTimeMS > 0 && System.currentTimeMillis() - startTime > maxTimeMS) {
                            System.err.println("Test is taking too long! Exceeded specified limit: " + maxTimeMS/1000.0 + "s");
                            System.err.println("Aborting after " + i + " closed loops.");
                            clientExceedTestTime[clientID] = true;
                            return;
                        }
                    }
                }
            };
        }


        // Start all client threads and measure start and end time
        long startTime = System.currentTimeMillis();    // used for test duration
        // start client threads
        for(int i = 0; i < clients; i++)
        {
            thread[i].start();
        }
        // The joins must finish before the per-client arrays are read. An interrupted join is only
        // printed, and the loop goes on to the next thread.
        for(Thread t:thread){
            try
            {
                // wait for thread to die
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // elapsedTime spans from the first thread start to the last join, so the pause and the
        // liveness check below are not included.
        long elapsedTime = System.currentTimeMillis() - startTime;

        // check if clients detected logic failure in the KVS replies
        for(int c = 0; c < clients; c++) {
            // Clients are scanned in index order and the first one with either flag decides the
            // result. A time-out in client 0 therefore hides a logic error in client 1.
            if (!clientCorrectLogic[c]){
                TestStatus testStatus = TestStatus.TEST_FAILED;
                System.err.println("Test Failed. Logic Error.");
                System.err.println("Test Aborted!");
                testStats.setTestStatus(testStatus);
                testStats.setTestDuration(elapsedTime);
                // add response arrayLists to testStats
                for (int i = 0; i < clients; i++) {
                    testStats.addResponses(i, clientResponses[i]);
                }
                return TestStatus.TEST_FAILED;
            }
            if(clientExceedTestTime[c]){    // test has run for too long
                TestStatus testStatus = TestStatus.TEST_UNDECIDED;
                System.err.println("Test is taking too long! Exceeded specified limit: " + maxTimeMS/1000.0 + "s");
                System.err.println("Test Aborted!");
                testStats.setTestStatus(testStatus);
                testStats.setTestDuration(elapsedTime);
                // add response arrayLists to testStats
                for(int i = 0; i < clients; i++){
                    testStats.addResponses(i, clientResponses[i]);
                }
                return TestStatus.TEST_UNDECIDED;
            }
        }

        // Sleep for some period and check server is alive
        try{
            Thread.sleep(SLEEP_DURATION);  // sleep
        } catch(InterruptedException e){
            e.printStackTrace();
        }

        // delete any remaining kv pairs from KVS
        if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS){
            System.err.println("Unable to wipeout KVS after test.");
        }

        // check if server is still alive after the test
        TestStatus testStatus;
        // A TEST_UNDECIDED from testIsAlive means every attempt timed out, and that is counted
        // here as a failed test.
        switch (testIsAlive(serverNodes))
        {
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
            // testIsAlive returns only the three values handled above, so the shown code does not
            // reach this branch.
            default:
                testStatus = TestStatus.TEST_UNDECIDED;
                break;

        }

        testStats.setTestStatus(testStatus);
        testStats.setTestDuration(elapsedTime);
        // add response arrayLists to testStats
        for(int i = 0; i < clients; i++){
            testStats.addResponses(i, clientResponses[i]);
        }
        return testStatus;
    }

    // Test KVS space capacity by calculating how many PUTs can be completed successfully. PUT/GET pairs are sent in a closed loop. At the end KVS is wiped out.
    public static TestStatus testSingleClientCapacity(ArrayList<ServerNode> serverNodes, int valueSize, long maxPuts, long maxTimeMS) {

        // Keys are consecutive ints, so every PUT goes to a key that is new since the opening
        // wipeout. The loop stops at maxPuts, on an out-of-space, internal-failure or overload
        // reply, on the fifth double timeout, on a logic error or past maxTimeMS. Only a stop for
        // capacity or maxPuts goes on to the liveness check.
        int key = -1;
        int timeOuts = 0;
        byte[] value = new byte[valueSize]; // init value array
        long startTime = System.currentTimeMillis();    // used to check if test is taking too long

        // The MiB figure is maxPuts * valueSize / 1048576. For example, 1000 PUTs of 1024 bytes
        // give about 0.98 MiB.
        System.out.println("[ TEST Single Client Capacity (Value Size = " + valueSize + " bytes, Limit = " + maxPuts + " PUTs, ~" + ((maxPuts * valueSize) / (1024.0 * 1024.0)) + " MiB) : PUT -> GET (closed loop) ]");

        // try to make sure that enough space is available
        if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS){
            System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
            return TestStatus.TEST_UNDECIDED;
        }

        for(long i = 1; i <= maxPuts; i++){
            // key starts at -1, so the first key is 0 and after the loop key + 1 is the number of
            // PUTs sent, including a final PUT that was rejected. Example: a break at i = 500
            // leaves key at 499 and reports 500 PUTs.
            key++;
            // value is one buffer refilled in place on each iteration, so the GET comparison must
            // happen before the next nextBytes call.
            RAND.nextBytes(value);  // generate a different values array for each iteration of i
            KVSResponse[] serverResponse = new KVSResponse[2];
            serverResponse[0] = KVSClientAPI.put(serverNodes, KVSClientAPI.intToByte(key), value);
            serverResponse[1] = KVSClientAPI.get(serverNodes, key);
            // if both commands were successful, compare PUT and GET values
            if(serverResponse[0].status == KVSResponseStatus.SUCCESS && serverResponse[1].status == KVSResponseStatus.SUCCESS){
                // check if GET replica is same as PUT
                if(!Arrays.equals(serverResponse[1].value, value)){
                    System.err.println("Logic error after " + i + " closed loops (~" + ((i * valueSize)/(1024.0 * 1024.0)) + " MiB). GET Value != PUT Value.");
                    System.err.println("Put:" + value.toString() + ", Get:" + serverResponse[1].value.toString());
                    return TestStatus.TEST_FAILED;
                }
            }
            // The key is fresh and the store was wiped, so a GET that succeeds after a rejected
            // PUT has read data the server said it did not store.
            if(serverResponse[0].status == KVSResponseStatus.ERROR_KVS && serverResponse[1].status == KVSResponseStatus.SUCCESS) {
                System.err.println(serverResponse[0].errorCode);
                System.err.println("Logic error after " + i + " closed loops (~" + ((i * valueSize)/(1024.0 * 1024.0)) + " MiB). Successful GET after failed PUT.");
                return TestStatus.TEST_FAILED;
            }
            // Other error codes on the PUT are logged and the loop continues with the next key.
            // The timeout and time-limit checks below are skipped for any iteration whose PUT
            // returned ERROR_KVS.
            if(serverResponse[0].status == KVSResponseStatus.ERROR_KVS) {
                System.err.println(serverResponse[0].errorCode);
                System.err.println("Received error code after " + i + " closed loops (~" + ((i * valueSize)/(1024.0 * 1024.0)) + " MiB).");
                if(serverResponse[0].errorCode == KVSErrorCode.ERROR_OUT_OF_SPACE || serverResponse[0].errorCode == KVSErrorCode.ERROR_INTERNAL_FAILURE || serverResponse[0].errorCode == KVSErrorCode.ERROR_OVERLOAD) {
                    break;
                }
            }
            else{
                // if both requests timed out, increase timeout counter
                if(serverResponse[0].status == KVSResponseStatus.TIMEOUT && serverResponse[1].status == KVSResponseStatus.TIMEOUT)
                {
                    // Only iterations where both PUT and GET timed out are counted. The counter is
                    // never reset, so five such iterations in total end the test, not five in a
                    // row.
                    timeOuts++;
                }
                // 5 timeouts were detected -> abort test
                if(timeOuts >= 5){
                    System.err.println("Server timeouts exceeded. Server probably crashed!");
                    return TestStatus.TEST_FAILED;
                }

                if(maxTimeMS > 0 && System.currentTimeMillis() - startTime > maxTimeMS) {
                    System.err.println("Test is taking too long! Exceeded specified limit: " + maxTimeMS/1000.0 + "s");
                    System.err.println("Aborting after " + i + " closed loops (~" + ((i * valueSize)/(1024.0 * 1024.0)) + " MiB).");
                    return TestStatus.TEST_UNDECIDED;
                }
            }
        }

        // Write out capacity
        System.out.println("PUTs sent = " + (key + 1) + "(~" + (((key + 1) * valueSize)/(1024.0 * 1024.0)) + " MiB) , Limit = " + maxPuts);

        // Sleep for some period, then delete any remaining kv pairs from KVS
        try{
            Thread.sleep(SLEEP_DURATION);  // sleep
        } catch(InterruptedException e){
            e.printStackTrace();
        }

        // A failed wipeout here is only logged, and the result depends on the liveness check
        // alone.
        if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS){
            System.err.println("Unable to wipeout KVS after test.");
        }

        // check if server is still alive after the test
        switch (testIsAlive(serverNodes)){
            case TEST_PASSED:
                System.out.println("Test Passed. Server is ok.");
                return TestStatus.TEST_PASSED;
            case TEST_FAILED:
                System.err.println("Test Failed. Server not responding correctly after test!");
                return TestStatus.TEST_FAILED;
            case TEST_UNDECIDED:
                System.err.println("Test Failed. Server is down.");
                return TestStatus.TEST_FAILED;
        }

        // Reached only if testIsAlive returns a value outside the three cases above.
        return TestStatus.TEST_UNDECIDED;

    }

    /**
     * Same loop as the overload above, with two differences. The opening wipeout goes through
     * TestsPool.testWipeoutAll, which must report TEST_PASSED, and a stored total above
     * memory_limit returns FAIL_IMMEDIATELY. On a pass, the capacity is added to resultMap in
     * whole MiB, rounded up.
     */
    public static TestStatus testSingleClientCapacity(List<ServerNode> serverNodes, int valueSize, long maxPuts, long maxTimeMS, long memory_limit, List<KVSResultField> resultMap) {

        int key = -1;
        int timeOuts = 0;
        byte[] value = new byte[valueSize]; // init value array
        long startTime = System.currentTimeMillis();    // used to check if test is taking too long

        System.out.println("[ TEST Single Client Capacity (Value Size = " + valueSize + " bytes, Limit = " + maxPuts + " PUTs, ~" + ((maxPuts * valueSize) / (1024.0 * 1024.0)) + " MiB) : PUT -> GET (closed loop) ]");

        // try to make sure that enough space is available
        if(TestsPool.testWipeoutAll(serverNodes) != TestStatus.TEST_PASSED){
            System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
            return TestStatus.TEST_UNDECIDED;
        }

        for(long i = 1; i <= maxPuts; i++){
            key++;
            RAND.nextBytes(value);  // generate a different values array for each iteration of i
            KVSResponse[] serverResponse = new KVSResponse[2];
            serverResponse[0] = KVSClientAPI.put(serverNodes, KVSClientAPI.intToByte(key), value);
            serverResponse[1] = KVSClientAPI.get(serverNodes, key);
            // if both commands were successful, compare PUT and GET values
            if(serverResponse[0].status == KVSResponseStatus.SUCCESS && serverResponse[1].status == KVSResponseStatus.SUCCESS){
                // check if GET replica is same as PUT
                if(!Arrays.equals(serverResponse[1].value, value)){
                    System.err.println("Logic error after " + i + " closed loops (~" + ((i * valueSize)/(1024.0 * 1024.0)) + " MiB). GET Value != PUT Value.");
                    System.err.println("Put:" + value.toString() + ", Get:" + serverResponse[1].value.toString());
                    return TestStatus.TEST_FAILED;
                }
            }
            if(serverResponse[0].status == KVSResponseStatus.ERROR_KVS && serverResponse[1].status == KVSResponseStatus.SUCCESS) {
                System.err.println(serverResponse[0].errorCode);
                System.err.println("Logic error after " + i + " closed loops (~" + ((i * valueSize)/(1024.0 * 1024.0)) + " MiB). Successful GET after failed PUT.");
                return TestStatus.TEST_FAILED;
            }
            if(serverResponse[0].status == KVSResponseStatus.ERROR_KVS) {
                System.err.println(serverResponse[0].errorCode);
                System.err.println("Received error code after " + i + " closed loops (~" + ((i * valueSize)/(1024.0 * 1024.0)) + " MiB).");
                if(serverResponse[0].errorCode == KVSErrorCode.ERROR_OUT_OF_SPACE || serverResponse[0].errorCode == KVSErrorCode.ERROR_INTERNAL_FAILURE || serverResponse[0].errorCode == KVSErrorCode.ERROR_OVERLOAD) {
                    break;
                }
            }
            else{
                // if both requests timed out, increase timeout counter
                if(serverResponse[0].status == KVSResponseStatus.TIMEOUT && serverResponse[1].status == KVSResponseStatus.TIMEOUT)
                {
                    timeOuts++;
                }
                // 5 timeouts were detected -> abort test
                if(timeOuts >= 5){
                    System.err.println("Server timeouts exceeded. Server probably crashed!");
                    return TestStatus.TEST_FAILED;
                }

                if(maxTimeMS > 0 && System.currentTimeMillis() - startTime > maxTimeMS) {
                    System.err.println("Test is taking too long! Exceeded specified limit: " + maxTimeMS/1000.0 + "s");
                    System.err.println("Aborting after " + i + " closed loops (~" + ((i * valueSize)/(1024.0 * 1024.0)) + " MiB).");
                    return TestStatus.TEST_UNDECIDED;
                }
            }
        }

        // Write out capacity
        System.out.println("PUTs sent = " + (key + 1) + "(~" + (((key + 1) * valueSize)/(1024.0 * 1024.0)) + " MiB) , Limit = " + maxPuts);

        // The cast to long before multiplying keeps the product from overflowing int. For example,
        // 3000 PUTs of 1,000,000 bytes give 3,000,000,000, which is above Integer.MAX_VALUE.
        long capacity = (long) (key + 1) * valueSize;
        // This return comes before the pause, the final wipeout and the liveness check, so the
        // stored pairs are left on the server.
        if (capacity > memory_limit) {
            return TestStatus.FAIL_IMMEDIATELY;
        }

        // Sleep for some period, then delete any remaining kv pairs from KVS
        try{
            Thread.sleep(SLEEP_DURATION);  // sleep
        } catch(InterruptedException e){
            e.printStackTrace();
        }

        if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS){
            System.err.println("Unable to wipeout KVS after test.");
        }

        // check if server is still alive after the test
        switch (testIsAlive(serverNodes)){
            case TEST_PASSED:
                System.out.println("Test Passed. Server is ok.");
                // Example: 500 PUTs of 4096 bytes are 2,048,000 bytes, about 1.95 MiB, recorded as
                // 2.0.
                resultMap.add(
                        new KVSResultField("Single Client Capacity (MiB) for value size of " + valueSize,
                                Math.ceil((key + 1) * valueSize / (1024.0 * 1024.0)))
                );
                return TestStatus.TEST_PASSED;
            case TEST_FAILED:
                System.err.println("Test Failed. Server not responding correctly after test!");
                return TestStatus.TEST_FAILED;
            case TEST_UNDECIDED:
                System.err.println("Test Failed. Server is down.");
                return TestStatus.TEST_FAILED;
        }

        return TestStatus.TEST_UNDECIDED;

    }

    /**
     * Passes only when the repeated request ID is answered with error code 0, and fails at once on
     * error code 1. Timeouts, other error codes, unparsable replies and an unsuccessful PUT or
     * first REM all start another iteration with a fresh 32-byte key. After MAX_REPEAT such
     * iterations the result is TEST_UNDECIDED.
     */
    public static TestStatus testAtMostOncePolicy(ArrayList<ServerNode> serverNodes){
        System.out.println("[ TEST At-Most-Once Client Policy (PUT -> REM -> REM) ]");
        if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS){  // make sure that KVS is empty
            System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
            return TestStatus.TEST_UNDECIDED;
        } else {
            for(int i = 0; i < MAX_REPEAT; i++){
                byte[] key, value;   // generate new key/value pair for each iteration
                key = new byte[32];
                value = new byte[32];
                RAND.nextBytes(key);
                RAND.nextBytes(value);
                // Every request in this iteration goes to this one node, so the duplicate REM
                // reaches the same server that handled the PUT and the first REM. getRandomInteger
                // is given 0 and size - 1 as its bounds.
                ServerNode randomServer = serverNodes.get(getRandomInteger(0, serverNodes.size() - 1, RAND)); // pick a random server to send the request to
                ArrayList<ServerNode> randomServerList = new ArrayList<>();
                randomServerList.add(randomServer);
                KVSResponseStatus putStatus = KVSClientAPI.put(randomServerList, key, value).status;  // call put to send the request to the picked random server
                if(putStatus == KVSResponseStatus.TIMEOUT){
                    System.err.println("PUT timeout!");
                }
                else if(putStatus != KVSResponseStatus.SUCCESS){
                    System.err.println("PUT was not successful!");
                }
                else{
                    // put was successful
                    byte[] kvRequestPaylodRem = KeyValueRequest.KVRequest.newBuilder().setCommand(3).setKey(ByteString.copyFrom(key)).build().toByteArray();
                    RRClientAPI rrClient = new RRClientAPI(randomServer.getHostName(), randomServer.getPortNumber());
                    byte[] recvRem1 = rrClient.sendAndReceive(kvRequestPaylodRem);
                    // The message ID must be read right after the first send, before any other
                    // sendAndReceive on rrClient, because the second REM has to carry exactly this
                    // ID.
                    byte[] msgIDRem = rrClient.getRequestMessageID();
                    if (rrClient.isTimeout()) {
                        System.err.println("First REM timeout!");
                    } else {
                        try {
                            int errCode = KeyValueResponse.KVResponse.parseFrom(recvRem1).getErrCode();
                            // A non-zero code on the first REM is only logged, so the loop
                            // continues instead of failing.
                            if (errCode != 0) {
                                System.err.println("First REM was not successful!");
                            } else {
                                // first REM request was successful
                                byte[] recvRem2 = rrClient.sendAndReceive(kvRequestPaylodRem, msgIDRem);    // send the same remove request a second time using the same msgID as the first rem
                                if (!rrClient.isTimeout()) {
                                    rrClient.close();
                                    // second rem got a response
                                    try {
                                        errCode = KeyValueResponse.KVResponse.parseFrom(recvRem2).getErrCode();
                                        if (errCode == 0) {
                                            // server answered the repeated msgID with the reply of the first rem
                                            return TestStatus.TEST_PASSED;
                                        }
                                        if (errCode == 1) {
                                            // second rem using same msgID was executed again -> wrong
                                            System.err.println("Server responded with no key error for the second REM request!");
                                            return TestStatus.TEST_FAILED;
                                        }
                                        // Codes other than 0 and 1 are not judged, and the loop
                                        // moves on to a new key.
                                        System.err.println("Unexpected error code for the second REM request!");
                                    } catch (InvalidProtocolBufferException e) {
                                        System.err.println("Unable to parse response for the second REM!");
                                    }
                                }
                                else{
                                    System.err.println("Second REM timeout!");
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            System.err.println("Unable to parse response for first REM!");
                        }
                    }
                    rrClient.close();
                }
            }
        }
        return TestStatus.TEST_UNDECIDED;
    }

    /**
     * Two threads work on the same key at once, one with PUT/GET pairs and one with REM/WIPEOUT
     * pairs. Their replies are not checked; the test passes only if the server still answers
     * isAlive after the pause.
     */
    public static TestStatus testMultiClientCrash(ArrayList<ServerNode> serverNodes) {

        final int REPEAT = 50;
        // Both threads use this one key, so every REM and WIPEOUT races the other thread's PUT and
        // GET.
        final int KEY = 431;

        System.out.println("[ TEST Multi Client Crash: PUT -> GET (closed loop) + REM -> WIPEOUT (closed loop) ]");

        if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS){  // make sure that KVS is emptied before testing
            System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
            return TestStatus.TEST_UNDECIDED;
        }

        Thread[] thread = new Thread[2];
        thread[0] = new Thread(){
            @Override
            public void run() {

                // The value is drawn once, so all PUTs from this thread write the same value.
                int value = RAND.nextInt();

                // With REPEAT at 50, each thread sends 100 requests.
                for (int i = 0; i < REPEAT; i++) {
                    KVSResponse[] serverResponse = new KVSResponse[2];
                    serverResponse[0] = KVSClientAPI.put(serverNodes, KEY, value);
                    serverResponse[1] = KVSClientAPI.get(serverNodes, KEY);
                }
            }
        };

        thread[1] = new Thread(){

            @Override
            public void run() {
                for (int i = 0; i < REPEAT; i++) {
                    KVSResponse[] serverResponse = new KVSResponse[2];
                    serverResponse[0] = KVSClientAPI.remove(serverNodes, KEY);
                    serverResponse[1] = KVSClientAPI.wipeout(serverNodes);
                }
            }
        };

        // start client threads
        for(int i = 0; i < 2; i++)
        {
            thread[i].start();
        }
        for(Thread t:thread){
            try
            {
                // wait for thread to die
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Sleep for some period and check server is alive
        try{
            Thread.sleep(SLEEP_DURATION);  // sleep
        } catch(InterruptedException e){
            e.printStackTrace();
        }

        // delete any remaining kv pairs from KVS
        if(KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS){
            System.err.println("Unable to wipeout KVS after test.");
        }

        // check if server is still alive after the test
        switch (testIsAlive(serverNodes)){
            case TEST_PASSED:
                System.out.println("Test Passed. Server is ok.");
                return TestStatus.TEST_PASSED;
            case TEST_FAILED:
                System.err.println("Test Failed. Server not responding correctly after test!");
                return TestStatus.TEST_FAILED;
            case TEST_UNDECIDED:
                System.err.println("Test Failed. Server is down.");
                return TestStatus.TEST_FAILED;
        }

        return TestStatus.TEST_UNDECIDED;
    }
}
