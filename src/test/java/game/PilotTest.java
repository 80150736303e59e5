/*
 * Drives Pilot end to end through Phone: each test launches the MIDlet in the headless emulator,
 * sends keys or soft-key commands, then reads back what the view draws through screen() or what
 * the game holds, some of it from private fields by reflection. Most tests start with menu() and
 * then play(), so they begin on the menu with its first icon chosen. The game changes on its own,
 * so checks on it go through waitFor and not a single assertion. Only the save-and-exit test uses
 * file stores, and it deletes the saved files first so no earlier run leaves a saved game behind.
 */
package game;

import static game.Phone.action;
import static game.Phone.command;
import static game.Phone.current;
import static game.Phone.launch;
import static game.Phone.press;
import static game.Phone.screen;
import static game.Phone.view;
import static game.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import storage.ScoreStore;
import ui.MenuScreen;
import ui.SplashScreen;

/**
 * The jobs of Pilot, each worked through the MIDlet in the emulator as a user works them.
 */
public class PilotTest {

 /** Launches Pilot with its stores in memory and opens the menu. */
 private static void menu() {
  launch("memory");
  // GameView hands every key on the splash to the splash itself, so any key, '*' included, opens
  // the menu.
  press(Canvas.KEY_NUM0);
 }

 /** Opens Play from a new launch's menu and gives the game. */
 private static RoadCanvas play() {
  // MenuScreen.build chooses icon 0, which the menu test shows is Play, so FIRE on a newly
  // launched menu opens the game.
  press(action(Canvas.FIRE));
  return (RoadCanvas)view().selectedItem();
 }

 /** Plays a round without a key held, so the plane sinks into the road's edge, and waits for "Go!". */
 private static void crash(RoadCanvas game) {
  int lives = game.lives;
  press(Canvas.KEY_NUM7);
  // Lives are read before the press so the wait knows the crash happened: it ends only when one
  // life is gone and the next round shows "Go!".
  waitFor(() -> game.lives == lives - 1 && screen().contains("Go!"));
 }

 /** A private field of the game, such as the plane's height. */
 private static Object field(Object owner, String name) {
  try {
   // getDeclaredField looks only at the owner's own class, so the field must be declared there;
   // any failure becomes an AssertionError and fails the test.
   Field field = owner.getClass().getDeclaredField(name);
   field.setAccessible(true);
   return field.get(owner);
  } catch (Exception e) {
   throw new AssertionError(e);
  }
 }

 @Test
 public void launchShowsTheSplashAndAnyKeyOpensTheMenu() {
  launch("memory");
  assertTrue(view().selectedItem() instanceof SplashScreen);
  assertTrue(screen().contains("Press any key"));
  // Elsewhere '*' means Back, but on the splash it goes to the splash like any other key.
  press(Canvas.KEY_STAR);
  assertTrue(view().selectedItem() instanceof MenuScreen);
  assertTrue(screen().contains("Play"));
 }

 @Test
 public void menuMovesWithCursorAndDigitsAndOpensTheChoice() {
  menu();
  press(action(Canvas.RIGHT));
  // MenuScreen draws the chosen title last, below the grid, and screen() ends each string with a
  // newline, so the ending names the choice.
  assertTrue(screen().endsWith("Results\n"));
  press(Canvas.KEY_NUM8);
  assertTrue(screen().endsWith("Info\n"));
  press(Canvas.KEY_NUM4);
  press(action(Canvas.DOWN));
  assertTrue(screen().endsWith("Exit\n"));
  // The grid does not wrap: moving off its edge keeps the choice.
  press(Canvas.KEY_NUM8);
  press(Canvas.KEY_NUM6);
  assertTrue(screen().endsWith("Exit\n"));
  press(Canvas.KEY_NUM2);
  press(Canvas.KEY_NUM2);
  assertTrue(screen().endsWith("Play\n"));
  press(action(Canvas.DOWN));
  press(Canvas.KEY_NUM5);
  assertTrue(screen().contains("You are the pilot."));
  press(Canvas.KEY_STAR);
  // Back returns to the menu with Help still chosen, so Select opens the same text again.
  command("Select");
  assertTrue(screen().contains("You are the pilot."));
  command("Back");
  // The first Back leaves the help, the second leaves the menu for the splash.
  command("Back");
  assertTrue(view().selectedItem() instanceof SplashScreen);
  press(Canvas.KEY_NUM1);
  press(Canvas.KEY_STAR);
  // On the menu '*' does the same as the Back command.
  assertTrue(view().selectedItem() instanceof SplashScreen);
 }

