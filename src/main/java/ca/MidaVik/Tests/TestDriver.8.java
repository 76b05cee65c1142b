package ca.MidaVik.Tests;
import ca.MidaVik.Statistics.KVSTestStats;
import ca.MidaVik.Utilities.OSUtils;
import ca.MidaVik.Utilities.ServerNode;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Entry points for the CPEN 431 test client. Each run method parses its own arguments, and the
 * assignment runs send all console output to a per-assignment log file while they execute.
 */
public class TestDriver {
	/**
	 * Evaluates to "11", so the fourth, sixth and seventh evaluation runs all write "A11.log" and
	 * each run overwrites the others' log.
	 */
	public static final String assignmentID = Integer.toString(11);

	/**
	 * Takes positional arguments: server list path, single or random, parallel client count, and
	 * duration in seconds. The steps run in order: membership check, wipeout, timed load,
	 * statistics, wipeout. A failed step returns before the completion lines are printed, and the
	 * elapsed-time line for that step is also skipped.
	 */
	public static void runClosedLoopTest(String[] args) {
		try {

			System.out.println("CPEN 431 Closed Loop Test Client");
			System.out.println("Time: " + (new Date()).toString());
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			long startTime = System.currentTimeMillis();

			TestStatus status = TestStatus.TEST_PASSED;

			// Only the argument count is checked here. Arguments after the fourth are ignored.
			if (args.length < 4) {
				System.err.println("Missing Arguments:\n"
						+ "1) Closed loop mode arguments: server-list-file-path single/random number-of-parallel-clients test-duration-in-seconds");
				return;
			}

			// Server list and test frontend type
			String serverlist = args[0];
			// Trimmed and lowercased, so "Random" or " single " are accepted.
			String type = args[1].trim().toLowerCase();
			// Closed-loop test arguments
			int clients = Integer.parseInt(args[2]);
			// A non-numeric client count or duration throws NumberFormatException, which the outer
			// catch reports.
			long time = Long.parseLong(args[3]);

			if (!(type.equals("single") || type.equals("random"))) {
				System.err.println("Invalid test frontend type (must be single or random)!");
				return;
			}
			if (clients <= 0) {
				System.err.println("Invalid number of clients (must be > 0 clients)!");
				return;
			}
			if (time <= 0) {
				System.err.println("Invalid test duration (must be > 0 seconds)!");
				return;
			}

			// A null result ends the run without any message of its own from this method.
			ArrayList<ServerNode> serverNodes = TestUtils.parseNodesList(serverlist);
			if (serverNodes == null) {
				return;
			}
			System.out.println("The deployment has " + serverNodes.size() + " server nodes.");

			// The count must equal the number of listed nodes. Otherwise the run aborts before any
			// data is wiped or any load is sent.
			Tests.testUtilStartTimer();
			// Test Sample Membership: All Nodes
			status = TestsPool.testGetMembershipCountAll(serverNodes, serverNodes.size());
			if (status != TestStatus.TEST_PASSED) {
				System.err.println("[Error] Servers Membership Count retrieval was unsuccessful. Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();

			// Wipes every node before the load, so the timed run starts against cleared stores.
			Tests.testUtilStartTimer();
			// Test Wipeout First: All Nodes
			status = TestsPool.testWipeoutAll(serverNodes);
			if (status != TestStatus.TEST_PASSED) {
				System.err.println("Unsuccessful wipeout. Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();

			Tests.testUtilStartTimer();
			KVSTestStats testStats = new KVSTestStats();

			/*
			 * (1) Random Test Mode (Default): Uniform random load balancing
			 * between server nodes for all generated requests.
			 */
			if (type.equals("random")) {
				// The duration is given in seconds and converted to milliseconds, for example 30
				// becomes 30000.
				TestsPool.testDistributedPerformanceTimed(serverNodes, clients, testStats, time * 1000);
			}
			/*
			 * (2) Single Test Mode: All requests sent to first (or only) node
			 * in list.
			 */
			else if (type.equals("single")) {
				// Load goes only to the first listed node, but the membership checks and wipeouts
				// still cover every node.
				TestsPool.testSinglePerformanceTimed(serverNodes.get(0), clients, testStats, time * 1000);
			}
			Tests.testUtilElapsedTime();

			// Aggregates are printed only when at least one response was recorded.
			if (testStats.getResponseCount() != 0) {
				testStats.printAggregateSummaryStats();
			} else {
				System.err.println("No response statistics collected!");
			}

			// A failure here aborts after the statistics have already been printed.
			Tests.testUtilStartTimer();
			// Test Wipeout Afterwards: All Nodes
			status = TestsPool.testWipeoutAll(serverNodes);
			if (status != TestStatus.TEST_PASSED) {
				System.err.println("Unsuccessful wipeout. Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();

			System.out.println("[Info] Completed Closed-Loop Tests.");
			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");

		} catch (Exception e) {
			System.err.println("Could not complete the tests!");
			System.err.println("Exception: " + e.toString());
		}
	}


	/**
	 * Runs the A3 basic tests with all output redirected to "A3-basic.log". The console streams
	 * are restored only if the tests return normally.
	 */
	private static void runThirdAssignmentBasicTests(String[] args) {
		String SERVERS_LIST = "servers_list";
		Options options = new Options();
		try {
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();

			options.addOption(serversList);

			CommandLineParser parser = new DefaultParser();
			// DefaultParser throws a ParseException when the required servers-list option is
			// absent. That exception reaches the catch below, which exits with status -1.
			CommandLine commands = parser.parse(options, args);

			if (!commands.hasOption(SERVERS_LIST)) {
				throw new ParseException("Missing servers-list argument.");
			}

			String logFileName = "A3-basic.log";
			// PrintStream(String) creates the file or truncates an existing one, so each run
			// replaces the previous log. stdout and stderr share this one stream, so their lines
			// interleave in order.
			PrintStream stream = new PrintStream(logFileName);
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 BASIC test Client");
			System.out.println("Time: " + (new java.util.Date()));
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			long startTime = System.currentTimeMillis();

			executeThirdAssignmentBasicTests(commands.getOptionValue(SERVERS_LIST));

			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");

			// The stream is flushed and closed before the console is restored, so the log is
			// complete on disk.
			stream.flush();
			stream.close();

			// New streams are opened over the process descriptors rather than reusing the streams
			// that were replaced.
			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
			System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));

		} catch (ParseException e) {
			System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
			System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
			System.exit(-1);
		} catch (Exception e) {
			System.err.println("Could not complete the tests!");
			System.err.println("Exception: " + e);
		}
	}

	/**
	 * Runs the A3 evaluation tests into "A3.log". Submit mode needs a student ID. Test mode passes
	 * "0" as the ID and false as the submit flag.
	 */
	private static void runThirdAssignmentEvalTests(String[] args) {
		CommandLine commands = null;
		String SUBMIT = "submit";
		String STUDENT_ID = "student_id";
		String SERVERS_LIST = "servers_list";
		Options options = new Options();
		try {
			Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false).longOpt("submit")
										   .desc("Specifies whether this run is a test or a submit mode.")
										   .build();
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();
			Option studentID = Option.builder(STUDENT_ID).required(false).hasArg(true).longOpt("student-id")
										   .desc("Student ID, used only with submit mode.")
										   .build();

			options.addOption(submitModeOption)
					.addOption(serversList)
					.addOption(studentID);

			CommandLineParser parser = new DefaultParser();
			commands = parser.parse(options, args);

			if (!commands.hasOption(SERVERS_LIST)) {
				throw new ParseException("Missing servers-list argument.");
			}

			String logFileName = "A3.log";
			PrintStream stream = new PrintStream(new File(logFileName));
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 EVALUATION test Client");
			System.out.println("Time: " + (new Date()).toString());
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			long startTime = System.currentTimeMillis();

			// The --submit flag takes no value. Its presence alone selects submit mode.
			Boolean submitResults = commands.hasOption(SUBMIT);
			if (submitResults) {
				if (!commands.hasOption(STUDENT_ID)) {
					// This is thrown after the redirect, so the message goes to "A3.log" and the
					// process exits with -1.
					throw new ParseException("Missing student-id argument for submit mode.");
				}
				System.out.println("\n[Info] A3 Client running in SUBMIT mode.\n");
				executeThirdAssignmentEvalTests(commands.getOptionValue(SERVERS_LIST),
						commands.getOptionValue(STUDENT_ID), submitResults);
			} else {
				System.out.println("\n[Info] A3 Client running in TEST mode.\n");
				executeThirdAssignmentEvalTests(commands.getOptionValue(SERVERS_LIST), "0", false);
			}
			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");

			stream.flush();
			stream.close();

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

	/**
	 * Runs the A4 dummy tests into "A4-dummy.log", using the same redirect and restore sequence as
	 * the A3 basic run.
	 */
	private static void runForthAssignmentDummyTests(String[] args) {
		String SERVERS_LIST = "servers_list";
		Options options = new Options();
		try {
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();

			options.addOption(serversList);

			CommandLineParser parser = new DefaultParser();
			CommandLine commands = parser.parse(options, args);

			if (!commands.hasOption(SERVERS_LIST)) {
				throw new ParseException("Missing servers-list argument.");
			}

			String logFileName = "A4-dummy.log";
			PrintStream stream = new PrintStream(logFileName);
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 DUMMY test Client");
			System.out.println("Time: " + (new java.util.Date()));
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			long startTime = System.currentTimeMillis();

			executeForthAssignmentDummyTests(commands.getOptionValue(SERVERS_LIST));

			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");

			stream.flush();
			stream.close();

			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
			System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));

		} catch (ParseException e) {
			System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
			System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
			System.exit(-1);
		} catch (Exception e) {
			System.err.println("Could not complete the tests!");
			System.err.println("Exception: " + e);
		}
	}

	/**
	 * Runs the A4 basic tests into "A4-basic.log", using the same redirect and restore sequence as
	 * the A3 basic run.
	 */
	private static void runFourthAssignmentBasicTests(String[] args) {
		String SERVERS_LIST = "servers_list";
		Options options = new Options();
		try {
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();

			options.addOption(serversList);

			CommandLineParser parser = new DefaultParser();
			CommandLine commands = parser.parse(options, args);

			if (!commands.hasOption(SERVERS_LIST)) {
				throw new ParseException("Missing servers-list argument.");
			}

			String logFileName = "A4-basic.log";
			PrintStream stream = new PrintStream(logFileName);
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 BASIC test Client");
			System.out.println("Time: " + (new java.util.Date()));
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			long startTime = System.currentTimeMillis();

			executeFourthAssignmentBasicTests(commands.getOptionValue(SERVERS_LIST));

			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");

			stream.flush();
			stream.close();

			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
			System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));

		} catch (ParseException e) {
			System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
			System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
			System.exit(-1);
		} catch (Exception e) {
			System.err.println("Could not complete the tests!");
			System.err.println("Exception: " + e);
		}
	}

	/**
	 * Evaluation run that logs to "A" + assignmentID + ".log". A missing servers-list is rejected
	 * only by the parser's required-option check.
	 */
	private static void runFourthAssignmentEvalTests(String[] args) {
		try {
			String SUBMIT = "submit";
			String STUDENT_ID = "student_id";
			String SERVERS_LIST = "servers_list";
			Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false).longOpt("submit")
										   .desc("Specifies whether this run is a test or a submit mode.")
										   .build();
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();
			Option studentID = Option.builder(STUDENT_ID).required(false).hasArg(true).longOpt("student-id")
										   .desc("Student ID, used only with submit mode.")
										   .build();
			Options options = new Options();
			options.addOption(submitModeOption)
					.addOption(serversList)
					.addOption(studentID);

			CommandLineParser parser = new DefaultParser();
			CommandLine commands = parser.parse(options, args);

			String logFileName = "A" + assignmentID + ".log";
			PrintStream stream = new PrintStream(logFileName);
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 EVALUATION test Client");
			System.out.println("Time: " + (new Date()).toString());
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			long startTime = System.currentTimeMillis();

			Boolean submitResults = commands.hasOption(SUBMIT);
			if (submitResults) {
				if (!commands.hasOption(STUDENT_ID)) {
					// This check runs after output is redirected, so the message and the -1 exit
					// are only visible in the log.
					throw new ParseException("Missing Student ID argument for submit mode.");
				}
				System.out.println("\n[Info] A" + assignmentID + " Client running in SUBMIT mode.\n");
				executeFourthAssignmentEvalTests(commands.getOptionValue(SERVERS_LIST),
						commands.getOptionValue(STUDENT_ID), true);
			} else {
				System.out.println("\n[Info] A" + assignmentID + " Client running in TEST mode.\n");
				executeFourthAssignmentEvalTests(commands.getOptionValue(SERVERS_LIST), "0", false);
			}

			// Milliseconds divided by 1000.0 gives fractional seconds, for example 12345 becomes
			// 12.345s.
			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0d + "s");

			stream.flush();
			stream.close();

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

	/**
	 * Evaluation run that forwards a secret code instead of a student ID. In test mode the code
	 * stays "0". Submit mode prints no mode banner.
	 */
	private static void runSixthAssignmentEvalTests(String[] args) {
		try {
			String SUBMIT = "submit";
			String SECRET_CODE = "secret_code";
			String SERVERS_LIST = "servers_list";
			Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false).longOpt("submit")
										   .desc("Specifies whether this run is a test or a submit mode.")
										   .build();
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();
			Option secretCode = Option.builder(SECRET_CODE).required(false).hasArg(true).longOpt("secret-code")
										   .desc("secret code, used only with submit mode.")
										   .build();
			Options options = new Options();
			options.addOption(submitModeOption)
					.addOption(serversList)
					.addOption(secretCode);

			CommandLineParser parser = new DefaultParser();
			CommandLine commands = parser.parse(options, args);

			String logFileName = "A" + assignmentID + ".log";
			PrintStream stream = new PrintStream(new File(logFileName));
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 EVALUATION test Client");
			System.out.println("Time: " + (new Date()).toString());
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			// A fixed client version line in the log header.
			System.out.println("Client Version: 2");
			long startTime = System.currentTimeMillis();

			// A primitive boolean is used here. The other evaluation runs use a boxed Boolean,
			// which is unboxed when tested.
			boolean submitResults = commands.hasOption(SUBMIT);
			String secretCodeValue = "0";
			if (submitResults) {
				// A secret code is required only with --submit. Without --submit, any supplied
				// code is ignored.
				if (!commands.hasOption(SECRET_CODE)) {
					throw new ParseException("Missing secret code argument for submit mode.");
				}
				secretCodeValue = commands.getOptionValue(SECRET_CODE);
			} else {
				System.out.println("\n[Info] A" + assignmentID + " client running in TEST mode.\n");
			}
			executeTestsSix(commands.getOptionValue(SERVERS_LIST), secretCodeValue, submitResults);

			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0d + "s");

			stream.flush();
			stream.close();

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

	/**
	 * Same parsing, logging and submit rules as the sixth-assignment run, but it calls
	 * executeTestsSeven. It writes the same log file name as the sixth-assignment run.
	 */
	private static void runSeventhAssignmentEvalTests(String[] args) {
		try {
			String SUBMIT = "submit";
			String SECRET_CODE = "secret_code";
			String SERVERS_LIST = "servers_list";
			Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false).longOpt("submit")
										   .desc("Specifies whether this run is a test or a submit mode.")
										   .build();
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();
			Option secretCode = Option.builder(SECRET_CODE).required(false).hasArg(true).longOpt("secret-code")
										   .desc("secret code, used only with submit mode.")
										   .build();
			Options options = new Options();
			options.addOption(submitModeOption)
					.addOption(serversList)
					.addOption(secretCode);

			CommandLineParser parser = new DefaultParser();
			CommandLine commands = parser.parse(options, args);

			String logFileName = "A" + assignmentID + ".log";
			PrintStream stream = new PrintStream(new File(logFileName));
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 EVALUATION test Client");
			System.out.println("Time: " + (new Date()).toString());
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			System.out.println("Client Version: 2");
			long startTime = System.currentTimeMillis();

			Boolean submitResults = commands.hasOption(SUBMIT);
			String secretCodeValue = "0";
			if (submitResults) {
				if (!commands.hasOption(SECRET_CODE)) {
					throw new ParseException("Missing secret code argument for submit mode.");
				}
				secretCodeValue = commands.getOptionValue(SECRET_CODE);
			} else {
				System.out.println("\n[Info] A" + assignmentID + " client running in TEST mode.\n");
			}
			executeTestsSeven(commands.getOptionValue(SERVERS_LIST), secretCodeValue, submitResults);

			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0d + "s");

			stream.flush();
			stream.close();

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

}
