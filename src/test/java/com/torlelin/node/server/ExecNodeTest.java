package com.torlelin.node.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.node.server.operations.data.Command;
import com.torlelin.node.server.operations.data.InitDeviceProperties;
import com.torlelin.node.server.operations.data.Response;
import com.torlelin.node.server.operations.data.ScreenCaptureProperties;

import java.io.File;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExecNodeTest {
    ExecNodeClient client;

    @AfterEach
    void stop() {
        if (client != null) {
            client.close();
        }
        ExecNodeServer.stop();
    }

    @Test
    void commandsGetTheirRepliesOnLoopback(@TempDir File settings) throws Exception {
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        AppConfiguration.init("execnodetest");
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ExecNodeServer.start(port);
        client = new ExecNodeClient(port);

        // no device is online: the device-backed command answers with the error, under its id
        InitDeviceProperties init = new InitDeviceProperties();
        Response r = client.execute(init, 10000);
        assertEquals(init.getId(), r.getId());
        assertFalse(r.isStatus());
        assertEquals("No device was found", r.getMessage());

        // a command that runs in the background is answered "ok" at once
        r = client.execute(new ScreenCaptureProperties().setQuality(80), 10000);
        assertTrue(r.isStatus());
        assertEquals("ok", r.getMessage());

        // a command of an unknown type gets the error reply
        Command unknown = new Command("NO_SUCH_TYPE");
        r = client.execute(unknown, 10000);
        assertEquals(unknown.getId(), r.getId());
        assertFalse(r.isStatus());
        assertTrue(client.isOpen());
    }
}
