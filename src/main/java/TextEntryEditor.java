/*
 * Lets the player build a word from a row of letter tiles, check it, submit it to the owning
 * Level, or swap tiles out. Each tile lives at the same position in three parallel buffers: its
 * character, its label, and a flag that is 'D' or 'U' (lifted). Every move updates all three
 * buffers together. Positions below length form the word and the rest are unused tiles. handleKey
 * sends key codes to edits by mode and refreshes the score from Whe.wordTable, and paint draws the
 * score box, the word, the unused tiles, a cursor arrow and any message.
 */
import javax.microedition.lcdui.Graphics;

final class TextEntryEditor
{
	private Level owner;
	/**
	 * Mode 0 checks words without submitting, 1 exchanges lifted tiles, 2 waits to confirm an
	 * empty submission, 3 builds a word to submit, and 4 means finished.
	 */
	private int mode = 0;
	private StringBuffer chars = new StringBuffer();
	private StringBuffer labels = new StringBuffer();
	private StringBuffer flags = new StringBuffer();
	private String scoreText = "0";
	private int cursor = 0;
	/**
	 * Count of leading tiles that form the word; tiles at positions length and above are unused.
	 */
	private int length = 0;
	/**
	 * Wrapped message lines drawn in a box; the next handled key clears them.
	 */
	private String[] message;
	/**
	 * Layout values shared by all instances and computed lazily; 0 means not yet computed.
	 */
	private static int screenBottom;
	private static int screenTop;
	private static int columnWidth;
		
	public TextEntryEditor(Level owner)
	{
		this.owner = owner;
	}
	
	private static void initLayout()
	{
		screenBottom = Whe.getAvailableHeight() - Ui.getKeyGap();
		screenTop = screenBottom - Ui.getKeyHeight() - 4;
		BitmapFont font = Ui.getFont(1);
		// The score column is three widths of "S" in font 1.
		columnWidth = 3 * font.stringWidth("S");
	}
	
	public static final int getTop()
	{
		if (screenTop == 0)
		{
			initLayout();
		}
	
		return screenTop;
	}
	
	public final void appendChar(char c, char label)
	{
		chars.append(c);
		labels.append(label);
		// A new tile starts lowered and sits outside the word unless length grows to include it.
		flags.append('D');
	}
	
	public final void enterWordMode()
	{
		Whe.getInstance().setMenu(2);
		setMessage(ResourceLoader.getString(85));
		mode = 3;
	}
	
	public final void enterExchangeMode()
	{
		Whe.getInstance().setMenu(3);
		setMessage(ResourceLoader.getString(86));
		mode = 1;
	}
	
	public final boolean isDone()
	{
		if (mode == 4)
		{
			return true;
		}
		
		return false;
	}
	
	public final boolean isEditing()
	{
		if (mode != 1)
		{
			return true;
		}
		
		return false;
	}
	
	private boolean isUpper(int i)
	{
		if (flags.charAt(i) == 'U')
		{
			return true;
		}
		
		return false;
	}
	
	private String getText()
	{
		return chars.toString().substring(0, length);
	}
	
	private void updateScore()
	{
		String tmp = getText();
		int score = Whe.wordTable.lookup(tmp);
		scoreText = Integer.toString(score);
	}
	
	public final void handleKey(int k)
	{
		// Keys are ignored while the owner is hidden or busy, or while there are no tiles, so
		// cursor indexing never meets an empty buffer.
		if (!owner.isShowing() || owner.busy || chars.length() == 0)
		{
			return;
		}
		
		if (message != null)
		{
			message = null;
		}
		
		switch (mode)
		{
			case 4:
				return;
			
			case 2:
				// In mode 2, key 3 submits an empty word with score 0 and ends editing. Any other
				// key goes back to building.
				if (k == 3)
				{
					owner.recordResult("", 0);
					mode = 4;
					
					return;
				}
				
				mode = 3;
				
				return;
			
			case 0:
			case 3:
			case 1:
				if (k == 0)
				{
					moveCursor(-1);
				}
				else if (k == 1)
				{
					moveCursor(1);
				}
				else if (k == 2)
				{
					pickLetter();
				}
				else if (k == 3)
				{
					reset();
				}
				else if (k == 4)
				{
					deleteChar();
				}
				else if (k == 5)
				{
					shuffle();
				}
				else if (k == 6)
				{
					confirm();
				}
				else if (k == 13)
				{
					Whe.getInstance().requestExit();
				}
				
				// The score is recomputed after every key in these modes, even if nothing changed.
				updateScore();
				
				break;
		}
	}
	
