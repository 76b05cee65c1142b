/*
 * Parses the command-line options, sends both standard output and standard error into a log file
 * for the assignment, runs the test executor the caller supplies, and then restores the console
 * streams. If parsing or creating the log file fails, the process exits with -1 before any test
 * runs. If the executor aborts or throws a RuntimeException, this is logged and the elapsed time
 * is still printed.
 */
package ca.MidaVik.Assignments;

import ca.MidaVik.Tests.TestUtils;
import ca.MidaVik.Utilities.TestAbortedException;
import ca.MidaVik.Utilities.TestOptions;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.commons.cli.ParseException;

public class AssignmentDriver {
  /**
   * Callback that holds the test sequence itself; throwing TestAbortedException ends the run early
   * without failing the driver.
   */
  public interface TestExecutor {
    void run(TestOptions options) throws TestAbortedException;
  }

  static void runTests(
      String[] args, String assignmentID, String clientVersion, TestExecutor testExecutor) {

    final TestOptions options;
    try {
      options = TestOptions.parseCommandLineOptions(args, assignmentID, clientVersion);
    } catch (ParseException e) {
      System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
      System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
      System.exit(-1);
      // The return after System.exit lets the compiler treat options as definitely assigned below.
      return;
    }

    // The name is "A", then the assignment ID, then the options' suffix, then ".log", so ID "11"
    // gives a name starting "A11".
    final String logFileName = "A%s%s.log".formatted(assignmentID, options.logFileNameSuffix());
    final PrintStream stream;
    try {
      stream = new PrintStream(logFileName);
    } catch (FileNotFoundException e) {
      System.err.println("Unable to create output log file: " + e);
      System.exit(-1);
      return;
    }
    // From here on, all prints, including test output and error messages, go into the log file
    // instead of the console.
    System.setOut(stream);
    System.setErr(stream);

    TestUtils.printTestInfo(assignmentID, clientVersion, options.submit(), options.secretCode());
    try {
      final long startTime = System.currentTimeMillis();
      try {
        testExecutor.run(options);
      } catch (TestAbortedException ignored) {
        // When a test is aborted, this exception is thrown to end the tests and is safe to ignore.
        System.out.println("Test aborted!");
      } catch (RuntimeException re) {
        System.out.println("Test aborted due to RuntimeException: " + re);
        // The stack trace is printed to System.out so that it lands in the log file too.
        re.printStackTrace(System.out);
      }
      // Elapsed milliseconds divided by 1000d give fractional seconds, e.g. 1500 ms prints as
      // 1.5s.
      System.out.println(
          "Testing completed in " + (System.currentTimeMillis() - startTime) / 1000d + "s");
    } finally {
      stream.close();
      // Fresh streams are built on the raw console file descriptors because the earlier System.out
      // and System.err objects were replaced and not kept.
      System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
      System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));
    }
  }
}
