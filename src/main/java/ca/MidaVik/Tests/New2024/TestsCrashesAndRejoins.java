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

/**
 * Runs the suspend/rejoin test in stages that must be called in order: stageZeroPuts,
 * stageOneSuspend, stageOneTest, stageTwoAPuts, stageTwoBResume, stageTwoBTest, stageTwoCTest.
 * Later stages read data and key offsets set by earlier ones.
 */
public class TestsCrashesAndRejoins {

	private final Config config;
	private final int stageZeroKeyOffset; // Offset into the PUT/GET keyspace for the first stage
	private final int stageOneKeyOffset; // Offset into the PUT/GET keyspace for the second stage
	private final int stageOneSuspendNodeCount;
	private final int stageTwoResumeNodeCount;
	private final String secret; // used for suspending and resuming servers

	// alive nodes = all nodes (if all nodes alive) or the remaining nodes
	private final ArrayList<ServerNode> deadNodes;
	private final ArrayList<ServerNode> aliveNodes;
	
	/**
	 * Stays -1 until stageTwoAPuts sets it. Stage 2c reads it, so that stage cannot run first.
	 */
	private int stageTwoKeyOffset = -1; // Offset into the PUT/GET keyspace for the third stage (calculated in the middle of the test)
	
	private ArrayList<StoredDataItem> stageZeroData = null;
	private ArrayList<StoredDataItem> stageTwoData = null;


	/**
	 * The node counts are drawn once here and reused by every stage.
	 */
	public TestsCrashesAndRejoins(Config config, List<ServerNode> allNodes, String secret) throws TestAbortedException {
		this.config = config;
		this.stageZeroKeyOffset = 0;
		// Stage 1 reads back the Stage 0 keys, so both stages use the same offset.
		this.stageOneKeyOffset = this.stageZeroKeyOffset;
		
		// Stage 1 suspend node count is random between the configured minimum and maximum (inclusive)
		this.stageOneSuspendNodeCount = ThreadLocalRandom.current().nextInt(config.stageOneSuspendNodeMin(), config.stageOneSuspendNodeMax() + 1);

		// Stage 2 resume node count is random between the configured minimum and the Stage 1 suspend node count (inclusive)
		this.stageTwoResumeNodeCount = ThreadLocalRandom.current().nextInt(config.stageTwoResumeNodeMin(), this.stageOneSuspendNodeCount+1);

		// The test works on its own copy, so shuffling and moving nodes never reorders the
		// caller's list.
		this.aliveNodes = new ArrayList<>(allNodes);
		this.deadNodes = new ArrayList<>();
		this.secret = secret;
		TestUtils.ensureHasSecret(secret);

		// make sure we have enough nodes for node failure test
		var numRequiredNodes = stageOneSuspendNodeCount + 1;
		// At least one node must stay alive after Stage 1. For example, suspending 3 nodes needs 4
		// nodes.
		if (allNodes.size() < numRequiredNodes) {
			TestUtils.abortTest("[Error] Need at least %s nodes to run the test. Aborting.".formatted(numRequiredNodes));
		}
	}

	/**
	 * Must run first. The data generated here is read again in Stage 1 and Stage 2b.
	 */
	public void stageZeroPuts(List<KVSResultField> resultsList) throws TestAbortedException {
		// Generate random K-V pairs to support the entire test
		this.stageZeroData = TestsPool.generateRandomData(config.stageZeroCapacityInput(), config.capacityRequestValueSizeMin(), config.capacityRequestValueSizeMax());

		// Stage 0: Put data on all alive nodes (all nodes work correctly)
		Tests.testUtilStartTimer();
		// The same percentage is passed as both the PUT and the GET success threshold.
		TestStatus stage_0_status = TestsPool.testNewConcurrentStoreLoad(stageZeroData, this.aliveNodes, "0", config.concurrentLoadStoreClientCount(), config.insertCapacityTestTimer(), config.insertCapacityMinPutGetSuccessPercent(), config.insertCapacityMinPutGetSuccessPercent(), this.stageZeroKeyOffset, resultsList);
		System.out.println(stage_0_status);
		if (stage_0_status != TestStatus.TEST_PASSED) {
			TestUtils.abortTest("[Error] Concurrent Store/Load Failed. Aborting.");
		}
		Tests.testUtilElapsedTime();
	}

