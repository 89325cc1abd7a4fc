// Stand-in for a cloud agent (the host program that serves a cloud server's devices): on one
// loopback port it answers Spring HTTP invoker calls to AgentManagementService at
// /remoting/AgentManagementService, file uploads (PUT /upload?name=..., answered with the stored
// path) and forwarded sockets (a connection whose first 4 bytes are a port is piped to that port on
// this machine), as AgentManagementClientFactory, UploadFileLogic and AgentTargetedSocketFactory
// speak them. Tunnels, uploads and audio lines are real and kept in memory; it runs no adb command.
// Start: mvn -B compile exec:java -Dexec.mainClass=stubs.cloud.CloudAgentStandIn -Dexec.args="8091"
// and give the cloud stand-in's devices that agent: --device dev1:android:Pixel:127.0.0.1:8091
package stubs.cloud;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.cloudagent.api.IosDevicesService;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

public class CloudAgentStandIn implements AgentManagementService {
    public static final String VERSION = "20.1";

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ServerSocket front;
    private final HttpServer http;
    private final Path uploads;
    private final Map<Integer, ServerSocket> tunnels = new ConcurrentHashMap<>();
    private final Set<String> playing = ConcurrentHashMap.newKeySet();
    private final Set<String> recording = ConcurrentHashMap.newKeySet();
    private int osType;
    private int androidPort = 5037;

    /**
     * Port 0 takes a free port.
     */
    public CloudAgentStandIn(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        uploads = Files.createTempDirectory("agent-uploads");
        SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setService(this);
        exporter.setServiceInterface(AgentManagementService.class);
        exporter.afterPropertiesSet();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext(AgentManagementClientFactory.SERVICE_PATH + AgentManagementService.class.getSimpleName(), exporter);
        http.createContext("/upload", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String name = query != null && query.startsWith("name=")
                    ? URLDecoder.decode(query.substring(5), "UTF-8") : "upload.bin";
            Path target = Files.createTempFile(uploads, "", "-" + Path.of(name).getFileName());
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            byte[] answer = target.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        http.setExecutor(pool);
        front = new ServerSocket(port, 50, loopback);
    }

    public int getPort() {
        return front.getLocalPort();
    }

    /** Also serves the agent's IosDevicesService (HTTP invoker) with the given implementation. */
    public void setIosDevicesService(IosDevicesService service) {
        SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setService(service);
        exporter.setServiceInterface(IosDevicesService.class);
        exporter.afterPropertiesSet();
        http.createContext(AgentManagementClientFactory.SERVICE_PATH + IosDevicesService.class.getSimpleName(), exporter);
    }

    public void setOsType(int osType) {
        this.osType = osType;
    }

    public void setAndroidPort(int androidPort) {
        this.androidPort = androidPort;
    }

    public void start() {
        http.start();
        pool.submit(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    pool.submit(() -> route(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        tunnels.keySet().forEach(this::closeTunnel);
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * A first byte of 0 starts a forwarded socket's port number; anything else is HTTP.
     */
    private void route(Socket client) {
        try {
            InputStream in = client.getInputStream();
            int first = in.read();
            if (first < 0) {
                client.close();
                return;
            }
            Socket target;
            if (first == 0) {
                DataInputStream data = new DataInputStream(in);
                int port = (data.readUnsignedByte() << 16) | (data.readUnsignedByte() << 8) | data.readUnsignedByte();
                target = new Socket(InetAddress.getLoopbackAddress(), port);
            } else {
                target = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
                target.getOutputStream().write(first);
            }
            pipe(client, target);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    private void pipe(Socket a, Socket b) {
        pool.submit(() -> copy(a, b));
        pool.submit(() -> copy(b, a));
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    // ---- AgentManagementService ----

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public int getOSType() {
        return osType;
    }

    @Override
    public int getAndroidPort() {
        return androidPort;
    }

    @Override
    public int getFreePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException("No free port", e);
        }
    }

    /**
     * Listens on a free loopback port and pipes each connection to hostname:port.
     */
    @Override
    public int openTunnel(String username, String hostname, String agent, String device, int port) {
        try {
            ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            tunnels.put(tunnel.getLocalPort(), tunnel);
            pool.submit(() -> {
                while (!tunnel.isClosed()) {
                    try {
                        Socket client = tunnel.accept();
                        pipe(client, new Socket(hostname, port));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            return tunnel.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException("Could not open tunnel to " + hostname + ":" + port, e);
        }
    }

    @Override
    public void closeTunnel(int local) {
        ServerSocket tunnel = tunnels.remove(local);
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public String runAdbShell(long millis, String[] commandWithArguments) {
        throw new UnsupportedOperationException("The agent stand-in runs no adb");
    }

    @Override
    public byte[] sendTestData(int number) {
        return new byte[number];
    }

    @Override
    public void startAudioPlay(String remoteFileName, String outLineName) {
        if (!Files.exists(Path.of(remoteFileName))) {
            throw new IllegalArgumentException("No uploaded file " + remoteFileName);
        }
        playing.add(outLineName);
    }

    @Override
    public void stopAudioPlay(String outLineName) {
        playing.remove(outLineName);
    }

    @Override
    public boolean isAudioPlaying(String outLineName) {
        return playing.contains(outLineName);
    }

    @Override
    public void startAudioRecording(String inLineName) {
        recording.add(inLineName);
    }

    @Override
    public void stopAudioRecording(String inLineName) {
        recording.remove(inLineName);
    }

    @Override
    public boolean isAudioRecording(String inLineName) {
        return recording.contains(inLineName);
    }

    public static void main(String[] args) throws IOException {
        CloudAgentStandIn agent = new CloudAgentStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        agent.start();
        System.out.println("Cloud agent stand-in on 127.0.0.1:" + agent.getPort());
    }
}
