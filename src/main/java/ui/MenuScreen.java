package ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A grid of icons with one of them chosen; the chosen icon's title is shown below the grid.
 */
public class MenuScreen extends MenuItem {

 private final boolean wrap;
 private final Vector icons = new Vector();
 private int columns = 1;
 private int rows = 1;
 private int xSpacing;
 private int ySpacing;
 private int cellWidth;
 private int cellHeight;
 private int chosen;

 /** With wrap, moving off one edge of the grid comes back at the other; without, it stops. */
 public MenuScreen(GameView view, String title, boolean wrap) {
  super(view, title);
  this.wrap = wrap;
 }

 /** Sets the grid's columns and rows and the pixels between the icons across and down. */
 public void setLayout(int columns, int rows, int xSpacing, int ySpacing) {
  this.columns = columns;
  this.rows = rows;
  this.xSpacing = xSpacing;
  this.ySpacing = ySpacing;
 }

 public void append(Icon icon) {
  icons.addElement(icon);
 }

 /** Sizes the cells to the largest icon and chooses the first one. */
 public void build() {
  for (int i = 0; i < icons.size(); i++) {
   Icon icon = (Icon)icons.elementAt(i);
   cellWidth = Math.max(cellWidth, icon.width + xSpacing);
   cellHeight = Math.max(cellHeight, icon.height + ySpacing);
  }
  chosen = 0;
 }

 /** The chosen icon. */
 public Icon selected() {
  return (Icon)icons.elementAt(chosen);
 }

 public void paint(int x, int y, Graphics g) {
  int left = x + (view.getWidth() - columns * cellWidth) / 2;
  for (int i = 0; i < icons.size(); i++) {
   Icon icon = (Icon)icons.elementAt(i);
   icon.drawIcon(g, left + (i % columns) * cellWidth, y + ySpacing + (i / columns) * cellHeight, i == chosen);
  }
  g.setColor(0, 0, 0);
  g.setFont(view.font);
  g.drawString(selected().title(), view.getWidth() / 2, y + ySpacing + rows * cellHeight,
    Graphics.HCENTER | Graphics.TOP);
 }

 public void keyPressed(int keyCode, int gameAction) {
  if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
   view.listener.onItemSelected(view, this);
   return;
  }
  int step = 0;
  // The digits are checked by key code, as the emulator maps only the cursor keys to actions.
  if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) step = -columns;
  else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) step = columns;
  else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) step = -1;
  else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) step = 1;
  int next = chosen + step;
  if (wrap) next = (next + icons.size()) % icons.size();
  if (next >= 0 && next < icons.size()) chosen = next;
  repaint();
 }
}
