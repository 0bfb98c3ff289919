/*
 * Switches the game between numbered states, each mapped to one screen object kept in the static
 * currentScreen, and forwards the frame loop's update, render and pause calls to that screen. A
 * state change releases the old screen and clears the whole SpriteCache before the new screen is
 * built, so no cached sprite slot carries over into the new state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScreenManager {
  public static GameScreen currentScreen;
  public static ScreenManager instance;
  private short state;

  public ScreenManager() {
    instance = this;
    // Starting at -1 makes the following setState(0) differ from the current state, so the first
    // screen is always built.
    this.state = -1;
    setState((short)0);
  }

  public void setState(short state) {
    // Asking for the state already active does nothing, so a screen is never rebuilt by
    // re-entering its own state.
    if (this.state != state) {
      if (currentScreen != null) {
        currentScreen.release();
        currentScreen = null;
      }
      SpriteCache.release();
      this.state = state;
      createScreen();
    }
  }

  private void createScreen() {
    switch (this.state) {
      case 0:
        currentScreen = new SplashScreen();
        break;
      case 2:
        // Only state 2 switches to sound 0 before reaching the shared menu cases below.
        GameManager.instance.switchSound(0);
        // falls through: state 2 also builds a menu screen
      case 1:
      case 10:
      case 11:
        currentScreen = new MenuScreen(this.state);
        break;
      case 3:
        currentScreen = new SelectScene();
        GameManager.instance.switchSound(0);
        break;
      case 13:
        // States 13 to 20 pass state minus 13, that is 0 to 7, to their screen and choose sound 1
        // to 8; e.g. state 16 passes 3 and picks sound 4.
        currentScreen = new MemoryScene(this.state - 13);
        GameManager.instance.switchSound(1);
        break;
      case 14:
        currentScreen = new PieceStacker(this.state - 13);
        GameManager.instance.switchSound(2);
        break;
      case 15:
        currentScreen = new RhythmScene(this.state - 13);
        GameManager.instance.switchSound(3);
        break;
      case 16:
        currentScreen = new EnemyWaveScreen(this.state - 13);
        GameManager.instance.switchSound(4);
        break;
      case 17:
        currentScreen = new RowScroller(this.state - 13);
        GameManager.instance.switchSound(5);
        break;
      case 18:
        currentScreen = new ScrollScene(this.state - 13);
        GameManager.instance.switchSound(6);
        break;
      case 19:
        currentScreen = new ArcadeScene(this.state - 13);
        GameManager.instance.switchSound(7);
        break;
      case 20:
        currentScreen = new LevelScreen(this.state - 13);
        GameManager.instance.switchSound(8);
        break;
      case 22:
        currentScreen = new TransitionScreen();
        break;
    }
    // These lines assume the switch assigned a screen, which only the listed states do; every
    // state except 0 marks its screen running, and init runs only while the screen reports not
    // running.
    if (this.state != 0) {
      currentScreen.setRunning(true);
    }
    if (!currentScreen.running)
      currentScreen.init();
  }

  public void update() {
    if (currentScreen != null) {
      currentScreen.updateFrame();
    }
  }
  public void render(Graphics g) {
    if (currentScreen != null) {
      currentScreen.renderFrame(g);
    }
  }
  public void pause() {
    if (currentScreen != null) {
      currentScreen.onPause();
    }
  }

  public void resume() {
    // No state has resume handling; every value reaches the empty default.
    switch (this.state) {
      default:
        break;
    }
  }
}
