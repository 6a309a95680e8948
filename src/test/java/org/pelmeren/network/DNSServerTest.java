/*
 * Starts DNSServer's loop on a daemon thread, sends a large A query and then a NOTIFY, each on its
 * own length-prefixed connection, and expects captured stdout to show a query line and then an
 * error line.
 */
package org.pelmeren.network;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.Test;
import org.xbill.DNS.*;
import org.xbill.DNS.Record;

/**
 * Runs DNSServer on a free port and sends it framed messages on loopback.
 */
public class DNSServerTest {
    @Test(timeout = 30000)
    public void printsQueryReadInManyPartsThenErrorForNotify() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        // Binding port 0 yields an unused port number, which is released again so the server can
        // bind it.
        ServerSocket free = new ServerSocket(0);
        free.close();
        Thread server = new Thread(() -> {
            try {
                DNSServer.main(new String[] {"" + free.getLocalPort()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Otherwise the endless select loop would keep the JVM alive after the test finishes.
        server.setDaemon(true);
        server.start();

        Name name = Name.fromString("big.example.");
        Message query = Message.newQuery(Record.newRecord(name, Type.A, DClass.IN));
        query.addRecord(new TXTRecord(name, DClass.IN, 0, Collections.nCopies(140, "x".repeat(255))),
                Section.ADDITIONAL);
        byte[] body = query.toWire();
        // Above 32768 bytes the two-byte length prefix has its high bit set, so it only reads
        // correctly as unsigned.
        assertTrue(body.length > 32768);
        send(free.getLocalPort(), body);
        Message notify = new Message();
        notify.getHeader().setOpcode(Opcode.NOTIFY);
        send(free.getLocalPort(), notify.toWire());
        System.setOut(stdout);
        assertTrue(out.toString(), out.toString().matches("(?s).*Query for big.example. 1\n.*Error\n.*"));
    }

    private static void send(int port, byte[] body) throws Exception {
        Socket socket;
        while (true) {
            try {
                socket = new Socket("localhost", port);
                break;
            } catch (ConnectException e) {
                // Retries every 100 ms until the server thread has bound the port.
                Thread.sleep(100);
            }
        }
        DataOutputStream data = new DataOutputStream(socket.getOutputStream());
        data.writeShort(body.length);
        data.write(body);
        // Waits for end of stream, so the NOTIFY is sent only after this connection ends.
        socket.getInputStream().readAllBytes();
        socket.close();
    }
}
