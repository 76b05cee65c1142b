/*
 * Checks that the client and server deployment match a TargetTestEnvironment. The client check
 * inspects the AWS instance type the client runs on. The deployment check covers node count, local
 * deployment, SSH access and, in submit mode, a single shared host plus the server instance type,
 * image and netem settings. The cluster check covers process ID retrieval, the -Xmx memory limit
 * in submit mode, and membership counts. A failed check is handed to TestUtils.abortTest, and
 * passing checks add rows to resultsList.
 */
package ca.MidaVik.Tests.New2024;

import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.Tests.TestDriver;
import ca.MidaVik.Tests.TestStatus;
import ca.MidaVik.Tests.TestUtils;
import ca.MidaVik.Tests.TestsPool;
import ca.MidaVik.Utilities.ServerNode;
import ca.MidaVik.Utilities.TestAbortedException;

import java.util.List;

public class DeploymentChecks {

    /**
     * Instance types are matched by prefix and suffix, serverClusterMemoryLimit is the -Xmx value
     * in megabytes checked in submit mode, submitServerNodeCount is an exact node count for submit
     * mode, and testMinServerNodeCount is a lower bound in testing mode.
     */
    public record TargetTestEnvironment(
         String clientInstanceTypeStart,
         String clientInstanceTypeEnd,
         String clientImageType,

         String serverInstanceTypeStart,
         String serverInstanceTypeEnd,
         String serverImageType,
         String serverNetemConfig,
         int serverClusterMemoryLimit,
         int serverSingleMemoryLimit,

         int submitServerNodeCount,
         int testMinServerNodeCount
    ) {}

    public static void checkClientInstance(TargetTestEnvironment env, List<KVSResultField> resultsList) throws TestAbortedException {
        System.out.println("[Info] Checking if the test client is running on AWS");
        String instanceType = TestUtils.getAWSInstanceType();
        // The literal "NA" means the type could not be determined; it only warns here, but the
        // prefix/suffix check below still aborts unless "NA" happens to match both.
        if (instanceType.equals("NA")) {
            System.err.println("[Warning] Unable to determine instance type.");
            System.err.println("[Check] Are you sure you are running the test client on an AWS instance?");
        } else {
            System.out.println("[Info] Detected instance type: " + instanceType);
        }
        System.out.println();

        // Matches by prefix and suffix, e.g. start "c5." and end "xlarge" accept "c5.2xlarge" and
        // reject "m5.2xlarge".
        if (!instanceType.startsWith(env.clientInstanceTypeStart()) || !instanceType.endsWith(env.clientInstanceTypeEnd())) {
            TestUtils.abortTest("[Error] Need to run the test client on a " +
                    env.clientInstanceTypeStart() + "*" + env.clientInstanceTypeEnd() +
                    " EC2 instance to be able to submit results!");
        }

        resultsList.add(new KVSResultField("Client AWS Instance Type", instanceType));
    }

    public static void checkDeploymentConditions(boolean submit,
                                                 TargetTestEnvironment env,
                                                 List<ServerNode> nodes,
                                                 String secret) throws TestAbortedException {
        System.out.println("\n[Info] The deployment has " + nodes.size() + " server nodes.");
        // Submit mode needs exactly submitServerNodeCount nodes, e.g. 4 required and 5 given
        // aborts; testing mode accepts any count at or above testMinServerNodeCount.
        if (submit) {
            if (nodes.size() != env.submitServerNodeCount()) {
                TestUtils.abortTest("[Error] Need to run on exactly " + env.submitServerNodeCount() + " nodes to submit the tests.");
            }
        } else {
            if (nodes.size() < env.testMinServerNodeCount()) {
                TestUtils.abortTest("[Error] Need to run on at least " + env.testMinServerNodeCount() + " nodes in testing mode.");
            }
        }
        // A local deployment is rejected only in submit mode.
        if (submit && ServerNode.ServersAreLocal(nodes)) {
            TestUtils.abortTest("[Error] You are running in SUBMIT mode using a local deployment.");
        }

        // A null secret skips the SSH check entirely.
        if (secret != null && TestsPool.testSSH(nodes, secret) != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("We cannot ssh into your instance. Have you added our sever's public key into your authorized_keys?");
        }

        if (submit) {
            // Each node's host name is compared with the first node's; the first node compares
            // with itself and passes. An empty list makes getFirst throw NoSuchElementException.
            for (ServerNode node : nodes) {
                if (!nodes.getFirst().getHostName().equals(node.getHostName())) {
                    System.err.println("[Error] All server nodes should be on the same machine for submission. Please check deployment instructions.");
                    System.err.println(nodes.getFirst().getHostName() + " is not equal to " + node.getHostName());
                    TestUtils.abortTest();
                }
            }

            System.out.println("[Info] Checking server deployment.");
            // Only the first node is inspected for instance type, image and netem; the loop above
            // has already required every node to share its host name.
            TestStatus instanceCheck = TestsPool.testCompareInstanceAndNetemA10(nodes.getFirst(), secret,
                    env.serverInstanceTypeStart(), env.serverInstanceTypeEnd(), env.serverImageType(),
                    env.serverNetemConfig());
            if (instanceCheck != TestStatus.TEST_PASSED) {
                TestUtils.abortTest("[Error] The submission deployment environment did not match expectations. Please check deployment instructions.");
            }
        }

        System.out.println();
    }

    /**
     * Submit mode retrieves process IDs with testPIDPoPAll using the secret and also checks the
     * memory limit; testing mode uses testGetPIDAll without the secret and skips the memory check.
     * Both modes then require the membership count to equal nodes.size().
     */
    public static void checkServerClusterDeployment(boolean submit,
                                                    TargetTestEnvironment env,
                                                    List<KVSResultField> resultsList,
                                                    List<ServerNode> nodes,
                                                    String secret) throws TestAbortedException {

        if (submit) {
            if (TestsPool.testPIDPoPAll(nodes, secret) != TestStatus.TEST_PASSED) {
                TestUtils.abortTest("[Warning] Servers Process ID retrieval was unsuccessful. Aborting.");
            }
        } else {
            if (TestsPool.testGetPIDAll(nodes) != TestStatus.TEST_PASSED) {
                TestUtils.abortTest("[Error] Servers Process ID retrieval was unsuccessful. Aborting.");
            }
        }

        if (submit) {
            // TestDriver.assignmentID must parse as an int here, or Integer.parseInt throws
            // NumberFormatException.
            if (TestsPool.testMemory(nodes, env.serverClusterMemoryLimit, secret, Integer.parseInt(TestDriver.assignmentID)) != TestStatus.TEST_PASSED) {
                TestUtils.abortTest("[Error] -Xmx" + env.serverClusterMemoryLimit + "m was not specified for running the servers.");
            }
        }

        System.out.println();
        if (TestsPool.testGetMembershipCountAll(nodes, nodes.size()) != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] Servers Membership Count retrieval was unsuccessful. Aborting.");
        }

        // Server List holds TestDriver.getFileName(nodes), and Server Count holds the node count
        // as text.
        resultsList.add(new KVSResultField("Server List", TestDriver.getFileName(nodes)));
        resultsList.add(new KVSResultField("Server Count", Integer.toString(nodes.size())));
    }
}
