package ca.MidaVik.Utilities;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This class contains parsed command options and their values.
 *
 * @param clientVersion        version of the protocol used to communicate between the client and the nodes.
 * @param submit               whether the client is the submission version
 * @param secretCode           the secret code used in the submit mode
 * @param serverListFileName   the path to the file containing Node names and ports
 * @param onlyPerformance      if non-null, only run performance tests with this number of clients
 * @param onlySuspendRejoin    whether to only run node suspending and rejoin tests
 * @param onlyStageThreeSeqCon whether to only run Stage 3 sequential consistency tests
 * @param onlyStageFourSeqCon  whether to only run Stage 4 sequential consistency tests
 */
public record TestOptions(String clientVersion, boolean submit, String secretCode,
                          String serverListFileName,
                          Integer onlyPerformance,
                          boolean onlySuspendRejoin,
                          boolean onlyStageThreeSeqCon,
                          boolean onlyStageFourSeqCon
) {
    // Argument names
    public static final String SUBMIT = "submit";
    public static final String SECRET_CODE = "secret_code";
    public static final String SERVERS_LIST = "servers_list";
    public static final String ONLY_PERFORMANCE = "only_performance";
    public static final String ONLY_SUSPEND_REJOIN = "only_suspend_rejoin";
    public static final String ONLY_STAGE_3_SEQCON = "only_stage_3_seqcon";
    public static final String ONLY_STAGE_4_SEQCON = "only_stage_4_seqcon";

    /**
     * Parses arguments from the command line.
     *
     * @param args          arguments passed from the command line
     * @param assignmentID  which assignment we're currently running
     * @param clientVersion version of the protocol used to communicate between the client and the nodes
     * @return parsed and validated command line arguments and their values
     * @throws ParseException if command line arguments can't be parsed OR
     *                        validation of arguments failed
     */
    public static TestOptions parseCommandLineOptions(String[] args, String assignmentID, String clientVersion) throws ParseException {
        // common options
        // path to the list of servers
        Option serversList = Option.builder(SERVERS_LIST)
                .required(true).hasArg(true).longOpt("servers-list")
                .desc("Path to a file containing the servers list")
                .build();
        // Secret code used in the submit mode
        Option secretCode = Option.builder(SECRET_CODE)
                .required(false).hasArg(true).longOpt("secret-code")
                .desc("secret code, used only with submit mode.")
                .build();
        // whether the client is run in the submit mode
        Option submitModeOption = Option.builder(SUBMIT)
                .required(false).hasArg(false).longOpt(SUBMIT)
                .desc("Specifies whether this run is a test or a submit mode.")
                .build();

        // Specify that only performance tests should be run
        Option onlyPerformance = Option.builder(ONLY_PERFORMANCE)
                .required(false).hasArg(true).longOpt("only-performance")
                .desc("Run only random front end performance tests with the given number of clients (max 4096).")
                .build();
        // Specify that only suspend/rejoin tests should be run
        Option onlySuspendRejoin = Option.builder(ONLY_SUSPEND_REJOIN)
                .required(false).hasArg(false).longOpt("only-suspend-rejoin")
                .desc("Run only basic correctness tests and node suspend/rejoin tests.")
                .build();

        Option onlyStageThreeSeqCon = Option.builder(ONLY_STAGE_3_SEQCON)
                .required(false).hasArg(false).longOpt("only-stage-3-seqcon")
                .desc("Run only basic correctness tests and Stage 3 sequential consistency tests.")
                .build();
        Option onlyStageFourSeqCon = Option.builder(ONLY_STAGE_4_SEQCON)
                .required(false).hasArg(false).longOpt("only-stage-4-seqcon")
                .desc("Run only basic correctness tests and Stage 4 sequential consistency tests.")
                .build();

        // The "only" flags are registered solely for assignment "11". For other assignments the
        // parser rejects them as unknown options.
        var options = new Options();
        options.addOption(submitModeOption)
                .addOption(serversList)
                .addOption(secretCode);

        if (assignmentID.equals("11")) options.addOption(onlyPerformance)
                .addOption(onlySuspendRejoin)
                .addOption(onlyStageThreeSeqCon)
                .addOption(onlyStageFourSeqCon);

        // Throws ParseException for unknown options or a missing servers list.
        CommandLine commands = new DefaultParser().parse(options, args);

        String secretCodeValue = null;
        boolean submit = commands.hasOption(SUBMIT);
        // Try to fetch the secret code
        if (commands.hasOption(SECRET_CODE)) {
            // In non-submit mode the secret code may be absent, and it stays null.
            secretCodeValue = commands.getOptionValue(SECRET_CODE);
        } else if (submit) {
            // If we're in the submit mode and the secret code is not present => fail
            throw new ParseException("Missing secret code argument for submit mode.");
        } else {
            System.out.println("[Info] No secret code.");
        }


        // If we're in the submit mode, then verify that all the options passed were meant only for the submit mode
        if (submit) {
            // Allowed options for submit mode
            List<Option> submitOptions = List.of(serversList, secretCode, submitModeOption);
            // Validate that only allowed submit mode options were passed
            for (Option option : commands.getOptions()) {
                // Submit mode accepts only the servers list, the secret code and the submit flag.
                // Any "only" flag is rejected here.
                if (!submitOptions.contains(option))
                    throw new ParseException("Cannot use option " + option + " in SUBMIT mode.");
            }
            // If we're not in submit mode => validate non-conflicting arguments
        } else {
            // Mutually exclusive "only" options for developer mode
            List<Option> onlyOptions = List.of(onlyPerformance, onlySuspendRejoin, onlyStageThreeSeqCon, onlyStageFourSeqCon);
            // At most one "only" flag may be given, so logFileNameSuffix never has to choose
            // between several.
            List<Option> usedOnlyOptions =
                    Arrays.stream(commands.getOptions())
                            // Only keep the "only" options
                            .filter(onlyOptions::contains)
                            .toList();
            // If more than one option has been passed => bad
            if (usedOnlyOptions.size() > 1) {
                throw new ParseException("Cannot use these options at the same time: " + usedOnlyOptions.stream().map(Option::getLongOpt).collect(Collectors.joining(" ")));
            }
        }

        // Validate the only-performance argument and fetch an instance
        Integer onlyPerformanceInteger = null;
        if (commands.hasOption(ONLY_PERFORMANCE)) {
            String onlyPerformanceString = commands.getOptionValue(ONLY_PERFORMANCE);
            try {
                onlyPerformanceInteger = Integer.parseInt(onlyPerformanceString);
            } catch (NumberFormatException e) {
                throw new ParseException("Unable to convert the value for " + ONLY_PERFORMANCE + " \"" + onlyPerformanceString + "\" to an integer: " + e);
            }

            // The bound is inclusive on both ends, so 1 and 4096 are both accepted.
            if (onlyPerformanceInteger < 1 || onlyPerformanceInteger > 4096) {
                throw new ParseException("The value for " + ONLY_PERFORMANCE + " (" + onlyPerformanceString + ") must be in [1, 4096]");
            }
        }

        return new TestOptions(
                clientVersion,
                submit,
                secretCodeValue,
                commands.getOptionValue(SERVERS_LIST),
                onlyPerformanceInteger,
                commands.hasOption(ONLY_SUSPEND_REJOIN),
                commands.hasOption(ONLY_STAGE_3_SEQCON),
                commands.hasOption(ONLY_STAGE_4_SEQCON)
        );
    }

    /**
     * Builds a suffix for the log file name from whichever "only" flag is set. For example,
     * onlyPerformance 64 gives "-perf-64". With no flag the suffix is an empty string.
     */
    public String logFileNameSuffix() {
        if (this.onlyPerformance != null) return "-perf-" + this.onlyPerformance;
        if (this.onlySuspendRejoin) return "-suspend-rejoin";
        if (this.onlyStageThreeSeqCon) return "-seqcon-3";
        if (this.onlyStageFourSeqCon) return "-seqcon-4";
        return "";
    }
}
