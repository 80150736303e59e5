package storage;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A table of entries, each a text and a number, kept in a record store. Entry slot n is record n:
 * records are only ever added behind the last one or overwritten, never deleted.
 */
public class ScoreStore {

 /** One stored entry: the text (a name, or the saved lives) and the number (the score). */
 public static class ScoreEntry {
  public String text;
  public int score;

  ScoreEntry(String text, int score) {
   this.text = text;
   this.score = score;
  }
 }

 private final RecordStore store;
 private final int capacity;

 /** Opens the record store name, creating it when create is set; it holds capacity entries. */
 public ScoreStore(String name, int capacity, boolean create) throws RecordStoreException {
  store = RecordStore.openRecordStore(name, create);
  this.capacity = capacity;
 }

 public static boolean exists(String name) {
  String names[] = RecordStore.listRecordStores();
  for (int i = 0; names != null && i < names.length; i++) {
   if (names[i].equals(name)) return true;
  }
  return false;
 }

 /**
  * The place, from 1, that the score would take, behind the entries with an equal or better
  * score; capacity + 1 when that is outside the table.
  */
 public int rank(int score) throws RecordStoreException {
  return rank(load(true), score);
 }

 private int rank(Vector entries, int score) {
  int place = 1;
  for (int i = 0; i < entries.size(); i++) {
   if (((ScoreEntry)entries.elementAt(i)).score >= score) place++;
  }
  return Math.min(place, capacity + 1);
 }

 /** Puts the entry at its place and keeps the best capacity entries. */
 public void save(String name, int score) throws RecordStoreException {
  Vector entries = load(true);
  int place = rank(entries, score);
  if (place > capacity) return;
  entries.insertElementAt(new ScoreEntry(name, score), place - 1);
  for (int i = 0; i < entries.size() && i < capacity; i++) {
   ScoreEntry entry = (ScoreEntry)entries.elementAt(i);
   write(i + 1, entry.text, entry.score);
  }
 }

 /** One line an entry, best first: its place, text and number. */
 public Vector list() throws RecordStoreException {
  Vector entries = load(true);
  Vector lines = new Vector();
  for (int i = 0; i < entries.size(); i++) {
   ScoreEntry entry = (ScoreEntry)entries.elementAt(i);
   lines.addElement((i + 1) + ". " + entry.text + " " + entry.score);
  }
  return lines;
 }

 /** Sets entry slot, counted from 1, to the text and the number. */
 public void write(int slot, String text, int value) throws RecordStoreException {
  byte data[] = (value + " " + text).getBytes();
  if (slot <= store.getNumRecords()) store.setRecord(slot, data, 0, data.length);
  else store.addRecord(data, 0, data.length);
 }

 /** The stored entries, best first when sorted is set, else in the order of their slots. */
 public Vector load(boolean sorted) throws RecordStoreException {
  Vector entries = new Vector();
  for (int slot = 1; slot <= store.getNumRecords(); slot++) {
   String record = new String(store.getRecord(slot));
   int space = record.indexOf(' ');
   ScoreEntry entry = new ScoreEntry(record.substring(space + 1),
     Integer.parseInt(record.substring(0, space)));
   int at = entries.size();
   // An entry goes behind every entry with an equal or higher number.
   while (sorted && at > 0 && ((ScoreEntry)entries.elementAt(at - 1)).score < entry.score) at--;
   entries.insertElementAt(entry, at);
  }
  return entries;
 }

 public void close() {
  try {
   store.closeRecordStore();
  } catch (RecordStoreException e) {
  }
 }
}
