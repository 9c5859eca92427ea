package act_02;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Pays for the cheat shop and the continue offer by SMS through the Wireless Messaging API. send
 * returns at once and the messages go on a thread of their own. status is 2 while sending, 0
 * once every message went and 1 when one failed. The reward for the item is applied only after
 * the messages went, and before status turns 0, so the result screen never runs ahead of it.
 */
public class SmsSender implements Runnable {

   /** The operator's service number goes here; the shop text bills 1 yuan a message. */
   static final String ADDRESS = "sms://00000000";
   static final String TEXT = "ACT02";

   SmsSender(GameCanvas canvas) {
      this.canvas = canvas;
   }

   /**
    * Sends count messages for the item canvas.subIndex names now (0-3 shop, 5 continue). The item
    * is kept here, since the shop's right soft key resets subIndex while the send runs. A call
    * while a send runs is ignored, so a second key press is not billed.
    */
   void send(int count) {
      if (this.status == 2) {
         return;
      }
      this.count = count;
      this.item = this.canvas.subIndex;
      this.status = 2;
      new Thread(this).start();
   }

   public void run() {
      boolean sent = true;
      MessageConnection conn = null;
      try {
         conn = (MessageConnection) Connector.open(ADDRESS);
         for (int i = 0; i < this.count; i++) {
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(TEXT);
            conn.send(msg);
         }
      } catch (Throwable e) {
         // Also a missing WMA or a refused permission, so status never stays at 2.
         System.out.println("sms send error = " + e);
         sent = false;
      }
      try {
         if (conn != null) {
            conn.close();
         }
      } catch (Exception e) {
      }
      if (sent) {
         this.applyReward();
      }
      this.status = sent ? 0 : 1;
      // The continue screen shows the result once purchaseDone is set, and its right soft key
      // revives only when purchaseSent is, so purchaseSent goes first.
      if (this.item == 5) {
         if (sent) {
            this.canvas.purchaseSent = true;
         }
         this.canvas.purchaseDone = true;
      }
   }

   /**
    * Shop items keep the limits handleShopKey checks: attack (rank) up to 4, magic in steps of 50
    * up to 150, defence down to 1. The continue revives with 3 lives and full health; its paid
    * right soft key then reloads the stage through loadPersonInfo, which restores neither value
    * (lives only when canvas.extraFlag is set).
    */
   void applyReward() {
      ActorPlayer player = this.canvas.player;
      switch (this.item) {
         case 0:
            player.lives += 3;
            break;
         case 1:
            if (player.rank < 4) {
               player.gainRank(0);
            }
            break;
         case 2:
            if (this.canvas.magicLevel < 150) {
               this.canvas.magicLevel += 50;
            }
            break;
         case 3:
            if (this.canvas.defenseLevel > 1) {
               this.canvas.defenseLevel--;
            }
            break;
         case 5:
            player.lives = 3;
            player.originX = player.maxHealth;
            break;
         default:
            break;
      }
   }

   GameCanvas canvas;
   volatile int status = 1;
   int count;
   int item;
}
