/*
 * Stores a square button's center, side, arrow direction and pressed state, and tests whether a
 * point lies inside it.
 */
package Ruler;

public class RulerButton
{
	public int XCenter;
	public int YCenter;
	public int Size;
	public boolean IsUpOrientation;
	public boolean IsPressed;
	
	public RulerButton() {
		IsPressed = false;
	}
	
	public boolean isPointOnButton(int x, int y) {
		if(x >= XCenter - Size / 2 && x <= XCenter + Size / 2 && y >= YCenter - Size / 2 && y <= YCenter + Size / 2)
			return true;
		else
			return false;
	}
}
