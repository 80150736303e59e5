package ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A title over lines of text, each wrapped to the view's width; UP and DOWN scroll them.
 */
public class TextScreen extends MenuItem {

 private final Font font;
 private final Vector rows = new Vector();
 private int first;

 /** fontSize is a Font size, such as Font.SIZE_SMALL (8). */
 public TextScreen(GameView view, String title, int fontSize, Vector lines) {
  super(view, title);
  font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
  for (int i = 0; i < lines.size(); i++) wrap((String)lines.elementAt(i), view.getWidth() - 4);
 }

 /** Splits the line at its spaces into rows no wider than width; a longer word stands alone. */
 private void wrap(String line, int width) {
  String row = "";
  int start = 0;
  while (start <= line.length()) {
   int end = line.indexOf(' ', start);
   if (end < 0) end = line.length();
   String word = line.substring(start, end);
   String longer = row.length() == 0 ? word : row + " " + word;
   if (row.length() > 0 && font.stringWidth(longer) > width) {
    rows.addElement(row);
    row = word;
   }
   else row = longer;
   start = end + 1;
  }
  rows.addElement(row);
 }

 /** The number of rows that fit below the title. */
 private int visibleRows() {
  return (view.getHeight() - view.titleHeight()) / font.getHeight() - 1;
 }

 public void paint(int x, int y, Graphics g) {
  g.setColor(0, 0, 0);
  g.setFont(font);
  g.drawString(title, view.getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
  for (int i = first; i < rows.size() && i < first + visibleRows(); i++) {
   g.drawString((String)rows.elementAt(i), x + 2, y + (i - first + 1) * font.getHeight(),
     Graphics.LEFT | Graphics.TOP);
  }
 }

 public void keyPressed(int keyCode, int gameAction) {
  if ((gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) && first > 0) first--;
  else if ((gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
    && first + visibleRows() < rows.size()) first++;
  repaint();
 }
}
