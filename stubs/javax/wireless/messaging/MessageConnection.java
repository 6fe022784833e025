/*
 * Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging), which no package
 * here serves: only what SmsSender uses.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Lacks receive, listener and binary message methods of JSR-120.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
