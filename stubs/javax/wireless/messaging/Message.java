/*
 * Stand-in for javax.wireless.messaging.Message of the Wireless Messaging API (JSR 120), which
 * Maven Central does not serve. It holds nothing, because SmsSender calls no Message method.
 * Run and test classpath only; it is not packed into the MIDlet jar.
 */
package javax.wireless.messaging;

public interface Message {
}
