/*
 * Static helpers the test classes share: aborting with a TestAbortedException after printing a
 * reason, and building the opening entries of the results list. They also load the node list and
 * print client and host details. Disk and process listings come from a node through PoPUtils. The
 * PoP-based printers only print: a failed PoP reply becomes a warning and never aborts.
 */
package ca.MidaVik.Tests;

import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.PoPRequestReply.PoPReply;
import ca.MidaVik.Utilities.OSUtils;
import ca.MidaVik.Utilities.PoPUtils;
import ca.MidaVik.Utilities.ServerNode;
import ca.MidaVik.Utilities.TestAbortedException;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TestUtils {

    public static void abortTest() throws TestAbortedException {
        // Printed first, so the reason is on stderr before the exception leaves the caller.
        System.err.println("[Error] Aborting the tests.");
        throw new TestAbortedException();
    }

    public static void abortTest(String message) throws TestAbortedException {
        System.err.println(message);
        throw new TestAbortedException();
    }

    public static double statusToDouble(TestStatus status) {
        // Only TEST_PASSED gives 1.0; every other status gives 0.0 in the numeric report.
        return status == TestStatus.TEST_PASSED ? 1.0 : 0.0;
    }

    public static void ensureHasSecret(String secret) throws TestAbortedException {
        // An empty code counts as missing, the same as null.
        if (secret == null || secret.isEmpty()) {
            abortTest("[Error] This test needs your secret code: run with -secret_code.");
        }
    }

    /** A new results list that starts with when and where the client runs. */
    public static List<KVSResultField> createResultList() {
        List<KVSResultField> resultsList = new ArrayList<>();
        // The start time is taken when the list is built, not when the first test runs.
        resultsList.add(new KVSResultField("Test Start Time", new Date().toString()));
        // A failed lookup adds "NA" entries instead of stopping the run.
        try {
            resultsList.add(new KVSResultField("Client Local IP", InetAddress.getLocalHost().toString()));
            resultsList.add(new KVSResultField("Client Local Hostname", InetAddress.getLocalHost().getHostName()));
        } catch (Exception e) {
            resultsList.add(new KVSResultField("Client Local IP", "NA"));
            resultsList.add(new KVSResultField("Client Local Hostname", "NA"));
        }
        return resultsList;
    }

    /** The nodes of the servers list file, or null after a message when it cannot be read. */
    public static ArrayList<ServerNode> parseNodesList(String fileName) {
        try {
            // Any exception from reading or parsing the file is caught here, so callers must check
            // for null.
            ArrayList<ServerNode> nodes = ServerNode.buildServerNodeList(fileName);
            System.out.println("[Info] Created server list successfully.");
            return nodes;
        } catch (Exception e) {
            System.err.println("[Error] Error building server list from file " + fileName + ": " + e);
            return null;
        }
    }

    public static void printTestInfo(String assignmentID, String clientVersion, boolean submit, String secret) {
        System.out.println("[Info] A" + assignmentID + " test client, version " + clientVersion);
        System.out.println("Time: " + new Date());
        System.out.println("Build Date: " + getClassBuildTime());
        System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
        // Only whether a secret was given is printed, never the secret itself.
        System.out.println("Mode: " + (submit ? "SUBMIT" : "TEST") + (secret == null ? ", no secret code given" : ", secret code given"));
        System.out.println();
    }

    /** When this client was built: the time of its jar or class folder. */
    public static Date getClassBuildTime() {
        try {
            // The code source is the jar file or the classes folder, and its modification time is
            // reported as the build time; any failure gives null, which printTestInfo prints as
            // "null".
            File source = new File(TestUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return new Date(source.lastModified());
        } catch (Exception e) {
            return null;
        }
    }

    /** This machine's cloud instance type, or "NA" when the metadata service does not tell it. */
    public static String getAWSInstanceType() {
        try {
            // Queries the instance type path under PoPUtils.METADATA_ADDRESS; the two-second
            // limits keep a machine without that service from holding up the run for long.
            HttpURLConnection conn = (HttpURLConnection) URI.create("http://" + PoPUtils.METADATA_ADDRESS
                    + "/latest/meta-data/instance-type").toURL().openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            if (conn.getResponseCode() == 200) {
                try (InputStream is = conn.getInputStream()) {
                    String type = new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
                    // An empty 200 answer also falls through to "NA".
                    if (!type.isEmpty()) {
                        return type;
                    }
                }
            }
        } catch (Exception e) {
            // not on a cloud instance
        }
        return "NA";
    }

    public static boolean isLocalDeployment(List<ServerNode> nodes) {
        return ServerNode.ServersAreLocal(nodes);
    }

    /** Prints how much each disk of the node has read and written, through PoP. */
    public static void printDiskUsage(ServerNode node, String secret) {
        PoPReply reply = PoPUtils.getDiskUsage(node.getHostName(), secret);
        if (!reply.success) {
            System.err.println("[Warning] Unable to read the disk usage of " + node + ": " + reply.output);
            return;
        }
        System.out.println("[Info] Disk usage of " + node.getHostName() + ":");
        // The output is read as lines joined by "@@".
        for (String line : reply.output.split("@@")) {
            String[] fields = line.trim().split("\\s+");
            // Only lines with exactly four fields are used; fields[1] scales both counts into
            // bytes. A non-numeric field throws NumberFormatException out of this method.
            if (fields.length == 4) {
                long sector = Long.parseLong(fields[1]);
                // Example: 2048 read units of 512 bytes print as 1.0 MiB.
                System.out.println("[Info] " + fields[0] + ": read " + Long.parseLong(fields[2]) * sector / 1048576.0
                        + " MiB, written " + Long.parseLong(fields[3]) * sector / 1048576.0 + " MiB");
            }
        }
    }

    /** Prints the node's processes, through PoP. */
    public static void printServerProcesses(ServerNode node, String secret) {
        PoPReply reply = PoPUtils.getRunningProcesses(node.getHostName(), secret);
        if (!reply.success) {
            System.err.println("[Warning] Unable to list the processes of " + node + ": " + reply.output);
            return;
        }
        System.out.println("[Info] Processes on " + node.getHostName() + ":");
        for (String line : reply.output.split("@@")) {
            // Blank pieces, e.g. whitespace between two separators, are skipped.
            if (!line.isBlank()) {
                System.out.println(line.strip());
            }
        }
    }

    /** Prints every field and returns the verification code, as TestsNewThree computes it. */
    public static String printResultMapSummary(List<KVSResultField> resultMap) {
        // Copies the list into an ArrayList for TestsNewThree and turns its double result into
        // text.
        return Double.toString(TestsNewThree.printResultMapSummary(new ArrayList<>(resultMap)));
    }
}
