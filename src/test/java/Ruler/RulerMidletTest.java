/*
 * Integration tests that launch RulerMidlet through MicroEmulator's headless host and drive it
 * with commands, key presses and pointer taps. They then check the painted pixels, the current
 * screen and its commands, and the "Store" record store. Before each test, freshStore deletes the
 * store file so that start() finds an empty store. Every input helper calls settle afterwards, so
 * assertions only see events the host has already handled. Record 1 holds the coefficient as eight
 * big-endian double bytes, and record 2 holds a one-byte adjusted flag.
 */
package Ruler;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.ExtendedRecordListener;

/**
 * Starts RulerMidlet in MicroEmulator's headless large device (a 240x266 touch canvas) and drives it
 * as the phone does. Record stores are files under user.home, so a second start reads what the
 * first one wrote.
 */
public class RulerMidletTest
{
	/**
	 * One adjustment step of the coefficient: each UP key lowers it by this amount and each DOWN
	 * key raises it.
	 */
	private static final double SmallStep = 1 / 240.0;
	
	/**
	 * Set by each start() call and used by every helper to reach the current screen, its commands
	 * and the injected events.
	 */
	private DisplayAccess display;
	
	/**
	 * Deleting the file makes the next start() write default values. If the file is already
	 * missing, delete just returns false, which is ignored.
	 */
	@Before
	public void freshStore()
	{
		// A suite started by class name keeps its stores in suite-null.
		new File(System.getProperty("user.home"), ".microemulator/suite-null/Store.rs").delete();
	}
	
