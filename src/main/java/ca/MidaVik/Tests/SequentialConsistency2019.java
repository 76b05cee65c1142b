package ca.MidaVik.Tests;

import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.Utilities.ServerNode;
import ca.MidaVik.Utilities.StoredDataItem;
import ca.MidaVik.Utilities.TestAbortedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Runs the sequential consistency test: wipe all nodes, wait, store 5000 pairs concurrently, then
 * ten rounds of value increments each followed by suspending or resuming a few nodes, and finally
 * check every stored value.
 */
public class SequentialConsistency2019 {

    /**
     * Returns TEST_FAILED on a bad secret, a failed wipeout, a failed store, or a failed round.
     * Phase five's outcome reaches the caller only through resultsList and the console, so this
     * returns TEST_PASSED whatever that check finds.
     */
    public static TestStatus sequentialConsistencyTest(List<ServerNode> nodes, List<KVSResultField> resultsList, String secret) {

        // validate the secret
        try {
            TestUtils.ensureHasSecret(secret);
        } catch (TestAbortedException e) {
            System.err.println("[Error] Invalid secret.");
            return TestStatus.TEST_FAILED;
        }

        // Pause length in seconds. It runs after the wipeout and before the first store.
        int PHASE1_PAUSE_PERIOD = 60; // seconds

        // ---------------------------------
        // --- WipeoutAll at the beginning
        // ---------------------------------

        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipe out. Aborting.");
            return TestStatus.TEST_FAILED;
        }

        // -------------------------------------
        // --- wait for some seconds ---
        // -------------------------------------

        System.out.println("Waiting " + PHASE1_PAUSE_PERIOD + " seconds");
        // Tests.pause takes seconds here, as PHASE1_PAUSE_PERIOD is given in seconds.
        Tests.pause(PHASE1_PAUSE_PERIOD);

        // ---------------------------
        // --- Phase 2: store all ---
        // ---------------------------

        int PHASE2_NUM_KV_PAIRS = 5000; // counts
        // Passed as both the minimum and the maximum size, so every generated value is exactly 512
        // bytes.
        int PHASE2_VALUE_SIZE = 512; // bytes
        // Starting value of every pair. Phase three raises it locally by INCREMENT_VALUE per
        // round, so the local list always holds what the servers should return.
        int PHASE2_VALUE = 0;
        int CLIENT_COUNT = 128; // For concurrent store. the number of threads that will contact the servers for data storing/loading
        // 1,800,000 ms = 30 minutes.
        long MAX_TEST_TIME_MS = 1800000; // 30 min. For concurrent store. used for defining the upper limit on how much time should be spent
        double PHASE2_SUCCESS_PERCENT = 90.0; // in 0..100 for confidence limit. For concurrent store. the test is successful if the percentage of successful execution
        int PHASE2_KEYOFFSET = 0; // jump some keyset chunks if needed
        // Base of the per-round step names, for example "4a" through "4j".
        String seqConStageBaseName = "4"; // name used for phase2.

        // generate random key/value pairs
        ArrayList<StoredDataItem> kvPairs = TestsPool.generateData2019(PHASE2_NUM_KV_PAIRS, PHASE2_VALUE_SIZE, PHASE2_VALUE_SIZE, PHASE2_VALUE);

        boolean success = seqConsistencyPhaseTwo(kvPairs, nodes, seqConStageBaseName,
                CLIENT_COUNT, MAX_TEST_TIME_MS, PHASE2_SUCCESS_PERCENT, PHASE2_KEYOFFSET);
        if (!success) {
            return TestStatus.TEST_FAILED;
        }

        // ----------------------------
        // --- Phase 3: increment value
        // ----------------------------

