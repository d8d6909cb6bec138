/*
 * Counts down a trial allowance kept in record store "TRIAL" and, once it reaches zero, shows a
 * screen offering the full game. The constructor loads the stored count and on first run seeds it
 * from the NO_TRIAL property minus one for this run; otherwise it decrements it. It sets the
 * midlet's checkDone flag so the wrapper knows whether to start the game. At zero the canvas is
 * shown instead: YES opens the charge URL and exits, while Exit or any key exits.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class BuyUICanvas extends Canvas implements CommandListener
{

    int w;
    int h;
    int State = 0;
    WrapperMidlet midlet;
    int trial;
    Command cmdLeft, cmdRight;
    public static String chargeUrl = "";
    public static String gname = "";
    public static String link = "";

    public BuyUICanvas(WrapperMidlet midlet)
    {
        this.midlet = midlet;
        w = this.getWidth();
        h = this.getHeight();
        trial = 0;
        chargeUrl = midlet.getAppProperty("CHARGEURL");
        gname = midlet.getAppProperty("GNAME");
        link = midlet.getAppProperty("LINK");
        // Text is appended directly, so any separator must already end CHARGEURL; e.g. "pay?"
        // gives "pay?gname=G&link=L".
        chargeUrl = (chargeUrl + "gname=" + gname + "&link=" + link);

        cmdLeft = new Command("YES", Command.SCREEN, 0);
        cmdRight = new Command("Exit", Command.EXIT, 1);
        setCommandListener(this);

        // A result of -1 means no store or record exists yet, or reading failed.
        trial = myLoadGameData();
        if (trial == -1)// Allot a number of trials for the first user.
        {
            // For example, NO_TRIAL of 3 stores 2, so the current launch counts as the first of
            // three.
            int nooftrials = Integer.parseInt("" + midlet.getAppProperty("NO_TRIAL")) - 1;
            mySaveGameData(nooftrials);
            midlet.checkDone = true;
        } else if (trial != 0) // Play a few trials save the records
        {
            // A stored 1 becomes 0, so this launch still plays and the next one shows the buy
            // screen.
            trial = trial - 1;
            mySaveGameData(trial);
            midlet.checkDone = true;
        } else {  // Trial over Buy Full Game
            Display myDisplay = Display.getDisplay(midlet);
            myDisplay.setCurrent(this);
            repaint();
            serviceRepaints();
            // Leaving checkDone false stops WrapperMidlet.startApp from starting the game.
            midlet.checkDone = false;
        }
    }

    public void mySaveGameData(int trial1) {
        int trial = trial1;
        try {
            // The store is created if absent, and the count is kept as decimal text in record 1.
            RecordStore comp = RecordStore.openRecordStore("TRIAL", true);
            byte stus[];
            stus = new String("" + trial).getBytes();
            // Record ID 1 is the ID given to the first record added, so later saves overwrite it.
            if (comp.getNumRecords() > 0) {
                comp.setRecord(1, stus, 0, stus.length);
            } else {
                comp.addRecord(stus, 0, stus.length);
            }
            comp.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public int myLoadGameData() {
        int retTrial = -1;
        try {
            // Passing false makes the open throw when the store is absent, which is caught below
            // as -1.
            RecordStore comp = RecordStore.openRecordStore("TRIAL", false);
            if (comp.getNumRecords() > 0) {
                byte stus[] = comp.getRecord(1);
                String str = new String(stus);
                retTrial = Integer.parseInt(str);
            }
            comp.closeRecordStore();
        } catch (Exception e) {
            // Non-numeric record contents also end up here.
            retTrial = -1;
        }

        return retTrial;
    }

    public void callingURLFn(String thisUrl) {
        // call the platform request, then exit
        try {
            // The URL is handed to the platform before notifyDestroyed ends the midlet.
            midlet.platformRequest(thisUrl);
            midlet.resumeRequest();
            midlet.notifyDestroyed();
        } catch (Exception e) {
            System.out.println("Problem in Calling Platform Request URL " + e);
        }
    }

    public void paint(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(0, 0, 8));
        if (State == 0) {
            // Anchor 17 is HCENTER|TOP, so each line is centred on the screen's midline.
            g.drawString("Trial expired. Do you", w >> 1, (h >> 1) - 25, 17);
            g.drawString("wish to download", w >> 1, h >> 1, 17);
            g.drawString("full game ?", w >> 1, (h >> 1) + 25, 17);
        } else {
            g.drawString("Connecting..", w >> 1, h >> 1, 17);
        }

        // Commands are attached in paint, so they show once the canvas is first drawn.
        this.addCommand(cmdLeft);
        this.addCommand(cmdRight);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == cmdLeft) {
            State = 1;
            callingURLFn(chargeUrl);
        }
        if (c == cmdRight) {
            midlet.notifyDestroyed();
        }
    }

    public void keyPressed(int keyCode)
    {
        midlet.notifyDestroyed();
    }
}
