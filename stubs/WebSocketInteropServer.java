// Stand-in for the WebSocket interop service that JPAInit connects to, which can't be had here.
// Run: java stubs/WebSocketInteropServer.java
// It listens on port 9998, prints each frame a client sends (a 4-byte big-endian length, then the
// payload, as WebSocketInteropClient.write sends it), and sends each line typed on its standard
// input to the connected clients in the same framing.
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebSocketInteropServer {
    static final List<DataOutputStream> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(9998);
        System.out.println("listening on port 9998");
        new Thread(WebSocketInteropServer::sendTypedLines).start();
        while (true) {
            Socket socket = server.accept();
            System.out.println("client connected: " + socket.getRemoteSocketAddress());
            clients.add(new DataOutputStream(socket.getOutputStream()));
            new Thread(() -> printFrames(socket)).start();
        }
    }

    static void printFrames(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                System.out.println("frame received: " + new String(payload, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            System.out.println("client disconnected: " + socket.getRemoteSocketAddress());
        }
    }

    static void sendTypedLines() {
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = typed.readLine()) != null; ) {
                byte[] payload = line.getBytes(StandardCharsets.UTF_8);
                for (DataOutputStream client : clients) {
                    try {
                        client.writeInt(payload.length);
                        client.write(payload);
                        client.flush();
                    } catch (IOException e) {
                        clients.remove(client);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("standard input closed");
        }
    }
}
