package ui;

import javax.microedition.lcdui.Graphics;

/**
 * A screen drawn on the view: it paints below the view's title bar and gets the view's keys.
 */
public abstract class MenuItem {

 protected final GameView view;
 protected final String title;

 public MenuItem(GameView view, String title) {
  this.view = view;
  this.title = title;
 }

 /** The view that this item draws on. */
 public GameView getCanvas() {
  return view;
 }

 /** Makes the view the current screen of its display. */
 public void showDisplay() {
  view.show();
 }

 public void repaint() {
  view.repaint();
 }

 public void repaint(int x, int y, int width, int height) {
  view.repaint(x, y, width, height);
 }

 /** Draws the item with its top-left corner at x, y of the view. */
 public abstract void paint(int x, int y, Graphics g);

 public abstract void keyPressed(int keyCode, int gameAction);

 public void keyReleased(int keyCode, int gameAction) {
 }
}
