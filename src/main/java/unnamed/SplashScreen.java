/*
 * Shows a centered still image on a white screen, then once elapsedTime reaches 3000 swaps in an
 * animated actor and restarts the timer; when it reaches 3000 again it loads language and sprite
 * data and moves to state 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SplashScreen extends GameScreen {

    private boolean introFinished = false;

    public SplashScreen() {
    }

    public void stepLoad() {
        overlay = new Scene();
        overlay.setBgColor(0xFFFFFF);
        overlay.setFillBackground(true);
        overlay.allocate(1);
        overlay.addSimpleItem(1026);
        // Centers the image; e.g. a 100-wide image gets x (240 - 100) / 2 = 70.
        overlay.setOffset(0, (240 - overlay.getWidth(0)) / 2, (320 - overlay.getHeight(0)) / 2);
    }

    public void paint(Graphics g) {
    }
    public void stepSetup() {
    }

    public void stepBegin() {
    }

    public void paintOverlay(Graphics g) {
    }

    public void resetIntro() {
        // The old scene is released before the replacement is built, and introFinished keeps this
        // swap to a single time.
        overlay.release();
        overlay = null;
        overlay = new Scene();
        overlay.setBgColor(0xFFFFFF);
        overlay.setFillBackground(true);
        overlay.allocate(1);
        overlay.addActor(1025, 1024, 0, 0, 0);
        // The actor starts one width right of center; e.g. width 100 gives x 70 + 100 = 170.
        overlay.setOffset(0, (240 - overlay.getWidth(0)) / 2 + overlay.getWidth(0), (320 - overlay.getHeight(0)) / 2);
        introFinished = true;
        elapsedTime = 0;
    }

    public void updateFrame() {
        super.updateFrame();
        if (elapsedTime >= 3000 && !introFinished) {
            resetIntro();
        } else if (elapsedTime >= 3000 && elapsedTime < 5000) {
            GameManager.instance.loadLanguage(17408);
            GameManager.instance.loadSpriteSet(1);
            // setState also empties SpriteCache, so the data loaded above must not rely on earlier
            // cache slots.
            ScreenManager.instance.setState((short) 1);
        }
    }
}
