package com.torlelin.cloudagent.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.cloud.CloudAgentStandIn;

@Timeout(value = 60, unit = TimeUnit.SECONDS)
class AgentManagementClientFactoryTest {

    /**
     * As AbstractDevice plays audio on a cloud device: the file goes up to the agent, and the
     * agent's management service plays the path it answered with.
     */
    @Test
    void uploadsThroughTheAgentAndReachesItsPortsByForwarding(@TempDir Path dir) throws Exception {
        // Port 0 lets the system choose a free port.
        CloudAgentStandIn agent = new CloudAgentStandIn(0);
        agent.start();
        // Stands for the device's port: loopback only, backlog of 1.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            File audio = dir.resolve("tone.wav").toFile();
            Files.write(audio.toPath(), new byte[]{1, 2, 3});
            // The upload answers with the agent-side path, which ends in the file name.
            String remote = new UploadFileLogic(audio, "127.0.0.1", agent.getPort(), 10000L, false).upload();
            assertTrue(remote.endsWith("tone.wav"));

            AgentManagementService service = AgentManagementClientFactory.create("127.0.0.1", agent.getPort(), 10000, false);
            assertEquals("20.1", service.getVersion());
            service.startAudioPlay(remote, "line-out");
            assertTrue(service.isAudioPlaying("line-out"));

            // The socket goes to the agent, which forwards it to the device's local port. An int
            // written at one end must arrive at the accepted socket.
            try (Socket forwarded = AgentManagementClientFactory.createForwarderSocket("127.0.0.1", agent.getPort(),
                    device.getLocalPort(), false);
                 Socket accepted = device.accept()) {
                new DataOutputStream(forwarded.getOutputStream()).writeInt(42);
                assertEquals(42, new DataInputStream(accepted.getInputStream()).readInt());
            }
        } finally {
            // The agent is stopped even when an assertion fails.
            agent.stop();
        }
    }
}
