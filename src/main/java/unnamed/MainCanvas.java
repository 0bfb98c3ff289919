/*
 * Routes platform commands and frame callbacks to the GameManager singleton. Command 0 starts the
 * loop with a frame delay of 40, 1 and 2 pause and resume, and 3 stops sound and destroys the
 * manager. Every command is then passed on to GameCanvas. Once exiting is set, tick and render
 * return early, so no update or draw reaches the destroyed manager.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MainCanvas extends GameCanvas
{
    private boolean exiting;
    private boolean active;
    
    public MainCanvas(final MIDlet midlet) {
        super(midlet);
    }
    
    public void handleCommand(final int n) {
        if (n == 0) {
            this.setFrameDelay(40);
            this.exiting = false;
            this.active = true;
        }
        else if (n == 1) {
            GameManager.instance.pause();
        }
        else if (n == 2) {
            GameManager.instance.resume();
        }
        else if (n == 3) {
            this.exiting = true;
            GameManager.instance.stopSound();
            GameManager.destroy();
        }
        super.handleCommand(n);
    }
    
    public void tick() {
        if (this.exiting) {
            return;
        }
        this.active = true;
        this.updateKeys();
        GameManager.instance.updateState();
    }
    
    public void render(final Graphics g) {
        if (this.exiting) {
            return;
        }
        this.active = true;
        GameManager.instance.render(g);
    }
    
    public void receiveData(final int n, final byte[] array) {
    }
}
