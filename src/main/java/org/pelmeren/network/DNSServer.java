/*
 * Serves DNS over TCP from one thread with a selector: the listening channel waits for accepts,
 * and each accepted connection is read through its own DNSRequest until ready returns false, which
 * cancels its key.
 */
package org.pelmeren.network;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;

import org.pelmeren.http.NIOActionable;

/**
 * Accepts TCP connections on the port given as the first argument, 53 by default, and hands each
 * readable one to its own DNSRequest.
 */
public class DNSServer {
    public static void main(String[] args) throws Exception {
        Selector selector = Selector.open();
        ServerSocketChannel server = ServerSocketChannel.open()
                .bind(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 53));
        server.configureBlocking(false).register(selector, SelectionKey.OP_ACCEPT);
        while (true) {
            selector.select();
            for (SelectionKey key : selector.selectedKeys()) {
                if (key.isAcceptable()) {
                    // A fresh DNSRequest per connection keeps partial-read state separate between
                    // clients.
                    server.accept().configureBlocking(false)
                            .register(selector, SelectionKey.OP_READ, new DNSRequest());
                } else if (key.isReadable()
                        && !((NIOActionable) key.attachment()).ready(key.channel())) {
                    key.cancel();
                }
            }
            // The selector never empties the selected set itself; without this, keys already
            // handled would be handled again on the next pass.
            selector.selectedKeys().clear();
        }
    }
}
