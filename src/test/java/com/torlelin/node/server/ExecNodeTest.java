package com.torlelin.node.server;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.node.server.operations.data.Command;
import com.torlelin.node.server.operations.data.DumpProperties;
import com.torlelin.node.server.operations.data.InitDeviceProperties;
import com.torlelin.node.server.operations.data.KeyEventProperties;
import com.torlelin.node.server.operations.data.LaunchCommandProperties;
import com.torlelin.node.server.operations.data.OrientationCommandProperties;
import com.torlelin.node.server.operations.data.PinchProperties;
import com.torlelin.node.server.operations.data.RebootDeviceProperties;
import com.torlelin.node.server.operations.data.Response;
import com.torlelin.node.server.operations.data.ScreenCaptureProperties;
import com.torlelin.node.server.operations.data.SwipeProperties;
import com.torlelin.node.server.operations.data.TouchProperties;
import com.torlelin.node.server.operations.data.UniqueXpathProperties;

import java.io.File;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExecNodeTest {
    static ExecNodeClient client;
    static BaseDevice2 device;

    @BeforeAll
    static void start(@TempDir File settings) throws Exception {
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        AppConfiguration.init("execnodetest");
        AdbStandInFixture.start().add(new StandInDevice("execnode-1", 480, 800));
        LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
        assertTrue(waitFor(() -> find(bridge, "execnode-1") != null && find(bridge, "execnode-1").isOnline()));
        device = AdbManager.createDeviceHandler(find(bridge, "execnode-1"));
        DeviceManager.getInstance().addDevice(device);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ExecNodeServer.start(port);
        client = new ExecNodeClient(port);
    }

    @AfterAll
    static void stop() {
        client.close();
        ExecNodeServer.stop();
        device.close();
    }

    private static Response ok(Command command) {
        Response r = client.execute(command, 20000);
        assertEquals(command.getId(), r.getId());
        assertTrue(r.isStatus(), r.getMessage());
        return r;
    }

    @Test
    @Order(2)
    void eachCommandIsAnsweredFromTheStandInDevice() {
        ok(new InitDeviceProperties());
        assertEquals("true", ok(new TouchProperties().setTouchType("CLICK").setX(100).setY(200)).getMessage());
        ok(new SwipeProperties().setFromX(10).setFromY(700).setToX(10).setToY(100).setDuration(200));
        ok(new KeyEventProperties().setKeyName("{HOME}").setSpecial(true));
        ok(new PinchProperties().setFrom(100, 100, 300, 300).setTo(50, 50, 350, 350));
        ok(new OrientationCommandProperties().setPortrait(false));
        assertEquals("PORTRAIT", new JSONObject(ok(new OrientationCommandProperties().setQuery(true)).getMessage())
                .getString("orientation"));
        LaunchCommandProperties launch = new LaunchCommandProperties();
        launch.setActivity("com.example.app/.Main");
        ok(launch);

        JSONObject dump = new JSONObject(ok(new DumpProperties()).getMessage());
        assertNotNull(dump.getJSONObject("dump"));
        UniqueXpathProperties unique = new UniqueXpathProperties();
        unique.setDumpId(dump.getInt("id") + 1000);
        assertEquals(null, ok(unique).getMessage());

        // a command that runs in the background is answered "ok" at once
        Response r = client.execute(new ScreenCaptureProperties().setQuality(80), 20000);
        assertTrue(r.isStatus());
        assertEquals("ok", r.getMessage());

        String log = device.runShellCommand("logcat -d");
        assertTrue(log.contains("100 200"), log);
        assertTrue(log.contains("landscape"), log);
        assertTrue(log.contains("com.example.app"), log);
        assertEquals("true", ok(new RebootDeviceProperties().setTimeout(20000)).getMessage());
    }

    @Test
    @Order(1)
    void malformedCommandsGetTheErrorReply() {
        TouchProperties tap = new TouchProperties().setTouchType("TAP");
        Response r = client.execute(tap, 20000);
        assertEquals(tap.getId(), r.getId());
        assertFalse(r.isStatus());
        assertEquals("Unknown operation: TOUCH", r.getMessage());

        Command unknown = new Command("NO_SUCH_TYPE");
        r = client.execute(unknown, 20000);
        assertEquals(unknown.getId(), r.getId());
        assertFalse(r.isStatus());
        assertTrue(client.isOpen());
    }
}