	/**
	 * The shuffle makes the choice of suspended nodes random. Each step suspends at most
	 * stageOneSuspendNodeCount / suspendSteps nodes, using integer division. For example, 6 nodes
	 * over 3 steps gives 2 per step.
	 */
	public void stageOneSuspend(List<KVSResultField> resultsList) throws TestAbortedException {
		// At the second stage, suspend stageOneSuspendNodeCount nodes in config.suspendSteps() steps so that
		// the remaining alive nodes can be tested afterwards
		final String stage = "1";
		System.out.println("\n[Info] Preparing for Stage 1 of the Suspend Test");
		resultsList.add(new KVSResultField("Stage 1 Suspend Node Count", Integer.toString(stageOneSuspendNodeCount)));
		
		// Log what is going to happen
		System.out.println("[Info] To suspend %s node(s) in Stage 1.".formatted(stageOneSuspendNodeCount));

		// Randomly select stageOneSuspendNodeCount ServerNodes and suspend them, updating the aliveNodes and deadNodes ArrayList objects as you go
		Collections.shuffle(this.aliveNodes);

		for (int i = 0; i < config.suspendSteps(); i++){
			ArrayList<ServerNode> nodesToSuspend = new ArrayList<>();
			int suspendedNodes = 0;
			// aliveNodes has already lost the nodes of the earlier steps, so each step starts at 0.
			for (int j = 0; j < this.aliveNodes.size(); j++) {
				ServerNode node = this.aliveNodes.get(j);
				if (suspendedNodes < (stageOneSuspendNodeCount/config.suspendSteps())){
					nodesToSuspend.add(node);
					suspendedNodes++;
					System.out.println("[Info] Will suspend %s".formatted(node));
				} else {
					System.out.println("[Info] Will keep alive %s".formatted(node));
				}
			}
			// The lists are updated only after the suspend call, so the logged counts show the
			// state after this step.
			TestsPool.testSuspendList(nodesToSuspend, this.secret);
			this.deadNodes.addAll(nodesToSuspend);
			this.aliveNodes.removeAll(nodesToSuspend);

			System.out.println("Waiting 30 seconds after suspending nodes");
			// Every step waits before the next suspension or the following verification.
			Tests.pause(30L);

			System.out.println("[Info] Stage %s Scenario: Alive Nodes: %s. Dead Nodes: %s"
					.formatted(stage, this.aliveNodes.size(), this.deadNodes.size()));
		}
	}

	/**
	 * Only the alive fraction of the keys is expected to be readable. For example, 3 alive of 5
	 * nodes gives 60%. With a ratio of 0.9, the minimum GET success is 54%.
	 */
	public void stageOneTest(List<KVSResultField> resultsList) throws TestAbortedException {
		// Stage 1: Verify the Stage 0 data can still be retrieved from the alive nodes
		final String stage = "1";
		Tests.testUtilStartTimer();
		double stageOneExpectedKeyRetrievalPercent = 100.0 * this.aliveNodes.size() /
				(this.aliveNodes.size() + this.deadNodes.size()); // alive nodes / total nodes
		TestStatus stage_1_status = TestsPool.testNewSuspendVerify(stage, stageZeroData, this.aliveNodes, this.deadNodes,
				this.config.concurrentLoadStoreClientCount(),
				this.config.suspendTestTimer(), stageOneKeyOffset,
				this.config.stageOneMaxGetTimeoutPercent(), stageOneExpectedKeyRetrievalPercent*this.config.stageOneMinGetSuccessVsExpectedRatio(),
				stageOneExpectedKeyRetrievalPercent, resultsList);
		System.out.println(stage_1_status);
		if (stage_1_status != TestStatus.TEST_PASSED) {
			TestUtils.abortTest("[Error] Suspend/Resume test failed at Stage %s. Aborting.".formatted(stage));
		}
		Tests.testUtilElapsedTime();
	}