	private void moveCursor(int amount)
	{
		// A lifted tile is dragged along with the cursor instead of the cursor moving alone,
		// except in exchange mode.
		if (isUpper(cursor) && mode != 1)
		{
			// Moving the last lifted word tile right takes it out of the word without moving it:
			// length shrinks and it becomes the first unused tile. Moving left from the first
			// unused slot puts it back.
			if (amount > 0 && cursor + amount == length)
			{
				length--;
				
				return;
			}
			else if (amount < 0 && cursor == length)
			{
				length++;
				
				return;
			}
			else if (amount < 0 && cursor == 0)
			{
				return;
			}
			else if (amount > 0 && cursor == chars.length() - 1)
			{
				return;
			}
			
			// Swaps the tile with its neighbour in all three buffers, and the cursor follows it.
			char tmp;
			tmp = chars.charAt(cursor);
			chars.deleteCharAt(cursor);
			chars.insert(cursor + amount, tmp);
			tmp = labels.charAt(cursor);
			labels.deleteCharAt(cursor);
			labels.insert(cursor + amount, tmp);
			tmp = flags.charAt(cursor);
			flags.deleteCharAt(cursor);
			flags.insert(cursor + amount, tmp);
			cursor += amount;
		}
		else
		{
			// A plain cursor wraps around at either end.
			if (amount < 0 && cursor == 0)
			{
				cursor = chars.length() - 1;
			}
			else if (amount > 0 && cursor == chars.length() - 1)
			{
				cursor = 0;
			}
			else
			{
				cursor += amount;
			}
		}
	}
	
	private void pickLetter()
	{
		// A lowered unused tile is moved to the end of the word, if the word is shorter than
		// Whe.wordTable.size, and the cursor steps to the next tile, clamped to the last one.
		if (!isUpper(cursor) && cursor >= length && mode != 1)
		{
			if (length < Whe.wordTable.size)
			{
				char tmp;
				tmp = chars.charAt(cursor);
				chars.deleteCharAt(cursor);
				chars.insert(length, tmp);
				tmp = labels.charAt(cursor);
				labels.deleteCharAt(cursor);
				labels.insert(length, tmp);
				tmp = flags.charAt(cursor);
				flags.deleteCharAt(cursor);
				flags.insert(length, tmp);
				cursor = Math.min(cursor + 1, chars.length() - 1);
				length++;
			}
			
			return;
		}
		
		// In exchange mode, at most 4 tiles may be lifted; lifting a fifth is refused, but
		// lowering is always allowed.
		if (mode == 1 && !isUpper(cursor))
		{
			int c = 0;
			
			for (int i = 0; i < chars.length(); i++)
			{
				if (isUpper(i))
				{
					c++;
				}
			}
			
			if (c == 4)
			{
				return;
			}
		}
		
		flags.setCharAt(cursor, isUpper(cursor) ? 'D' : 'U');
	}
	
	private void reset()
	{
		cursor = 0;
		
		for (int i = 0; i < flags.length(); i++)
		{
			flags.setCharAt(i, 'D');
		}
		
		// All tiles become unused in their current order; none are moved.
		length = 0;
	}
	
