/*
 * Runs the client end to end in each mode against a local PoP service, a results service and a
 * 30-node cluster, all started once and stopped after the class. Most tests call
 * AssignmentEleven.runTests in this JVM, then read the log file that mode writes. The bad-argument
 * test launches the packaged jar as a child process, so it can see the exit code. The last two
 * tests call TestDriver directly with the console captured and check the printed text.
 */
package ca.MidaVik.Tests;

import ca.MidaVik.Assignments.AssignmentEleven;
import ca.MidaVik.KeyValue.KVSResultField;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Cluster;
import stubs.PoPServer;
import stubs.ResultsServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The client's modes, each through its own start, against 30 stand-in nodes and the PoP and
 * results stand-ins.
 */
class ModesIT {
    static final String SECRET = "test-secret";
    static final Path SUBMITTED = Path.of("target/stubs/submitted-it.json");
    static Cluster cluster;
    static HttpServer pop, results;
    static String servers;

    @BeforeAll
    static void start() throws Exception {
        Path secrets = Path.of("stubs/secrets.txt");
        pop = PoPServer.start(43112, secrets);
        results = ResultsServer.start(43111, secrets, SUBMITTED);
        cluster = Cluster.start(30, 43200);
        servers = cluster.serversFile().toString();
    }

    @AfterAll
    static void stop() {
        cluster.close();
        pop.stop(0);
        results.stop(0);
    }

    static String run(String logFile, String... args) throws Exception {
        // Deleting first stops a stale log, such as the A11.log shared by two tests, from passing
        // the checks; if the run writes no log, readString throws.
        Files.deleteIfExists(Path.of(logFile));
        AssignmentEleven.runTests(args, "2");
        return Files.readString(Path.of(logFile));
    }

    @Test
    void fullRunCompletesAllStages() throws Exception {
        String log = run("A11.log", "-servers_list", servers, "-secret_code", SECRET);
        assertTrue(log.contains("[Info] Completed A11 Tests."), log);
        assertTrue(log.contains("Result Verification Code"));
        // test mode lacks the client instance field and the two local deployment fields of a submit run
        assertTrue(log.contains("Number of collected result fields: " + (AssignmentEleven.TOTAL_NUM_RESULT_FIELDS - 3)), log);
    }

    @Test
    void onlyPerformance() throws Exception {
        String log = run("A11-perf-16.log", "-servers_list", servers, "-only_performance", "16");
        assertTrue(log.contains("[Info] Completed the performance test."), log);
        assertTrue(log.contains("Stage 0 Random Front-End Throughput"), log);
    }

    @Test
    void onlySuspendRejoin() throws Exception {
        String log = run("A11-suspend-rejoin.log", "-servers_list", servers, "-only_suspend_rejoin", "-secret_code", SECRET);
        assertTrue(log.contains("[Info] Completed Node Suspend/Rejoin Tests."), log);
    }

    @Test
    void onlyStageThreeSeqCon() throws Exception {
        String log = run("A11-seqcon-3.log", "-servers_list", servers, "-only_stage_3_seqcon", "-secret_code", SECRET);
        assertTrue(log.contains("[Info] Completed Stage 3 Sequential Consistency Tests."), log);
    }

    @Test
    void onlyStageFourSeqCon() throws Exception {
        String log = run("A11-seqcon-4.log", "-servers_list", servers, "-only_stage_4_seqcon", "-secret_code", SECRET);
        assertTrue(log.contains("[Info] Completed Stage 4 Sequential Consistency Tests."), log);
    }

    @Test
    void submitStopsAtTheClientInstanceCheck() throws Exception {
        String log = run("A11.log", "-servers_list", servers, "-submit", "-secret_code", SECRET);
        assertTrue(log.contains("[Info] Correct submission information."), log);
        assertTrue(log.contains("EC2 instance to be able to submit results!"), log);
        assertTrue(log.contains("Test aborted!"), log);
    }

    @Test
    void badArgumentsExitWith255() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // The jar has to be built under target already, so this test depends on packaging having
        // run first.
        String jar = "target/a11-client-2-jar-with-dependencies.jar";
        // Every case should be refused: no arguments, a zero or non-numeric performance count, two
        // exclusive modes together, submit without a secret code, and submit combined with a
        // single-stage mode.
        List<List<String>> cases = List.of(
                List.of(),
                List.of("-servers_list", servers, "-only_performance", "0"),
                List.of("-servers_list", servers, "-only_performance", "many"),
                List.of("-servers_list", servers, "-only_suspend_rejoin", "-only_stage_3_seqcon"),
                List.of("-servers_list", servers, "-submit"),
                List.of("-servers_list", servers, "-submit", "-secret_code", SECRET, "-only_stage_4_seqcon"));
        for (List<String> args : cases) {
            // Merging stderr into stdout lets one read catch the error wherever it is printed.
            // Reading all output before waitFor keeps the child from blocking on a full pipe.
            ProcessBuilder pb = new ProcessBuilder(java, "-jar", jar).redirectErrorStream(true);
            pb.command().addAll(args);
            Process p = pb.start();
            String out = new String(p.getInputStream().readAllBytes());
            // The arguments and output go into the failure message, so it shows which case was
            // accepted.
            assertEquals(255, p.waitFor(), args + ": " + out);
            assertTrue(out.contains("[Error] Couldn't parse command line arguments"), out);
        }
    }

    /** Runs the call with the console captured, and returns what it printed. */
    static String console(Runnable call) {
        // Both streams are restored in finally, so a failing assertion inside the call still puts
        // the console back.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        // Both redirections write to one buffer, so stdout and stderr text end up interleaved in a
        // single string.
        System.setErr(new PrintStream(text, true));
        try {
            call.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return text.toString();
    }

    @Test
    void closedLoopTest() {
        String text = console(() -> TestDriver.runClosedLoopTest(new String[] {servers, "random", "8", "3"}));
        assertTrue(text.contains("[Info] Completed Closed-Loop Tests."), text);
        assertTrue(text.contains("Throughput"), text);
    }

    @Test
    void resultsService() throws Exception {
        // The assertion runs inside the captured call, so both the return value and the printed
        // message are checked: the right secret succeeds, while a wrong secret or "1" in the
        // second position is refused with its own message.
        assertTrue(console(() -> assertTrue(TestDriver.postClientInfo("11", "2", SECRET))).contains("Correct submission information"));
        assertTrue(console(() -> assertFalse(TestDriver.postClientInfo("11", "2", "not-a-secret"))).contains("Invalid secret code"));
        assertTrue(console(() -> assertFalse(TestDriver.postClientInfo("11", "1", SECRET))).contains("Client version or assignment ID is incorrect"));
        assertTrue(TestDriver.postResultsJSON(SECRET, List.of(new KVSResultField("Server Count", "30"))));
        assertTrue(Files.readString(SUBMITTED).contains("\"Server Count\":\"30\""));
    }
}
