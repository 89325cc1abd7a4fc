// Stand-in for the Cycript evaluator inside an iOS app; see the class comment.
package stubs.ios.cycript;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import stubs.ios.LoopbackServer;

/**
 * Stand-in for the Cycript evaluator inside an iOS app: frames of a 4-byte native-order length and
 * that many bytes; each frame's JavaScript is evaluated (Rhino) in one scope per connection and the
 * result (or the error message) goes back as one frame. An empty frame gets an empty answer.
 */
public class CycriptServer extends LoopbackServer {
    public CycriptServer(int port) throws IOException {
        super(port, 5, "cycript");
    }

    @Override
    protected void serve(Socket s) {
        Context cx = Context.enter();
        try (Socket socket = s) {
            Scriptable scope = cx.initStandardObjects();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] len = new byte[4];
            while (true) {
                in.readFully(len);
                byte[] code = new byte[ByteBuffer.wrap(len).order(ByteOrder.nativeOrder()).getInt()];
                in.readFully(code);
                String reply = code.length == 0 ? "" : evaluate(cx, scope, new String(code));
                byte[] bytes = reply.getBytes();
                out.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(bytes.length).array());
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            // client gone
        } finally {
            Context.exit();
        }
    }

    private static String evaluate(Context cx, Scriptable scope, String code) {
        try {
            // Only plain JavaScript runs here, under Rhino. Real Cycript also takes Objective-C
            // syntax and reaches the app's runtime; such code gets an error message back instead.
            return Context.toString(cx.evaluateString(scope, code, "cycript", 1, null));
        } catch (RhinoException e) {
            return e.getClass().getSimpleName() + ": " + e.details();
        }
    }

    /** Argument: [port], 9999 by default. */
    public static void main(String[] args) throws Exception {
        CycriptServer server = new CycriptServer(args.length > 0 ? Integer.parseInt(args[0]) : 9999);
        System.out.println("Cycript stand-in on 127.0.0.1:" + server.start());
        Thread.currentThread().join();
    }
}
