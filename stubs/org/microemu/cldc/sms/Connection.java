/*
 * Stand-in for the phone's message sender. MicroEmulator's Connector.open("sms://...") loads this
 * class and returns what open(String) returns. A malformed address is refused as a phone refuses
 * it; a message is "sent" by writing one line, SMS to <address>: <text>, to standard output.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String address;

    /**
     * The address is what follows "sms://": digits with an optional leading +.
     */
    public javax.microedition.io.Connection open(String name) {
        Connection conn = new Connection();
        conn.address = name.substring(name.indexOf("//") + 2);
        String digits = conn.address.startsWith("+") ? conn.address.substring(1) : conn.address;
        if (digits.length() == 0) {
            throw new IllegalArgumentException("Empty address: " + name);
        }
        for (int i = 0; i < digits.length(); i++) {
            if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
                throw new IllegalArgumentException("Malformed address: " + name);
            }
        }
        return conn;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) {
        System.out.println("SMS to " + address + ": " + ((Text) msg).payload);
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String payload;

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
