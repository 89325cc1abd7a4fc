// Stand-in for the record server that the UFT add-in runs on localhost while it records: it serves
// the Recorder Thrift service (ping, record) on loopback, keeps each step it receives and prints it.
// A step is taken (record answers true) when it names a method and at least one object id.
// Start: mvn -B compile exec:java -Dexec.mainClass=stubs.uftrecorder.RecordReceiver [-Duft.record.port=5050]
package stubs.uftrecorder;

import com.torlelin.image.agent.qtpaddin.record.Arg;
import com.torlelin.image.agent.qtpaddin.record.Recorder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;

public class RecordReceiver implements Recorder.Iface {

	/** One received step. */
	public static class Step {
		public final List<String> hierarchy;
		public final String description;
		public final String method;
		public final List<Arg> arguments;

		Step(List<String> hierarchy, String description, String method, List<Arg> arguments) {
			this.hierarchy = hierarchy;
			this.description = description;
			this.method = method;
			this.arguments = arguments;
		}

		@Override
		public String toString() {
			return method + arguments + " on " + hierarchy + ": " + description;
		}
	}

	public final List<Step> steps = new CopyOnWriteArrayList<>();
	private final ServerSocket socket;
	private final TServer server;

	public RecordReceiver(int port) throws Exception {
		socket = new ServerSocket();
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		server = new TSimpleServer(new TServer.Args(new TServerSocket(socket)).processor(new Recorder.Processor<>(this)));
		Thread t = new Thread(server::serve, "record receiver");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() {
		server.stop();
	}

	@Override
	public void ping() {
	}

	@Override
	public boolean record(List<String> objIdList, String appDescriptionXml, String method, List<Arg> arguments) {
		if (method == null || method.isEmpty() || objIdList == null || objIdList.isEmpty())
			return false;
		Step step = new Step(objIdList, appDescriptionXml, method, arguments);
		steps.add(step);
		System.out.println("recorded " + step);
		return true;
	}

	public static void main(String[] args) throws Exception {
		RecordReceiver r = new RecordReceiver(Integer.getInteger("uft.record.port", 5050));
		System.out.println("Record receiver on 127.0.0.1:" + r.getPort());
		Thread.currentThread().join();
	}
}
