/*
 * Stand-in for the phone's SMS network: MicroEmulator opens "sms://<number>" through this class.
 * A sent message goes to an outbox: a line "<number>\t<text>" appended to the file that the
 * system property sms.outbox names (when set), and printed. The system property sms.delay (ms)
 * makes the network slow: a send waits that long first, and fails if the connection is closed
 * meanwhile.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String number;

    public javax.microedition.io.Connection open(String url) throws IOException {
        String address = url.substring(url.indexOf("://") + 3);
        if (!address.matches("\\+?[0-9]+")) {
            throw new IllegalArgumentException("invalid SMS address: " + url);
        }
        Connection connection = new Connection();
        connection.number = address;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message message) throws IOException {
        String delay = System.getProperty("sms.delay");
        if (delay != null) {
            try {
                Thread.sleep(Long.parseLong(delay));
            } catch (InterruptedException e) {
            }
        }
        if (number == null) {
            throw new IOException("connection closed");
        }
        String line = number + "\t" + ((Text) message).text;
        String outbox = System.getProperty("sms.outbox");
        if (outbox != null) {
            Writer writer = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
            try {
                writer.write(line + "\n");
            } finally {
                writer.close();
            }
        }
        System.out.println("SMS " + line);
    }

    public void close() {
        number = null;
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
