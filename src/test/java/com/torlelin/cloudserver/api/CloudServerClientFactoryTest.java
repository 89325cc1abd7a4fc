package com.torlelin.cloudserver.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.agent.cloud2.CloudServerClient;
import com.torlelin.imagestudio.ServerConfig;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.security.authentication.LockedException;

import stubs.cloud.CloudServerStandIn;

@Timeout(value = 60, unit = TimeUnit.SECONDS)
class CloudServerClientFactoryTest {
    private CloudServerStandIn server;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 picks a free port; getPort gives the actual one.
        server = new CloudServerStandIn(0);
        server.getFacade().addProject("1", "Default");
        server.getFacade().addProject("2", "Other");
        // admin belongs to projects 1 and 2, so either can be the login project.
        server.getFacade().addUser("admin", "secret", "Admin", "1", "2");
        server.getFacade().addDevice("dev1", "android", "Pixel", "online");
        server.getFacade().addDevice("dev2", "ios", "iPhone", "online");
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    private CloudServerFacade connect(String cloudServerList) {
        // The settings string is host, port, user, password, two flags and the login project id,
        // colon separated; 1064 checks that the last one is used.
        ServerConfig config = new ServerConfig(cloudServerList);
        return CloudServerClientFactory.create(config.getHost(), config.getPort(), 10000, 60000, config.isSecure(),
                config.getUserName(), config.getPassword(), config.getLoginProjectId());
    }

    @Test
    void connectsFromSettingsListsProjectsAndDevicesReservesAndReleases() {
        CloudServerFacade facade = connect("127.0.0.1:" + server.getPort() + ":admin:secret:true:false:2");

        assertEquals("20.1", facade.getVersion());
        CloudServerUserInfo user = facade.getCurrentUser();
        assertEquals("admin", user.getUsername());
        assertEquals("2", user.getLoginProjectId());
        // Projects come back in the order they were added.
        assertEquals("Default,Other", facade.getCurrentUserProjects().stream()
                .map(CloudServerProjectInfo::getName).collect(Collectors.joining(",")));
        assertEquals("dev1,dev2", ids(facade.getDevices(System.currentTimeMillis())));
        // The static helper must return the key the server holds for admin.
        assertEquals(server.getFacade().getAccessKey("admin"),
                CloudServerClient.getAccessKey("127.0.0.1", String.valueOf(server.getPort()), "admin", "secret", false));

        DateTime start = new DateTime();
        // A two-hour reservation. The owner project is the login project, 2.
        facade.reserveDevice("dev1", "admin", "NO_HOST", start, start.plusHours(2), System.currentTimeMillis());
        CloudServerDeviceInfo reserved = find(facade.getDevices(System.currentTimeMillis()), "dev1");
        assertEquals("admin", reserved.getOwnerUsername());
        assertEquals(Long.valueOf(2), reserved.getOwnerProjectId());
        assertEquals(1, facade.getDeviceReservations("dev1", System.currentTimeMillis()).size());

        // Releasing clears both the owner and the reservation list.
        facade.releaseDevice("dev1", "admin", "NO_HOST", System.currentTimeMillis(), true);
        assertNull(find(facade.getDevices(System.currentTimeMillis()), "dev1").getOwnerUsername());
        assertTrue(facade.getDeviceReservations("dev1", System.currentTimeMillis()).isEmpty());
    }

    /**
     * CloudEvent tells these failures apart: a 401 in the cause's message is bad credentials, a
     * LockedException blocks access, NotEnoughTokensException makes DeviceFinder try another device.
     */
    @Test
    void failuresReachTheClientInTheFormsCloudEventChecks() {
        RemoteAccessException badPassword = assertThrows(RemoteAccessException.class,
                () -> connect("127.0.0.1:" + server.getPort() + ":admin:wrong:true:false:1").getVersion());
        // A wrong password surfaces as RemoteAccessException whose cause message contains the 401
        // status.
        assertTrue(badPassword.getCause().getMessage().contains("status code = 401"));

        CloudServerFacade facade = connect("127.0.0.1:" + server.getPort() + ":admin:secret:true:false:1");
        // One token is too few for three hours. The failed reservation must leave dev2 without an
        // owner.
        server.getFacade().setTokens("admin", 1L);
        DateTime start = new DateTime();
        assertThrows(NotEnoughTokensException.class,
                () -> facade.reserveDevice("dev2", "admin", "NO_HOST", start, start.plusHours(3), System.currentTimeMillis()));
        assertNull(find(facade.getDevices(System.currentTimeMillis()), "dev2").getOwnerUsername());

        server.getFacade().setLocked("admin", true);
        // Locking affects an already connected facade on its next call.
        assertThrows(LockedException.class, facade::getCurrentUser);
    }

    private static String ids(Collection<CloudServerDeviceInfo> devices) {
        return devices.stream().map(CloudServerDeviceInfo::getDeviceId).collect(Collectors.joining(","));
    }

    private static CloudServerDeviceInfo find(Collection<CloudServerDeviceInfo> devices, String id) {
        // Null when no device has the id.
        return devices.stream().filter(d -> d.getDeviceId().equals(id)).findFirst().orElse(null);
    }
}