	/**
	 * Assumes the first screen shown is a RulerCanvas, or the cast at the end fails. A second call
	 * starts the MIDlet again over the same store file.
	 */
	private RulerCanvas start() throws Exception
	{
		// Uses the large device with file-backed RMS, and loads the MIDlet with the system class
		// loader so the RulerCanvas it creates is the same class the test casts to.
		Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "file",
				"--appclassloader", "system", "Ruler.RulerMidlet"});
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		settle();
		// the headless host never paints; a phone paints once before any input
		paint();
		return (RulerCanvas)display.getCurrent();
	}
	
	/** Waits until the host has handled the events queued so far. */
	private void settle() throws InterruptedException
	{
		// A runnable passed to callSerially runs after the events queued before it, so the latch
		// opening means those events are done. A host stalled for five seconds fails the test.
		CountDownLatch done = new CountDownLatch(1);
		display.getDisplay().callSerially(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}
	
	private String commands()
	{
		// Labels are joined with spaces in getCommandsUI order, so expected strings such as "Exit
		// Adjust" depend on that order.
		String labels = "";
		Vector commands = display.getCurrentUI().getCommandsUI();
		for(int i = 0; i < commands.size(); i++)
			labels += ((CommandUI)commands.elementAt(i)).getCommand().getLabel() + " ";
		return labels.trim();
	}
	
	private void choose(String label)
	{
		Vector commands = display.getCurrentUI().getCommandsUI();
		for(int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI)commands.elementAt(i)).getCommand();
			if(command.getLabel().equals(label)) {
				// Fires the command as if the user chose it, without settling, so tests that
				// switch screens call settle themselves.
				display.commandAction(command, display.getCurrent());
				return;
			}
		}
		fail("no command " + label + " in " + commands());
	}
	
	private void key(int gameAction) throws InterruptedException
	{
		// Maps the game action to the current canvas's key code. The cast fails if a Form is
		// showing.
		display.keyPressed(((Canvas)display.getCurrent()).getKeyCode(gameAction));
		settle();
	}
	
	private void tap(int x, int y) throws InterruptedException
	{
		// A tap is a press followed by a release at the same point.
		display.pointerPressed(x, y);
		display.pointerReleased(x, y);
		settle();
	}
	
	/** The canvas painted over black, as 0xAARRGGBB pixels. */
	private int[] paint()
	{
		// A new mutable image starts white. Filling it with the default black colour means
		// anything display.paint leaves untouched reads as black.
		Image image = Image.createImage(240, 266);
		Graphics g = image.getGraphics();
		g.fillRect(0, 0, 240, 266);
		display.paint(g);
		int[] pixels = new int[240 * 266];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 266);
		return pixels;
	}
	
	private int reds(int top, int bottom)
	{
		int[] pixels = paint();
		int n = 0;
		// Scans whole rows from top up to bottom, excluding bottom. For example, reds(0, 133)
		// covers rows 0 to 132. The mask drops alpha so only pure red counts.
		for(int i = top * 240; i < bottom * 240; i++)
			if((pixels[i] & 0xFFFFFF) == 0xFF0000)
				n++;
		return n;
	}
	
	private static byte[] record(int id) throws Exception
	{
		// With createIfNecessary false, the store must already exist, so these helpers only work
		// after start().
		RecordStore store = RecordStore.openRecordStore("Store", false);
		byte[] bytes = store.getRecord(id);
		store.closeRecordStore();
		return bytes;
	}
	
	private static void setRecord(int id, byte[] bytes) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("Store", false);
		store.setRecord(id, bytes, 0, bytes.length);
		store.closeRecordStore();
	}
	
	private static byte[] bits(double value)
	{
		// ByteBuffer is big-endian by default, so 5.0 becomes 40 14 00 00 00 00 00 00, which
		// matches the check at 147.
		return ByteBuffer.allocate(8).putDouble(value).array();
	}
	
	@Test
	public void startFillsFreshStoreAndShowsCanvas() throws Exception
	{
		RulerCanvas canvas = start();
		
		// Record 1 holds the default 5.0 as a double, and the flag in record 2 is 0 because Adjust
		// has not been chosen yet.
		assertArrayEquals(new byte[] {0x40, 0x14, 0, 0, 0, 0, 0, 0}, record(1));
		assertArrayEquals(new byte[] {0}, record(2));
		assertEquals(RulerCanvas.DefaultCoeff, canvas.getCoeff(), 0);
		assertEquals("Exit Adjust", commands());
	}
	
	@Test
	public void drawsBothScalesOverCentredBackground() throws Exception
	{
		start();
		// A pixel sits at index y * 240 + x.
		int[] pixels = paint();
		int black = 0xFF000000, white = 0xFFFFFFFF;
		
		// cm 1 at 5 * 10 + 5 = 55 is long, mm 5 at 30 is medium, mm 1 at 10 is short
		assertEquals(black, pixels[55 * 240 + 18]);
		assertEquals(black, pixels[30 * 240 + 8]);
		assertEquals(white, pixels[30 * 240 + 15]);
		assertEquals(black, pixels[10 * 240 + 3]);
		assertEquals(white, pixels[10 * 240 + 8]);
		// inch 1 at 132 grows leftward from the right edge; a half inch at 68.5 is medium
		assertEquals(black, pixels[132 * 240 + 217]);
		assertEquals(black, pixels[68 * 240 + 232]);
		assertEquals(white, pixels[68 * 240 + 225]);
		// the white placeholder covers the black painted behind it
		assertEquals(white, pixels[200 * 240 + 120]);
	}
	
	@Test
	public void warningShowsUntilAdjustIsChosen() throws Exception
	{
		start();
		// Before Adjust is ever chosen, red warning pixels appear in the upper half.
		assertTrue(reds(0, 133) > 0);
		
		choose("Adjust");
		assertEquals(0, reds(0, 266));
		assertArrayEquals(new byte[] {1}, record(2));
		
		start();
		assertEquals(0, reds(0, 266));
	}
	
	@Test
	public void adjustModeButtonsAndKeysChangeCoeff() throws Exception
	{
		RulerCanvas canvas = start();
		choose("Adjust");
		assertEquals("OK Help", commands());
		
		// Press and release are sent separately so the red highlight can be seen while the button
		// is held.
		display.pointerPressed(120, 23);
		settle();
		// A press at y 23 moves by five steps and a tap at 83 by one. The taps at 183 and 243 then
		// add six steps back, returning to 5.
		assertEquals(5 - 5 * SmallStep, canvas.getCoeff(), 1e-9);
		assertTrue(reds(0, 50) > 0);
		display.pointerReleased(120, 23);
		settle();
		assertEquals(0, reds(0, 266));
		
		tap(120, 83);
		assertEquals(5 - 6 * SmallStep, canvas.getCoeff(), 1e-9);
		tap(120, 183);
		tap(120, 243);
		assertEquals(5, canvas.getCoeff(), 1e-9);
		
		key(Canvas.UP);
		assertEquals(5 - SmallStep, canvas.getCoeff(), 1e-9);
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		assertEquals(5 + SmallStep, canvas.getCoeff(), 1e-9);
	}
	
	@Test
	public void okStoresCoeffForNextStart() throws Exception
	{
		RulerCanvas canvas = start();
		choose("Adjust");
		key(Canvas.DOWN);
		double adjusted = canvas.getCoeff();
		choose("OK");
		
		assertEquals("Exit Adjust", commands());
		// OK writes the adjusted value into record 1 and leaves adjust mode.
		assertArrayEquals(bits(adjusted), record(1));
		assertEquals(adjusted, start().getCoeff(), 0);
	}
	
	@Test
	public void helpShowsFormAndBackReturnsToAdjustMode() throws Exception
	{
		RulerCanvas canvas = start();
		choose("Adjust");
		choose("Help");
		settle();
		assertTrue(display.getCurrent() instanceof Form);
		assertEquals("Back", commands());
		
		choose("Back");
		settle();
		assertSame(canvas, display.getCurrent());
		assertEquals("OK Help", commands());
		key(Canvas.UP);
		assertEquals(5 - SmallStep, canvas.getCoeff(), 1e-9);
	}
	
	@Test
	public void tapsAwayFromEdgesAndFireToggleFullScreen() throws Exception
	{
		start();
		// A tap at the centre toggles full-screen mode on and then off.
		tap(120, 133);
		assertTrue(display.isFullScreenMode());
		tap(120, 133);
		assertFalse(display.isFullScreenMode());
		
		// the lower part, above the 24 px margin at the bottom of the 266 px canvas
		tap(120, 230);
		assertTrue(display.isFullScreenMode());
		tap(120, 230);
		assertFalse(display.isFullScreenMode());
		
		// Taps at the bottom margin and near the left, top and right edges leave full-screen mode
		// off.
		tap(120, 250);
		tap(10, 133);
		tap(120, 10);
		tap(230, 133);
		assertFalse(display.isFullScreenMode());
		
		choose("Adjust");
		key(Canvas.FIRE);
		assertTrue(display.isFullScreenMode());
	}
	
	@Test
	public void restoreCoeffReturnsToValueAtAdjust() throws Exception
	{
		RulerCanvas canvas = start();
		choose("Adjust");
		key(Canvas.DOWN);
		
		// Brings back the value held when Adjust was chosen, which here is the default, undoing
		// the DOWN step.
		canvas.restoreCoeff();
		assertEquals(RulerCanvas.DefaultCoeff, canvas.getCoeff(), 0);
	}
	
	@Test
	public void exitClosesStoreAndEndsMidlet() throws Exception
	{
		start();
		// A one-element array lets the anonymous listener increment a count the test can read.
		final int[] closed = {0};
		MIDletBridge.getRecordStoreManager().setRecordListener(new ExtendedRecordListener() {
			public void recordStoreEvent(int type, long timestamp, String name) {
				if(type == RECORDSTORE_CLOSE && name.equals("Store"))
					closed[0]++;
			}
			public void recordEvent(int type, long timestamp, RecordStore store, int id) {}
			public void recordAdded(RecordStore store, int id) {}
			public void recordChanged(RecordStore store, int id) {}
			public void recordDeleted(RecordStore store, int id) {}
		});
		
		choose("Exit");
		
		// Exit closes Store exactly once, and the launcher becomes the current MIDlet.
		assertEquals(1, closed[0]);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
	
	@Test
	public void storedValuesAreReadBackOnNextStart() throws Exception
	{
		start();
		// 5.9 is 40 17 99 99 ...: bytes that are negative as Java bytes
		setRecord(1, bits(5.9));
		// any nonzero flag counts as adjusted
		setRecord(2, new byte[] {-1});
		
		assertEquals(5.9, start().getCoeff(), 0);
		assertEquals(0, reds(0, 266));
	}
	
	@Test
	public void upDownKeysIgnoredOutsideAdjustMode() throws Exception
	{
		RulerCanvas canvas = start();
		key(Canvas.UP);
		key(Canvas.DOWN);
		assertEquals(RulerCanvas.DefaultCoeff, canvas.getCoeff(), 0);
		
		choose("Adjust");
		choose("OK");
		key(Canvas.DOWN);
		assertEquals(RulerCanvas.DefaultCoeff, canvas.getCoeff(), 0);
	}
	
	@Test
	public void buttonEdgesAreInclusiveForOddSize()
	{
		// With size 37 centred at 100, the button covers 82 to 118 inclusive on both axes (100 ±
		// 18). So 81 and 119 fall outside.
		RulerButton button = new RulerButton();
		button.XCenter = 100;
		button.YCenter = 100;
		button.Size = 37;
		
		assertTrue(button.isPointOnButton(82, 118));
		assertTrue(button.isPointOnButton(118, 82));
		assertFalse(button.isPointOnButton(81, 100));
		assertFalse(button.isPointOnButton(100, 119));
	}
}
