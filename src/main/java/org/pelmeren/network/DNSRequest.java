/*
 * Reads one DNS query from a socket, framed by a two-byte big-endian length prefix, then parses it
 * with dnsjava and prints the question's name and class. Each ready call reads what is available
 * and keeps progress in the instance: the buffer's limit caps each read, body is allocated once
 * the prefix arrives, and off counts body bytes already copied. The method returns true while more
 * input is expected, and false once it has closed the channel.
 */
package org.pelmeren.network;

import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Record;
import org.pelmeren.http.NIOActionable;

public class DNSRequest implements NIOActionable {
    final ByteBuffer buffer = ByteBuffer.allocate(1000);
    byte[] body = null;
    int off = 0;

    public DNSRequest() {
        // The first reads take only the two length bytes.
        buffer.limit(2);
    }

    @Override
    public boolean ready(SelectableChannel c) throws Exception {
        SocketChannel chan = (SocketChannel) c;
        int cnt = chan.read(buffer);
        if (cnt < 0) {
            chan.close();
            return false;
        }

        if (body == null) {
            if (buffer.position() < 2) {
                return true;
            }
            buffer.rewind();
            // The mask makes the length unsigned, so a prefix of 0xFF 0xFE gives 65534 instead of
            // -2.
            int len = buffer.asShortBuffer().get() & 0xFFFF;
            System.out.println("Received input on channel " + c + " " + cnt + ": " + len);
            body = new byte[len];
            buffer.clear();
            // This caps the read at the buffer's 1000 bytes. A 1500-byte body takes at least two
            // calls.
            buffer.limit(Math.min(buffer.capacity(), body.length - off));
            cnt = chan.read(buffer);
            if (cnt < 0) {
                chan.close();
                return false;
            }
        }

        buffer.rewind();
        buffer.get(body, off, cnt);
        off += cnt;
        System.out.println(buffer);
        buffer.clear();
        // The limit stops later reads from taking bytes past this message's body.
        buffer.limit(Math.min(buffer.capacity(), body.length - off));

        if (body != null && body.length == off) {
            System.out.println("done");
            Message query = new Message(body);
            // Only standard queries are parsed further. Any other opcode closes the channel.
            if (query.getHeader().getOpcode() != Opcode.QUERY) {
                System.out.println("Error");
                chan.close();
                return false;
            }
            Record queryRecord = query.getQuestion();
            Name name = queryRecord.getName();
            int dclass = queryRecord.getDClass();

            System.out.println("Query for " + name + " " + dclass);
            chan.close();
            return false;
        }

        return true;
    }

}
