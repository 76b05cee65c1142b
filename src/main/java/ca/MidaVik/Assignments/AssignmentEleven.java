/*
 * Configures and runs the assignment 11 test suite against the server nodes listed in a server
 * list file. runTests sets client timeouts and cache duration globally, then gives
 * AssignmentDriver a lambda that picks either the full suite or one partial mode from the options.
 * The full suite runs deployment checks, basic correctness, performance, crash/rejoin and two
 * sequential consistency stages, and they all append to one shared result list. In submit mode it
 * posts results only when that list holds exactly TOTAL_NUM_RESULT_FIELDS entries. The partial
 * modes share setupForPartialTests and print a summary without submitting anything.
 */
package ca.MidaVik.Assignments;

import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.RequestReply.RRClientAPI;
import ca.MidaVik.Tests.New2024.BasicCorrectnessTests;
import ca.MidaVik.Tests.New2024.CommonTests;
import ca.MidaVik.Tests.New2024.DeploymentChecks;
import ca.MidaVik.Tests.New2024.SequentialConsistencyTests;
import ca.MidaVik.Tests.New2024.TestsCrashesAndRejoins;
import ca.MidaVik.Tests.SequentialConsistency2019;
import ca.MidaVik.Tests.TestDriver;
import ca.MidaVik.Tests.TestStatus;
import ca.MidaVik.Tests.TestUtils;
import ca.MidaVik.Tests.TestsConfig;
import ca.MidaVik.Tests.TestsPool;
import ca.MidaVik.Utilities.Pair;
import ca.MidaVik.Utilities.ServerNode;
import ca.MidaVik.Utilities.TestAbortedException;
import ca.MidaVik.Utilities.TestOptions;

import java.util.ArrayList;
import java.util.List;

public class AssignmentEleven {

  /**
   * 60000 ms is one minute; it is passed as the time limit for each random-frontend performance
   * run in the full suite.
   */
  public static final long MAX_TEST_TIME_MS = 60000; // the most time over which a test may run
  /**
   * 30 * 60 * 1000 = 1,800,000 ms, small enough that the int arithmetic does not overflow before
   * widening to long.
   */
  public static final long INSERT_CAPACITY_TEST_TIMER = 30 * 60 * 1000; // 30 minutes
  /**
   * A percentage, so 90.0 means 90%; both test configs use it as minSuccessPercent.
   */
  public static final double INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT = 90.0;
  public static final long CRASH_TEST_TIMER = 30 * 60 * 1000; // 30 minutes
  public static final long SUSPEND_TEST_TIMER = 30 * 60 * 1000; // 30 minutes
  /**
   * Used as inputSize in both stage configs, and halved (20000) as the crash test's request count.
   */
  public static final int CAPACITY_INPUT = 40000;
  public static final int CAPACITY_REQ_VALUE_SIZE_MIN = 1;
  public static final int CAPACITY_REQ_VALUE_SIZE_MAX = 1000;

  /**
   * Each entry is a client count; the full suite runs one performance test per entry, so five runs
   * in total.
   */
  public static final int[] STAGE_0_CLIENT_TYPES = new int[] {1, 16, 256, 1024, 2048};
  /**
   * Passed to the crash and rejoin stage in the full suite; the suspend/rejoin-only mode passes
   * null instead.
   */
  public static final int[] STAGE_2_CLIENT_TYPES = new int[] {1, 16, 256, 512}; // No 2048

