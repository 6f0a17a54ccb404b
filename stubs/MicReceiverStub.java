/*
 * Stand-in for the desktop receiver that the relay's status texts name (outside code that is not
 * available here). Run without a build: java stubs/MicReceiverStub.java [port]   (default 4460)
 *
 * Listens on this machine's loopback address and takes relay connections one after another. Each
 * frame is a 32-byte big-endian header (magic, version, type, header length, sequence number,
 * microsecond timestamp, sample rate, channels, bits, payload length) and little-endian 16-bit PCM.
 * About once a second it prints what it received, with the peak level in percent of full scale, so
 * mute and mic boost show in its output.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class MicReceiverStub {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4460;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("receiver stand-in listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("connected: " + socket.getRemoteSocketAddress());
                    receive(new DataInputStream(socket.getInputStream()));
                } catch (EOFException e) {
                    System.out.println("relay closed the connection");
                } catch (IOException e) {
                    System.out.println("connection lost: " + e.getMessage());
                }
            }
        }
    }

    private static void receive(DataInputStream in) throws IOException {
        long frames = 0;
        int peak = 0;
        long nextReport = System.nanoTime() + 1_000_000_000L;
        while (true) {
            int magic = in.readInt();
            int version = in.readUnsignedByte();
            in.readUnsignedByte(); // frame type
            int headerLength = in.readUnsignedShort();
            if (magic != 0x53514D52 || version != 1 || headerLength != 32) {
                throw new IOException(String.format("bad header: magic %08x, version %d, length %d",
                        magic, version, headerLength));
            }
            int seq = in.readInt();
            in.readLong(); // timestamp in microseconds
            int rate = in.readInt();
            int channels = in.readUnsignedShort();
            int bits = in.readUnsignedShort();
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            for (int i = 0; i + 1 < payload.length; i += 2) {
                short sample = (short) ((payload[i] & 0xFF) | (payload[i + 1] << 8));
                peak = Math.max(peak, Math.abs(sample));
            }
            frames++;
            if (System.nanoTime() >= nextReport) {
                System.out.printf("frames %d, last seq %d, %d Hz, %d ch, %d bit, %d payload bytes, peak %d%%%n",
                        frames, seq, rate, channels, bits, payload.length, Math.min(100, peak * 100 / 32767));
                peak = 0;
                nextReport += 1_000_000_000L;
            }
        }
    }
}
