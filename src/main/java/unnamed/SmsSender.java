package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SMS Sender class for sending text messages.
 * Uses WMA for SMS messaging.
 *
 * A watchdog timer is started before sending; when it fires, the
 * connection is closed and the send is reported as timed out.
 */
public final class SmsSender extends PooledObject implements Runnable {
    /** Singleton instance */
    public static SmsSender instance = null;

    /** Result listener */
    private ResultListener listener;
    /** Watchdog timer */
    private Timer watchdog;
    /** Send state: 0 idle, 1 sending, 2 timed out */
    private byte state;

    /** Background send thread */
    private Thread worker = null;
    /** Active MessageConnection for the pending send */
    private MessageConnection connection = null;

    /** Captured payload text for the worker thread */
    private String payloadText;
    /** Captured destination number for the worker thread */
    private String destination;

    /**
     * Resets state for pooling.
     */
    protected final void reset() {
        Interpreter.release(this.listener);
        Interpreter.release(this.watchdog);
    }

    /**
     * Private constructor.
     * Initializes the instance and watchdog.
     */
    private SmsSender() {
        super((byte) 24);
        this.listener = new ResultListener();
        this.watchdog = new Timer();
        ((ScriptBlock) this.watchdog.node).kind = 8;
        this.state = 0;
        instance = this;
    }

    /**
     * Get the singleton instance.
     * @return the singleton instance
     */
    public static SmsSender getInstance() {
        if (instance == null) {
            instance = new SmsSender();
        }
        return instance;
    }

    /**
     * Count the number of SMS segments required for a message.
     * @param message the message text
     * @return the number of segments
     */
    public static int countSegments(TextValue message) {
        boolean isGsm7bit = true;
        char[] chars = message.toChars();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            // These are the characters of the GSM 7-bit default alphabet that take one septet
            // each.
            if (ch >= ' ' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || "\u00a3\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9\u00a4\u00a1\u00c4\u00d6\u00d1\u00dc\u00a7\u00bf\u00e4\u00f6\u00f1\u00fc\u00e0".indexOf(ch) >= 0) {
                continue;
            }

            // These extended-table characters are still 7-bit but cost two septets, which are
            // counted below.
            if ("^{}\\[~]|\u20ac".indexOf(ch) >= 0) {
                continue;
            }

            isGsm7bit = false;
            break;
        }

        int segments = 1;
        if (!isGsm7bit) {
            int messageLength = message.length();
            if (messageLength > 70) {
                // UCS-2 text over 70 characters is split into parts of 66 characters, rounded up.
                // For example, 140 characters gives 3.
                segments = messageLength / 66;
                if (messageLength % 66 > 0)
                    segments++;
            }
        } else {
            int length = 0;
            for (int c = 0; c < chars.length; c++) {
                if ("^{}\\[~]|\u20ac".indexOf(chars[c]) >= 0)
                    length += 2;
                else
                    length++;
            }
            // 7-bit text over 160 septets is split into parts of 152, rounded up. For example, 161
            // septets gives 2.
            if (length > 160) {
                segments = length / 152;
                if (length % 152 > 0) {
                    segments++;
                }
            }
        }
        return segments;
    }

    /**
     * Returns the result listener.
     * @return the result listener
     */
    public final ResultListener getListener() {
        return listener;
    }

    /**
     * Send an SMS message.
     * @param message the message text
     * @param number the destination number
     */
    public final void send(TextValue message, TextValue number) {
        // Only one send can run at a time. A call made while busy reports result 4 at once.
        if (state != 0) {
            listener.onResult((byte) 4);
            return;
        }

        this.payloadText = message.getText();
        this.destination = number.getText();
        // Busy from here, so a second call made before the worker runs gets result 4.
        state = 1;
        worker = new Thread(instance);
        worker.start();
    }

    /**
     * Running in the worker thread: open a connection, set the message, send it.
     */
    public final void run() {
        String url = "sms://" + destination;
        int result;

        try {
            this.connection = (MessageConnection) Connector.open(url);
            // The watchdog starts only after the connection opens, so the 20 s limit covers the
            // send itself and not the open.
            watchdog.start(20000, false);

            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(this.payloadText);
            this.connection.send(message);
            result = 1;
        } catch (Exception e) {
            // If the watchdog closed the connection, state is 2 and the resulting exception is
            // reported as a timeout, 3, not as a failure, 2.
            if (state == 2) {
                result = 3;
            } else {
                result = 2;
            }
        }

        closeConnection();
        watchdog.stop();
        worker = null;
        // State returns to idle before the listener is notified, so the listener can start another
        // send.
        state = 0;
        listener.onResult((byte) result);
    }

    /**
     * Timeout handler.
     * Marks the send as timed out and closes the connection.
     */
    public final void handleError(ScriptBlock data) {
        state = 2;
        watchdog.bucket.removeElement(data);
        // Closing the connection from the timer thread makes the blocked send in run() throw.
        closeConnection();
    }

    /**
     * Close the connection.
     */
    private void closeConnection() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (IOException ioException) {
        }
        // The reference is dropped whether or not close succeeded, so a second close does nothing.
        connection = null;
    }

    /**
     * Disposes resources.
     */
    public final void dispose() {
        if (this.watchdog != null) {
            watchdog.dispose();
            watchdog = null;
        }
        listener = null;
        payloadText = null;
        destination = null;
        closeConnection();
        worker = null;
        instance = null;
    }
}
