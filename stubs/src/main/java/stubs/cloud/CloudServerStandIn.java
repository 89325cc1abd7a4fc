// Stand-in for the cloud server (a server that commands other machines): exports
// CloudServerFacade over Spring HTTP invoker at CloudServerClientFactory.SERVICE_PATH on loopback,
// with Basic auth against the users it holds, and the REST call GET /api/v1/grid/get-access-key. Users, projects, devices and reservations are kept
// in memory and come from its arguments or from a test's calls (see StandInFacade).
// Start: mvn -B compile exec:java -Dexec.mainClass=stubs.cloud.CloudServerStandIn
//   -Dexec.args="--port 8090 --project 1:Default --user admin:secret:Admin:1 --device dev1:Android:Pixel[:agentHost:agentPort]
//   --app 7:Demo:com.example.demo:android --profile 3G:3G-good --sim agent1:1:SIM-1"
// (device types as the program reads them: Android, iOS, Windows Phone; the program lists a device only with its agent)
// then set cloudserver.list to 127.0.0.1:8090:admin:secret:true:false:1 in the studio's settings.
package stubs.cloud;

import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.cloudserver.api.CloudServerClientFactory;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerFacade;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.cloudserver.api.CloudServerSim;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

public class CloudServerStandIn {
    private final StandInFacade facade = new StandInFacade();
    private final HttpServer server;

    /**
     * Port 0 takes a free port.
     */
    public CloudServerStandIn(int port) throws IOException {
        SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setService(facade);
        exporter.setServiceInterface(CloudServerFacade.class);
        exporter.afterPropertiesSet();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpContext context = server.createContext(CloudServerClientFactory.SERVICE_PATH, exchange -> {
            facade.beginCall(exchange.getPrincipal().getUsername(),
                    exchange.getRequestHeaders().getFirst(CloudServerClientFactory.PROJECT_HEADER));
            try {
                exporter.handle(exchange);
            } finally {
                facade.endCall();
            }
        });
        context.setAuthenticator(new BasicAuthenticator("cloud") {
            @Override
            public boolean checkCredentials(String username, String password) {
                return facade.checkPassword(username, password);
            }
        });
        HttpContext accessKey = server.createContext("/api/v1/grid/get-access-key", exchange -> {
            String key = facade.getAccessKey(exchange.getPrincipal().getUsername());
            byte[] answer = new JSONObject().put("data", new JSONObject().put("key", key)).toString()
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        accessKey.setAuthenticator(context.getAuthenticator());
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public StandInFacade getFacade() {
        return facade;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 8090;
        CloudServerStandIn standIn;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        standIn = new CloudServerStandIn(port);
        StandInFacade facade = standIn.getFacade();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String[] v = args[i + 1].split(":");
            switch (args[i]) {
                case "--project":
                    facade.addProject(v[0], v[1]);
                    break;
                case "--user":
                    facade.addUser(v[0], v[1], v.length > 2 ? v[2] : "User", v.length > 3 ? v[3].split(",") : new String[0]);
                    break;
                case "--device":
                    CloudServerDeviceInfo device = facade.addDevice(v[0], v.length > 1 ? v[1] : "Android", v.length > 2 ? v[2] : v[0], "online");
                    if (v.length > 4) {
                        device.setAgentHost(v[3]);
                        device.setAgentPort(v[4]);
                    }
                    break;
                case "--app":
                    CloudServerApplicationInfo app = new CloudServerApplicationInfo();
                    app.setId(Long.valueOf(v[0]));
                    app.setName(v[1]);
                    app.setPackageName(v[2]);
                    app.setBundleIdentifier(v[2]);
                    app.setOsType(v.length > 3 ? v[3] : "android");
                    app.setCameraSupport(false);
                    facade.addApplication(app);
                    break;
                case "--profile":
                    CloudServerNVProfile profile = new CloudServerNVProfile();
                    profile.setId(v[0]);
                    profile.setName(v[1]);
                    facade.addNVProfile(profile);
                    break;
                case "--sim":
                    CloudServerSim sim = new CloudServerSim();
                    sim.setId(Long.valueOf(v[1]));
                    sim.setName(v[2]);
                    facade.addSim(v[0], sim);
                    break;
                case "--port":
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        standIn.start();
        System.out.println("Cloud server stand-in on 127.0.0.1:" + standIn.getPort() + CloudServerClientFactory.SERVICE_PATH);
    }
}