 @Test
 public void playClimbsSinksScoresCrashesAndPauses() throws Exception {
  menu();
  RoadCanvas game = play();
  assertTrue(screen().contains("Go!"));
  crash(game);
  // A new game has three lives, as the resume test shows, so one crash leaves two.
  assertEquals(2, game.lives);
  assertTrue(game.score > 0);

  press(Canvas.KEY_NUM7);
  int start = (Integer)field(game, "yCar");
  // keyPressed and keyReleased are sent apart, not through press(), so FIRE stays held between
  // them.
  Phone.display().keyPressed(action(Canvas.FIRE));
  Phone.settle();
  // Canvas y grows downward, so a smaller yCar means the plane climbed.
  waitFor(() -> (Integer)field(game, "yCar") < start);
  Phone.display().keyReleased(action(Canvas.FIRE));
  Phone.settle();
  int top = (Integer)field(game, "yCar");
  // After release the plane must sink more than 4 pixels below its highest point.
  waitFor(() -> (Integer)field(game, "yCar") > top + 4);

  press(Canvas.KEY_NUM1);
  int score = game.score;
  Thread.sleep(2500);
  // '1' pauses: across 2.5 seconds the score stays the same and no life is lost.
  assertEquals(score, game.score);
  assertEquals(2, game.lives);
  press(Canvas.KEY_NUM1);
  // A second '1' resumes, and with no key held the plane crashes again.
  waitFor(() -> game.lives == 1);
 }

 @Test
 public void endGameAsksAndNoGoesOnAndYesStopsTheGame() {
  menu();
  RoadCanvas game = play();
  press(Canvas.KEY_STAR);
  waitFor(() -> current() instanceof Form);
  assertEquals("End game?", current().getTitle());
  // Before any score is made the question offers no Save&Exit.
  assertEquals(null, Phone.find("Save&Exit"));
  command("No");
  waitFor(() -> current() instanceof Canvas);

  press(Canvas.KEY_NUM7);
  waitFor(() -> game.score > 0);
  command("Back");
  waitFor(() -> current() instanceof Form);
  // Once the score is above zero the Back command asks too, now with Save&Exit.
  assertTrue(Phone.find("Save&Exit") != null);
  int score = game.score;
  command("No");
  // No resumes play, shown by a growing score or by a crash, whichever comes first.
  waitFor(() -> game.score > score || game.lives < 3);

  // The game's thread is taken before Yes so the test can see it end.
  Thread loop = (Thread)field(game, "timer");
  press(Canvas.KEY_STAR);
  waitFor(() -> current() instanceof Form);
  command("Yes");
  waitFor(() -> current() instanceof Canvas && view().selectedItem() instanceof MenuScreen);
  waitFor(() -> !loop.isAlive());
 }

