/*
 * Starts the ruler app. It opens a persistent record store holding the pixels-per-millimetre
 * coefficient and an adjusted flag, creating both with defaults on first run. It then loads them
 * into the canvas and shows it. Commands switch the canvas between normal mode (Exit, Adjust) and
 * calibration mode (OK, Help): Adjust hides the warning and sets the flag, and OK writes the
 * current coefficient back. Help shows a form whose Back command returns to the canvas.
 */
package Ruler;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RulerMidlet extends MIDlet implements CommandListener
{
	/**
	 * Both modes load the same image resource.
	 */
	public static String normalTexturePath = "/Ruler/woodwithlabeljpg2.jpg";
	public static String calibrationTexturePath = "/Ruler/woodwithlabeljpg2.jpg";
	private String helpString = "Before first usage the ruler must be adjusted to your screen. Use something with known size (e.g. real ruler) and ensure that screen ruler has correct size. If needed click Adjust and change size of the screen ruler by using Up/Down buttons.";
	
	private final String recordStoreName = "Store";
	
	private Command exitCmd = new Command("Exit", Command.EXIT, 1);
	private Command calibrateCmd = new Command("Adjust", Command.SCREEN, 1);
	private Command okCmd = new Command("OK", Command.OK, 1);
	private Command backCmd = new Command("Back", Command.BACK, 1);
	private Command helpCmd = new Command("Help", Command.SCREEN, 1);
	
	private RulerCanvas rulerCanvas;
	private RecordStore recordStore;
	private Form helpForm = null;
	private Display display;
	
	public RulerMidlet()
	{
		rulerCanvas = new RulerCanvas();
		
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			
			//record 1: coefficient, record 2: "adjusted" flag
			if(recordStore.getNumRecords() == 0) {
				recordStore.addRecord(DoubleToByte(RulerCanvas.DefaultCoeff), 0, 8);
				// Flag 0 means the ruler has never been adjusted.
				recordStore.addRecord(new byte[] {0}, 0, 1); 
			}

		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		
		byte[] coeffBytes = null;
		byte[] warningBytes = null;
		
		try {
			// Each record is read into a buffer sized to it; a stored flag of 0 makes the canvas
			// show the warning.
			coeffBytes = new byte[recordStore.getRecordSize(1)];
			recordStore.getRecord(1, coeffBytes, 0);
			
			warningBytes = new byte[recordStore.getRecordSize(2)];
			recordStore.getRecord(2, warningBytes, 0);
			
			if(warningBytes[0] == 0)
				rulerCanvas.showWarning();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		
		// On first run this yields the default 5 px per millimetre.
		rulerCanvas.setCoeff(ByteToDouble(coeffBytes));
		
		try {
			rulerCanvas.setBackground(Image.createImage(normalTexturePath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		rulerCanvas.addCommand(exitCmd);
		rulerCanvas.addCommand(calibrateCmd);
		rulerCanvas.setCommandListener(this);
		
		// The canvas is shown from the constructor, so startApp and pauseApp have nothing to do.
		display = Display.getDisplay(this);
		display.setCurrent(rulerCanvas);
	}
	
    protected void startApp() throws MIDletStateChangeException {
    }

    protected void pauseApp() {
    }
    
    /**
     * Closes the record store and notifies the platform that the MIDlet is destroyed.
     */
    public void destroyApp(boolean unconditional) {
    	try {
			recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
        notifyDestroyed();
    }
    
	/**
	 * Commands are matched by identity against the fields; this listener serves both the canvas
	 * and the help form.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if(command == exitCmd)
			destroyApp(true);
		
		if(command == calibrateCmd)
			Calibrate();
		
		// OK writes the adjusted coefficient to record 1 as 8 bytes, then returns the canvas to
		// normal mode.
		if(command == okCmd) {
			try {
				recordStore.setRecord(1, DoubleToByte(rulerCanvas.getCoeff()), 0, 8);
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			
			NormalMode();
		}
		
		if(command == helpCmd)
			ShowHelp();
		
		if(command == backCmd)
			HideHelp();
	}
	
	/**
	 * Entering calibration counts as adjusting: the warning is hidden and flag record 2 is set to
	 * 1 before any change, so the warning stays off on later starts even if the coefficient is
	 * left as it was.
	 */
	private void Calibrate()
	{
		rulerCanvas.hideWarning();
		
		//close warning
		try {
			recordStore.setRecord(2, new byte[] {1}, 0, 1);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		
		// Swaps Exit and Adjust for OK and Help, so calibration is left through OK.
		rulerCanvas.removeCommand(exitCmd);
		rulerCanvas.removeCommand(calibrateCmd);
		rulerCanvas.addCommand(okCmd);
		rulerCanvas.addCommand(helpCmd);
		
		rulerCanvas.turnOnCalibration();
	}
	
	private void NormalMode()
	{
		rulerCanvas.removeCommand(okCmd);
		rulerCanvas.removeCommand(helpCmd);
		rulerCanvas.addCommand(exitCmd);
		rulerCanvas.addCommand(calibrateCmd);
		
		rulerCanvas.turnOffCalibration();
	}
	
	/**
	 * Builds the help form on first request and reuses it afterwards.
	 */
	private void ShowHelp()
	{
		if(helpForm == null) {
			helpForm = new Form("Help");
			
			helpForm.append(helpString);
			
			helpForm.addCommand(backCmd);
			helpForm.setCommandListener(this);
		}
		
		display.setCurrent(helpForm);
	}
	
	private void HideHelp()
	{
		display.setCurrent(rulerCanvas);
	}

    //big-endian 8-byte encoding of the double's bits
    private byte[] DoubleToByte(double value) {
    	long longBytes = Double.doubleToLongBits(value);
		byte[] bytes = new byte[8];
		
		// Byte 7 takes the lowest 8 bits and byte 0 the highest; 5.0 has bits 0x4014000000000000,
		// giving 40 14 00 00 00 00 00 00.
		for(int i=0; i<8; i++){
			bytes[8 - i - 1] = (byte)(longBytes >>> i*8);
		}
		
		return bytes;
    }
    
    /**
     * Rebuilds the long by shifting in bytes from first to last, the inverse of DoubleToByte.
     */
    private double ByteToDouble(byte[] bytes) {
    	long longBytes = 0;
		for(int i=0; i<8; i++)
		{
			longBytes = longBytes << 8;
			// Masking with 0xFF stops a negative byte from sign-extending over the bits already
			// shifted in.
			longBytes = longBytes ^ (bytes[i] & 0xFF);
		}
		
		return Double.longBitsToDouble(longBytes);
    }
}
