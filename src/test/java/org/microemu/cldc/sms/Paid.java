package org.microemu.cldc.sms;

/** Test-only switch for the SMS stand-in: makes every send answer paid, or unpaid again. */
public final class Paid {
   private Paid() {
   }

   public static void set(boolean paid) {
      Connection.paid = paid;
   }
}
