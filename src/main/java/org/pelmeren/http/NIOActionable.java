package org.pelmeren.http;

import java.nio.channels.SelectableChannel;

/**
 * Acts on a non-blocking channel when it is ready.
 */
public interface NIOActionable {
    /**
     * Called when the channel is ready; returns true while more reads are wanted and false once
     * the channel is closed.
     */
    boolean ready(SelectableChannel c) throws Exception;
}