  /**
   * Positional constructor arguments whose slots are named by the inline comments; the order must
   * match the record's parameters. Trace: 40000 inputs, 20000 requests, value sizes 1 to 1000, 64
   * clients, and a 30-minute limit.
   */
  public static final TestsCrashesAndRejoins.Config testsCrashesAndRejoinsConfig =
      new TestsCrashesAndRejoins.Config(
          CAPACITY_INPUT, // inputSize,
          CAPACITY_INPUT / 2, // numRequests,
          CAPACITY_REQ_VALUE_SIZE_MIN, // values to be inserted
          CAPACITY_REQ_VALUE_SIZE_MAX, // values to be inserted
          2 * 32, // clientCount,
          CRASH_TEST_TIMER, // maxTimeMs
          INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, // minSuccessPercent
          7, // minUpperNodeCount when writing
          4, // minUpperNodeCount when reading
          SUSPEND_TEST_TIMER, // maxTimeMs for suspend test
          SUSPEND_TEST_TIMER, // maxTimeMs for rejoin test
          28, // clientCount,
          28, // clientCount
          24, // clientCount
          10, // perClientThroughputBps,
          0.5, // minSuccessPercent,
          10, // perClientThroughputBps,
          0.5); // minSuccessPercent
  /**
   * Positional arguments as above; 2 * 64 gives 128 clients, and both time limits are 30 minutes.
   */
  public static final SequentialConsistencyTests.Config sequentialConsistencyTestConfig =
      new SequentialConsistencyTests.Config(
          CAPACITY_INPUT, // inputSize,
          CAPACITY_REQ_VALUE_SIZE_MIN, // values to be inserted
          CAPACITY_REQ_VALUE_SIZE_MAX, // values to be inserted
          2 * 64, // clientCount,
          CRASH_TEST_TIMER, // maxTimeMs
          INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, // minSuccessPercent
          10, // perClientThroughputBps,
          12, // minUpperNodeCount,
          12, // minUpperNodeCount,
          4, // clientCount
          SUSPEND_TEST_TIMER); // maxTimeMs
  /**
   * One shared description of the expected environment. It feeds the client instance check, both
   * server deployment checks, and the memory limit used by the local deployment test.
   */
  public static final DeploymentChecks.TargetTestEnvironment targetTestEnvironment =
      new DeploymentChecks.TargetTestEnvironment(
          "c", // The target class for the server instances
          ".16xlarge", // The target VM size for server instances
          "Ubuntu 22.04", // The target OS for server instances
          "c", // The target class for the client instances
          ".16xlarge", // The target VM size for Java client instances
          "Ubuntu 22.04", // The target OS for client instances
          "delay 5.0ms loss 0.25%", // The target network condition
          512, // The target memory allocation for server VMs
          512, // The target memory allocation for client VMs
          40,
          30);
  /**
   * Shared by the full suite and by setupForPartialTests, so both run basic correctness with the
   * same settings.
   */
  public static final BasicCorrectnessTests.Config basicCorrectnessTestConfig =
      new BasicCorrectnessTests.Config(List.of(8, 32, 512, 1024), 32, 128, 12000);

  /**
   * Submission gate: the result list, including the appended verification code, must hold exactly
   * this many entries.
   */
  public static final int TOTAL_NUM_RESULT_FIELDS = 468;

  public static void runTests(String[] args, String clientVersion) {
    // Set before AssignmentDriver.runTests, so it is already in place on every executor path.
    RRClientAPI.setTimeoutSequence(new int[] {40, 80, 160, 240, 480});
    TestsConfig.setMinCacheDuration(1);
    AssignmentDriver.runTests(
        args,
        "11",
        clientVersion,
        options -> {
          // The modes are checked in this order, so if several flags are set only the first match
          // runs; onlyPerformance is a client count, and null means it is not set.
          if (options.onlyPerformance() != null) {
            executeOnlyPerformance(options);
          } else if (options.onlySuspendRejoin()) {
            executeOnlySuspendRejoin(options);
          } else if (options.onlyStageThreeSeqCon()) {
            executeOnlyStageThreeSeqCon(options);
          } else if (options.onlyStageFourSeqCon()) {
            executeOnlyStageFourSeqCon(options);
          } else {
            executeTestsEleven(options);
          }
        });
  }

