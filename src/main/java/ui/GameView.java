package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas that every screen draws on. It shows one item at a time and hands it the keys;
 * '*' stands for Back and goes to the listener, except on the splash, where any key goes on.
 */
public class GameView extends Canvas {

 /** Mode of the game, which draws on the whole canvas. */
 public static final int MODE_GAME = 3;

 public ItemListener listener;

 private final Display display;
 private int mode;
 final Font font;
 private MenuItem item;
 private MenuItem splash;
 private String message;

 /**
  * Mode is 1 for the titled screens or 3 for the game; fontSize is a Font size, such as
  * Font.SIZE_SMALL (8); listener may be null and set later; fullScreen hides the phone's bars.
  */
 public GameView(Display display, int mode, int fontSize, String title, ItemListener listener,
   boolean fullScreen) {
  this.display = display;
  this.mode = mode;
  this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
  this.listener = listener;
  setTitle(title);
  setFullScreenMode(fullScreen);
 }

 /** Makes the view the current screen of its display. */
 public void show() {
  display.setCurrent(this);
 }

 public void refresh() {
  repaint();
 }

 /** Shows the message, such as "Loading...", until the next item is set. */
 public void setMessage(String message) {
  this.message = message;
  repaint();
 }

 public void setMode(int mode) {
  this.mode = mode;
 }

 public void setSplash(SplashScreen splash) {
  this.splash = splash;
  setItem(splash);
 }

 public void setMenu(MenuScreen menu) {
  setItem(menu);
 }

 public void setInfo(TextScreen info) {
  setItem(info);
 }

 public void setGame(MenuItem game) {
  setItem(game);
 }

 /** The item shown now. */
 public MenuItem selectedItem() {
  return item;
 }

 private void setItem(MenuItem item) {
  this.item = item;
  message = null;
  repaint();
 }

 /** The height of the title bar that mode 1 draws above the items. */
 int titleHeight() {
  return mode == MODE_GAME ? 0 : font.getHeight() + 2;
 }

 protected void paint(Graphics g) {
  if (mode == MODE_GAME && message == null) {
   // The game draws only what changed, so the canvas is not cleared for it.
   item.paint(0, 0, g);
   return;
  }
  g.setFont(font);
  g.setColor(255, 255, 255);
  g.fillRect(0, 0, getWidth(), getHeight());
  g.setColor(0, 0, 0);
  if (message != null) {
   g.drawString(message, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
   return;
  }
  g.fillRect(0, 0, getWidth(), titleHeight());
  g.setColor(255, 255, 255);
  g.drawString(getTitle(), getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
  g.setColor(0, 0, 0);
  if (item != null) item.paint(0, titleHeight(), g);
 }

 protected void keyPressed(int keyCode) {
  if (item == null) return;
  if (keyCode == KEY_STAR && item != splash) listener.onMenuItem(this, item);
  else item.keyPressed(keyCode, getGameAction(keyCode));
 }

 protected void keyReleased(int keyCode) {
  if (item != null) item.keyReleased(keyCode, getGameAction(keyCode));
 }
}
