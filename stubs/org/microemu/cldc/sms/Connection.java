/*
 * Stand-in for the operator's premium SMS service: the handler MicroEmulator 2.0.4 loads for
 * "sms://" URLs (its ConnectorImpl instantiates org.microemu.cldc.<scheme>.Connection and calls
 * ConnectionImplementation.openConnection). It never reaches a network and always answers
 * unpaid: send throws an IOException. Only test code can make it answer paid, through the
 * package-private field paid, which no main code or start path can reach. Run and test classpath
 * only; it is not packed into the MIDlet jar.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

   /** Written only by tests in this package. While false, every send is refused. */
   static boolean paid;

   public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
      return new Connection();
   }

   public Message newMessage(String type) {
      return new TextMessage() {
         public void setPayloadText(String data) {
         }
      };
   }

   public void send(Message msg) throws IOException {
      if (!paid) {
         throw new IOException("premium SMS not available: unpaid");
      }
   }

   public void close() {
   }
}
