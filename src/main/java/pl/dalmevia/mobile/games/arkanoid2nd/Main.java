/*
 * Runs the game as a MIDlet. The constructor creates the GameCanvas, and startApp puts
 * GameCanvas.instance on the display and starts its thread. run sends a text message using
 * smsParams and shows a result page through GameCanvas.controls.
 */
package pl.dalmevia.mobile.games.arkanoid2nd;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.GameCanvas;

public class Main extends MIDlet implements Runnable {
    public static Display display;
    /**
     * Index 0 holds the address and index 1 the message text; both must be set before run starts
     * on its own thread.
     */
    public static String[] smsParams = new String[2];

    public Main() {
        new GameCanvas(this);
    }

    public void startApp() throws MIDletStateChangeException {
        // Fetched once, then reused when startApp runs again after a pause.
        if (display == null) display = Display.getDisplay(this);
        display.setCurrent(GameCanvas.instance);
        GameCanvas.startThread();
    }

    public void pauseApp() {
        GameCanvas.pauseIfHidden();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.shutdown();
        notifyDestroyed();
    }

    public void run() {
        try {
            String smsUrl;
            MessageConnection smsConn;
            TextMessage txtMsg;

            smsUrl = "sms://" + smsParams[0];

            smsConn = (MessageConnection) Connector.open(smsUrl);

            txtMsg = (TextMessage) smsConn.newMessage(
                    MessageConnection.TEXT_MESSAGE);

            txtMsg.setPayloadText(smsParams[1]);

            smsConn.send(txtMsg);
            smsConn.close();
            // false here and true on the error pages is passed to showPage as pushOld.
            GameCanvas.controls.showPage("sms_ok", false);
        } catch (SecurityException ex) {
            // A refused permission gets its own page, separate from other send failures.
            GameCanvas.controls.showPage("sms_err_security", true);
        } catch (Exception ex) {
            GameCanvas.controls.showPage("sms_err", true);
            ex.printStackTrace();
        }
    }
}
