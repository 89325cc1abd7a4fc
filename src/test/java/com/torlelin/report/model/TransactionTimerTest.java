package com.torlelin.report.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionTimerTest {

  @Test
  void finishedTransactionsAreMergedIntoTheSummaryFile(@TempDir Path dir) throws Exception {
    TransactionTimer timer = new TransactionTimer();
    // Names are trimmed, so " login " is started and is then found as "login".
    timer.start(" login ");
    assertTrue(timer.isStarted("login"));
    // The folder must already exist.
    timer.stopAndSave(dir.toFile(), "login");
    assertFalse(timer.isStarted("login"));
    // a second run in a new timer is added to the line already in the file
    TransactionTimer next = new TransactionTimer();
    next.start("login");
    next.start("search");
    next.saveAll(dir.toFile());

    List<String> lines = Files.readAllLines(new File(dir.toFile(), "transactions_summary.csv").toPath());
    // Three lines, not four: the second timer's login is merged into the existing login line.
    assertEquals(3, lines.size());
    // A count of 2 shows that both runs were added together.
    assertTrue(lines.stream().anyMatch(l -> l.startsWith("login, 2, ")), lines.toString());
    assertTrue(lines.stream().anyMatch(l -> l.startsWith("search, 1, ")), lines.toString());
  }

  @Test
  void emptyNamesAndMissingFoldersAreRefused(@TempDir Path dir) {
    TransactionTimer timer = new TransactionTimer();
    // A name that is only spaces counts as empty.
    assertThrows(IllegalArgumentException.class, () -> timer.start("  "));
    timer.start("a");
    // A missing folder is refused, not created.
    assertThrows(IllegalArgumentException.class, () -> timer.stopAndSave(new File(dir.toFile(), "missing"), "a"));
  }
}