	private void deleteChar()
	{
		// A lifted word tile is moved to the last word slot before length shrinks. For example,
		// with length 4 and a lifted tile at 1, the tile moves to 3, length becomes 3, and the
		// cursor lands on it again. Otherwise only the last word tile is dropped.
		if (isUpper(cursor) && cursor < length)
		{
			char tmp;
			tmp = chars.charAt(cursor);
			chars.deleteCharAt(cursor);
			chars.insert(length - 1, tmp);
			tmp = labels.charAt(cursor);
			labels.deleteCharAt(cursor);
			labels.insert(length - 1, tmp);
			tmp = flags.charAt(cursor);
			flags.deleteCharAt(cursor);
			flags.insert(length - 1, tmp);
		}
		
		length = Math.max(length - 1, 0);
		cursor = length;
	}
	
	private void shuffle()
	{
		// With no unused tiles there is nothing to shuffle.
		if (length == chars.length())
		{
			return;
		}
		
		for (int i = 0; i < flags.length(); i++)
		{
			flags.setCharAt(i, 'D');
		}
		
		// Thirty random swaps, each limited to the unused region, so the word being built stays as
		// it is.
		for (int i = 0; i < 30; i++)
		{
			int p = length + Whe.randomInt(chars.length() - length);
			int q = length + Whe.randomInt(chars.length() - length);
			
			if (p != q)
			{
				char tmp;
				tmp = chars.charAt(p);
				chars.setCharAt(p, chars.charAt(q));
				chars.setCharAt(q, tmp);
				tmp = labels.charAt(p);
				labels.setCharAt(p, labels.charAt(q));
				labels.setCharAt(q, tmp);
				tmp = flags.charAt(p);
				flags.setCharAt(p, flags.charAt(q));
				flags.setCharAt(q, tmp);
			}
		}
	}
	
	private void confirm()
	{
		// In exchange mode, every lifted tile takes the owner's character for its position, and
		// then editing returns to mode 0.
		if (mode == 1)
		{
			for (int i = 0; i < chars.length(); i++)
			{
				if (flags.charAt(i) == 'U')
				{
					chars.setCharAt(i, owner.getChar(i));
				}
			}
			
			for (int i = 0; i < flags.length(); i++)
			{
				flags.setCharAt(i, 'D');
			}
			
			Whe.getInstance().setMenu(1);
			mode = 0;
			
			return;
		}
		
		// Submitting an empty word in mode 3 first asks for confirmation through mode 2.
		if (length == 0 && mode == 3)
		{
			setMessage(ResourceLoader.getString(87));
			mode = 2;
			
			return;
		}
		
		if (length == 0 || length > Whe.wordTable.size)
		{
			return;
		}
		
		String tmp = getText();
		// The table is reset before each contains check.
		Whe.wordTable.reset();
		
		if (Whe.wordTable.contains(tmp))
		{
			// A valid word is submitted and ends editing only in mode 3. In mode 0 it just shows a
			// message.
			if (mode == 3)
			{
				owner.recordResult(tmp, Whe.wordTable.lookup(tmp));
	
				Whe.playSoundEffect(-2147483631);
				
				mode = 4;
				Whe.getInstance().setMenu(0);
			}
			else
			{
				setMessage(ResourceLoader.getString(89));
			}
		}
		else
		{
			setMessage(ResourceLoader.getString(90));
		}
	}
		
