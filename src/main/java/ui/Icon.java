package ui;

import javax.microedition.lcdui.Graphics;

/**
 * A menu entry drawn by its subclass: its title, its id and its size in pixels.
 */
public abstract class Icon {

 protected final int id;
 private final String title;
 final int width;
 final int height;

 public Icon(String title, int id, int width, int height) {
  this.title = title;
  this.id = id;
  this.width = width;
  this.height = height;
 }

 public int id() {
  return id;
 }

 public String title() {
  return title;
 }

 /** Draws the icon with its top-left corner at x, y; a selected icon is drawn inverted. */
 public abstract void drawIcon(Graphics g, int x, int y, boolean selected);
}
