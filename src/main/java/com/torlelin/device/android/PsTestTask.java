/*
 * Decides whether 'ps -e' on a device lists more processes than plain 'ps', and returns that
 * answer paired with the device's SDK level. It first waits on the SDK future; SDK levels below 26
 * fail without running ps. Otherwise it runs 'adb shell ps -e', then the same command without
 * '-e', and compares the newline counts of both outputs. An SDK lookup failure or an I/O error
 * yields false with SDK 0.
 */
package com.torlelin.device.android;

import com.torlelin.utils.OutputMode;
import com.torlelin.utils.ProcessOutput;
import com.torlelin.utils.ProcessRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.Pair;

class PsTestTask implements Callable<Pair<Boolean, Integer>> {
	private final String deviceId;
	private final Future<Integer> sdkFuture;

	PsTestTask(String serial, Future<Integer> sdkRetriever) {
		deviceId = serial;
		sdkFuture = sdkRetriever;
	}

	public Pair<Boolean, Integer> testPsSupport() throws InterruptedException {
		int sdk;
		try {
			sdk = sdkFuture.get();
		} catch (Exception ex) {
			AndroidDevice2.log.warnLazy(() -> "Could not retrieve integer property ro.build.version.sdk from " + deviceId);
			return failedResult();
		}
		if (sdk < 26)
			return Pair.of(Boolean.FALSE, sdk); // ps not good
		final String adbBinary = AndroidDevice2.adbTool.getAdbPath();
		final ProcessBuilder pb = new ProcessBuilder(adbBinary, "-s", deviceId, "shell", "ps", "-e");
		try {
			final Process p1 = pb.start();
			final ProcessOutput out1 = ProcessRunner.getInstance().collectOutput(p1, OutputMode.STDOUT, pb);
			// Only a zero exit status from 'ps -e' lets the test go on.
			final int res1 = p1.waitFor();
			if (res1 != 0)
				return Pair.of(Boolean.FALSE, sdk); // ps not good
			final int allProcessLines = countLines(out1.toInputStream());
			final List<String> cmd = pb.command();
			// command() returns the builder's own list, so dropping its last element, "-e", turns
			// the next run into plain 'ps'.
			cmd.remove(cmd.size() - 1);
			pb.command(cmd); // dropping the last argument
			final Process p2 = pb.start();
			final ProcessOutput out2 = ProcessRunner.getInstance().collectOutput(p2, OutputMode.STDOUT, pb);
			final int plainPsLines = countLines(out2.toInputStream());
			// For example, 312 lines from 'ps -e' against 6 from 'ps' passes, while equal counts
			// fail.
			return Pair.of(Boolean.valueOf(allProcessLines > plainPsLines), sdk);
		} catch (IOException ex) {
			AndroidDevice2.log.warnLazy(() -> "An I/O exception has occurred while executing: " + ProcessRunner.commandLine(pb));
			return failedResult();
		}
	}

	private static int countLines(ByteArrayInputStream bais) {
		int lines = 0;
		// Counts '\n' bytes only, so a final line without a newline isn't counted; both outputs
		// are counted the same way.
		for (int ch = bais.read(); ch != -1; ch = bais.read())
			if (ch == '\n')
				++lines;
		return lines;
	}

	private static Pair<Boolean, Integer> failedResult() {
		return Pair.of(Boolean.FALSE, SdkVersionTask.defaultSdk());
	}

	@Override
	public Pair<Boolean, Integer> call() throws InterruptedException {
		return testPsSupport();
	}
}