  public static void executeTestsEleven(TestOptions options) throws TestAbortedException {
    System.out.println("[Info] Starting A11 Tests\n");

        /* Post Client Information */
    if (options.submit()) {
      // In submit mode, failing to post client info aborts before any check or test runs.
      if (!TestDriver.postClientInfo("11", options.clientVersion(), options.secretCode())) {
        TestUtils.abortTest("[Error] Can not get connected to the leaderboard.");
      }
      TestUtils.ensureHasSecret(options.secretCode());
    }

    // Initialize the list for results verification procedure and checker
    // This result list will be regularly updated throughout the entire testing process
    List<KVSResultField> resultsList = TestUtils.createResultList();

    // Check target client instance in submit mode
    if (options.submit()) {
      // The client instance is only checked in submit mode, so runs outside it skip this result.
      DeploymentChecks.checkClientInstance(targetTestEnvironment, resultsList);
    }

    ArrayList<ServerNode> nodes =
        TestUtils.parseNodesList(options.serverListFileName()); // parse server list file

    // When parsing yields null, the run is aborted instead of continuing with no nodes.
    if (nodes == null) {
      TestUtils.abortTest();
    }

    // Check the deployment condition of servers.
    // If this does not pass, the test cannot pass the other testcases.
    DeploymentChecks.checkDeploymentConditions(
        options.submit(), targetTestEnvironment, nodes, options.secretCode());

    // Check the deployment health of servers
    DeploymentChecks.checkServerClusterDeployment(
        options.submit(), targetTestEnvironment, resultsList, nodes, options.secretCode());

    if (options.submit()) {
      // The memory limit is multiplied by 1024 * 1024, e.g. 512 becomes 536,870,912; the L
      // suffixes keep the product in long.
      TestStatus localDeploymentStatus =
          TestsPool.testLocalDeployment(
              targetTestEnvironment.serverSingleMemoryLimit() * 1024L * 1024L, resultsList);

      // Any status other than TEST_PASSED aborts the whole run, but only in submit mode, since
      // this test runs only there.
      if (localDeploymentStatus != TestStatus.TEST_PASSED) {
        TestUtils.abortTest(
            "[Error] Tests failed for the local deployment of your KVS on 127.0.0.1:43100. They must pass in submit mode.");
      }
    } else {
      System.out.println(
          "[Info] Skipping tests of local deployment since not running in submit mode.");
    }

    // Disk usage on the first node is printed here and again after the wipe, so the two readings
    // can be compared.
    TestUtils.printDiskUsage(nodes.getFirst(), options.secretCode());

    // Single frontend tests
    BasicCorrectnessTests.singleFrontEndTests(nodes, resultsList, basicCorrectnessTestConfig);

    // Random frontend tests
    BasicCorrectnessTests.randomFrontEndTests(
        nodes, resultsList, basicCorrectnessTestConfig, "1");

    // Stage 0 non-affinitized random performance
    for (int clients : STAGE_0_CLIENT_TYPES) {
      // The full suite passes "1" here, while the performance-only mode passes "0".
      CommonTests.randomFrontEndPerformance(
          clients, "1", AssignmentEleven.MAX_TEST_TIME_MS, nodes, resultsList);
    }

    // Stage 2 crash and rejoin
    CommonTests.crashesAndRejoinsTests(
        AssignmentEleven.testsCrashesAndRejoinsConfig,
        nodes,
        resultsList,
        options.secretCode(),
        AssignmentEleven.basicCorrectnessTestConfig,
        STAGE_2_CLIENT_TYPES,
        AssignmentEleven.MAX_TEST_TIME_MS);

    // Stage 3 Sequential Consistency tests
    SequentialConsistencyTests.stageThreeSequentialConsistencyTests(
        nodes, resultsList, options.secretCode(), sequentialConsistencyTestConfig);

    // Stage 4 Sequential Consistency tests
    TestStatus stageFourStatus =
        SequentialConsistency2019.sequentialConsistencyTest(nodes, resultsList, options.secretCode());
    // Unlike the earlier stages, a Stage 4 failure aborts the run, so no summary is printed and
    // nothing is submitted.
    if (stageFourStatus != TestStatus.TEST_PASSED) {
      TestUtils.abortTest("[Error] Stage 4 Sequential Consistency Tests failed.");
    }

    // Runs after every stage, with the node list and false, before the final disk and process
    // reports.
    CommonTests.wipeOut(nodes, false);
    TestUtils.printDiskUsage(nodes.getFirst(), options.secretCode());
    TestUtils.printServerProcesses(nodes.getFirst(), options.secretCode());

    System.out.println();

    // print out the summary
    String code = TestUtils.printResultMapSummary(resultsList);
    // The verification code is added after the summary is printed, and it counts toward
    // TOTAL_NUM_RESULT_FIELDS.
    resultsList.add(new KVSResultField("Verification Code", code));
    System.out.println("[Info] Number of collected result fields: " + resultsList.size());
    System.out.println(
        "[Info] The expected number of results is: " + AssignmentEleven.TOTAL_NUM_RESULT_FIELDS);
    if (options.submit()) {
      // Any size other than exactly 468 entries blocks submission, and the else branch aborts.
      if (resultsList.size() == AssignmentEleven.TOTAL_NUM_RESULT_FIELDS) {
        if (TestDriver.postResultsJSON(options.secretCode(), resultsList)) {
          System.out.println("[Info] Results successfully submitted.");
        } else {
          TestUtils.abortTest(
              "[Error] Failed to submit results! Either the results server is down or secret is invalid.");
        }
      } else {
        // The missing count is the expected total minus the collected size, e.g. 460 collected
        // reports 8 missing.
        System.err.println(
            "[Error] There are "
                + (AssignmentEleven.TOTAL_NUM_RESULT_FIELDS - resultsList.size())
                + " missing from the results report. Cannot submit results. ");
        TestUtils.abortTest(
            "[Error] Please include the log file for this run and make sure to include in the repository shared with the TAs.");
      }
    }
    System.out.println("[Info] Completed A11 Tests.");
  }