	/**
	 * Must run after stageZeroPuts, because it reads stageZeroData.size().
	 */
	public void stageTwoAPuts(List<KVSResultField> resultsList) throws TestAbortedException {
		String stage = "2a";
		// New keys start right after the Stage 0 range, so the two data sets never overlap. For
		// example, 1000 Stage 0 items make Stage 2 keys start at 1000.
		this.stageTwoKeyOffset = this.stageZeroKeyOffset + this.stageZeroData.size();
		resultsList.add(new KVSResultField("Stage 2 Resumed Node Count",
				Integer.toString(this.stageTwoResumeNodeCount)));

		// Stage 2a: Put a completely new range of data on the alive nodes,
		// so the key offset starts right after the Stage 0 data
		System.out.println("\n[Info] Preparing for Stage 2a of the Suspend/Resume Test");
		System.out.println("[Info] Stage %s Scenario: Alive Nodes: %s. Dead Nodes: %s"
				.formatted(stage, this.aliveNodes.size(), this.deadNodes.size()));
		this.stageTwoData = TestsPool.generateRandomData(config.stageTwoCapacityInput(),
				config.capacityRequestValueSizeMin(), config.capacityRequestValueSizeMax());
		Tests.testUtilStartTimer();
		TestStatus stage_2a_status = TestsPool.testNewConcurrentStoreLoad(stageTwoData, this.aliveNodes,
				stage, config.concurrentLoadStoreClientCount(), config.insertCapacityTestTimer(),
				config.insertCapacityMinPutGetSuccessPercent(), config.insertCapacityMinPutGetSuccessPercent(),
				this.stageTwoKeyOffset, resultsList);
		System.out.println(stage_2a_status);
		if (stage_2a_status != TestStatus.TEST_PASSED) {
			TestUtils.abortTest("[Error] Concurrent Store/Load Failed. Aborting.");
		}
		Tests.testUtilElapsedTime();
	}
	/**
	 * The dead list is shuffled and its first stageTwoResumeNodeCount nodes are resumed. If that
	 * count is larger than the dead list, every dead node is resumed. Shuffling aliveNodes only
	 * changes its order.
	 */
	public void stageTwoBResume(){
		final String stage = "2b";
		List<ServerNode> nodesToResume = new ArrayList<ServerNode>();
		// Log what is going to happen
		System.out.println();
		System.out.println("[Info] Preparing for Stage 2b of the Suspend/Resume Test");
		System.out.println("[Info] To resume " +  this.stageTwoResumeNodeCount +
				" node(s) in Stage "+ stage +".");

		// Randomly select stageTwoResumeNodeCount dead ServerNodes and resume them, updating the aliveNodes and deadNodes ArrayList objects afterwards
		Collections.shuffle(this.aliveNodes);
		Collections.shuffle(this.deadNodes);
		for (int i =0; i< this.deadNodes.size(); i++) {
			ServerNode node = this.deadNodes.get(i);
			if(i < this.stageTwoResumeNodeCount) {
				System.out.println("[Info] Will resume %s".formatted(node));
				nodesToResume.add(node);
			} else {
				System.out.println("[Info] Will keep suspended %s".formatted(node));
			}
		}
		TestsPool.testResumeList(nodesToResume, secret);

		// The resumed nodes move to aliveNodes only after the resume call is made.
		this.aliveNodes.addAll(nodesToResume);
		this.deadNodes.removeAll(nodesToResume);

		System.out.println("Waiting 60 seconds after resuming nodes");
		Tests.pause(60L);
	}
	public void stageTwoBTest(List<KVSResultField> resultsList) throws TestAbortedException {
		final String stage = "2b";
		System.out.println("[Info] Stage %s Scenario: Alive Nodes: %s. Dead Nodes: %s"
				.formatted(stage, this.aliveNodes.size(), this.deadNodes.size()));

		// Stage 2b: Verify the Stage 0 data can be retrieved after the resumed nodes rejoined
		Tests.testUtilStartTimer();
		// Recomputed from the post-resume lists. For example, 4 alive of 5 nodes gives 80%.
		double stage_2b_expected_key_retrieval_percent = 100.0 * this.aliveNodes.size() /
				(this.aliveNodes.size() + this.deadNodes.size());
		TestStatus stage_2b_status = TestsPool.testNewSuspendVerify(stage, stageZeroData, this.aliveNodes, this.deadNodes,
				this.config.concurrentLoadStoreClientCount(),
				this.config.suspendTestTimer(), stageZeroKeyOffset,
				this.config.stageTwoMaxGetTimeoutPercent(), stage_2b_expected_key_retrieval_percent*this.config.stageTwoMinGetSuccessVsExpectedRatio(),
				stage_2b_expected_key_retrieval_percent, resultsList);
		System.out.println(stage_2b_status);
		if (stage_2b_status != TestStatus.TEST_PASSED) {
			TestUtils.abortTest("[Error] Suspend/Resume test failed at Stage %s. Aborting.".formatted(stage));
		}
		Tests.testUtilElapsedTime();
	}
	/**
	 * Stage 2a data was written only to nodes that were alive then, and none of them have been
	 * suspended since. So every key is expected back (100%), scaled by the configured ratio for
	 * the minimum.
	 */
	public void stageTwoCTest(List<KVSResultField> resultsList) throws TestAbortedException {
		// Stage 2c: Verify all Stage 2a data can be retrieved
		final String stage = "2c";
		System.out.println();
		System.out.println("[Info] Preparing for Stage 2c of the Suspend/Resume Test");
		System.out.println("[Info] Stage %s Scenario: Alive Nodes: %s. Dead Nodes: %s"
				.formatted(stage, this.aliveNodes.size(), this.deadNodes.size()));
		Tests.testUtilStartTimer();
		double stage_2c_expected_key_retrieval_percent = 100.0;
		TestStatus stage_2c_status = TestsPool.testNewSuspendVerify(stage, stageTwoData, this.aliveNodes, this.deadNodes,
				this.config.concurrentLoadStoreClientCount(),
				this.config.suspendTestTimer(), stageTwoKeyOffset,
				this.config.stageTwoMaxGetTimeoutPercent(), stage_2c_expected_key_retrieval_percent*this.config.stageTwoMinGetSuccessVsExpectedRatio(),
				stage_2c_expected_key_retrieval_percent, resultsList);
		System.out.println(stage_2c_status);
		if (stage_2c_status != TestStatus.TEST_PASSED) {
			TestUtils.abortTest("[Error] Suspend/Resume test failed at Stage %s. Aborting.".formatted(stage));
		}
		Tests.testUtilElapsedTime();
	}

	/**
	 * Returns the live list, not a copy. Changes made by callers alter the test's own state.
	 */
	public List<ServerNode> getAliveNodes() {
		return this.aliveNodes;
	}

	public List<ServerNode> getDeadNodes() {
		return this.deadNodes;
	}

	public record Config(
			int stageZeroCapacityInput,
			int stageTwoCapacityInput,
			int capacityRequestValueSizeMin,
			int capacityRequestValueSizeMax,
			int concurrentLoadStoreClientCount,
			long insertCapacityTestTimer,
			double insertCapacityMinPutGetSuccessPercent,
			int suspendSteps,
	        int suspendNodesPerRound,
			long crashTestTimer,
			long suspendTestTimer,
			int stageOneSuspendNodeMin,
			int stageOneSuspendNodeMax,
			int stageTwoResumeNodeMin,
			double stageOneMaxGetTimeoutPercent,
			double stageOneMinGetSuccessVsExpectedRatio,
			double stageTwoMaxGetTimeoutPercent,
			double stageTwoMinGetSuccessVsExpectedRatio) {
	}
}
