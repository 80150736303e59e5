package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first screen: the logo, when there is one, above a line of text. Any key chooses it.
 */
public class SplashScreen extends MenuItem {

 private final Image image;

 public SplashScreen(GameView view, String text, Image image) {
  super(view, text);
  this.image = image;
 }

 public void paint(int x, int y, Graphics g) {
  int middle = (y + view.getHeight()) / 2;
  if (image != null) {
   g.drawImage(image, view.getWidth() / 2, middle, Graphics.HCENTER | Graphics.BOTTOM);
  }
  g.drawString(title, view.getWidth() / 2, middle + 2, Graphics.HCENTER | Graphics.TOP);
 }

 public void keyPressed(int keyCode, int gameAction) {
  view.listener.onItemSelected(view, this);
 }
}