  /**
   * Runs a single random-frontend performance test with the client count from the option, skipping
   * basic correctness; no results are submitted.
   */
  private static void executeOnlyPerformance(TestOptions options) throws TestAbortedException {
    System.out.println("[Info] Starting A11 Performance Test with " + options.onlyPerformance() + " clients.\n");
    Pair<List<KVSResultField>, ArrayList<ServerNode>> pair = setupForPartialTests(options, false);
    CommonTests.randomFrontEndPerformance(options.onlyPerformance(), "0", AssignmentEleven.MAX_TEST_TIME_MS, pair.second(), pair.first());
    TestUtils.printResultMapSummary(pair.first());
    System.out.println("[Info] Completed the performance test.");
  }

  private static void executeOnlySuspendRejoin(TestOptions options) throws TestAbortedException {
    System.out.println("[Info] Starting Node Suspend/Rejoin Tests\n");
    // These partial modes require a secret even when not in submit mode, because the stage calls
    // below take it.
    TestUtils.ensureHasSecret(options.secretCode());
    Pair<List<KVSResultField>, ArrayList<ServerNode>> pair = setupForPartialTests(options, true);
    // Passes null client types and a time of -1, where the full suite passes STAGE_2_CLIENT_TYPES
    // and MAX_TEST_TIME_MS.
    CommonTests.crashesAndRejoinsTests(AssignmentEleven.testsCrashesAndRejoinsConfig, pair.second(), pair.first(), options.secretCode(), AssignmentEleven.basicCorrectnessTestConfig, null, -1);
    TestUtils.printResultMapSummary(pair.first());
    System.out.println("[Info] Completed Node Suspend/Rejoin Tests.");
  }

  private static void executeOnlyStageThreeSeqCon(TestOptions options) throws TestAbortedException {
    System.out.println("[Info] Starting Stage 3 Sequential Consistency Tests\n");
    TestUtils.ensureHasSecret(options.secretCode());
    Pair<List<KVSResultField>, ArrayList<ServerNode>> pair = setupForPartialTests(options, true);
    // Runs Stage 3 alone on top of the basic correctness results gathered during setup.
    SequentialConsistencyTests.stageThreeSequentialConsistencyTests(pair.second(), pair.first(), options.secretCode(), AssignmentEleven.sequentialConsistencyTestConfig);
    TestUtils.printResultMapSummary(pair.first());
    System.out.println("[Info] Completed Stage 3 Sequential Consistency Tests.");
  }

  private static void executeOnlyStageFourSeqCon(TestOptions options) throws TestAbortedException {
    System.out.println("[Info] Starting Stage 4 Sequential Consistency Tests\n");
    TestUtils.ensureHasSecret(options.secretCode());
    Pair<List<KVSResultField>, ArrayList<ServerNode>> pair = setupForPartialTests(options, true);
    TestStatus stageFourStatus = SequentialConsistency2019.sequentialConsistencyTest(pair.second(), pair.first(), options.secretCode());
    // As in the full suite, a failed Stage 4 aborts before the summary is printed.
    if (stageFourStatus != TestStatus.TEST_PASSED) {
      TestUtils.abortTest("[Error] Stage 4 Sequential Consistency Tests failed.");
    }
    TestUtils.printResultMapSummary(pair.first());
    System.out.println("[Info] Completed Stage 4 Sequential Consistency Tests.");
  }

  /**
   * Shared setup for the partial modes: it builds a fresh result list, parses the nodes, and runs
   * both deployment checks. It then optionally runs basic correctness and returns the list as
   * first and the nodes as second.
   */
  private static Pair<List<KVSResultField>, ArrayList<ServerNode>> setupForPartialTests(TestOptions options, boolean checkBasicCorrectness)
      throws TestAbortedException {
    List<KVSResultField> resultsList = TestUtils.createResultList();

    ArrayList<ServerNode> nodes =
        TestUtils.parseNodesList(options.serverListFileName()); // parse server list file

    // As in the full suite, a null node list aborts before any deployment check is attempted.
    if (nodes == null) {
      TestUtils.abortTest();
    }

    // Check the deployment condition of servers.
    // If this does not pass, the test cannot pass the other testcases.
    DeploymentChecks.checkDeploymentConditions(options.submit(), targetTestEnvironment, nodes, options.secretCode());

    // Check the deployment health of servers
    DeploymentChecks.checkServerClusterDeployment(options.submit(), targetTestEnvironment, resultsList, nodes, options.secretCode());

    // Basic correctness is skipped only for the performance-only mode; here random frontend tests
    // get "0", where the full suite passes "1".
    if (checkBasicCorrectness) {
      // Single and random frontend tests
      BasicCorrectnessTests.singleFrontEndTests(nodes, resultsList, basicCorrectnessTestConfig);
      BasicCorrectnessTests.randomFrontEndTests(nodes, resultsList, basicCorrectnessTestConfig, "0");
    }

    return new Pair<>(resultsList, nodes);
  }
}
