package ui;

/**
 * Told by the view when the shown item is chosen or left with '*'.
 */
public interface ItemListener {

 /** The shown item was chosen: a key on the splash, FIRE or '5' on the menu. */
 void onItemSelected(GameView view, MenuItem item);

 /** '*' was pressed on the shown item, which stands for Back. */
 void onMenuItem(GameView view, MenuItem item);
}