        int NUM_ITERATIONS = 10;
        int INCREMENT_VALUE = 1; // positive nonzero integer
        int MIN_NUM_INCREMENTS = 1; // positive nonzero integer
        int MAX_NUM_INCREMENTS = 5; // positive nonzero integer
        int PHASE3_KEYOFFSET = 0; // the offset for loading values from the KVS servers
        double PHASE3_MAX_FAIL_PERCENTAGE = 90;		// the number of failures allowed (so on 10 items, for example 30% means 3 failure).
        double PHASE3_TIMEOUT_MAX_PERCENTAGE = 10;	// the percentage of timeouts allowed for the whole check process.
        // 5000 / 10 = 500 keys per round. Integer division drops any remainder. Indexes are drawn
        // again each round, so one key can be updated in several rounds.
        int NUM_KEYS_TO_UPDATE = PHASE2_NUM_KV_PAIRS / NUM_ITERATIONS;

        // ---------------------------------------------------
        // --- Phase 4: suspend or resume up to a few servers
        // ---------------------------------------------------

        int PHASE4_NUM_NODES = 3; // Number of machines to suspend or resume. max num is num_servers-replication_factor
        int PHASE4_PAUSE_DURATION_SEC = 15; // time to wait between suspend/resume and the next command send. in seconds

        // --------------------------------------------------
        // --- Phase 5: retrieve all and check for values
        // --------------------------------------------------

        double PHASE5_TIMEOUT_MAX_PERCENTAGE = 10;	// the percentage of timeouts allowed for the whole check process.

        // -----------------------------
        // --- test phases
        // -----------------------------

        ArrayList<ServerNode> alive_nodes = new ArrayList<>(nodes);
        // Starts empty, so the first round can only suspend. That needs at least replicationFactor
        // + PHASE4_NUM_NODES = 4 + 3 = 7 nodes.
        ArrayList<ServerNode> dead_nodes = new ArrayList<>();

        // randomize initial mixing of the nodes
        Collections.shuffle(alive_nodes);

        // lowercase letters used as step name suffixes
        char[] letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase().toCharArray();

        // NUM_ITERATIONS must stay at 26 or below, because each round takes its suffix from the 26
        // entries in letters.
        for(int i=0; i<NUM_ITERATIONS; i++) {

            // For example, "4" + 'c' gives "4c" for the third round.
            String seqConStepName = seqConStageBaseName + letters[i];

            // -----------------------------
            // --- Phase 3: increment value
            // -----------------------------

            success = seqConsistencyPhaseThree(kvPairs, NUM_KEYS_TO_UPDATE, INCREMENT_VALUE, MIN_NUM_INCREMENTS, MAX_NUM_INCREMENTS, seqConStepName,
                    alive_nodes, CLIENT_COUNT, MAX_TEST_TIME_MS, PHASE3_TIMEOUT_MAX_PERCENTAGE, PHASE3_KEYOFFSET, PHASE3_MAX_FAIL_PERCENTAGE);
            if (!success) return TestStatus.TEST_FAILED;

            // -----------------------------
            // --- Phase 4: suspend/resume
            // -----------------------------

            success = seqConsistencyPhaseFour(alive_nodes, dead_nodes, PHASE4_NUM_NODES, PHASE4_PAUSE_DURATION_SEC, secret);
            if (!success) return TestStatus.TEST_FAILED;


            System.out.println("[Info] Stage " + seqConStepName + " Scenario: Alive Nodes: " + alive_nodes.size() + ". " + "Dead Nodes: " + dead_nodes.size());
        }

        // ---------------------------------------------------
        // --- Phase 5: retrieve all and verify consistency
        // ---------------------------------------------------

        int PHASE5_KEYOFFSET = 0;

        // Checks against the nodes still alive after the last round. Its result does not change
        // the return value.
        seqConsistencyPhaseFive(kvPairs, alive_nodes, CLIENT_COUNT, MAX_TEST_TIME_MS, PHASE5_KEYOFFSET, PHASE5_TIMEOUT_MAX_PERCENTAGE, resultsList);

        // -----------------------------------------------
        // --- resume all from last iteration if needed
        // -----------------------------------------------

        if(!dead_nodes.isEmpty()) {
            // Nodes still suspended after the last round are resumed so the cluster is left fully
            // running.
            TestsPool.testResumeList(dead_nodes, secret);
        }

