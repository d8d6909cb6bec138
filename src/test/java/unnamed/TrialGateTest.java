/*
 * Runs the game's trial-count gate on an emulated phone. The tests share one MIDlet, one canvas
 * and the stored trial record, so each one starts from the count the previous test left. Launch
 * leaves two trials. Each new BuyUICanvas then lowers the count until it reaches zero. At zero,
 * the gate screen is shown, and its left command sends a purchase request and ends this MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * Name order is required, because each test expects the count left by the one before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialGateTest
{
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception
    {
        canvas = Phone.start();
    }

    static String trials() throws Exception
    {
        // Passing false makes the open throw if the store was never created.
        RecordStore store = RecordStore.openRecordStore("TRIAL", false);
        String count = new String(store.getRecord(1));
        store.closeRecordStore();
        return count;
    }

    @Test
    public void a_firstLaunchKeepsTwoTrialsAndStartsTheGame() throws Exception
    {
        assertEquals("2", trials());
        Phone.waitFor(() -> Phone.midlet.running && canvas.stateTimer > 0);
    }

    @Test
    public void b_laterLaunchesCountDown() throws Exception
    {
        new BuyUICanvas(Phone.midlet);
        assertEquals("1", trials());
        assertTrue(Phone.midlet.checkDone);
    }

    @Test
    public void c_noTrialLeftAsksToBuyAndEnds() throws Exception
    {
        new BuyUICanvas(Phone.midlet);
        assertEquals("0", trials());
        // With the count already at zero, the gate does not mark the check done and leaves the
        // count at zero.
        BuyUICanvas gate = new BuyUICanvas(Phone.midlet);
        assertFalse(Phone.midlet.checkDone);
        Phone.waitFor(() -> Phone.screen() == gate);
        assertEquals("0", trials());

        List<String> requests = new Vector<String>();
        // Collects the text of each message so the purchase request can be seen.
        Message.addListener((level, title, text, error) -> requests.add(text));
        gate.commandAction(gate.cmdLeft, gate);
        Phone.waitFor(() -> requests.toString().contains("http://localhost/buy?gname=TruckRace&link=full"));
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
