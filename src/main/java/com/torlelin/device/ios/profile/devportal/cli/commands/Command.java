/*
 * Base for every CLI subcommand, plus the factory that maps a command word to its subclass.
 * performCommand fixes the order subclasses rely on: store args, parseParamas, optionally enable
 * verbose console logging, validateParamas, then act, with onFinish run afterward even when act
 * throws. The -v and -timeout fields carry JCommander @Parameter annotations. A positive timeout
 * runs act on a separate thread and bounds the wait; zero runs it on the calling thread. The
 * COMMANDS and Status enums supply the command words and the exit codes used by the entry point.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;
import com.torlelin.device.ios.profile.devportal.cli.config.Configuration;

import java.security.InvalidParameterException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class Command {

    private static Logger _log = Logger.getLogger(Command.class);

    public abstract String getOperationString();

    public abstract String getFailureString();

    public abstract void parseParamas();

    public abstract void validateParamas();

    public abstract void act();

    public void onFinish() {
        // Overriding is optional
    }

    /**
     * One JCommander per command instance, reachable from subclasses in this package for parsing
     * the arguments.
     */
    JCommander commander = new JCommander();

    @Parameter(names = {"-v"}, description = "Verbose")
    boolean verbose = false;

    @Parameter(names = {"-timeout"}, description = "timeoutInSec")
    long timeout = 0;

    /**
     * Set by performCommand before parseParamas, so subclasses read the raw arguments through
     * getArgs; null until then.
     */
    private String[] args = null;

    public void setArgs(String[] args) {
        this.args = args;
    }

    public String[] getArgs() {
        return args;
    }

    public void performCommand(String[] args) {
        setArgs(args);
        parseParamas();
        // Checked only after parsing, because verbose is known only once -v has been read;
        // re-running initLogger lowers the console threshold from error to debug.
        if (verbose) {
            CliUtils.initLogger(Configuration.getInstance().getLogPath(), true);
        }
        validateParamas();
        _log.info("Started " + getOperationString());
        try {
            // Negative values fall to the else branch, where validateTimeout rejects them before
            // act runs; e.g. -timeout -5 throws InvalidParameterException, which the entry point
            // maps to the invalid-parameter exit code.
            if (timeout > 0) {
                actWithTimeout();
            } else {
                validateTimeout(timeout);
                act();
            }
        } finally {
            _log.info("Finished " + getOperationString());
            onFinish();
        }
    }

    /**
     * SneakyThrows lets the checked TimeoutException, and the InterruptedException or
     * ExecutionException from future.get, leave without a throws clause; the entry point catches
     * the timeout by its type.
     */
    @SneakyThrows
    private void actWithTimeout() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Callable<Void> acting = new Callable<Void>() {
            @Override
            public Void call() {
                Command.this.act();
                return null;
            }
        };
        final Future<Void> future = executor.submit(acting);
        try {
            // Blocks at most timeout seconds, e.g. -timeout 30 waits up to 30 s; an exception
            // thrown inside act arrives wrapped in ExecutionException.
            future.get(timeout, TimeUnit.SECONDS);
        } catch (final TimeoutException e) {
            // Interrupts the worker thread before rethrowing, so act stops only if it responds to
            // interruption.
            future.cancel(true);
            throw e;
        }
        // Reached only when act completed within the limit.
        executor.shutdownNow();
    }

    public static void validateTimeout(long timeout) {
        if (timeout < 0) {
            throw new InvalidParameterException("Timeout is not a valid number: " + timeout);
        }
    }

    public static void validateUdid(String serial) {
        if (serial == null || serial.isEmpty()) {
            throw new InvalidParameterException("Device UDID (serial number) is empty");
        }
        // isAlphanumeric accepts only letters and digits, so a UDID containing a dash, such as
        // 00008020-001, is rejected.
        if (!StringUtils.isAlphanumeric(serial)) {
            throw new InvalidParameterException("Device UDID has non alphanumeric characters");
        }
    }

    public static void validateNullOrEmpty(String val, String err) {
        if (val == null || val.isEmpty()) {
            throw new InvalidParameterException(err);
        }
    }

    /**
     * Unknown or null words map to NOT_SUPPORTED through COMMANDS.find and yield
     * UnSupportedCommand; the literal word "not_supported" also lands in the default branch.
     */
    public static Command create(String param) {
        Command res;
        COMMANDS cmd = COMMANDS.find(param);
        switch (cmd) {
            case VERSION:
                res = new VersionCommand();
                break;
            case HELP:
                res = new HelpCommand();
                break;
            case LOG_PATH:
                res = new LogsPathCommand();
                break;
            case LIST_Teams:
                res = new ListTeamsCommand();
                break;
            case CREATE_P12:
                res = new P12Command();
                break;
            case PROFILE:
                res = new ProfileCommand();
                break;
            case DEF:
                res = new DefCommand();
                break;
            default:
                res = new UnSupportedCommand();
        }
        return res;
    }

    public enum COMMANDS {
                          VERSION("version"),
                          HELP("help"),
                          LOG_PATH("log"),
                          LIST_Teams("teams"),
                          CREATE_P12("p12"),
                          PROFILE("profile"),
                          DEF("def"),
                          NOT_SUPPORTED("not_supported");

        private final String mDesc;

        private COMMANDS(String v) {
            mDesc = v;
        }

        public final String getDescription() {
            return mDesc;
        }

        @Override
        public String toString() {
            return mDesc;
        }

        /**
         * Case-insensitive linear scan in declaration order, e.g. "P12" finds CREATE_P12; no
         * match, including null, returns NOT_SUPPORTED.
         */
        public static COMMANDS find(String v) {
            for (COMMANDS cmd : COMMANDS.values()) {
                if (cmd.getDescription().equalsIgnoreCase(v)) {
                    return cmd;
                }
            }
            return NOT_SUPPORTED;
        }
    }

    /**
     * Codes become the process exit status in the entry point: 0 for success, a negative value for
     * each failure kind.
     */
    public enum Status {
        SUCCESS(0, "done."),
        ERR_INVALID_COMMAND(-10, "Error: invalid command."),
        ERR_INVALID_PARAMETER(-11, "Error: invalid parameter."),
        ERR_TIMEOUT(-12, "Error: operation timeout."),
        ERR_OPERATION_FAILED(-100, "Error: operation failed.");

        private final int mValue;
        private final String mDesc;

        private Status(int v, String s) {
            mValue = v;
            mDesc = s;
        }

        public final int getCode() {
            return mValue;
        }

        public final String getDescription() {
            return mDesc;
        }

        @Override
        public String toString() {
            return mDesc;
        }

        /**
         * An unknown code maps to ERR_INVALID_COMMAND rather than null.
         */
        public static Status find(int code) {
            for (Status cmd : Status.values()) {
                if (cmd.getCode() == code) {
                    return cmd;
                }
            }
            return ERR_INVALID_COMMAND;
        }
    }
}
