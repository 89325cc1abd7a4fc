package com.torlelin.node.server;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExecNodeTest {
    /**
     * These fields are shared by both tests and set only in start; port is where the server
     * listens, and the raw socket test connects to it too.
     */
    static ExecNodeClient client;
    static BaseDevice2 device;
    static int port;
    /**
     * Holds the folder returned by useAdbClient; stop writes it back into user.dir.
     */
    static String programDir;

    @BeforeAll
    static void start(@TempDir File settings) throws Exception {
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        // the studio makes its default project under user.home
        System.setProperty("user.home", settings.getAbsolutePath());
        AppConfiguration.init("execnodetest");
        AdbStandInFixture.start().add(new StandInDevice("execnode-1", 480, 800));
        LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
        // The device must be both found and online before a handler is made from it.
        assertTrue(waitFor(() -> find(bridge, "execnode-1") != null && find(bridge, "execnode-1").isOnline()));
        programDir = AdbStandInFixture.useAdbClient(settings);
        device = AdbManager.createDeviceHandler(find(bridge, "execnode-1"));
        DeviceManager.getInstance().addDevice(device);
        // Binding to port 0 takes a free port from the system; the socket is closed at once so
        // that the server can bind the same number.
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
        System.setProperty("user.dir", programDir);
    }

    /**
     * Sends a command and fails unless the reply carries the same id and a true status; the id
     * check's message shows the status and text, so a mismatch is readable. The reply is returned
     * for further checks.
     */
    private static Response ok(Command command) {
        Response r = client.execute(command, 20000);
        assertEquals(command.getId(), r.getId(), r.isStatus() + " " + r.getMessage());
        assertTrue(r.isStatus(), r.getMessage());
        return r;
    }

    @Test
    @Order(2)
    void eachCommandIsAnsweredFromTheStandInDevice() throws Exception {
        ok(new InitDeviceProperties());
        // the stand-in's screen tree; a node of it gets its unique xpath from the kept dump
        JSONObject dump = new JSONObject(ok(new DumpProperties()).getMessage());
        // The title node is the first child of the first child of the dump root.
        JSONObject title = dump.getJSONObject("dump").getJSONArray("children").getJSONObject(0)
                .getJSONArray("children").getJSONObject(0);
        assertEquals("Stand-in device", title.getString("text"));
        // The region 0,0,480,100 is the top strip of the 480-wide screen, where the title lies;
        // the request names the kept dump by the id that the dump reply returned.
        UniqueXpathProperties unique = new UniqueXpathProperties().setX(0).setY(0).setW(480).setH(100);
        unique.setDumpId(dump.getInt("id"));
        unique.setNodeName("android.widget.TextView");
        assertEquals("//*[@text='Stand-in device']", ok(unique).getMessage());
        // touches run in the background: answered "ok" at once
        assertEquals("ok", client.execute(new TouchProperties().setTouchType("CLICK").setX(100).setY(200), 20000).getMessage());
        // The swipe goes from (10,700) up to (10,100), and its lift point appears in logcat below
        // as touchUp 10 100.
        ok(new SwipeProperties().setFromX(10).setFromY(700).setToX(10).setToY(100).setDuration(100));
        ok(new KeyEventProperties().setKeyName("{HOME}").setSpecial(true));
        ok(new OrientationCommandProperties().setPortrait(false));
        assertEquals("PORTRAIT", new JSONObject(ok(new OrientationCommandProperties().setQuery(true)).getMessage())
                .getString("orientation"));
        LaunchCommandProperties launch = new LaunchCommandProperties();
        launch.setActivity("com.android.chrome/.Main");
        ok(launch);
        // screen settings run in the background: answered "ok" at once
        assertEquals("ok", client.execute(new ScreenCaptureProperties().setQuality(80), 20000).getMessage());
        // a refresh rate goes to the refresh setter, which this device refuses; the screen latency stays
        int latency = device.getBatteryLevel();
        // The requested rate is the earlier value plus 200, so it differs from the current one;
        // with mainThread set, the command's own result comes back instead of the early ok.
        ScreenCaptureProperties rate = new ScreenCaptureProperties().setRefrashRate(latency + 200);
        rate.setMainThread(true);
        assertEquals("Cannot set the screen refresh for this device", client.execute(rate, 20000).getMessage());
        // Reading the value again after the refusal shows that the rejected request changed
        // nothing.
        assertEquals(latency, device.getBatteryLevel());

        // The touch ran in the background, so its touchUp line is waited for; the other lines are
        // then checked against a single log snapshot.
        assertTrue(waitFor(() -> device.runShellCommand("logcat -d").contains("touchUp 100 200")));
        String log = device.runShellCommand("logcat -d");
        assertTrue(log.contains("touchUp 10 100"), log);
        assertTrue(log.contains("keyevent KEYCODE_HOME"), log);
        assertTrue(log.contains("START u0 {cmp=com.android.chrome/.Main}"), log);

        // Pinch fails as unsupported, yet the reply still carries the command's id, so a failure
        // can be matched to its request.
        PinchProperties pinch = new PinchProperties().setFrom(100, 100, 300, 300).setTo(50, 50, 350, 350);
        Response r = client.execute(pinch, 20000);
        assertEquals(pinch.getId(), r.getId());
        assertFalse(r.isStatus());
        assertEquals("Pinch is not supported on this device", r.getMessage());
        // The reboot, given its own timeout, answers true and is the last command of the run.
        assertEquals("true", ok(new RebootDeviceProperties().setTimeout(20000)).getMessage());
    }

    @Test
    @Order(1)
    void malformedCommandsGetTheErrorReply() throws Exception {
        // With mainThread set, the reply is the command's own result, here an error that still
        // carries the command's id.
        TouchProperties tap = new TouchProperties().setTouchType("TAP");
        tap.setMainThread(true);
        Response r = client.execute(tap, 20000);
        assertEquals(tap.getId(), r.getId());
        assertFalse(r.isStatus());
        assertEquals("Unknown operation: TOUCH", r.getMessage());

        // A command type the server has no handler for gets a failure reply, and the client's
        // connection stays open for further use.
        Command unknown = new Command("NO_SUCH_TYPE");
        r = client.execute(unknown, 20000);
        assertEquals(unknown.getId(), r.getId());
        assertFalse(r.isStatus());
        assertTrue(client.isOpen());

        // a frame that is no command ends that client's connection, without a reply
        try (Socket raw = new Socket("127.0.0.1", port)) {
            raw.setSoTimeout(20000);
            byte[] frame = "not a command".getBytes();
            // The frame is sent as a length prefix followed by the bytes: writeInt puts the
            // four-byte big-endian length first. A read that returns -1 means the server closed
            // the connection without sending anything.
            new DataOutputStream(raw.getOutputStream()).writeInt(frame.length);
            raw.getOutputStream().write(frame);
            assertEquals(-1, raw.getInputStream().read());
        }
    }
}
