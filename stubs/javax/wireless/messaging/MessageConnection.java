/*
 * Stand-in for javax.wireless.messaging.MessageConnection of the Wireless Messaging API (JSR 120),
 * with only the members SmsSender uses. Run and test classpath only; it is not packed into the
 * MIDlet jar.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

   String TEXT_MESSAGE = "text";

   Message newMessage(String type);

   void send(Message msg) throws IOException, InterruptedIOException;
}
