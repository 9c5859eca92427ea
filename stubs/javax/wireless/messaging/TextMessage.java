/*
 * Stand-in for javax.wireless.messaging.TextMessage of the Wireless Messaging API (JSR 120), with
 * only the method SmsSender calls. Run and test classpath only; it is not packed into the MIDlet
 * jar.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

   void setPayloadText(String data);
}
