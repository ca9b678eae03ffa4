/*
 * Draws a ruler with a millimetre scale on the left edge and an inch scale on the right edge, both
 * spaced by a pixels-per-millimetre coefficient, over an optional background image. Calibration
 * mode is switched on and off from outside. On entry it snapshots the coefficient and, when the
 * device reports pointer events, draws four arrow buttons. In that mode taps or Up/Down keys nudge
 * the coefficient, and each change repaints the canvas. Outside calibration, a tap away from the
 * edges or the Fire key toggles full screen. Button positions and step sizes are computed inside
 * paint from the canvas size.
 */
package Ruler;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RulerCanvas extends Canvas
{
	//coefficient = pixels / milimeter
	public static final double DefaultCoeff = 5;

	private String warningText1 = "WARNING";
	private String warningText2 = "NOT ADJUSTED";
	
	/**
	 * Pixels added to every tick's y position on both scales, so the zero tick sits 5 px below the
	 * top.
	 */
	private double scaleOffset = 5;
	private int bigLineLength = 20;
	private int mediumLineLength = 10;
	private int smallLineLength = 5;
	private int labelsXOffset = 25;
	private int labelsYOffset = -10;
	
	private int inchBigLineLength = 25;
	private int inchMediumLineLength = 10;
	private int inchSmallLineLength = 8;
	private int inchSmallestLineLength = 4;
	private int inchLabelsXOffset = 36;
	private int inchLabelsYOffset = -10;
	
	/**
	 * Multiplying a count of sixteenths by this gives millimetres, so coeff * i * inchCoeff is the
	 * pixel offset of the i-th sixteenth; 25.4 / 16 = 1.5875 mm.
	 */
	private double inchCoeff = 25.4 / 16;  //millimeters per 1/16 inch
	
	//size of calibration buttons
	private int bigButtonSize = 50;
	private int smallButtonSize = 36;
	//offset from center of the screen
	private int bigButtonOffset = 110;
	private int smallButtonOffset = 50;
	
	//offset above the center of the screen
	private int textOffset1 = 50;
	private int textOffset2 = 90;
	
	/**
	 * Fraction of the width kept as a margin on each side; taps inside that margin do not toggle
	 * full screen.
	 */
	private double fullScreenButtonIndent = 0.1;
	private boolean isFullScreen = false;
	private Image backgndImage = null;
	
	/**
	 * Pixels per millimetre; while it is 0 every tick of both scales lands at y = scaleOffset.
	 */
	private double coeff = 0;
	/**
	 * Step sizes used by the arrow buttons and keys; paint replaces both with values derived from
	 * the width.
	 */
	private double smallCoeffDelta = 0.0025;
	private double bigCoeffDelta = 0.0125;
	//during calibration we save initial coefficient value (this is not autosave!)
	private double savedCoeff = 0;
	
	private RulerButton bigUpButton;
	private RulerButton smallUpButton;
	private RulerButton smallDownButton;
	private RulerButton bigDownButton;
	
	private boolean isFirstPaint = true;
	private boolean isCalibrationTurnedOn = false;
	private boolean showButtonsOnDisplay = false;
	private boolean showWarningMessage = false;
	
	public RulerCanvas()
	{
		bigUpButton = new RulerButton();
		smallUpButton = new RulerButton();
		smallDownButton = new RulerButton();
		bigDownButton = new RulerButton();
	}
	
	public void setBackground(Image image)
	{
		backgndImage = image;
	}
	
	public void setCoeff(double newCoeff)
	{
		coeff = newCoeff;
	}
	
	public double getCoeff()
	{
		return coeff;
	}
	
	public void turnOnCalibration()
	{
		try {
			// If the image cannot be loaded, the previous background stays and calibration still
			// turns on.
			backgndImage = Image.createImage(RulerMidlet.calibrationTexturePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Snapshot taken before any adjustment so restoreCoeff can undo the whole calibration
		// session.
		savedCoeff = coeff;
		isCalibrationTurnedOn = true;
		this.repaint();
	}
	
	public void turnOffCalibration()
	{
		try {
			backgndImage = Image.createImage(RulerMidlet.normalTexturePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		isCalibrationTurnedOn = false;
		this.repaint();
	}
	
	/**
	 * Returns coeff to the value saved by the last turnOnCalibration; before any calibration that
	 * value is 0.
	 */
	public void restoreCoeff()
	{
		coeff = savedCoeff;
		this.repaint();
	}
	
	public void showWarning()
	{
		showWarningMessage = true;
	}
	
	public void hideWarning()
	{
		showWarningMessage = false;
	}

	protected void paint(Graphics g)
	{
		int width = this.getWidth();
		int height = this.getHeight();
		
		if(backgndImage != null)
			g.drawImage(backgndImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
		
		g.setColor(0, 0, 0);
		
		//scale length in millimeters
		int maxY = 10 * 100;
		
		for(int i=0; i<=maxY; i++) {
			// Millimetre i lands at coeff * i + 5 px; with coeff 5, i = 10 gives y = 55.
			double realY = coeff * i + scaleOffset;
			
			// Every 10 mm gets a centimetre tick, every other 5 mm a medium tick, and the rest a
			// small tick.
			boolean isBigLine = (i % 10 == 0);
			boolean isMediumLine = (i % 5 == 0) && !isBigLine;
			
			int lineLength = smallLineLength;
			
			if(isBigLine)
				lineLength = bigLineLength;
			
			if(isMediumLine)
				lineLength = mediumLineLength;
			
			g.drawLine(0, (int)realY, lineLength, (int)realY);
			
			// The label is the centimetre count, skipped at zero so the top corner stays empty.
			if(isBigLine && i != 0)
				g.drawString(Integer.toString(i /10), labelsXOffset, (int)realY + labelsYOffset, 0);
			
			//draw inches
			
			realY = coeff * i * inchCoeff + scaleOffset;
			
			// Here i counts sixteenths of an inch: every 16 is a whole inch, every other 8 a half,
			// every other 2 an eighth, and the rest sixteenths.
			isBigLine = (i % 16 == 0);
			isMediumLine = (i % 8 == 0) && !isBigLine;
			boolean isSmallLine = (i % 2 ==0) && !isBigLine && !isMediumLine;
			
			lineLength = inchSmallestLineLength;
			
			if(isBigLine)
				lineLength = inchBigLineLength;
			
			if(isMediumLine)
				lineLength = inchMediumLineLength;
			
			if(isSmallLine)
				lineLength = inchSmallLineLength;
			
			// Inch ticks grow leftwards from the right edge, mirroring the millimetre ticks on the
			// left.
			g.drawLine(width, (int)realY, width - lineLength, (int)realY);
			
			if(isBigLine && i != 0)
				g.drawString(Integer.toString(i /16), width - inchLabelsXOffset, (int)realY + inchLabelsYOffset, 0);
		}
		
		// Places the buttons around the screen centre and ties the step sizes to the current
		// width.
		if(isFirstPaint) {
			InitializeButtons();
			showButtonsOnDisplay = this.hasPointerEvents();
		    
		    // With width 240 a small step is 1/240 ≈ 0.00417 px/mm and a big step five times that,
		    // ≈ 0.0208 px/mm.
		    smallCoeffDelta = 1 / (double)width;
		    bigCoeffDelta = 5 * smallCoeffDelta;
		}
		
		// Buttons appear only in calibration mode on pointer devices; key users adjust with
		// Up/Down instead.
		if(isCalibrationTurnedOn && showButtonsOnDisplay) {
			DrawButton(g, bigUpButton);
			DrawButton(g, smallUpButton);
			DrawButton(g, smallDownButton);
			DrawButton(g, bigDownButton);
		}
		
		if(showWarningMessage) {
			// The previous colour is saved so it can be put back after the red warning text.
			int color = g.getColor();
		    
		    g.setColor(255, 0, 0);
		    // NOT ADJUSTED is drawn 50 px above centre and WARNING 90 px above, so WARNING reads
		    // as the first line.
		    g.drawString(warningText2, width / 2, height / 2 - textOffset1, Graphics.HCENTER | Graphics.BASELINE);
		    g.drawString(warningText1, width / 2, height / 2 - textOffset2, Graphics.HCENTER | Graphics.BASELINE);
		    
		    g.setColor(color);
		}
	}
	
	/**
	 * Stacks the four buttons on the vertical centre line: big up 110 px above centre, small up 50
	 * px above, small down 50 px below, big down 110 px below.
	 */
	private void InitializeButtons() {
		int width = getWidth();
		int height = getHeight();
		
		bigUpButton.XCenter = width / 2;
		bigUpButton.YCenter = height / 2 - bigButtonOffset; 
		bigUpButton.Size = bigButtonSize;
		bigUpButton.IsUpOrientation = true;
		
		smallUpButton.XCenter = width / 2;
		smallUpButton.YCenter = height / 2 - smallButtonOffset; 
		smallUpButton.Size = smallButtonSize;
		smallUpButton.IsUpOrientation = true;
		
		smallDownButton.XCenter = width / 2;
		smallDownButton.YCenter = height / 2 + smallButtonOffset; 
		smallDownButton.Size = smallButtonSize;
		smallDownButton.IsUpOrientation = false;
		
		bigDownButton.XCenter = width / 2;
		bigDownButton.YCenter = height / 2 + bigButtonOffset; 
		bigDownButton.Size = bigButtonSize;
		bigDownButton.IsUpOrientation = false;
	}
	
	private void DrawButton(Graphics g, RulerButton button) {
		DrawButton(g, button.XCenter, button.YCenter, button.Size, button.IsUpOrientation, button.IsPressed);
	}
	
	/**
	 * Draws a rounded square holding a chevron that points up or down, in red while the button is
	 * pressed.
	 */
	private void DrawButton(Graphics g, int xCenter, int yCenter, int size, boolean up, boolean pressed) {
		
		// -1 marks that no colour was saved, so only a pressed button restores the colour
		// afterwards.
		int color = -1;
		
		if(pressed){
			color = g.getColor();
			
			g.setColor(255, 0, 0);
		}
		
		int roundSize = size / 8;
		
		int halfSize = size / 2;
		int x = xCenter - halfSize;
		int y = yCenter - halfSize;
		
		//arrow offsets are percents from button borders converted to nominal scale: 1 = size
		int symbolTopBound = (int)(size * 0.35);
		int symbolBottomBound =(int)(size * 0.65);
		int symbolLeftBound = (int)(size * 0.25);
		int symbolRightBound = (int)(size * 0.75);
		
	    g.drawRoundRect(x, y, size, size, roundSize, roundSize);
	    
	    if(up) {
	    	g.drawLine(x + symbolLeftBound, y + symbolBottomBound, x + halfSize, y + symbolTopBound);
	    	g.drawLine(x + halfSize, y + symbolTopBound, x + symbolRightBound, y + symbolBottomBound);
	    } else {
	    	g.drawLine(x + symbolLeftBound, y + symbolTopBound, x + halfSize, y + symbolBottomBound);
	    	g.drawLine(x + halfSize, y + symbolBottomBound, x + symbolRightBound, y + symbolTopBound);
	    }
	    
	    if(color != -1)
	    	g.setColor(color);
	}
	
	/**
	 * Up buttons lower coeff, pulling the ticks toward the top, and down buttons raise it,
	 * stretching the scale downward. Each button is tested independently against the point.
	 */
	protected void pointerPressed(int x, int y)
	{
		if(isCalibrationTurnedOn) {
			
			if(bigUpButton.isPointOnButton(x, y)){
				updateCoeff(-bigCoeffDelta);
				bigUpButton.IsPressed = true;
			}
			
			if(smallUpButton.isPointOnButton(x, y)){
				decreaseCoeffSmall();
				smallUpButton.IsPressed = true;
			}
			
			if(smallDownButton.isPointOnButton(x, y)){
				increaseCoeffSmall();
				smallDownButton.IsPressed = true;
			}
			
			if(bigDownButton.isPointOnButton(x, y)){
				updateCoeff(bigCoeffDelta);
				bigDownButton.IsPressed = true;
			}
			
			this.repaint();

		} else {

			// With width 240 the margin is 24 px, and the same margin is applied to the top and
			// bottom.
			int width = this.getWidth();
			int indent = (int)(fullScreenButtonIndent * width);
			
			if(x > indent && x < width - indent && y > indent && y< this.getHeight() - indent) {
				switchFullScreen();
				this.repaint();
			}
			
		}
	}
	
	/**
	 * Up and Down act only in calibration mode, matching the small arrow buttons; Fire toggles
	 * full screen in either mode.
	 */
	protected void keyPressed(int keyCode)
	{
		if(keyCode == this.getKeyCode(Canvas.UP) && isCalibrationTurnedOn) {
			decreaseCoeffSmall();
			this.repaint();
		}
		
		if(keyCode == this.getKeyCode(Canvas.DOWN) && isCalibrationTurnedOn) {
			increaseCoeffSmall();
			this.repaint();
		}
		
		if(keyCode == this.getKeyCode(Canvas.FIRE)) {
			switchFullScreen();
			this.repaint();
		}

	}
	
	/**
	 * Any release clears every pressed flag, so the buttons return to the normal colour on the
	 * next paint.
	 */
	protected void pointerReleased(int x, int y) {
		bigUpButton.IsPressed = false;
		smallUpButton.IsPressed = false;
		smallDownButton.IsPressed = false;
		bigDownButton.IsPressed = false;
		this.repaint();
	}
	
	private void decreaseCoeffSmall() {
		updateCoeff(-smallCoeffDelta);
	}
	
	private void increaseCoeffSmall() {
		updateCoeff(smallCoeffDelta);
	}
	
	private void switchFullScreen()
	{
		isFullScreen = !isFullScreen;
		this.setFullScreenMode(isFullScreen);
	}
	
	/**
	 * Adds delta and repaints; the callers in pointerPressed and keyPressed then request another
	 * repaint.
	 */
	private void updateCoeff(double delta) {
		coeff = coeff + delta;
		this.repaint();
	}
}
