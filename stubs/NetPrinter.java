package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a network receipt printer (a device), for running the app's printing without one.
 * It listens on TCP 127.0.0.1 (port 9100 by default), serves one connection after another, answers
 * the status poll (DLE EOT 1) and the identity request (GS I), and reads the ESC/POS stream: ESC a
 * alignment, ESC E emphasis, GS ! character size, LF and ESC d feeds, GS V cut, ESC @ and text in
 * UTF-8. Each receipt, ended by a cut, is written as plain text lines of 48 columns to the output
 * and kept for tests.
 * <p>
 * Run on its own: java stubs/NetPrinter.java [port] [model] [outfile]
 */
public class NetPrinter {
    public static final int COLUMNS = 48;
    public static final String CUT_LINE = "=".repeat(21) + " cut " + "=".repeat(22);

    private final int port;
    private final String model;
    private final PrintStream out;
    private final List<String> receipts = new ArrayList<>();
    private volatile boolean online = true;
    private ServerSocket server;
    private volatile Socket client;
    private Thread thread;

    // Printer state; it lasts from one connection to the next, as on a device.
    private int alignment = 0;
    private int widthScale = 1;
    private final StringBuilder receipt = new StringBuilder();
    private final StringBuilder line = new StringBuilder();
    private int lineColumns = 0;
    private int lineAlignment = 0;
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();

    // out may be null: the receipts are then only kept.
    public NetPrinter(int port, String model, PrintStream out) {
        this.port = port;
        this.model = model;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        String model = args.length > 1 ? args[1] : "CT-S310II";
        OutputStream target = args.length > 2 ? new FileOutputStream(args[2], true)
                : new FileOutputStream(FileDescriptor.out);
        NetPrinter printer = new NetPrinter(port, model, new PrintStream(target, true, "UTF-8"));
        printer.start();
        System.err.println("NetPrinter " + model + " listening on 127.0.0.1:" + port);
        printer.thread.join();
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::serve, "NetPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws IOException {
        server.close();
        Socket current = client;
        if (current != null) {
            current.close();
        }
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Offline, the status byte has its offline bit set and the host refuses the printer.
    public void setOnline(boolean online) {
        this.online = online;
    }

    public synchronized List<String> receipts() {
        return new ArrayList<>(receipts);
    }

    // Waits up to timeoutMs for at least count receipts, then returns those there are.
    public synchronized List<String> awaitReceipts(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (receipts.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return receipts();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                read(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // A closed server ends the loop; a broken connection only ends itself.
            } finally {
                client = null;
                takeText();
            }
        }
    }

    private void read(InputStream in, OutputStream reply) throws IOException {
        int b;
        while ((b = in.read()) != -1) {
            if (b >= 0x20 && b != 0x7F) {
                text.write(b);
                continue;
            }
            takeText();
            if (b == 0x0A) {
                endLine();
            } else if (b == 0x10 && in.read() == 0x04) {
                // DLE EOT n: only n = 1, the printer status, is answered. Bits 1 and 4 are always
                // set, bit 3 means offline.
                if (in.read() == 1) {
                    reply.write(online ? 0x12 : 0x1A);
                    reply.flush();
                }
            } else if (b == 0x1B) {
                int c = in.read();
                if (c == 'a') {
                    alignment = in.read() & 0x03;
                } else if (c == 'E') {
                    in.read();                 // Emphasis does not show in plain text
                } else if (c == 'd') {
                    int n = in.read();
                    for (int i = 0; i < n; i++) {
                        endLine();
                    }
                } else if (c == '@') {
                    alignment = 0;
                    widthScale = 1;
                    line.setLength(0);
                    lineColumns = 0;
                }
            } else if (b == 0x1D) {
                int c = in.read();
                if (c == '!') {
                    widthScale = ((in.read() >> 4) & 0x07) + 1;
                } else if (c == 'V') {
                    int m = in.read();
                    if (m == 65 || m == 66) {
                        in.read();             // Feed before the cut, in dots
                    }
                    cut();
                } else if (c == 'I') {
                    // GS I n: "_", the text, NUL. Only the model name (n = 0x43) is known here.
                    String value = in.read() == 0x43 ? model : "";
                    reply.write(("_" + value + "\0").getBytes(StandardCharsets.US_ASCII));
                    reply.flush();
                }
            }
            // Other control bytes (NUL, CR, ...) print nothing.
        }
    }

    // Lays the text received since the last command into the line, wrapping at 48 columns.
    private void takeText() {
        String s = new String(text.toByteArray(), StandardCharsets.UTF_8);
        text.reset();
        for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1)) {
            if (lineColumns + widthScale > COLUMNS) {
                endLine();
            }
            // ESC a takes effect at the start of a line, so the line keeps the alignment that
            // held at its first character.
            if (lineColumns == 0) {
                lineAlignment = alignment;
            }
            line.appendCodePoint(s.codePointAt(i));
            lineColumns += widthScale;
        }
    }

    private void endLine() {
        int space = COLUMNS - lineColumns;
        int pad = lineColumns == 0 ? 0 : lineAlignment == 1 ? space / 2 : lineAlignment == 2 ? space : 0;
        receipt.append(" ".repeat(pad)).append(line).append('\n');
        line.setLength(0);
        lineColumns = 0;
    }

    private void cut() {
        if (lineColumns > 0) {
            endLine();
        }
        String done = receipt.toString();
        receipt.setLength(0);
        if (out != null) {
            out.print(done);
            out.println(CUT_LINE);
            out.flush();
        }
        synchronized (this) {
            receipts.add(done);
            notifyAll();
        }
    }
}
