/*
 * Runs the stage 3 sequential-consistency test. After a wipe, a random data set is stored and
 * loaded concurrently across all nodes. Then, over suspendSteps * 2 steps, new values are
 * generated and written to the currently alive nodes. Nodes are suspended a few per step until a
 * randomly chosen count is down, then resumed a few per step, and after each change
 * verifySeqConsistency is run against the alive and suspended lists. The data list, the shuffled
 * node order and the suspended list carry over from step to step, and any failed store/load or
 * verification is handed to abortTest.
 */
package ca.MidaVik.Tests.New2024;

import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.Tests.TestStatus;
import ca.MidaVik.Tests.TestUtils;
import ca.MidaVik.Tests.Tests;
import ca.MidaVik.Tests.TestsPool;
import ca.MidaVik.Utilities.ServerNode;
import ca.MidaVik.Utilities.StoredDataItem;
import ca.MidaVik.Utilities.TestAbortedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class SequentialConsistencyTests {

    /**
     * The value-size bounds feed both generateRandomData and regenerateValues. suspendNodeMin and
     * suspendNodeMax bound the random suspend count inclusively. The step loop runs suspendSteps *
     * 2 times, so suspendSteps can be at most 13 for the 26 step letters.
     */
    public record Config(
            int capacityInput,
            int capacityRequestValueSizeMin,
            int capacityRequestValueSizeMax,
            int concurrentLoadStoreClientCount,
            long insertCapacityTestTimer,
            double insertCapacityMinPutGetSuccessPercent,
            double maxGetTimeoutPercent,

            int suspendNodeMin,
            int suspendNodeMax,
            int suspendSteps,
            long suspendTestTimer
    ) {}

    public static void stageThreeSequentialConsistencyTests(List<ServerNode> nodes,
            List<KVSResultField> resultsList,
            String secret, Config config
    )
            throws TestAbortedException {
        CommonTests.wipeOut(nodes, true);

        final String seqConStageBaseName = "3";
        // This offset, 0, is passed to verifySeqConsistency on every step.
        final int seqConStage_3_keyOffset = 0;

        // Stage 3: Sequential Consistency
        final ArrayList<StoredDataItem> seqConStage_0_data = TestsPool.generateRandomData(
                config.capacityInput(),
                config.capacityRequestValueSizeMin(),
                config.capacityRequestValueSizeMax()
        );

        Tests.testUtilStartTimer();
        // The initial store/load writes the whole data set to all nodes under the stage name "3".
        TestStatus seqConStage_3_status = TestsPool.testSeqConsConcurrentStoreLoad(seqConStage_0_data, nodes,
                seqConStageBaseName, config.concurrentLoadStoreClientCount(),
                config.insertCapacityTestTimer(),
                config.insertCapacityMinPutGetSuccessPercent(),
                config.insertCapacityMinPutGetSuccessPercent(), 0, resultsList);
        System.out.println(seqConStage_3_status);

        if (seqConStage_3_status != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] Stage 3 Concurrent Store/Load Failed. Aborting.");
        }
        Tests.testUtilElapsedTime();

        System.out.println("\n[Info] Preparing for the sequential consistency Test (Stage 3)");

        // The upper bound of nextInt is exclusive, so the +1 makes suspendNodeMax reachable, e.g.
        // min 1 and max 3 pick 1, 2 or 3.
        final int STAGE_3_SUSPEND_NODE_COUNT = ThreadLocalRandom.current().nextInt(
                config.suspendNodeMin(),
                config.suspendNodeMax() + 1
        );

        resultsList.add(new KVSResultField("Sequential consistency test Suspend Node Count", Integer.toString(STAGE_3_SUSPEND_NODE_COUNT)));
        System.out.println("[Info] To suspend "
                + config.suspendNodeMin()
                + " total node(s) in sequential consistency test.");

        // At least one node beyond suspendNodeMin must exist, e.g. a minimum of 2 needs 3 nodes.
        int numRequiredNodes = config.suspendNodeMin() + 1;
        if (nodes.size() < numRequiredNodes) {
            TestUtils.abortTest("[Error] Need at least " + numRequiredNodes + " nodes to run the test. Aborting.");
        }

        ArrayList<ServerNode> stage_3_dead_nodes = new ArrayList<>();
        ArrayList<ServerNode> stage_3_templist = new ArrayList<>(nodes);
        // The list is shuffled once, and suspension walks it in this order, so which nodes go down
        // is random but fixed for the whole stage.
        Collections.shuffle(stage_3_templist);

        // Step names are the base name plus a letter, e.g. step 0 is "3a" and step 3 is "3d".
        char[] letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase().toCharArray();
        boolean suspendDone = false;
        ArrayList<ServerNode> seqConStage_alive_nodes = new ArrayList<>(stage_3_templist);

        for (int stepCount = 0; stepCount < config.suspendSteps() * 2; stepCount++) {
            ArrayList<ServerNode> step_alive_nodes = new ArrayList<>();
            ArrayList<ServerNode> step_dead_nodes = new ArrayList<>();

            final String seqConStepName = seqConStageBaseName + letters[stepCount];
            // regenerateValues is given capacityInput / 2 and the step number; the returned
            // indexes are passed to the store/load together with the full data list, which runs
            // only against the nodes currently alive.
            int[] seqConStepUpdatedItemsIndexes = TestsPool.regenerateValues(seqConStage_0_data,
                    config.capacityRequestValueSizeMin(),
                    config.capacityRequestValueSizeMax(), config.capacityInput() / 2, stepCount);

            Tests.testUtilStartTimer();
            TestStatus seqConStepPutStatus = TestsPool.testSeqConsConcurrentStoreLoad(seqConStage_0_data, seqConStepUpdatedItemsIndexes, seqConStage_alive_nodes, seqConStepName,
                    config.concurrentLoadStoreClientCount(),
                    config.insertCapacityTestTimer(),
                    config.insertCapacityMinPutGetSuccessPercent(),
                    config.maxGetTimeoutPercent(), 0, resultsList);
            System.out.println(seqConStepPutStatus);
            if (seqConStepPutStatus != TestStatus.TEST_PASSED) {
                TestUtils.abortTest("[Error] Stage 3, step " + stepCount + " Concurrent Store/Load Failed. Aborting.");
            }
            Tests.testUtilElapsedTime();

            int suspendedNodes = 0;

            // Resuming starts once the suspended list holds the chosen count. The flag is never
            // cleared, so later steps keep resuming even as that list shrinks. Reshuffling makes
            // the resume order random rather than following the suspend order.
            if (stage_3_dead_nodes.size() == STAGE_3_SUSPEND_NODE_COUNT) {
                // All nodes to suspend are down; start resuming them now.
                suspendDone = true;
                Collections.shuffle(stage_3_dead_nodes);
            }

            if (!suspendDone) {
                // Step k starts at index k * count / suspendSteps of the shuffled list and
                // suspends count / suspendSteps nodes from there; the rest from that index on stay
                // alive. E.g. count 2 and 2 steps: step 0 suspends templist[0], and step 1 starts
                // at index 1, suspends templist[1] and leaves templist[2..] alive.
                for (int i = stepCount * STAGE_3_SUSPEND_NODE_COUNT / config.suspendSteps(); i < stage_3_templist.size(); i++) {
                    ServerNode node = stage_3_templist.get(i);
                    if (suspendedNodes < STAGE_3_SUSPEND_NODE_COUNT / config.suspendSteps()) {
                        stage_3_dead_nodes.add(node);
                        step_dead_nodes.add(node);
                        suspendedNodes++;
                        System.out.println("[Info] Will suspend " + node);
                    } else {
                        step_alive_nodes.add(node);
                    }
                }
                TestsPool.testSuspendList(step_dead_nodes, secret);
                // The alive set is replaced by the nodes not suspended in this step, rather than
                // being appended to.
                seqConStage_alive_nodes = step_alive_nodes;

                System.out.println("Waiting 30 seconds after suspending nodes");
                // The printed message gives the pause length in seconds; verification follows only
                // after it.
                Tests.pause(30);

                System.out.println("[Info] Stage " + seqConStageBaseName + " Scenario: Alive Nodes: "
                        + seqConStage_alive_nodes.size() + ". Dead Nodes: " + stage_3_dead_nodes.size());
            } else {
                int resumedNodes = 0;
                // Resumes count / suspendSteps nodes from the front of the suspended list, with
                // step_dead_nodes reused to hold them. remove(i--) steps the index back so the
                // element shifted into slot i is not skipped. E.g. with 2 suspended and 1 per
                // step, step 2 resumes one and step 3 the last.
                for (int i = 0; i < stage_3_dead_nodes.size(); i++) {
                    if (resumedNodes < STAGE_3_SUSPEND_NODE_COUNT / config.suspendSteps()) {
                        ServerNode node = stage_3_dead_nodes.get(i);
                        seqConStage_alive_nodes.add(node);
                        step_dead_nodes.add(node);
                        resumedNodes++;
                        System.out.println("[Info] Will resume " + node);
                        stage_3_dead_nodes.remove(i--);
                    }
                }
                TestsPool.testResumeList(step_dead_nodes, secret);

                System.out.println("Waiting 30 seconds after resuming nodes");
                Tests.pause(30);

                System.out.println("[Info] Stage " + seqConStepName + " Scenario: Alive Nodes: "
                        + seqConStage_alive_nodes.size() + ". Dead Nodes: " + stage_3_dead_nodes.size());
            }

            Tests.testUtilElapsedTime();
            // Verification receives the data with this step's new values, plus the current alive
            // and suspended lists.
            TestStatus seqConsistencyTestStatus = TestsPool.verifySeqConsistency(seqConStage_0_data, seqConStage_alive_nodes, stage_3_dead_nodes, config.concurrentLoadStoreClientCount(),
                    config.suspendTestTimer(), seqConStage_3_keyOffset,
                    seqConStepName, config.maxGetTimeoutPercent(), resultsList);
            System.out.print(seqConsistencyTestStatus);
            if (seqConsistencyTestStatus != TestStatus.TEST_PASSED) {
                TestUtils.abortTest("[Error] Sequential consistency test for stage " + seqConStepName + " failed.");
            }
        }
        // Nodes still suspended after the last step are resumed before returning.
        if (!stage_3_dead_nodes.isEmpty()) {
            System.out.println("");
            TestsPool.testResumeList(stage_3_dead_nodes, secret);
            System.out.println("");
        }
    }
}
