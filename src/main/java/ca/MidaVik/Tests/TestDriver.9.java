package ca.MidaVik.Tests;

import ca.MidaVik.Assignments.AssignmentEleven;
import ca.MidaVik.Utilities.OSUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class TestDriver {

    /**
     * Yields "11", which names the log file "A11.log" and builds the switch key in main.
     */
    public static final String assignmentID = Integer.toString(11);

    private static void runNinthAssignmentEvalTests(String[] args) {
        try {
            String SUBMIT = "submit";
            String SECRET_CODE = "secret_code";
            String SERVERS_LIST = "servers_list";
            String EXCLUDE_256clients = "exclude_256_clients";

            Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false)
                    .longOpt(SUBMIT).desc("Specifies whether this run is a test or a submit mode.")
                    .build();
            // Short names use underscores and long names use hyphens, so -servers_list and
            // --servers-list both fill this option.
            Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true)
                    .longOpt("servers-list").desc("Path to a file containing the servers list").build();
            Option secretCode = Option.builder(SECRET_CODE).required(false).hasArg(true)
                    .longOpt("secret-code").desc("secret code, used only with submit mode.").build();
            Option exclude256ClientsOption = Option.builder(EXCLUDE_256clients).required(false).hasArg(false)
                    .longOpt("exclude-256-clients").desc("Specifies whether to exclude the 256 client distributed performance test.")
                    .build();

            Options options = new Options();
            options.addOption(submitModeOption).addOption(serversList).addOption(secretCode).addOption(exclude256ClientsOption);

            CommandLineParser parser = new DefaultParser();
            // A missing servers_list makes parse throw before output is redirected, so that error
            // still reaches the console.
            CommandLine commands = parser.parse(options, args);

            String logFileName = "A" + assignmentID + ".log";
            // PrintStream on a File creates the file in the working directory or truncates an
            // existing one, so each run replaces the previous log.
            PrintStream stream = new PrintStream(new File(logFileName));
            // Both streams go to the same log file, so any error printed after this point,
            // including the secret-code and exclusion checks below, lands in the log and not on
            // the console.
            System.setOut(stream);
            System.setErr(stream);

            System.out.println("CPEN 431 EVALUATION test Client");
            System.out.println("Time: " + new Date().toString());
            System.out.println("Build Date: " + TestUtils.getClassBuildTime());
            System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
            System.out.println("Assignment ID: " + assignmentID);
            System.out.println("Client Version: 2");
            long startTime = System.currentTimeMillis();

            Boolean submitResults = commands.hasOption(SUBMIT);
            boolean exclude256clients = commands.hasOption(EXCLUDE_256clients);

            // Test mode runs with "0" when no code is given; submit mode must supply one.
            String secretCodeValue = "0";
            if (commands.hasOption(SECRET_CODE)) {
                secretCodeValue = commands.getOptionValue(SECRET_CODE);
            }
            else if (submitResults) {
                // Thrown as ParseException so it is reported like a bad argument and exits with a
                // failure status.
                throw new ParseException("Missing secret code argument for submit mode.");
            }

            // A submitted run must include every performance test, so the exclusion flag is
            // rejected here.
            if (submitResults && exclude256clients) {
                throw new ParseException("Can not exclude performance tests in submit mode.");
            }

            if (!submitResults) {
                System.out.println("\n[Info] A" + assignmentID + " client running in TEST mode.\n");
            } else {
                System.out.println("\n[Info] A" + assignmentID + " client running in SUBMIT mode.\n");
            }
            executeTestsNine(commands.getOptionValue(SERVERS_LIST), secretCodeValue, submitResults, exclude256clients);

            // Elapsed milliseconds over 1000.0 give fractional seconds, e.g. 12345 ms prints
            // 12.345s.
            System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime)/1000.0 + "s");

            // Flushed and closed before the console streams are restored, so the log is complete
            // once the run returns.
            stream.flush();
            stream.close();

            //Restore system out and err to standard out
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
            System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));
        }
        catch (ParseException e) {
            System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
            System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
            // On POSIX systems the status is truncated to 8 bits, so -1 shows as 255.
            System.exit(-1);
        }
        catch (Exception e) {
            System.err.println("Could not complete the tests!");
            System.err.println("Exception: " + e.toString());
        }
    }

    /**
     * Same flow as the ninth-assignment runner, except that the exclusion flag is named
     * exclude_256_clients_and_beyond and covers every distributed test above 256 clients.
     */
    private static void runTenthAssignmentEvalTests(String[] args) {
        try {
            String SUBMIT = "submit";
            String SECRET_CODE = "secret_code";
            String SERVERS_LIST = "servers_list";
            String EXCLUDE_256clients = "exclude_256_clients_and_beyond";

            Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false)
                    .longOpt(SUBMIT).desc("Specifies whether this run is a test or a submit mode.")
                    .build();
            Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true)
                    .longOpt("servers-list").desc("Path to a file containing the servers list").build();
            Option secretCode = Option.builder(SECRET_CODE).required(false).hasArg(true)
                    .longOpt("secret-code").desc("secret code, used only with submit mode.").build();
            Option exclude256ClientsOption = Option.builder(EXCLUDE_256clients).required(false).hasArg(false)
                    .longOpt("exclude-256-clients-and-beyond").desc("Specifies whether to exclude distributed performance tests with more than 256 clients.")
                    .build();

            Options options = new Options();
            options.addOption(submitModeOption).addOption(serversList).addOption(secretCode).addOption(exclude256ClientsOption);

            CommandLineParser parser = new DefaultParser();
            CommandLine commands = parser.parse(options, args);

            String logFileName = "A" + assignmentID + ".log";
            PrintStream stream = new PrintStream(new File(logFileName));
            System.setOut(stream);
            System.setErr(stream);

            System.out.println("CPEN 431 EVALUATION test Client");
            System.out.println("Time: " + new Date().toString());
            System.out.println("Build Date: " + TestUtils.getClassBuildTime());
            System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
            System.out.println("Assignment ID: " + assignmentID);
            System.out.println("Client Version: 2");
            long startTime = System.currentTimeMillis();

            Boolean submitResults = commands.hasOption(SUBMIT);
            boolean exclude256clients = commands.hasOption(EXCLUDE_256clients);

            String secretCodeValue = "0";
            if (commands.hasOption(SECRET_CODE)) {
                secretCodeValue = commands.getOptionValue(SECRET_CODE);
            }
            else if (submitResults) {
                throw new ParseException("Missing secret code argument for submit mode.");
            }

            if (submitResults && exclude256clients) {
                throw new ParseException("Can not exclude performance tests in submit mode.");
            }

            if (!submitResults) {
                System.out.println("\n[Info] A" + assignmentID + " client running in TEST mode.\n");
            } else {
                System.out.println("\n[Info] A" + assignmentID + " client running in SUBMIT mode.\n");
            }
            executeTestsTen(commands.getOptionValue(SERVERS_LIST), secretCodeValue, submitResults, exclude256clients);

            System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime)/1000.0 + "s");

            stream.flush();
            stream.close();

            //Restore system out and err to standard out
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
            System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));
        }
        catch (ParseException e) {
            System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
            System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
            System.exit(-1);
        }
        catch (Exception e) {
            System.err.println("Could not complete the tests!");
            System.err.println("Exception: " + e.toString());
        }
    }

    /**
     * Adds an exclude_suspend_tests flag to the tenth-assignment flow and passes it through to the
     * test run.
     */
    private static void runTwelfthAssignmentEvalTestsToDelete(String[] args) {
        try {
            String SUBMIT = "submit";
            String SECRET_CODE = "secret_code";
            String SERVERS_LIST = "servers_list";
            String EXCLUDE_256clients = "exclude_256_clients_and_beyond";
            String EXCLUDE_SUSPEND_TESTS = "exclude_suspend_tests";

            Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false)
                    .longOpt(SUBMIT).desc("Specifies whether this run is a test or a submit mode.")
                    .build();
            Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true)
                    .longOpt("servers-list").desc("Path to a file containing the servers list").build();
            Option secretCode = Option.builder(SECRET_CODE).required(false).hasArg(true)
                    .longOpt("secret-code").desc("secret code, used only with submit mode.").build();
            Option exclude256ClientsOption = Option.builder(EXCLUDE_256clients).required(false).hasArg(false)
                    .longOpt("exclude-256-clients-and-beyond").desc("Specifies whether to exclude distributed performance tests with more than 256 clients.")
                    .build();
            Option excludeSuspendTestsOption = Option.builder(EXCLUDE_SUSPEND_TESTS).required(false).hasArg(false)
                    .longOpt("exclude-suspend-tests").desc("Specifies whether to exclude the suspend tests.")
                    .build();

            Options options = new Options();
            options.addOption(submitModeOption).addOption(serversList).addOption(secretCode).addOption(exclude256ClientsOption).addOption(excludeSuspendTestsOption);

            CommandLineParser parser = new DefaultParser();
            CommandLine commands = parser.parse(options, args);

            String logFileName = "A" + assignmentID + ".log";
            PrintStream stream = new PrintStream(new File(logFileName));
            System.setOut(stream);
            System.setErr(stream);

            System.out.println("CPEN 431 EVALUATION test Client");
            System.out.println("Time: " + new Date().toString());
            System.out.println("Build Date: " + TestUtils.getClassBuildTime());
            System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
            System.out.println("Assignment ID: " + assignmentID);
            System.out.println("Client Version: 2");
            long startTime = System.currentTimeMillis();

            Boolean submitResults = commands.hasOption(SUBMIT);
            boolean exclude256clients = commands.hasOption(EXCLUDE_256clients);
            boolean excludeSuspendTests = commands.hasOption(EXCLUDE_SUSPEND_TESTS);

            String secretCodeValue = "0";
            if (commands.hasOption(SECRET_CODE)) {
                secretCodeValue = commands.getOptionValue(SECRET_CODE);
            } else if (submitResults) {
                throw new ParseException("Missing secret code argument for submit mode.");
            }

            // Submit mode rejects either exclusion flag, so a submitted run always includes the
            // performance and suspend tests.
            if (submitResults && (exclude256clients || excludeSuspendTests)) {
                throw new ParseException("Can not exclude performance or suspend tests in submit mode.");
            }

            if (!submitResults) {
                System.out.println("\n[Info] A" + assignmentID + " client running in TEST mode.\n");
            } else {
                System.out.println("\n[Info] A" + assignmentID + " client running in SUBMIT mode.\n");
            }
            executeTestsTwelveToDelete(commands.getOptionValue(SERVERS_LIST), secretCodeValue, submitResults, exclude256clients, excludeSuspendTests);

            System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");

            stream.flush();
            stream.close();

            //Restore system out and err to standard out
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
            System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));
        } catch (ParseException e) {
            System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
            System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
            System.exit(-1);
        } catch (Exception e) {
            System.err.println("Could not complete the tests!");
            System.err.println("Exception: " + e.toString());
        }
    }

    public static void main(String[] args) {

        if ("C".equals("F")) {
            runClosedLoopTest(args);
            return;
        }

        // The key joins the ID with a fixed suffix, so with assignmentID "11" it is "11F" and only
        // the AssignmentEleven case runs; a new assignment needs a case spelled the same way.
        switch (assignmentID + "F") {
            case "4B":
                runFourthAssignmentBasicTests(args);
                break;
            case "4D":
                runForthAssignmentDummyTests(args);
                break;
            case "4F":
                runFourthAssignmentEvalTests(args);
                break;
            case "6F":
                runSixthAssignmentEvalTests(args);
                break;
            case "7F":
                runSeventhAssignmentEvalTests(args);
                break;
            case "9F":
                runNinthAssignmentEvalTests(args);
                break;
            case "10F":
                runTenthAssignmentEvalTests(args);
                break;
            case "11F":
                AssignmentEleven.runTests(args, "2");
                break;
            default:
                System.err.println("Invalid assignment ID -> " + assignmentID);
                break;
        }
    }
}
