/*
 * Boots the game: startApp hands control to VSERV_BCI_CLASS_000, and VSERV_BCI_orgApp_Start_000
 * creates the GameCanvas, shows it and starts a thread whose run loop calls canvas.update until
 * running is cleared. pauseApp clears input and stops audio on the canvas, and moves it out of
 * certain states when the app is paused.
 */
package com.raldania.monsterjam;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet
    extends MIDlet
    implements Runnable
{
    public boolean running;
    private Thread thread;
    private GameCanvas canvas;

    public void destroyApp(boolean unconditional) {
    }

    protected void startApp() {
         new VSERV_BCI_CLASS_000(this).showAtStart();
    }

    public void pauseApp() {

        if (canvas != null) {

            // In state 4 the movement flags and input are cleared and the music stopped, then
            // state is forced to 23, so the check further down calls setState(4) again within this
            // same call.
            if (canvas.state == 4) {

                canvas.world.moveLeft = false;
                canvas.world.moveRight = false;
                canvas.world.moveUp = false;
                canvas.world.moveDown = false;
                canvas.input.reset();
                canvas.paused = false;

                if (canvas.audio.player.isPlaying(canvas.audio.musicId)) {
                    canvas.audio.player.stop(canvas.audio.musicId);
                }

                canvas.audio.play(10);
                canvas.audio.play(9);
                canvas.setState(4);
                canvas.stateTimer = 0;
                canvas.state = 23;
            }
            else
            {
                canvas.paused = false;

                if (canvas.audio.player.isPlaying(canvas.audio.soundId)) {
                    canvas.audio.player.stop(canvas.audio.soundId);
                }
            }

            if (canvas.state == 6) {
                canvas.setState(1);
            }

            if (canvas.state == 23) {
                canvas.setState(4);
            }
        }
    }

    /**
     * This is the MAIN-LOOP.
     */
    public void run() {
        running = true;

        // The loop has no sleep of its own and ends only when running is set false, after which
        // showAtEnd is called.
        while (running) {
            canvas.update();
        }

        // Exit
        new VSERV_BCI_CLASS_000(this).showAtEnd();
    }

    public void VSERV_BCI_orgApp_Start_000() {
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        thread = new Thread(this);
        thread.start();
    }

    public void VSERV_BCI_orgApp_Start_001() {

    }
}
