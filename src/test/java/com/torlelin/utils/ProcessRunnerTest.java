/*
 * Exercises ProcessRunner, ProcessHandle and TimeoutRunner with small shell commands: collected
 * stdout, a run that exceeds its limit, output larger than a pipe buffer, a handle whose condition
 * accepts output before the process ends, a handle timeout, a failed start and the flag
 * TimeoutRunner keeps by name. The commands need sh, sleep, yes and head on the path.
 */
package com.torlelin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.utils.concurrent.Duration;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class ProcessRunnerTest {
	private final ProcessRunner runner = ProcessRunner.getInstance();

	@Test
	void runProcessCollectsStdout() {
		// echo two writes to stderr, so in STDOUT mode only the first line is collected.
		ProcessOutput out = runner.runProcess(new ProcessBuilder("sh", "-c", "echo one; echo two >&2"),
				OutputMode.STDOUT, Duration.ofSeconds(10));
		assertEquals("one\n", out.toString());
	}

	@Test
	void runWithTimeoutReportsSlowProcess() {
		// runWithTimeout returns the failure as a value: a TimeoutException when sleep 5 outlives
		// the short limit, and null when true exits in time.
		assertTrue(runner.runWithTimeout(new ProcessBuilder("sleep", "5"), Duration.of(200)) instanceof TimeoutException);
		assertNull(runner.runWithTimeout(new ProcessBuilder("true"), Duration.ofSeconds(10)));
	}

	@Test
	void moreOutputThanThePipeHoldsDoesNotStopTheProcess() {
		// Cutting yes to 200000 bytes gives more output than a pipe buffer holds, so the runner
		// has to drain it while the process runs. Both calls must finish within their limits and
		// keep every byte.
		ProcessBuilder large = new ProcessBuilder("sh", "-c", "yes | head -c 200000");
		assertNull(runner.runWithTimeout(large, Duration.ofSeconds(5)));
		assertEquals(200000, runner.runProcess(large, OutputMode.STDOUT, Duration.ofSeconds(5)).toString().length());
	}

	@Test
	void handleAcceptsOutputThenSeesTheEnd() {
		ProcessHandle handle = new ProcessHandle();
		// The condition is tested against the output collected so far and accepts once ready has
		// appeared.
		handle.setCondition(buffer -> buffer.toString().contains("ready"));
		runner.startProcess(new ProcessBuilder("sh", "-c", "echo starting; sleep 0.3; echo ready; sleep 1; echo done"),
				OutputMode.BOTH, handle);
		Result accepted = handle.waitForResult(Duration.of(20), Duration.ofSeconds(10));
		assertEquals(ExitStatus.ACCEPTED, accepted.getStatus());
		assertTrue(accepted.result.toString().contains("ready"));
		// The second wait returns only the output after the accepted part, done, once the process
		// ends its output.
		Result end = handle.waitForResult(Duration.of(20), Duration.ofSeconds(10));
		assertEquals(ExitStatus.END_OF_OUTPUT, end.getStatus());
		assertEquals("done\n", end.result.toString());
	}

	@Test
	void handleTimesOutWithOutputSoFar() {
		ProcessHandle handle = new ProcessHandle();
		runner.startProcess(new ProcessBuilder("sh", "-c", "echo partial; sleep 5"), OutputMode.STDOUT, handle);
		// Only partial arrives within the limit, so the result is TIMEOUT with the text so far;
		// terminate then stops the still-sleeping shell.
		Result r = handle.waitForResult(Duration.of(20), Duration.of(500));
		handle.terminate();
		assertEquals(ExitStatus.TIMEOUT, r.getStatus());
		assertEquals("partial\n", r.result.toString());
	}

	@Test
	void failedStartGivesException() {
		ProcessHandle handle = new ProcessHandle();
		// A program that cannot be started ends the handle with EXCEPTION.
		runner.startProcess(new ProcessBuilder("/no/such/program"), OutputMode.STDOUT, handle);
		assertEquals(ExitStatus.EXCEPTION, handle.waitForResult(Duration.of(20), Duration.ofSeconds(5)).getStatus());
	}

	@Test
	void timeoutRunnerSetsCancelFlag() throws Exception {
		assertEquals(Integer.valueOf(3), TimeoutRunner.callWithTimeout(() -> 3, 5, TimeUnit.SECONDS, "t1"));
		try {
			// The task sleeps 2000 ms against a 100 ms limit, so callWithTimeout throws
			// TimeoutException, which is expected and ignored; afterwards no flag is left under
			// the name t2.
			TimeoutRunner.callWithTimeout(() -> { Thread.sleep(2000); return 1; }, 100, TimeUnit.MILLISECONDS, "t2");
		} catch (TimeoutException expected) {
		}
		assertNull(TimeoutRunner.getFlag("t2"));
	}
}
