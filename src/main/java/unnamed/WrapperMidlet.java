/*
 * Runs the trial check before the game: startApp builds BuyUICanvas, whose constructor may set
 * checkDone true, letting the second test start GameMIDlet in the same call.
 */
package unnamed;

import com.raldania.monsterjam.GameMIDlet;

public class WrapperMidlet extends GameMIDlet
{
    BuyUICanvas    sucanvas                  = null;
    boolean        checkDone                 = false;

    public void loadDeveloperMidlet()
    {
        try{
            super.startApp();
        } catch (Exception ex){
        }
    }

    //Override GameMIDlet's startApp()
    public void startApp()
    {
        if (checkDone == false) {
            sucanvas = new BuyUICanvas(this);
        }
        if (checkDone == true) {
            loadDeveloperMidlet();
        }
    }
}
