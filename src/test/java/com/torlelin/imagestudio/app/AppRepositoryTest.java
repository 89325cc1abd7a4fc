package com.torlelin.imagestudio.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlelin.device.DeviceType;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppRepositoryTest {

  @Test
  void addedPackagesAreListedWithTheirSettings(@TempDir Path tmp) throws Exception {
    // Set before init, and each test uses its own configuration name so their apk folders stay
    // apart.
    System.setProperty("java.io.tmpdir", tmp.toString());
    AppConfiguration.init("studioapps");
    // The bytes do not matter; the file is stored under the name shop.apk.
    File apk = Files.write(tmp.resolve("upload.bin"), new byte[] {1, 2, 3}).toFile();
    AppRepository repo = AppRepository.getInstance();
    repo.addApplication(apk, "shop.apk");
    File props = new File(new File(AppConfiguration.getConfigFile(), "apk"), "shop.properties");
    // The properties are written after the add, so reload must be what picks them up.
    Files.writeString(props.toPath(), "packageName=com.example.shop\nversionName=2.1\n");
    // A file that is not an app, which must not raise the count above 1.
    Files.writeString(new File(props.getParentFile(), "notes.txt").toPath(), "not an app");

    AppPackage latest = repo.reload();
    assertEquals(1, repo.getApplicationCount());
    assertEquals(DeviceType.ANDROID, latest.getDeviceType());
    assertSame(latest, repo.findByPackageName("com.example.shop"));
    // Matches "shop:2.1" with -1L but gives null for 7L.
    assertSame(latest, repo.find("shop:2.1", -1L));
    assertNull(repo.find("shop:2.1", 7L));
    assertEquals("shop", repo.getKnownAppNames().get(0));
  }

  @Test
  void instrumentedCopyReplacesTheOriginal(@TempDir Path tmp) throws Exception {
    System.setProperty("java.io.tmpdir", tmp.toString());
    AppConfiguration.init("studioinstr");
    File dir = new File(AppConfiguration.getConfigFile(), "apk");
    AppRepository repo = AppRepository.getInstance();
    repo.addApplication(Files.write(tmp.resolve("a.bin"), new byte[] {1}).toFile(), "game.apk");
    File original = new File(dir, "game.apk");
    Files.writeString(new File(dir, "game.properties").toPath(), "packageName=com.example.game\n");
    // The instrumented copy is on disk before reload, yet the count stays at 1.
    Files.write(new File(dir, "game_instr.apk").toPath(), new byte[] {1, 2});
    repo.reload();

    // After the replace, the original file is gone and the registered copy keeps the package name
    // from game.properties.
    repo.replaceFile(original, "game_instr.apk");
    AppPackage app = repo.registerFile("game_instr.apk");
    assertFalse(original.exists());
    assertEquals("com.example.game", app.getPackageName());
    assertEquals(1, repo.getApplicationCount());
    assertSame(app, repo.findByPackageName("com.example.game"));
    // Registering a name with no file behind it throws IOException.
    assertThrows(IOException.class, () -> repo.registerFile("missing.apk"));
  }
}
