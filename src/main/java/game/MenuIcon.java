/*
 * Draws an 18 by 18 menu icon: a filled square with a folder-like outline, plus a pictogram chosen
 * by the icon's id. drawIcon stores the target Graphics and the icon's origin in fields. The
 * private drawLine helper then takes coordinates relative to the top-left corner. Selection swaps
 * the colours: a black square with white strokes when selected, a white square with black strokes
 * otherwise.
 */
package game;

import ui.Icon;

import javax.microedition.lcdui.Graphics;

class MenuIcon extends Icon {

 /**
  * Origin of the icon being drawn, set at the start of each drawIcon call and added to every
  * coordinate by drawLine.
  */
 private int x;
 private int y;
 /**
  * Target for drawLine; set only by drawIcon, so drawLine must only run during a drawIcon call.
  */
 private Graphics gr;
 
 public MenuIcon(String title, int id) {
  // The fixed 18 by 18 size matches the fillRect in drawIcon and the 0..17 coordinates used by
  // every stroke.
  super(title, id, 18, 18);
 }

 public void drawIcon(Graphics gr, int x, int y, boolean selected) {
  this.x = x;
  this.y = y;
  this.gr = gr;
  if (selected) {
   gr.setColor(0, 0, 0); 
  }
  else {
   gr.setColor(255, 255, 255); 
  }
  gr.fillRect(x, y, 18, 18);
  if (selected) {
   gr.setColor(255, 255, 255); 
   // Four white corner pixels (two at each top corner, one at each bottom corner) round off the
   // black square; for example, (17,0)-(16,0) and (17,0)-(17,1) clear the top-right corner.
   drawLine(0, 0, 1, 0);
   drawLine(0, 0, 0, 1);
   drawLine(17, 0, 16, 0);
   drawLine(17, 0, 17, 1);
   drawLine(17, 17, 17, 17);
   drawLine(0, 17, 0, 17);
  }
  else {
   gr.setColor(0, 0, 0); 
  }
  // The outline that all icons share is drawn in the stroke colour, with the short segments at the
  // top forming a raised tab.
  drawLine(1, 4, 1, 15);
  drawLine(2, 16, 14, 16);
  drawLine(15, 16, 16, 15);
  drawLine(16, 15, 16, 4);
  drawLine(15, 3, 8, 3);
  drawLine(7, 2, 6, 1);
  drawLine(5, 1, 3, 1);
  drawLine(2, 2, 1, 3);

  // Ids 0 to 4 each add a pictogram inside the outline; any other id leaves only the outline.
  switch(id) {
   case 0:
    drawLine(7, 9, 13, 9);
    drawLine(9, 8, 11, 8);
    drawLine(8, 7, 9, 7);
    drawLine(9, 10, 11, 10);
    drawLine(8, 11, 9, 11);
    drawLine(6, 8, 6, 10);
    break;
   case 1:
    drawLine(8, 5, 11, 5);
    drawLine(7, 6, 8, 6);
    drawLine(7, 7, 8, 7);
    drawLine(11, 6, 11, 9);
    drawLine(12, 6, 12, 8);
    drawLine(10, 10, 10, 11);
    drawLine(9, 11, 9, 11);
    drawLine(9, 13, 10, 13);
    drawLine(9, 14, 10, 14);
    break;
   case 2:
    drawLine(9, 5, 10, 5);
    drawLine(9, 6, 10, 6);
    drawLine(8, 8, 10, 8);
    drawLine(8, 13, 11, 13);
    drawLine(9, 9, 9, 12);
    drawLine(10, 9, 10, 12);
    break;
   case 3:
    drawLine(4, 6, 5, 6);
    drawLine(4, 7, 5, 7);
    drawLine(7, 6, 13, 6);
    drawLine(4, 9, 5, 9);
    drawLine(4, 10, 5, 10);
    drawLine(7, 9, 13, 9);
    drawLine(4, 12, 5, 12);
    drawLine(4, 13, 5, 13);
    drawLine(7, 12, 13, 12);
    break;
   case 4:
    drawLine(4, 9, 4, 10);
    drawLine(5, 8, 5, 11);
    drawLine(6, 7, 6, 12);
    drawLine(7, 6, 7, 13);
    drawLine(8, 5, 8, 14);
    drawLine(9, 9, 9, 10);
    drawLine(10, 8, 10, 11);
    drawLine(11, 7, 11, 12);
    drawLine(12, 6, 12, 13);
    drawLine(13, 5, 13, 14);
    drawLine(14, 11, 14, 8);
    break;
  }
  gr = null;
 }

 // Draws a line relative to the icon's top-left corner
 private void drawLine(int x1, int y1, int x2, int y2) {
  gr.drawLine(x + x1, y + y1, x + x2, y + y2);
 }

}
