package game;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import ui.GameView;

/**
 * Starts Pilot in MicroEmulator's Headless host and works it as a user works the phone.
 */
public class Phone {

 /** Starts Pilot as the phone does, with its record stores in memory or in files. */
 public static void launch(final String rms) {
  final Object before = MIDletBridge.getCurrentMIDlet();
  new Thread() {
   public void run() {
    Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "game.Pilot"});
   }
  }.start();
  waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getMIDletAccess() != null
    && MIDletBridge.getMIDletAccess().getDisplayAccess() != null && current() instanceof GameView
    && view().selectedItem() != null);
 }

 public static DisplayAccess display() {
  return MIDletBridge.getMIDletAccess().getDisplayAccess();
 }

 public static Displayable current() {
  return display().getCurrent();
 }

 public static GameView view() {
  return (GameView)current();
 }

 /** The key code that the phone gives for a game action, such as Canvas.FIRE. */
 public static int action(int gameAction) {
  return view().getKeyCode(gameAction);
 }

 public static void press(int keyCode) {
  display().keyPressed(keyCode);
  display().keyReleased(keyCode);
  settle();
 }

 /** Waits until the phone has handled the events sent so far. */
 public static void settle() {
  final boolean[] done = {false};
  display().getDisplay().callSerially(() -> done[0] = true);
  waitFor(() -> done[0]);
 }

 /** Chooses the command with that label on the current screen, as its soft key would. */
 public static void command(String label) {
  Command command = find(label);
  if (command == null) fail("no command " + label + " on " + current());
  display().commandAction(command, current());
  settle();
 }

 /** The command with that label on the current screen, or null. */
 public static Command find(String label) {
  Vector commands = display().getCurrentUI().getCommandsUI();
  for (int i = 0; i < commands.size(); i++) {
   Command command = ((CommandUI)commands.elementAt(i)).getCommand();
   if (command.getLabel().equals(label)) return command;
  }
  return null;
 }

 /** The strings that the view draws now, one a line. */
 public static String screen() {
  final StringBuffer text = new StringBuffer();
  display().paint(new Screen() {
   public void drawString(String s, int x, int y, int anchor) {
    text.append(s).append('\n');
   }
  });
  return text.toString();
 }

 /** A Graphics that draws nothing, for a test to see what is drawn where. */
 public static class Screen extends Graphics {
  public void setColor(int rgb) {
  }
  public void setFont(Font font) {
  }
  public void drawImage(Image image, int x, int y, int anchor) {
  }
  public void drawLine(int x1, int y1, int x2, int y2) {
  }
  public void drawRect(int x, int y, int width, int height) {
  }
  public void fillRect(int x, int y, int width, int height) {
  }
 }

 /** Waits up to ten seconds for the condition. */
 public static void waitFor(BooleanSupplier condition) {
  long end = System.currentTimeMillis() + 10000;
  while (!condition.getAsBoolean()) {
   assertTrue("timed out", System.currentTimeMillis() < end);
   try {
    Thread.sleep(20);
   } catch (InterruptedException e) {
   }
  }
 }
}
