/*
 * Checks the table's ranking, trimming and record format on the emulator's in-memory stores,
 * launching Pilot once for the class so those stores are in place before any test opens one.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.Phone;

/**
 * The rules of the score table and the saved game, on the emulator's record stores in memory.
 */
public class ScoreStoreTest {

 private ScoreStore store;

 @BeforeClass
 public static void launch() {
  Phone.launch("memory");
 }

 @Before
 public void open() throws Exception {
  // A new store name for each test keeps the tests' entries apart.
  store = new ScoreStore("table" + System.nanoTime(), 15, true);
 }

 @After
 public void close() {
  store.close();
 }

 @Test
 public void aTieRanksBehindAndTheTableKeepsTheBestFifteen() throws Exception {
  store.save("Ann", 10);
  store.save("Bob", 20);
  // A tie ranks behind: Bob's 20 is equal, so 20 takes place 2.
  assertEquals(2, store.rank(20));
  store.save("Cid", 10);
  assertEquals("[1. Bob 20, 2. Ann 10, 3. Cid 10]", store.list().toString());
  for (int i = 0; i < 13; i++) store.save("P" + i, 30 + i);
  assertEquals(15, store.list().size());
  // All fifteen kept scores are at least 10, so 10 gets 16, outside the table; only fourteen reach
  // 11, so 11 gets 15.
  assertEquals(16, store.rank(10));
  assertEquals(15, store.rank(11));
  store.save("Dan", 15);
  Vector list = store.list();
  assertEquals(15, list.size());
  assertEquals("1. P12 42", list.elementAt(0));
  assertEquals("14. Bob 20", list.elementAt(13));
  assertEquals("15. Dan 15", list.elementAt(14));
  store.save("Eve", 5);
  // Eve's 5 ranks 16 and is not stored.
  assertEquals("15. Dan 15", store.list().elementAt(14));
 }

 @Test
 public void aWrittenEntryLoadsBackAsItsTextAndNumber() throws Exception {
  assertFalse(ScoreStore.exists("pilotq"));
  ScoreStore saved = new ScoreStore("pilotq", 1, true);
  try {
   assertTrue(ScoreStore.exists("pilotq"));
   // The record reads "37 2" and load splits it at the first space, so a text of digits comes back
   // as text.
   saved.write(1, "2", 37);
   ScoreStore.ScoreEntry entry = (ScoreStore.ScoreEntry)saved.load(false).elementAt(0);
   assertEquals("2", entry.text);
   assertEquals(37, entry.score);
   saved.write(1, "-1", -1);
   Vector entries = saved.load(false);
   // Writing slot 1 again overwrites the record and adds none.
   assertEquals(1, entries.size());
   assertEquals(-1, ((ScoreStore.ScoreEntry)entries.elementAt(0)).score);
  } finally {
   saved.close();
  }
 }
}