        return TestStatus.TEST_PASSED;
    }

    /**
     * Stores and loads all pairs concurrently. Returns false if the status is anything but
     * TEST_PASSED, in which case the elapsed time is not printed.
     */
    private static boolean seqConsistencyPhaseTwo(List<StoredDataItem> kvPairs,
                                                  List<ServerNode> nodes,
                                                  String stageName,
                                                  int client_count,
                                                  long maxTimeMS,
                                                  double minSuccessPercentage,
                                                  int keyOffset) {
        // testing store
        Tests.testUtilStartTimer();

        TestStatus status;

        // The same percentage is passed for both success thresholds.
        status = TestsPool.testNewConcurrentStoreLoad2019(kvPairs, nodes, stageName,
                client_count, maxTimeMS, minSuccessPercentage, minSuccessPercentage, keyOffset);

        System.out.println(status);
        if (status != TestStatus.TEST_PASSED) {
            System.err.printf("[Error] %s Concurrent Store Failed. Aborting.\n", stageName);
            return false;
		}

        Tests.testUtilElapsedTime();

        return true;
    }

    /**
     * Picks updateItemsCount distinct random items and checks that they are present on the
     * servers. It then increments them and stores them between 1 and 5 times, giving up on the
     * first status that is not TEST_PASSED.
     */
    private static boolean seqConsistencyPhaseThree(ArrayList<StoredDataItem> kvPairs, int updateItemsCount, int incrementValue,
                                                    int minNumberOfIncrements, int maxNumberOfIncrements, String seqConStepName,
                                                    ArrayList<ServerNode> nodes,
                                                    int client_count,
                                                    long maxTimeMS,
                                                    double timeoutMaxPercentage,
                                                    int keyOffset, double maxFailurePercentage) {

        // testing increment store
        Tests.testUtilStartTimer();

        TestStatus status;

        // randomly select the indexes of the items
        ThreadLocalRandom rand = ThreadLocalRandom.current();

        // updateItemsCount must not exceed kvPairs.size(), or allIndexes.get below runs past the end.
        int[] updatedItemsIndexes = new int[updateItemsCount];
        ArrayList<Integer> allIndexes = new ArrayList<>();
        for(int i=0; i<kvPairs.size(); i++) {
            allIndexes.add(i);
        }
        // Shuffling all indexes and taking a prefix gives distinct picks, so no item is
        // incremented twice within a single store round.
        Collections.shuffle(allIndexes);
        for(int i=0; i<updateItemsCount; i++) {
            updatedItemsIndexes[i] = allIndexes.get(i);
        }

        // first verify that items all exist (should exist from an earlier phase or iteration).
        status = TestsPool.checkStoredKeys(kvPairs, updatedItemsIndexes, nodes, client_count, timeoutMaxPercentage, maxFailurePercentage, maxTimeMS);

        if(status != TestStatus.TEST_PASSED) {
            return false;
        }

        // update the values a few times
        int numIncrements = rand.nextInt(minNumberOfIncrements, maxNumberOfIncrements+1);			// both min and max are inclusive
        // Round numbers are passed 1-based (inc+1). Each round changes the local expected values
        // before sending them.
        for(int inc = 0; inc < numIncrements; inc++) {
            // Updates the expected values first so the store that follows sends, and later checks,
            // the new value.
            TestsPool.incrementValues(kvPairs, updatedItemsIndexes, incrementValue);
            status = TestsPool.updatePairsValues2019(kvPairs, updatedItemsIndexes, nodes, seqConStepName, inc+1, client_count, maxTimeMS, timeoutMaxPercentage, maxFailurePercentage, keyOffset);

            System.out.println(status);

            if (status != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Stage " + seqConStepName + " Concurrent Store/Load Failed. Aborting.");
                return false;
			}
        }

        Tests.testUtilElapsedTime();

        return true;
    }

    // alive_nodes and dead_nodes are changed after the call
    private static boolean seqConsistencyPhaseFour(ArrayList<ServerNode> alive_nodes, ArrayList<ServerNode> dead_nodes,
                                                   int num_nodes, int pauseDuration, String secret) {
        // suspends or resumes num_nodes servers
        Tests.testUtilStartTimer();

        System.out.println();
        System.out.println("[Info] Preparing for the sequential consistency Test 2");

        boolean suspend;			// flag used if suspend is possible

        ArrayList<ServerNode> to_resume_nodes;			// list of nodes to resume
        ArrayList<ServerNode> to_kill_nodes;

        // Sizes are read before any change, so the choice below reflects the state at entry.
        int numDead = dead_nodes.size();
        int numAlive = alive_nodes.size();
        // Fixed here. Suspending never leaves fewer than this many nodes alive.
        int replicationFactor = 4;

        // With num_nodes = 3, suspending needs at least 7 alive and resuming needs at least 3
        // dead. When neither holds, the resume branch is taken and relies on dead_nodes having
        // num_nodes entries.
        if(numAlive >= replicationFactor + num_nodes && numDead >= num_nodes) {		// i.e. both suspend/resume ops are possible
            // When both operations are possible, a coin flip chooses between them.
            suspend = new Random().nextBoolean();
        } else if(numAlive >= replicationFactor + num_nodes) {							// i.e. just suspend is possible
            suspend = true;
        } else {																	// i.e. just resume is possible
            suspend = false;
        }

        to_resume_nodes = new ArrayList<>();
        to_kill_nodes = new ArrayList<>();

        // i.e. suspend operation
        if(suspend) {
            int i;
            ServerNode node;

            // Suspends the first num_nodes alive nodes. Resumed nodes are appended at the end, so
            // they are the last to be suspended again.
            for(i=0; i<num_nodes; i++) {
                node = alive_nodes.get(i);
                // Recorded as dead before the suspend call so it will be resumed later.
                dead_nodes.add(node);	// add the killed node to the resume nodes
                to_kill_nodes.add(node);
                System.out.println("[Info] Will suspend " + node);
            }

            TestsPool.testSuspendList(to_kill_nodes, secret, false);

            // Removal happens after the indexed loop so that get(i) above never sees shifted
            // positions.
            for(ServerNode suspendedNode : to_kill_nodes) {
                // remove the killed node from alive nodes so it would not be resumed (resume option is possible) in the next steps
                alive_nodes.remove(suspendedNode);
            }
        } else {
            int i;
            ServerNode node;

            for (i = 0; i < num_nodes; i++) {
                // Takes the longest-suspended nodes first, since suspended nodes are appended to
                // the end of dead_nodes.
                node = dead_nodes.get(i);

                alive_nodes.add(node);

                to_resume_nodes.add(node);
                System.out.println("[Info] Will resume " + node);
            }

            TestsPool.testResumeList(to_resume_nodes, secret, false);

            // Removal happens after the indexed loop for the same reason as in the suspend branch.
            for (ServerNode resumedNode : to_resume_nodes) {
                dead_nodes.remove(resumedNode);
            }
        }

        // ----------------------------------------------
        // NEED THIS DELAY FOR THINGS TO BE TRANSFERRED
        // ----------------------------------------------

        if(suspend) {
            System.out.println("Waiting " + pauseDuration + " seconds after suspend");
        } else {			// i.e. resume
            System.out.println("Waiting " + pauseDuration + " seconds after resume");
        }
        // The same wait follows both suspend and resume, before the next round sends requests.
        Tests.pause(pauseDuration);

        // ------------------------------------------

        Tests.testUtilElapsedTime();

        // Always true. The outcome of the suspend or resume calls does not change it.
        return true;
    }

    /**
     * Verifies the final values. The status is only printed here, and the result entries are added
     * by verifySeqConsistency2019.
     */
    private static void seqConsistencyPhaseFive(List<StoredDataItem> kvPairs,
                                               List<ServerNode> alive_nodes,
                                               int numClients, long maxTimeMS, int keyOffset, double maxTimeoutPercent,
                                               List<KVSResultField> resultsList) {
        // verify that sequential consistency is satisfied
        TestStatus status;
        status = TestsPool.verifySeqConsistency2019(kvPairs, alive_nodes, numClients, maxTimeMS, keyOffset, maxTimeoutPercent, resultsList);

        System.out.println(status);

        if(status != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Sequential consistency 2 test failed.");
        }
    }

}
