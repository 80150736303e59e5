/*
 * Runs the application as a MIDlet. The first start creates the display, the commands and a
 * GameView, then shows a splash. A key on the splash opens a five-icon menu whose choices start a
 * RoadCanvas game, show help or device info, list high scores, or exit. Button commands arrive in
 * commandAction and GameView callbacks arrive in onMenuItem and onItemSelected; both route through
 * handleItem for going back and handleMenuChoice for selecting. Scores are kept in a 15-entry
 * ScoreStore named by gameName, and a separate one-record store named by storeName holds a game
 * saved on exit, which is offered once on the next launch.
 */
package game;

import storage.ScoreStore;
import ui.GameView;
import ui.Icon;
import ui.ItemListener;
import ui.MenuItem;
import ui.MenuScreen;
import ui.SplashScreen;
import ui.TextScreen;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

public final class Pilot extends MIDlet implements CommandListener, ItemListener {

 public static final int BUILD_NUMBER = 77;
 public static String APP_NAME = "Pilot 1.0";

 public static int tunedFrameDelay = -1;

 private Display display;
 /**
  * Slots are 0 Exit, 1 OK, 2 Back, 3 Select, 4 Yes, 5 No, 6 Save&Exit; commandAction tells them
  * apart by object identity, not by label or type.
  */
 private Command commands[] = new Command[7];
 private GameView gameView;

 private RoadCanvas game;
 /**
  * A value of -1 means no saved game; loadSavedGame fills these, and handleMenuChoice passes them
  * to gameSetup once and resets them.
  */
 private int savedScore = -1;
 private int savedLives = -1;

 private MenuScreen menu;
 private SplashScreen splash;

 /**
  * Small images drawn by loadIcons; static and package-visible so other classes in the package can
  * read them.
  */
 static Image icons[] = new Image[3];
 /**
  * Slot 0 holds the results screen, 1 help and 2 info; each is set when shown and cleared on Back,
  * so handleItem can tell which screen was left.
  */
 private TextScreen infoScreens[] = new TextScreen[3];
 private TextField nameField;
 /**
  * Score waiting for a name on the result form; only a positive value is saved when OK is pressed.
  */
 private int lastScore = -1;
 private ScoreStore scoreStore;
 private String loadingText = "Loading...";
 /**
  * Makes the saved game available only on the first Play after launch.
  */
 private boolean firstRun = true;
 
 protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
  exitApp();
 }

 private void exitApp() { 
  notifyDestroyed();
 }

 protected void pauseApp() {
 }

 protected void startApp() throws MIDletStateChangeException {
  // startApp can run again after a pause, so setup is guarded by the null display, and the screen
  // shown before the pause, such as a form, stays.
  if (!initCommands()) return;
  if (display.getCurrent() == null) display.setCurrent(gameView);
 }

 private boolean initCommands() {
  // display is null only before the first startApp, so commands and the splash are created once.
  if (display == null) {
   display = Display.getDisplay(this);
   commands[0] = new Command("Exit", Command.EXIT, 1);
   commands[1] = new Command("OK", Command.OK, 1);
   commands[2] = new Command("Back", Command.BACK, 2);
   commands[3] = new Command("Select", Command.OK, 1);
   commands[4] = new Command("Yes", Command.OK, 2);
   commands[5] = new Command("No", Command.OK, 2);
   commands[6] = new Command("Save&Exit", Command.OK, 2);
   
	showSplash();
  }
  return true;
 }
 
 static Image createImage(int w, int h) {
  return Image.createImage(w, h);
 }

 static Graphics beginDrawing(Image image, boolean inverse) {
  Graphics gr = image.getGraphics();
  // Fills the whole image with the background (white, or black when inverse) and leaves the
  // opposite colour set for the caller's strokes.
  if (!inverse) gr.setColor(255, 255, 255); else gr.setColor(0, 0, 0); 
  gr.fillRect(0, 0, image.getWidth(), image.getHeight()); 
  if (!inverse) gr.setColor(0, 0, 0); else gr.setColor(255, 255, 255); 
  return gr;
 }

 private void loadIcons() {
  icons[0]  = createImage(6, 3);
  Graphics gr = beginDrawing(icons[0], false);
  gr.drawLine(1, 1, 2, 2);
  gr.drawLine(1, 1, 2, 0);
  gr.drawLine(0, 0, 0, 2);
  gr.drawLine(3, 0, 3, 2);
  gr.drawLine(4, 1, 5, 1);

  icons[1]  = createImage(6, 3);
  gr = beginDrawing(icons[1], false);
  gr.drawLine(1, 1, 2, 2);
  gr.drawLine(1, 1, 2, 0);
  gr.drawLine(0, 1, 0, 1);
  gr.drawLine(3, 0, 3, 2);
  gr.drawLine(4, 1, 5, 1);

  icons[2]  = createImage(5, 5);
  gr = beginDrawing(icons[2], false);
  gr.drawLine(0, 1, 0, 3);
  gr.drawLine(4, 1, 4, 3);
  gr.drawLine(1, 0, 3, 0);
  gr.drawLine(1, 4, 3, 4);
 }

 private void showSplash() {
  // GameView and the splash are created lazily, so a return to the splash from the menu reuses
  // them and only redisplays.
  if (gameView == null) {
   gameView = new GameView(display, 1, Font.SIZE_SMALL, APP_NAME, null, false);
   gameView.setCommandListener(this);
   gameView.listener = this;

   gameView.show();
  }
  if (splash == null) {
   loadIcons();
   Image image = null;
   try {
    // If the logo resource cannot be read, image stays null and the splash is built without it.
    image = Image.createImage("/icons/logonokia.png");
   } catch(IOException e) {
   }
   splash = new SplashScreen(gameView, "Press any key", image);
  }
  gameView.setSplash(splash);
  gameView.refresh();
 }
 
 private void showMenu() {
  // The loading message goes up before buildMenu because the first call constructs every menu
  // item.
  gameView.setMessage(loadingText);
  buildMenu();
  gameView.setMode(1);
  gameView.setTitle(APP_NAME);
  gameView.show();
  gameView.setMenu(menu);
  gameView.refresh();
 }

 private void buildMenu() {
  if (menu == null) {
   menu = new MenuScreen(gameView, APP_NAME, false);

   MenuIcon playItem = new MenuIcon("Play", 0);
   MenuIcon helpItem = new MenuIcon("Help", 1);
   MenuIcon infoItem = new MenuIcon("Info", 2);
   MenuIcon resultItem = new MenuIcon("Results", 3);
   MenuIcon exitItem = new MenuIcon("Exit", 4);
   
   menu.setLayout(2, 3, 2, 3);
   // The append order (Play, Results, Help, Info, Exit) differs from the id order;
   // handleMenuChoice acts on the selected icon's id, not its position.
   menu.append(playItem);
   menu.append(resultItem);
   menu.append(helpItem);
   menu.append(infoItem);
   menu.append(exitItem);
   menu.build();
  }
 }


 private void saveName(String name) {
  try {
   // Opens the 15-entry score store, stores the name with lastScore, and closes it in finally; a
   // store error skips the save silently.
   scoreStore = new ScoreStore(gameName(), 15, true);
   scoreStore.save(name, lastScore); 
  } catch (RecordStoreException e) { 

  }
  finally { closeStore(scoreStore); }
 }

 private void saveGame(int lives, int score) {
  ScoreStore scoreStore = null;
  try {
   // Record 1 of the one-record store holds lives as its text and score as its number, the shape
   // that loadSavedGame reads back.
   scoreStore = new ScoreStore(storeName(), 1, true);
   scoreStore.write(1, String.valueOf(lives), score);
  } catch (RecordStoreException e) { 

  }
  finally { closeStore(scoreStore); }
 }
 private void loadSavedGame() {
  // Only the first Play of a run reads the saved game; later Plays reset both values to -1 so
  // every later game starts fresh.
  if (firstRun) {
   if (ScoreStore.exists(storeName())) {
    ScoreStore scoreStore = null;
    Vector v;
    try {
     scoreStore = new ScoreStore(storeName(), 1, true);
     v = scoreStore.load(false);
     // Only a store with exactly one entry counts as a saved game; any failure while reading,
     // including a non-numeric lives text, is caught and leaves the values unchanged.
     if (v.size() == 1) {
      ScoreStore.ScoreEntry entry = (ScoreStore.ScoreEntry)v.elementAt(0);
      savedLives = Integer.parseInt(entry.text);
      savedScore = entry.score;
     }
    } catch (Throwable t) { }
    finally { closeStore(scoreStore); }

    // Overwrites the record with -1 values, so the saved game can be resumed only once.
    saveGame(-1, -1); 
   }
   firstRun = false;
  }
  else {
   savedScore = -1;
   savedLives = -1;
  }
 }

 private int getRank(int score) {
  try {
   scoreStore = new ScoreStore(gameName(), 15, true);
   return scoreStore.rank(score); 
  } catch (RecordStoreException e) { 

  }
  finally { closeStore(scoreStore); }
  return -1;
 }

 void showResult(int score) {
  game.deactivate();
  game = null;
  lastScore = score;
  int rank;
  // A score of 0 gets rank 16, one past the 15 slots, so no name is asked; a store error gives -1,
  // which also skips the prompt. With rank 3 the name field appears; with 16 or -1, lastScore
  // becomes -1.
  if (score == 0) rank = 16; else rank = getRank(score);
  Form form = new Form("Result " + rank); 
  form.append("Score " + lastScore);
  form.addCommand(commands[1]);
  form.setCommandListener(this);
  if (rank <= 15 && rank > 0) {
   nameField = new TextField("Enter your name:", "", 12, TextField.ANY);
   form.append(nameField);
  }
  else {
   lastScore = -1;
  }
  display.setCurrent(form);
 }

 public void onMenuItem(GameView gs, MenuItem mi) {
  handleItem(mi);
 }

 public void onItemSelected(GameView gs, MenuItem mi) {
  // Leaving the splash adds Select and Back, which the menu uses.
  if (mi == splash) {
   gameView.addCommand(commands[3]);
   gameView.addCommand(commands[2]);
   showMenu();
  }
  else {
   handleMenuChoice(mi);
  }
 }

 private void handleItem(MenuItem mi) {
  if (mi == infoScreens[2]) { 
   gameView.addCommand(commands[3]);
   showMenu();
   infoScreens[2] = null;
  }
  else if (mi == infoScreens[1]) { 
   gameView.addCommand(commands[3]);
   showMenu();
   infoScreens[1] = null;
  }
  else if (mi == infoScreens[0]) { 
   // The results screen leaves the score store open after listing it, so leaving that screen
   // closes it.
   closeStore(scoreStore);
   gameView.addCommand(commands[3]);
   showMenu();
   infoScreens[0] = null;
  }
  else if (mi == game) { 
   game.paused = true;
   Form form = new Form("End game?"); 
   form.append("Do you want to end this game?");
   form.addCommand(commands[4]);
   form.addCommand(commands[5]);
   if (game.lives > 0 && game.score > 0) form.addCommand(commands[6]);
   form.setCommandListener(this);
   display.setCurrent(form);
   game.paused = true;
  }
  else if (mi == menu) { 
   // Back from the menu returns to the splash, which has no Back or Select.
   gameView.removeCommand(commands[2]);
   gameView.removeCommand(commands[3]);

   gameView.setMessage(loadingText);
   showSplash();
  }
 }

 public void commandAction(Command command, Displayable displayable) {
  if (command == commands[1]) {
   // lastScore is positive only after showResult found a rank from 1 to 15, so the name field
   // exists whenever saveName is called here.
   if (lastScore > 0) saveName(nameField.getString());
   nameField = null;
   lastScore = -1; 
   gameView.addCommand(commands[3]);
   showMenu(); 
  }
  else if (command == commands[5]) { 
   if (game != null) { 
    // No resumes the paused game and marks it for a full redraw.
    game.redraw = true;
    game.resume();
   }
   display.setCurrent(gameView);
  }
  else if (command == commands[6]) { 
   // Stores lives and score in the single-record store, to be read by loadSavedGame on the next
   // launch.
   saveGame(game.lives, game.score); 
   exitApp(); 
  }
  else if (command == commands[4]) { 
    // Yes ends the game and returns to the menu; game is cleared last because deactivate is called
    // on it first.
    game.deactivate();
    gameView.addCommand(commands[3]);
    showMenu();
    display.setCurrent(gameView);
    game = null; 
  }
  else if (command == commands[0]) { 
   exitApp();
  }
  else if (command == commands[2]) {
   handleItem(gameView.selectedItem());
  }
  else if (command == commands[3]) {
   handleMenuChoice(gameView.selectedItem());
  }
 }

 private void handleMenuChoice(MenuItem item) {
  Icon mi = null;
  if (item == menu) {
   mi = menu.selected();
   if (mi.id() == 4) {
    exitApp();
    return;
   }
   // Select is removed while the chosen screen opens, and is added back when that screen is left
   // through Back or OK.
   gameView.removeCommand(commands[3]);
   gameView.setMessage(loadingText);

   if (mi.id() == 0) {
    if (game == null) {
     game = new RoadCanvas(gameView, APP_NAME, this);
    }

    // Must run before gameSetup so the saved values are loaded. They are reset right after, so they
    // are used only once.
    loadSavedGame();

    game.gameSetup(savedLives, savedScore);
    savedLives = -1;
    savedScore = -1;
    gameView.setMode(GameView.MODE_GAME);
    gameView.setGame(game);
   }
   else if (mi.id() == 1) {
    Vector v = new Vector();
    v.addElement("You are the pilot. You have to fly to learn as the best pilot in the world and to set a record of the longest distance. You have to avoid barriers and walls. It is very easy to aviate. When you press and hold '5' or 'Fire' key the plane goes up. When you set the key free the plane goes down. You have three tries to become the best pilot. Pause: press '1' key. (You can save the game and return to it later.) Fifteen highest scores are saved but your result must be the first! Navigation: Use cursor key to navigate menu and '2', '4', '6', '8' key to select. To choose activity use Fire or '5' key. Instead of Back use '*' key.");
    infoScreens[1] = new TextScreen(gameView, "Help", Font.SIZE_SMALL, v);
    gameView.setTitle(APP_NAME);
    gameView.setInfo(infoScreens[1]);
   }
   else if (mi.id() == 2) {
    Vector v = new Vector();
    v.addElement(APP_NAME);
    v.addElement("Build " + BUILD_NUMBER);
    v.addElement("(c) Foxvale 2003 e-mail: contact@foxvale.example www.foxvale.example");
    v.addElement("Total memory " + Runtime.getRuntime().totalMemory()); 
    v.addElement("Free Memory " + Runtime.getRuntime().freeMemory()); 
    v.addElement("Platform " + System.getProperty("microedition.platform") + " " + 
                 System.getProperty("microedition.configuration") + " " + 
                 System.getProperty("microedition.profiles"));
    infoScreens[2] = new TextScreen(gameView, "Info", Font.SIZE_SMALL, v);
    gameView.setTitle(APP_NAME);
    gameView.setInfo(infoScreens[2]);
   }
   else if (mi.id() == 3) {
    Vector v = new Vector();
    // If the store exists, its list is shown, with "Internal error" if it cannot be opened; no
    // entries at all gives "List empty". The store stays open in the field until Back.
    if (ScoreStore.exists(gameName())) {
     try {
      scoreStore = new ScoreStore(gameName(), 15, true);
      v = scoreStore.list();
     } catch (RecordStoreException e) { 
      v.addElement("Internal error");
     }
    }
    if (v.size() == 0) v.addElement("List empty");
    infoScreens[0] = new TextScreen(gameView, mi.title(), Font.SIZE_SMALL, v);
    gameView.setTitle(APP_NAME);
    gameView.setInfo(infoScreens[0]);
   }
   gameView.refresh();
  }
 }

 private void closeStore(ScoreStore scoreStore) {
  if (scoreStore != null) scoreStore.close();
 }
 
 private String gameName() { return "pilot"; }
 /**
  * The saved game uses a separate store whose name is derived from gameName, so it never mixes
  * with the score list.
  */
 private String storeName() { return (gameName() + "q"); }
}
