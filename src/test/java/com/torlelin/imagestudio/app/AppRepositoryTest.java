package com.torlelin.imagestudio.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.torlelin.device.DeviceType;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppRepositoryTest {

  @Test
  void addedPackagesAreListedWithTheirSettings(@TempDir Path tmp) throws Exception {
    System.setProperty("java.io.tmpdir", tmp.toString());
    AppConfiguration.init("studioapps");
    File apk = Files.write(tmp.resolve("upload.bin"), new byte[] {1, 2, 3}).toFile();
    AppRepository repo = AppRepository.getInstance();
    repo.addApplication(apk, "shop.apk");
    File props = new File(new File(AppConfiguration.getConfigFile(), "apk"), "shop.apk.properties");
    Files.writeString(props.toPath(), "packageName=com.example.shop\nversionName=2.1\n");
    Files.writeString(new File(props.getParentFile(), "notes.txt").toPath(), "not an app");

    AppPackage latest = repo.reload();
    assertEquals(1, repo.getApplicationCount());
    assertEquals(DeviceType.ANDROID, latest.getDeviceType());
    assertSame(latest, repo.findByPackageName("com.example.shop"));
    assertSame(latest, repo.find("shop:2.1", -1L));
    assertNull(repo.find("shop:2.1", 7L));
    assertEquals("shop", repo.getKnownAppNames().get(0));
  }
}