	public final void paint(Graphics g)
	{
		if (screenBottom == 0)
		{
			initLayout();
		}
		
		/**
		 * Pixels to raise letters flagged as up.
		 */
		int raise = -(Ui.getKeyHeight() / 5);
		BitmapFont font = Ui.getFont(1);
		BitmapFont scoreFont = Ui.getFont(2);
		// Since + binds tighter than >>, this is (2 + columnWidth) halved; anchor 17 is
		// HCENTER|TOP.
		int tx = 2 + columnWidth >> 1;
		int ty = screenTop + (screenBottom - screenTop - scoreFont.getHeight()) / 2;
		
		// Score box
		
		g.setColor(0x8c6837);
		g.drawLine(2, screenTop, 2, screenBottom);
		g.drawLine(2, screenTop, 2 + columnWidth, screenTop);
		g.drawLine(2 + columnWidth, screenTop, 2 + columnWidth, screenBottom);
		
		// Score
		
		scoreFont.drawString(g, scoreText, tx, ty, 17);
		
		// Background
		
		g.setColor(0x8c6837);
		g.drawLine(2, screenBottom, GameMIDlet.screenWidth, screenBottom);
		g.drawLine(2 + columnWidth, screenTop, GameMIDlet.screenWidth, screenTop);
		
		// Selected text
		
		for (int i = 0; i < length; i++)
		{
			int x = 4 + columnWidth + i * Ui.getKeyWidth(2);
			int y = screenTop + 2 + (isUpper(i) ? raise : 0);
			Ui.drawKeyState(g, 2, labels.charAt(i), true, chars.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
		}
		
		// Unused text
		
		int keyWidth = Ui.getKeyWidth(2);
		// Unused tiles keep their slot index but are right-aligned. For example, 7 tiles of width
		// 20 on a 176-pixel screen give ux = 35, so tile 6 is drawn at x 155.
		int ux = GameMIDlet.screenWidth - chars.length() * keyWidth - 1;
		
		for (int i = length; i < chars.length(); i++)
		{
			int x = ux + i * keyWidth;
			int y = (screenTop + 2) + (isUpper(i) ? raise : 0);
			Ui.drawKeyState(g, 2, labels.charAt(i), false, chars.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
		}
		
		// Cursor
		
		if (chars.length() > 0 && owner.isShowing())
		{
			int ax;
			int ay;
			// Centres the 7-pixel arrow over the tile; it rises with a lifted tile.
			int aofs = keyWidth - 6 >> 1;
			
			if (cursor < length)
			{
				ax = aofs + (4 + columnWidth + cursor * keyWidth);
			}
			else
			{
				ax = aofs + (ux + cursor * keyWidth);
			}
			
			ay = screenTop - 3 + (isUpper(cursor) ? raise : 0);
			
			g.setColor(0xffff00);
			g.drawLine(ax + 1, ay + 1, ax + 5, ay + 1);
			g.drawLine(ax + 2, ay + 2, ax + 4, ay + 2);
			g.setColor(0);
			g.drawLine(ax, ay, ax + 6, ay);
			g.drawLine(ax + 6, ay, ax + 3, ay + 3);
			g.drawLine(ax + 3, ay + 3, ax, ay);
		}
			
		// Message box
		
		if (message != null)
		{
			int mx;
			// Places the box one key gap above the tile band, using its height from measureWidth.
			int my = getTop() - Ui.getKeyGap() - measureWidth(message);
			int mw = 3 * GameMIDlet.screenWidth / 4;
			mx = GameMIDlet.screenWidth - mw >> 1;
			drawBox(g, message, mx, my, mw);
		}
	}
			
	public static final int measureWidth(String[] s)
	{
		BitmapFont font = Ui.getFont(2);
		
		// Returns a height: one font line per string plus half a line of padding.
		return s.length * font.getHeight() + (font.getHeight() >> 1);
	}
	
	public static final void drawBox(Graphics g, String[] s, int x, int y, int w)
	{
		BitmapFont font = Ui.getFont(2);
		int h = measureWidth(s);
		int cx = GameMIDlet.screenWidth >> 1;

		// Stores the box position and its height h in Level2's panel fields.
		Level2.panelX = x;
		Level2.panelY = y;
		Level2.panelWidth = h;
		g.setColor(0);
		g.fillRect(x - 1, y - 1, w + 3, h + 3);
		g.setColor(0xffff00);
		g.drawRect(x, y, w, h);
		y += 3;
		
		for (int i = 0; i < s.length; i++)
		{
			// Lines are centred on the screen middle rather than on x; this matches because paint
			// centres the box.
			font.drawString(g, s[i], cx, y + i * font.getHeight(), Graphics.HCENTER);
		}
	}
	
	private void setMessage(String m)
	{
		BitmapFont font = Ui.getFont(2);
		// Wrapped to the same 3/4-screen width that paint gives the box.
		message = Ui.wrapText(m, 3 * GameMIDlet.screenWidth / 4, font);
	}
}