 @Test
 public void saveAndExitResumesOnceOnTheNextLaunch() {
  File stores = new File(System.getProperty("user.home"), ".microemulator");
  File[] suites = stores.listFiles();
  // Every file in each folder under the emulator's store folder is deleted.
  for (int i = 0; suites != null && i < suites.length; i++) {
   File[] files = suites[i].listFiles();
   for (int j = 0; files != null && j < files.length; j++) files[j].delete();
  }
  launch("file");
  press(Canvas.KEY_NUM0);
  RoadCanvas game = play();
  crash(game);
  press(Canvas.KEY_STAR);
  waitFor(() -> current() instanceof Form);
  command("Save&Exit");
  // Save&Exit ends the MIDlet.
  waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Pilot));

  launch("file");
  press(Canvas.KEY_NUM0);
  RoadCanvas resumed = play();
  assertEquals(2, resumed.lives);
  // The next launch's Play resumes the saved lives and score.
  assertEquals(game.score, resumed.score);
  press(Canvas.KEY_STAR);
  waitFor(() -> current() instanceof Form);
  command("Yes");
  waitFor(() -> current() instanceof Canvas);
  RoadCanvas next = play();
  assertEquals(3, next.lives);
  // After the resumed game is ended, Play starts afresh, so the save is used once.
  assertEquals(0, next.score);
 }

 @Test
 public void gameOverAsksARankingScoreForANameAndStoresIt() throws Exception {
  menu();
  RoadCanvas game = play();
  crash(game);
  crash(game);
  press(Canvas.KEY_NUM7);
  // The third round ends the game, and with an empty table the score ranks first.
  waitFor(() -> current() instanceof Form);
  Form form = (Form)current();
  // Pausing and resuming Pilot, as the phone does when its window is minimised, keeps the form.
  MIDletBridge.getMIDletAccess().pauseApp();
  MIDletBridge.getMIDletAccess().startApp();
  Phone.settle();
  assertEquals(form, current());
  assertEquals("Result 1", form.getTitle());
  // The form holds the score as item 0 and a text field for the name as item 1.
  assertEquals("Score " + game.score, ((StringItem)form.get(0)).getText());
  ((TextField)form.get(1)).setString("Ann");
  command("OK");
  waitFor(() -> current() instanceof Canvas);
  press(action(Canvas.RIGHT));
  press(Canvas.KEY_NUM5);
  assertTrue(screen().contains("1. Ann " + game.score));

  // A zero score ranks outside the table and asks for no name.
  press(Canvas.KEY_STAR);
  // '*' returns to the menu with Results still chosen, so '4' steps back to Play.
  press(Canvas.KEY_NUM4);
  play();
  ((Pilot)MIDletBridge.getCurrentMIDlet()).showResult(0);
  waitFor(() -> current() instanceof Form);
  assertEquals(1, ((Form)current()).size());
 }

 @Test
 public void resultsListTheTableBestFirstOrListEmpty() throws Exception {
  menu();
  press(action(Canvas.RIGHT));
  press(Canvas.KEY_NUM5);
  assertTrue(screen().contains("List empty"));
  press(Canvas.KEY_STAR);
  // Bob is saved before the better Eve, so the list shows the sorting done when entries load.
  ScoreStore store = new ScoreStore("pilot", 15, true);
  store.save("Bob", 12);
  store.save("Eve", 40);
  store.close();
  command("Select");
  assertTrue(screen().contains("1. Eve 40\n2. Bob 12\n"));
  command("Back");
  assertTrue(view().selectedItem() instanceof MenuScreen);
 }

 @Test
 public void helpIsWrappedToTheScreenAndScrolls() {
  menu();
  press(Canvas.KEY_NUM8);
  press(Canvas.KEY_NUM5);
  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  Vector rows = new Vector();
  for (int i = 0; i < 30; i++) {
   int[] last = {-1000};
   Phone.display().paint(new Phone.Screen() {
    public void drawString(String s, int x, int y, int anchor) {
     assertTrue(s, font.stringWidth(s) <= view().getWidth());
     // last starts far above the screen so the first row always passes; each later row must sit at
     // least a font height below the one before.
     assertTrue(s, y >= last[0] + font.getHeight());
     last[0] = y;
     if (!rows.contains(s)) rows.addElement(s);
    }
   });
   // Thirty frames, each followed by a scroll, collect every distinct row in the order first seen.
   press(Canvas.KEY_NUM8);
  }
  // Vector's "[a, b]" form with ", " turned into spaces joins the rows back into the text,
  // wherever the wrapping split it.
  String text = rows.toString().replace(", ", " ");
  assertTrue(text, text.startsWith("[Pilot 1.0 Help You are the pilot."));
  assertTrue(text, text.endsWith("Instead of Back use '*' key.]"));
  command("Back");
  assertTrue(view().selectedItem() instanceof MenuScreen);
 }

 @Test
 public void infoShowsNameBuildAndPlatform() {
  menu();
  // '6' then '8' moves from Play to Results and on to Info.
  press(Canvas.KEY_NUM6);
  press(Canvas.KEY_NUM8);
  press(action(Canvas.FIRE));
  String info = screen();
  assertTrue(info.contains("Pilot 1.0\nBuild 77\n(c) Foxvale 2003"));
  assertTrue(info.contains("Total memory"));
  assertTrue(info.contains("Platform MicroEmulator"));
  press(Canvas.KEY_STAR);
  assertTrue(view().selectedItem() instanceof MenuScreen);
 }

 @Test
 public void exitIconAndDestroyAppEndTheMidlet() throws Exception {
  menu();
  press(Canvas.KEY_NUM8);
  press(Canvas.KEY_NUM8);
  Object pilot = MIDletBridge.getCurrentMIDlet();
  // Only the press is sent; the test then waits for the current MIDlet to change.
  Phone.display().keyPressed(Canvas.KEY_NUM5);
  waitFor(() -> MIDletBridge.getCurrentMIDlet() != pilot);

  launch("memory");
  Object next = MIDletBridge.getCurrentMIDlet();
  // The host's destroyApp ends the MIDlet as well.
  MIDletBridge.getMIDletAccess().destroyApp(true);
  waitFor(() -> MIDletBridge.getCurrentMIDlet() != next);
 }
}
