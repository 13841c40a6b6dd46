/*
 * Stand-in for the phone's SMS service, not a real network. It comes ahead of the empty class of
 * this name in microemu-jsr-120; MicroEmulator's Connector opens it for "sms://<number>", and
 * send() delivers each text message as one line on standard output: "SMS to <number>: <text>".
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) {
        if (number(name).length() == 0) {
            throw new IllegalArgumentException("No phone number in " + name);
        }
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String addr) {
        Text msg = new Text();
        msg.setAddress(addr);
        return msg;
    }

    public void send(Message msg) {
        System.out.println("SMS to " + number(msg.getAddress()) + ": " + ((TextMessage) msg).getPayloadText());
    }

    public void close() {
    }

    public int numberOfSegments(Message msg) {
        throw new UnsupportedOperationException();
    }

    public Message receive() throws IOException {
        throw new IOException("Not supported by this stand-in");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("Not supported by this stand-in");
    }

    private static String number(String address) {
        return address.substring(address.indexOf("//") + 2);
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress()             { return address; }
        public void   setAddress(String addr)  { address = addr; }
        public Date   getTimestamp()           { return null; }
        public String getPayloadText()         { return text; }
        public void   setPayloadText(String t) { text = t; }
    }
}
