/*
 * Shows labelled choices as a grid of equal cells on a canvas, picked by keys, pointer or the OK
 * and Cancel commands. The constructor sizes the cells from the widest label and works out how
 * many columns and rows fit. keyPressed moves the selection and scrolls topRow so the selection
 * stays visible, and paint draws from topRow onward. Finishing stores the matching entry of values
 * in result, or null on cancel, then calls the listener's onCancel whether the choice was accepted
 * or not.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SelectionList extends Canvas implements CommandListener
{
	private String[] items;
	private Object[] values;
	/**
	 * selected indexes into items and values; topRow is the first grid row on screen.
	 */
	private int visibleRows, columns, cellWidth = 0, cellHeight = 0, selected = 0;
	private int borderColor, textColor, selectedColor, selectedTextColor, selectedBorderColor, backgroundColor, foregroundColor, gapX, gapY;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private static final Command okCommand = new Command("OK", Command.OK, 1);

	private CancelListener listener;
	public Object result;
	public int topRow;
	
	public SelectionList(String[] items, Object[] values, Display display, CancelListener listener)
	{
		this(items, values, display, true, listener);
	}
	
	private SelectionList(String[] items, Object[] values, Display display, boolean cancellable, CancelListener listener)
	{
		this.topRow = 0;
		this.listener = listener;
		
		this.items = items;
		this.values = values;
		
		// With no items, only Cancel is offered, and the colours and cell layout stay unset.
		if (items.length > 0)
		{
			this.addCommand(okCommand);
			
			this.borderColor = display.getColor(Display.COLOR_BORDER);
			this.textColor = display.getColor(Display.COLOR_FOREGROUND);
			this.selectedColor = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
			this.selectedTextColor = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
			this.selectedBorderColor = display.getColor(Display.COLOR_HIGHLIGHTED_BORDER);
			this.backgroundColor = display.getColor(Display.COLOR_BACKGROUND);
			this.foregroundColor = display.getColor(Display.COLOR_FOREGROUND);
			
			// When the display reports the same background and foreground colour, a fixed
			// black-on-white palette with a dark highlight is used instead.
			if (this.backgroundColor == this.foregroundColor) {this.backgroundColor = 0xFFFFFF; this.foregroundColor = 0x000000; this.textColor = 0x000000; this.borderColor = 0x000000; this.selectedTextColor = 0xFFFFFF; this.selectedBorderColor = 0x000000; this.selectedColor = 0x0A2070;}
			
			for (int i = 0; i < items.length; i++)
			{
				this.cellWidth = Math.max(this.cellWidth, this.font.stringWidth(items[i]));
			}
			// Padding is 6 px: a widest label of 40 px gives cellWidth 46, so a 176 px wide canvas
			// holds 3 columns.
			this.cellWidth += 6;
			
			this.cellHeight = this.font.getHeight() + 6;
			this.columns = this.getWidth() / this.cellWidth;
			this.gapX = this.gapY = 2;
			// Rows are counted with the vertical gap: a 14 px font gives cellHeight 20, so a 208
			// px tall canvas shows 208 / 22 = 9 rows.
			this.visibleRows = this.getHeight() / (this.cellHeight + this.gapY);
		}
		
		if (cancellable) this.addCommand(cancelCommand); 
		
		this.setCommandListener(this);
	}
	
	public final void pointerReleased(int x, int y)
	{
		// Releasing accepts whatever the press selected, so one tap both selects and confirms.
		this.finish(false);
	}
	
	public final void pointerPressed(int x, int y)
	{
		// The cell is found from the pitch of cell plus gap, and topRow shifts the row; x = 100
		// with a 48 px pitch is column 2. An index past the end clamps to the last item.
		int col = x / (this.cellWidth + this.gapX);
		int row = y / (this.cellHeight + this.gapY);

		this.selected = (this.topRow + row)*this.columns + col;

		if (this.selected >= this.items.length) this.selected = this.items.length-1;

		this.repaint();
	}
	
	public final void keyRepeated(int c) {this.keyPressed(c);}
	
	public final void keyPressed(int keyCode)
	{
		switch (this.getGameAction(keyCode)) {
		case UP:
			// Up and Down move by a whole row, Left and Right by one item, crossing row ends.
			// Every move is clamped to 0 through items.length - 1.
			this.selected = Math.max(0, this.selected-this.columns);
			break;
		case LEFT:
			this.selected = Math.max(0, this.selected-1);
			break;
		case RIGHT:
			this.selected = Math.min(this.selected+1, this.items.length-1);
			break;
		case DOWN:
			this.selected = Math.min(this.selected+this.columns,this.items.length-1);
			break;
		case FIRE:
			this.finish(false);
			return;
		default:
			return;
		}

		int sRow;
		// A selection above the view becomes the top row. A selection below the last visible row,
		// topRow + visibleRows - 1, becomes the bottom row: with 9 visible rows, topRow 0 and
		// selected row 9, topRow becomes 1.
		if ((sRow = this.selected/this.columns) < this.topRow)
			this.topRow = sRow;
		else if (sRow - this.visibleRows > this.topRow - 1)
			this.topRow = sRow - this.visibleRows + 1;

		this.repaint();
	}
	
	public final void paint(Graphics g)
	{
		g.setColor(this.backgroundColor);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		g.setColor(this.foregroundColor);
		g.setFont(this.font);
		int x = this.gapX, y = this.gapY;

		// Drawing runs from the first item of topRow to the end, and rows past the bottom simply
		// fall outside the canvas.
		for (int i = this.topRow*this.columns; i < this.items.length; i++)
		{
			int col = i % this.columns;

			g.setColor(this.selected==i ? this.selectedColor : this.backgroundColor);

			// Only the selected cell is filled; the others get just a border over the background.
			if (this.selected==i)
				g.fillRect(x,y,this.cellWidth-3, this.cellHeight-3);

			g.setColor(this.selected==i ? this.selectedBorderColor:this.borderColor);
			g.drawRect(x,y,this.cellWidth-3, this.cellHeight-3);

			g.setColor(this.selected==i ? this.selectedTextColor : this.textColor);
			g.drawString(items[i], x+(this.cellWidth/2), y+2, Graphics.TOP | Graphics.HCENTER);
			// After the last column, x returns to the left gap and y drops one row pitch.
			if (col == this.columns-1)
			{
				x = this.gapX;
				y += this.cellHeight+this.gapY;
			}
			else
			{
				x += this.cellWidth + this.gapX;
			}
		}

		// An up marker shows when rows above topRow are hidden.
		if (this.topRow > 0)
			g.fillTriangle(this.getWidth()-2,12,this.getWidth()-12,12, this.getWidth()-7,2);

		// A down marker shows when more items follow the last visible row, topRow + visibleRows - 1.
		if (this.items.length > (this.topRow + this.visibleRows) * this.columns)
			g.fillTriangle(this.getWidth()-2,this.getHeight()-12,this.getWidth()-12,this.getHeight()-12, this.getWidth()-7,this.getHeight()-2);
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		if (c == okCommand) this.finish(false);
		else if (c == cancelCommand) this.finish(true);
	}
	
	private void finish(boolean cancel)
	{
		// values must line up with items by index. On cancel, or with no items, the result is null.
		result = !cancel && this.items.length > 0 ? this.values[this.selected] : null;
		
		// onCancel is the single callback for both accept and cancel; the owner checks result to
		// tell which happened.
		if (this.listener != null) this.listener.onCancel(this);
	}
}
