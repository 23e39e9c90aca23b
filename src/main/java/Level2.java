/*
 * Runs one table of a betting word game. It seats the units built as Level (named with the player
 * string) and the units built as CountdownItem in items, then moves a round through a numbered
 * state machine each time update() is called. A handler asks for a new state by writing nextState;
 * update() saves the table, applies that state and raises entering for one frame so the handler
 * can do its one-time setup. navigate() stores the pressed key in selected for applyTransition to
 * act on. Each round gathers the seats that still have money into activeItems, deals a letter grid
 * whose masks mark shared or per-owner letters, runs the slot's step script and settles the bets
 * in enterBattle. writeState and the stream constructor share one field order, so the whole table
 * can be kept in and rebuilt from the byte array Whe holds for its slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level2 {
   /**
    * Game mode, 0, 1 or 2 depending on which create overload was used; it selects the end-of-round
    * rules in evaluateState and is set to -1 by exitLevel.
    */
   public int kind;
   /**
    * Table variant 0, 1 or 2; it selects the step script, grid shape, background and the Whe byte
    * array used by save and load. After exitLevel it is -1, so save then matches no case and
    * writes nothing.
    */
   public int slot;
   public int skill;
   /**
    * Base stake: getSmallBet starts from it and getStartMoney multiplies it by 20, so an ante of 3
    * gives each seat 60.
    */
   public int ante;
   /**
    * Starts at -1 so nothing runs until the first update applies the pending state 0.
    */
   public byte state;
   /**
    * Pending state; -1 means none. update applies it on the next call and saves before the switch.
    */
   protected byte nextState;
   /**
    * True only during the first update after a state change, so handlers can run their setup once.
    */
   private boolean entering;
   public Unit[] items;
   /**
    * Last key from navigate, or -1. applyTransition clears it on the entry frame so a key pressed
    * in the previous state does not trigger the new one.
    */
   private int selected;
   /**
    * Index in items of the seat that opens the round; -1 before the first round. rebuildActive
    * starts from the seat after it, so this seat comes last in activeItems.
    */
   private int cursor;
   /**
    * Script for state 3, rebuilt from slot by buildSteps and never saved.
    */
   protected Updatable[] steps;
   /**
    * Position in steps; stepStarted is true while the step at this position still has to be
    * started.
    */
   private int stepIndex;
   private boolean stepStarted;
   /**
    * Seats with money in nextIndex order, starting after cursor. A seat's position here is the bit
    * number that marks its letters in masks.
    */
   Unit[] activeItems;
   /**
    * Remaining weight for each letter, indexed by letter minus 'A'. It is decremented each time
    * buildGrid or assignLetter draws that letter.
    */
   private byte[] letterCounts;
   /**
    * One entry per letter: 255 for a shared letter, or toBit of the owner's position in
    * activeItems.
    */
   private char[] masks;
   /**
    * Score weight per letter, parallel to letters and masks: 1 for shared letters and 2 or 3 for
    * owned ones, as set by buildGrid.
    */
   private char[] values;
   private char[] letters;
   /**
    * Worker built over the dealt grid. pollSolver and waitSolver drop it once hasMore reports
    * true, and save records only whether it is still set.
    */
   private WordSearch solver;
   /**
    * Bet step chosen by startRound. The header draws whichever of the small or big limit differs
    * from it in the alternate font.
    */
   public int betSize;
   /**
    * Highest single bet at the moment startRound was called.
    */
   public int startBet;
   /**
    * Pot recorded at the start of enterBattle, before the side pots are paid out.
    */
   private int total;
   /**
    * Count fed by addProgress and reset each round; in slot 0 it sets how many shared letter keys
    * the draw box shows.
    */
   private int progress;
   /**
    * Index in items of the seat shown on the stats screen in states 9 and 10; navigate only lets
    * it rest on Level seats.
    */
   private int focus;
   /**
    * Wrapped text for the state 5 box, built on first use and then reused.
    */
   private String[] lines;
   /**
    * Number of Level seats, which always fill the front of items; nextIndex uses it to tell the
    * player range from the opponent range.
    */
   private int knownCount;
   /**
    * Extra added to the ante, indexed by how many seats have run out of money. With an ante of 3
    * and two broke seats the small bet is 3 + 2 = 5.
    */
   private static final int[] betRise = new int[]{0, 1, 2, 3, 5, 7, 7};
   /**
    * Position and measured size of the state 5 text box, recomputed by every draw in that state.
    */
   public static int panelX;
   public static int panelY;
   public static int panelWidth;
   /**
    * The ante dialog opened in state 2; it receives keys from navigate and ticks from update until
    * it reports inactive.
    */
   private DialogPanel popup;

   /**
    * Mode 0 table with one player and itemCount computer seats.
    */
   public static final Level2 create(int slot, int skill, int itemCount, int ante) {
      return new Level2(0, slot, skill, 1, itemCount, ante);
   }

   /**
    * Mode 1 table with one player, six computer seats and an ante of 3.
    */
   public static final Level2 create(int slot, int skill) {
      return new Level2(1, slot, skill, 1, 6, 3);
   }

   /**
    * Mode 2 table with playerCount players sharing the table.
    */
   public static final Level2 create(int slot, int skill, int playerCount, int itemCount, int ante) {
      return new Level2(2, slot, skill, playerCount, itemCount, ante);
   }

   /**
    * Each script alternates DispatchAction entries with TurnSequencer entries and ends with two
    * ModeSwitch entries. enterSteps runs the entries one at a time in array order.
    */
   private void buildSteps() {
      switch(this.slot) {
      case 0:
         this.steps = new Updatable[]{new DispatchAction(2, (char)3), new TurnSequencer(false), new DispatchAction(3, (char)1), new TurnSequencer(false), new DispatchAction(2, (char)1), new TurnSequencer(true), new ModeSwitch((char)1), new ModeSwitch((char)2)};
         break;
      case 1:
         this.steps = new Updatable[]{new DispatchAction(2, (char)3), new DispatchAction(1, (char)2), new TurnSequencer(false), new DispatchAction(2, (char)2), new TurnSequencer(false), new DispatchAction(1, (char)2), new TurnSequencer(false), new DispatchAction(1, (char)3), new TurnSequencer(true), new ModeSwitch((char)1), new ModeSwitch((char)2)};
         break;
      case 2:
         this.steps = new Updatable[]{new DispatchAction(5, (char)3), new TurnSequencer(true), new StepController(), new TurnSequencer(true), new ModeSwitch((char)1), new ModeSwitch((char)2)};
      }

   }

   /**
    * Fills items with the players at [0, playerCount) and the computer seats after them, each
    * funded with getStartMoney(). The seat number passed to a player is itemCount + index, and the
    * one passed to a computer seat is its own index.
    */
   public Level2(int kind, int slot, int skill, int playerCount, int itemCount, int ante) {
      this.kind = kind;
      this.slot = slot;
      this.skill = skill;
      this.ante = ante;
      this.progress = 0;
      this.knownCount = playerCount;
      this.state = -1;
      this.nextState = 0;
      this.entering = true;
      this.selected = -1;
      this.cursor = -1;
      this.items = new Unit[playerCount + itemCount];
      int index = 0;

      // The player number is appended to the name only when more than one player is seated.
      for(Level player = null; index < playerCount; this.items[index++] = player) {
         if(playerCount > 1) {
            player = new Level(this, ResourceLoader.getString(112) + " " + (index + 1), this.getStartMoney(), itemCount + index, playerCount > 1);
         } else {
            player = new Level(this, ResourceLoader.getString(112), this.getStartMoney(), itemCount + index, playerCount > 1);
         }
      }

      index = 0;

      for(CountdownItem item = null; index < itemCount; this.items[playerCount + index++] = item) {
         // The label number comes from remapSlot, so the first three computer seats are numbered
         // in reverse.
         item = new CountdownItem(this, ResourceLoader.getFormattedString(113, new String[]{"" + this.remapSlot(index)}), this.getStartMoney(), index, this.skill);
      }

      this.buildSteps();
   }

   /**
    * 0→3, 1→2, 2→1, then 3→4, 4→5, 5→6. This matches the order nextIndex visits the computer
    * seats, so the labels count up around the table.
    */
   private int remapSlot(int index) {
      return index < 3?3 - index:index + 1;
   }

   /**
    * Reads an int length followed by that many chars. A null array written by writeChars comes
    * back as an empty array, not as null.
    */
   private char[] readChars(DataInputStream stream) throws IOException {
      char[] chars = new char[stream.readInt()];

      for(char index = 0; index < chars.length; ++index) {
         chars[index] = stream.readChar();
      }

      return chars;
   }

   /**
    * A null array is written as length 0 with no chars.
    */
   private void writeChars(DataOutputStream stream, char[] chars) throws IOException {
      stream.writeInt(chars != null?chars.length:0);

      for(char index = 0; chars != null && index < chars.length; ++index) {
         stream.writeChar(chars[index]);
      }

   }

   /**
    * Must read fields in exactly the order writeState writes them; any change to one side has to
    * be made to the other, or every later field is misread.
    */
   private Level2(DataInputStream stream) throws IOException {
      // The saved menu id is pushed straight back into Whe while reading.
      Whe.getInstance().currentMenu = stream.readInt();
      this.kind = stream.readInt();
      this.slot = stream.readInt();
      this.skill = stream.readInt();
      this.ante = stream.readInt();
      this.state = stream.readByte();
      this.nextState = stream.readByte();
      this.entering = stream.readBoolean();
      this.selected = stream.readInt();
      this.cursor = stream.readInt();
      this.focus = stream.readInt();
      this.stepIndex = stream.readInt();
      this.stepStarted = stream.readBoolean();
      // The flag says whether letterCounts was present when saved; when it is false, letterCounts
      // stays null.
      if(stream.readBoolean()) {
         this.letterCounts = new byte[stream.readInt()];

         for(int index = 0; index < Whe.wordTable.getCodes().length; ++index) {
            this.letterCounts[index] = stream.readByte();
         }
      }

      this.masks = this.readChars(stream);
      this.values = this.readChars(stream);
      this.letters = this.readChars(stream);
      this.betSize = stream.readInt();
      this.startBet = stream.readInt();
      this.total = stream.readInt();
      this.progress = stream.readInt();
      // Each seat record begins with a flag that picks the class to rebuild, and knownCount is
      // recounted from the Level records.
      int itemTotal = stream.readInt();
      this.items = new Unit[itemTotal];
      this.knownCount = 0;

      for(int index = 0; index < itemTotal; ++index) {
         if(stream.readBoolean()) {
            this.items[index] = new Level(this, stream);
            ++this.knownCount;
         } else {
            this.items[index] = new CountdownItem(this, stream);
         }
      }

      // steps is not stored, so it is rebuilt from slot. activeItems is derived from items and
      // cursor, which must already be restored at this point.
      this.buildSteps();
      this.rebuildActive();
      // The solver is rebuilt from the restored letters and masks, after activeItems exists.
      if(stream.readBoolean()) {
         this.solver = new WordSearch(this.activeItems, this.letters, this.masks);
      }

   }

   /**
    * Calls onEnter on every seat, skipping empty entries.
    */
   public final void resetItems() {
      for(int index = 0; index < this.items.length; ++index) {
         if(this.items[index] != null) {
            this.items[index].onEnter();
         }
      }

   }

   /**
    * The field order here is the file format read back by the stream constructor.
    */
   private void writeState(DataOutputStream stream) throws IOException {
      stream.writeInt(Whe.getInstance().currentMenu);
      stream.writeInt(this.kind);
      stream.writeInt(this.slot);
      stream.writeInt(this.skill);
      stream.writeInt(this.ante);
      stream.writeByte(this.state);
      stream.writeByte(this.nextState);
      stream.writeBoolean(this.entering);
      stream.writeInt(this.selected);
      stream.writeInt(this.cursor);
      stream.writeInt(this.focus);
      stream.writeInt(this.stepIndex);
      stream.writeBoolean(this.stepStarted);
      stream.writeBoolean(this.letterCounts != null);
      if(this.letterCounts != null) {
         stream.writeInt(this.letterCounts.length);

         for(int index = 0; index < this.letterCounts.length; ++index) {
            stream.writeByte(this.letterCounts[index]);
         }
      }

      this.writeChars(stream, this.masks);
      this.writeChars(stream, this.values);
      this.writeChars(stream, this.letters);
      stream.writeInt(this.betSize);
      stream.writeInt(this.startBet);
      stream.writeInt(this.total);
      stream.writeInt(this.progress);
      stream.writeInt(this.items.length);

      for(int index = 0; index < this.items.length; ++index) {
         // True marks a Level seat, so loading knows which class to construct before that seat
         // reads its own data.
         stream.writeBoolean(this.items[index] instanceof Level);
         this.items[index].save(stream);
      }

      // Only the presence of the solver is stored; loading builds a new one.
      stream.writeBoolean(this.solver != null);
   }

   /**
    * Returns null when the slot has no stored data, the index is not 0–2, or reading throws, for
    * example on truncated data.
    */
   public static final Level2 load(int slotIndex) {
      Level2 level = null;

      try {
         byte[] data = null;
         switch(slotIndex) {
         case 0:
            data = Whe.getInstance().holdemData;
            break;
         case 1:
            data = Whe.getInstance().studData;
            break;
         case 2:
            data = Whe.getInstance().drawData;
         }

         if(data != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(byteStream);
            level = new Level2(stream);
         }
      } catch (Exception e) {
         level = null;
      }

      return level;
   }

   /**
    * Serialises the table and stores the bytes with the mode in the Whe fields for this slot. Any
    * exception is swallowed, so an earlier save for the slot is left in place.
    */
   public final void save() {
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(byteStream);
         this.writeState(stream);
         switch(this.slot) {
         case 0:
            Whe.getInstance().holdemIndex = this.kind;
            Whe.getInstance().holdemData = byteStream.toByteArray();
            break;
         case 1:
            Whe.getInstance().studIndex = this.kind;
            Whe.getInstance().studData = byteStream.toByteArray();
            break;
         case 2:
            Whe.getInstance().drawIndex = this.kind;
            Whe.getInstance().drawData = byteStream.toByteArray();
         }

         stream.close();
         byteStream.close();
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Key matching: on the entry frame any earlier key is dropped. After that, a press of key moves
    * to onMatch, and any other key moves to onOther unless onOther is -1. In state 5, for example,
    * key 3 leads to state 6 and any other key to state 7.
    */
   private void applyTransition(int key, byte onMatch, byte onOther) {
      if(this.entering) {
         this.selected = -1;
      }

      if(this.selected == key) {
         this.nextState = onMatch;
      } else if(this.selected != -1 && onOther != -1) {
         this.nextState = onOther;
      }

   }

   /**
    * Counts every seat without money, players included, and adds the matching betRise step to the
    * ante.
    */
   public final int getSmallBet() {
      int bet = this.ante;
      int missing = 0;

      for(int index = 0; index < this.items.length; ++index) {
         if(!this.items[index].hasMoney()) {
            ++missing;
         }
      }

      bet += betRise[missing];
      return bet;
   }

   /**
    * Example: an ante of 3 with one broke seat gives 3 + 1 = 4, so 4/8.
    */
   public final int getBigBet() {
      return this.getSmallBet() * 2;
   }

   public final int getStartMoney() {
      return this.ante * 20;
   }

   /**
    * True when two or more active seats are flagged as winners, which means the round was tied.
    */
   public final boolean hasMultipleActive() {
      int winnerCount = 0;

      for(int index = 0; index < this.activeItems.length; ++index) {
         if(this.activeItems[index].won) {
            ++winnerCount;
         }
      }

      return winnerCount >= 2;
   }

   // Steps through the player slots first, then the item slots in seating order.
   private int nextIndex(int index) {
      // Converts to an index among the computer seats; negative values are players, or -1 -
      // knownCount for an unset cursor. Worked example with one player and six computer seats: 0 →
      // 3 → 2 → 1 → 4 → 5 → 6 → 0, which visits computer labels 1 to 6 in order.
      index -= this.knownCount;
      if(index < 0) {
         // From the last player the walk jumps to computer index 2 when that seat exists.
         // Otherwise it goes to the last seat, or back to 0 when every seat is a player. Earlier
         // players step to the next player.
         return index == -1?2 + this.knownCount <= this.items.length - this.knownCount?2 + this.knownCount:(this.knownCount == this.items.length?0:this.items.length - 1):index + 1 + this.knownCount;
      } else if(index < 3) {
         index = index - 1;
         if(index < 0) {
            index = 3;
            if(3 + this.knownCount >= this.items.length) {
               index = -this.knownCount;
            }
         }

         return index + this.knownCount;
      } else {
         index = index + 1;
         if(index < 6 && index < this.items.length - this.knownCount) {
            return index + this.knownCount;
         } else {
            index = -this.knownCount;
            return index + this.knownCount;
         }
      }
   }

   /**
    * Collects the seats with money in nextIndex order, starting one seat after cursor and skipping
    * broke seats. With no seat holding money the result is an empty array.
    */
   private void rebuildActive() {
      int activeCount = 0;

      int index;
      for(index = 0; index < this.items.length; ++index) {
         if(this.items[index].hasMoney()) {
            ++activeCount;
         }
      }

      this.activeItems = new Unit[activeCount];
      index = this.nextIndex(this.cursor);

      for(int position = 0; position < activeCount; ++position) {
         while(!this.items[index].hasMoney()) {
            index = this.nextIndex(index);
         }

         this.activeItems[position] = this.items[index];
         index = this.nextIndex(index);
      }

   }

   /**
    * In the stats states, keys 0 and 1 page focus backward and forward, wrapping at both ends and
    * skipping non-Level seats; those keys are then consumed. Every other key is stored in selected
    * and forwarded to the popup and each seat.
    */
   public final void navigate(int key) {
      if(this.state == 9 || this.state == 10) {
         byte step = 0;
         if(key == 0) {
            step = -1;
         } else if(key == 1) {
            step = 1;
         }

         if(step != 0) {
            do {
               this.focus += step;
               if(this.focus < 0) {
                  this.focus = this.items.length - 1;
               } else if(this.focus >= this.items.length) {
                  this.focus = 0;
               }
            } while(!(this.items[this.focus] instanceof Level));

            return;
         }
      }

      this.selected = key;
      if(this.popup != null) {
         this.popup.handleKey(key);
      }

      for(int index = 0; index < this.items.length; ++index) {
         this.items[index].notifyPopup(key);
      }

   }

   /**
    * Font height plus one, or, when the header image is loaded, the larger of the image height and
    * the font height.
    */
   public static final int getTitleHeight() {
      BitmapFont font = Ui.getFont(2);
      int height = font.getHeight() + 1;
      if(Images.headerImage != null) {
         height = Math.max(Images.headerImage.getHeight(), font.getHeight());
      }

      return height;
   }

   /**
    * Draws the bottom bar with two labels and "$small/big". Each limit that does not equal betSize
    * is drawn in font 4, so only the active limit appears in the value font.
    */
   private void drawHeader(Graphics graphics) {
      BitmapFont valueFont = Ui.getFont(2);
      BitmapFont labelFont = Ui.getFont(1);
      String label = ResourceLoader.getString(114) + " ";
      String costLabel = ResourceLoader.getString(115);
      int titleHeight = getTitleHeight();
      // The bar is anchored to the bottom of Whe.getShakenHeight(); the label and value rows align
      // to the same bottom edge.
      int top = Whe.getShakenHeight() - titleHeight;
      int valueY = Whe.getShakenHeight() - valueFont.getHeight();
      int labelY = Whe.getShakenHeight() - labelFont.getHeight();
      int x = 0;
      int labelX = 0;
      graphics.setColor(468736);
      graphics.drawLine(0, top - 1, GameMIDlet.screenWidth, top - 1);
      graphics.setColor(73728);
      graphics.fillRect(0, top, GameMIDlet.screenWidth, titleHeight);
      int labelWidth = labelFont.stringWidth(label);
      labelFont.drawString(graphics, label, labelX, labelY, 20);
      labelFont.drawString(graphics, costLabel, labelX + GameMIDlet.screenWidth / 2, labelY, 20);
      BitmapFont numberFont = valueFont;
      if(this.betSize != this.getSmallBet()) {
         numberFont = Ui.getFont(4);
      }

      valueFont.drawString(graphics, "$", labelWidth, valueY, 20);
      x = labelWidth + valueFont.stringWidth("$");
      numberFont.drawString(graphics, "" + this.getSmallBet(), x, valueY, 20);
      x += numberFont.stringWidth("" + this.getSmallBet());
      valueFont.drawString(graphics, "/", x, valueY, 20);
      x += valueFont.stringWidth("/");
      numberFont = valueFont;
      if(this.betSize != this.getBigBet()) {
         numberFont = Ui.getFont(4);
      }

      numberFont.drawString(graphics, "" + this.getBigBet(), x, valueY, 20);
   }

   /**
    * State 13 blanks the screen. States 9 and 10 show the focused player's stats table, state 6
    * the round result table, and all other states draw the table with popups, plus the outcome
    * panel in state 5.
    */
   public final void draw(Graphics graphics) {
      if(this.state == 13) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      } else {
         BitmapFont font = Ui.getFont(1);
         BitmapFont textFont = Ui.getFont(1);
         Image background = null;
         switch(this.slot) {
         case 0:
            background = Images.backgroundA;
            break;
         case 1:
            background = Images.backgroundB;
            break;
         case 2:
            background = Images.backgroundC;
         }

         // The strip under the background image is filled down to the shaken height, so smaller
         // art leaves no stale pixels.
         if(background != null) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, Whe.getShakenHeight());
            graphics.drawImage(background, (GameMIDlet.screenWidth - background.getWidth()) / 2, 0, 20);
            graphics.setColor(65793);
            graphics.fillRect(0, background.getHeight(), GameMIDlet.screenWidth, Whe.getShakenHeight() - background.getHeight());
         }

         this.drawHeader(graphics);
         if(this.state == 10 || this.state == 9) {
            Level player = (Level)this.items[this.focus];
            graphics.setColor(337152);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, Whe.getShakenHeight());
            // One percent of the width plus two pixels of margin on each side.
            int left = GameMIDlet.screenWidth / 100 + 2;
            int top = Whe.getShakenHeight() * 11 / 100;
            int tableWidth = GameMIDlet.screenWidth - left * 2;
            int rowHeight = Ui.getFont(2).getHeight() + 8;
            int rows;
            // A player who still has money gets a fourth row showing their money.
            if(player.hasMoney()) {
               rows = 4;
            } else {
               rows = 3;
            }

            int tableHeight = rows * rowHeight;
            int valueX = GameMIDlet.screenWidth * 59 / 100;
            // The value column moves right when the widest of the three labels plus 8 pixels would
            // not fit before it.
            int firstWidth = Math.max(0, font.stringWidth(ResourceLoader.getString(116)));
            int secondWidth = Math.max(firstWidth, font.stringWidth(ResourceLoader.getString(117)));
            int widestLabel = Math.max(secondWidth, font.stringWidth(ResourceLoader.getString(118)));
            if(valueX < widestLabel + 8) {
               valueX = 8 + widestLabel;
            }

            graphics.setColor(39219);
            graphics.drawLine(left, top, left + tableWidth, top);
            graphics.drawLine(left + tableWidth, top, left + tableWidth, top + tableHeight);
            graphics.drawLine(left, top + tableHeight, left, top);
            graphics.drawLine(valueX, top, valueX, top + tableHeight);

            for(int line = 0; line < rows; ++line) {
               graphics.drawLine(left, top + rowHeight * (line + 1), left + tableWidth, top + rowHeight * (line + 1));
            }

            font.drawString(graphics, ResourceLoader.getString(122) + ": " + player.name, GameMIDlet.screenWidth / 2, top - Ui.getFont(1).getHeight() - 4, 1);
            font.drawString(graphics, ResourceLoader.getString(116), left + 4, top + 4, 20);
            font.drawString(graphics, ResourceLoader.getString(117), left + 4, top + 4 + rowHeight, 20);
            font.drawString(graphics, ResourceLoader.getString(118), left + 4, top + 4 + rowHeight * 2, 20);
            if(player.hasMoney()) {
               font.drawString(graphics, ResourceLoader.getString(119), left + 4, top + 4 + rowHeight * 3, 20);
            }

            font.drawString(graphics, Integer.toString(player.attempts), valueX + 4, top + 4, 20);
            font.drawString(graphics, Integer.toString(player.bestScore), valueX + 4, top + 4 + rowHeight, 20);
            font.drawString(graphics, Whe.encodeText(player.bestWord.toUpperCase()), valueX + 4, top + 4 + rowHeight * 2, 20);
            if(player.hasMoney()) {
               font.drawString(graphics, Integer.toString(player.money), valueX + 4, top + 4 + rowHeight * 3, 20);
            }

            // Only mode 2 has more than one player to page through, so only it shows the arrows.
            if(this.kind == 2) {
               // Left and right arrows for paging between players.
               int arrowLeft = GameMIDlet.screenWidth * 5 / 100;
               int arrowRight = GameMIDlet.screenWidth - arrowLeft;
               int arrowTop = Whe.getShakenHeight() * 5 / 100;
               graphics.setColor(255, 255, 0);
               graphics.drawLine(arrowLeft, arrowTop, arrowLeft - 3, arrowTop + 3);
               graphics.drawLine(arrowLeft, arrowTop + 6, arrowLeft - 3, arrowTop + 3);
               graphics.drawLine(arrowLeft, arrowTop, arrowLeft, arrowTop + 6);
               graphics.drawLine(arrowLeft - 1, arrowTop + 2, arrowLeft - 1, arrowTop + 4);
               graphics.drawLine(arrowLeft - 2, arrowTop + 3, arrowLeft - 1, arrowTop + 3);
               graphics.drawLine(arrowRight, arrowTop, arrowRight + 3, arrowTop + 3);
               graphics.drawLine(arrowRight, arrowTop + 6, arrowRight + 3, arrowTop + 3);
               graphics.drawLine(arrowRight, arrowTop, arrowRight, arrowTop + 6);
               graphics.drawLine(arrowRight + 1, arrowTop + 2, arrowRight + 1, arrowTop + 4);
               graphics.drawLine(arrowRight + 2, arrowTop + 3, arrowRight + 1, arrowTop + 3);
            }
         } else if(this.state == 6) {
            // Result table: one row per active seat that did not fold; winners get a thick
            // outline.
            graphics.setColor(337152);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, Whe.getShakenHeight());
            int left = GameMIDlet.screenWidth / 100 + 2;
            int top = 0;
            int tableWidth = GameMIDlet.screenWidth - left * 2;
            int rowHeight = Ui.getFont(1).getHeight() + 8;
            int rows = 0;

            for(int index = 0; index < this.activeItems.length; ++index) {
               if(!this.activeItems[index].folded) {
                  ++rows;
               }
            }

            int tableHeight = rows * rowHeight;
            int tagX = GameMIDlet.screenWidth * 42 / 100;
            int scoreX = GameMIDlet.screenWidth * 85 / 100;
            // The name column is sized from a seat label formatted with "10", used as a sample
            // width.
            int labelWidth = font.stringWidth(ResourceLoader.getFormattedString(113, new String[]{"10"}));
            if(tagX < labelWidth + 4) {
               tagX = 4 + labelWidth;
            }

            graphics.setColor(39219);
            graphics.drawLine(left, 4, left + tableWidth, 4);
            graphics.drawLine(left + tableWidth, 4, left + tableWidth, 4 + tableHeight);
            graphics.drawLine(left, 4 + tableHeight, left, 4);
            graphics.drawLine(tagX, 4, tagX, 4 + tableHeight);
            graphics.drawLine(scoreX, 4, scoreX, 4 + tableHeight);

            for(int line = 0; line < rows; ++line) {
               graphics.drawLine(left, 4 + rowHeight * (line + 1), left + tableWidth, 4 + rowHeight * (line + 1));
            }

            int row = 0;

            for(int index = 0; index < this.activeItems.length; ++index) {
               if(!this.activeItems[index].folded) {
                  int y = 8 + row * rowHeight;
                  font.drawString(graphics, this.activeItems[index].name, left + 4, y, 20);
                  font.drawString(graphics, Whe.encodeText(this.activeItems[index].word).toUpperCase(), 4 + tagX, y, 20);
                  font.drawString(graphics, Integer.toString(this.activeItems[index].score), 4 + scoreX, y, 20);
                  if(this.activeItems[index].won) {
                     graphics.setStrokeStyle(0);
                     graphics.setColor(52275);
                     graphics.fillRect(left - 1, 4 + row * rowHeight - 1, tableWidth + 3, 3);
                     graphics.fillRect(left - 1, 4 + row * rowHeight - 1, 3, rowHeight + 3);
                     graphics.fillRect(left + tableWidth - 1, 4 + row * rowHeight - 1, 3, rowHeight + 3);
                     graphics.fillRect(left - 1, 4 + (row + 1) * rowHeight - 1, tableWidth + 3, 3);
                  }

                  ++row;
               }
            }
         } else {
            for(int index = 0; index < this.items.length; ++index) {
               this.items[index].draw(graphics);
            }

            // Slot 0 is the only variant with shared letters (five of them), so it alone draws the
            // shared letter box. The box is hidden on the outcome screen.
            if(this.slot == 0 && this.state != 5) {
               int keyWidth = Ui.getKeyWidth(1);
               int minWidth = keyWidth * 6 + keyWidth / 2;
               int boxWidth = GameMIDlet.screenWidth * 2 / 3;
               if(boxWidth < minWidth) {
                  boxWidth = minWidth;
               }

               int boxHeight = Ui.getKeyHeight() + 4;
               int boxX = GameMIDlet.screenWidth - boxWidth >> 1;
               int boxY = GameMIDlet.screenHeight >> 1;
               // The box sits below the deepest computer seat and above the text editor. The upper
               // limit is applied last, so it wins when the two conflict.
               int minY = this.getMaxItemDepth() + Ui.getKeyHeight();
               int maxY = TextEntryEditor.getTop() - Ui.getKeyHeight() / 5 - boxHeight;
               if(boxY < minY) {
                  boxY = minY;
               }

               if(boxY > maxY) {
                  boxY = maxY;
               }

               // Spreads progress keys evenly: with a box width of 160, key width 20 and progress
               // 3, gap = (160 - 60) / 4 = 25, placing the keys at 26, 71 and 116. With progress 0
               // no key is drawn.
               int gap = (boxWidth - keyWidth * this.progress) / (this.progress + 1);
               graphics.setColor(12043874);
               graphics.drawRect(boxX, boxY, boxWidth, boxHeight);

               for(int key = 0; key < this.progress; ++key) {
                  int keyX = gap + 1 + key * (keyWidth + gap);
                  Ui.drawKeyState(graphics, 1, 0, false, this.findBlankLetter(key), boxX + keyX, boxY + 2, 0);
               }

               textFont.drawString(graphics, ResourceLoader.getString(92), GameMIDlet.screenWidth >> 1, boxY - textFont.getHeight(), 1);
            }

            if(this.popup != null) {
               this.popup.draw(graphics);
            }

            for(int index = 0; index < this.items.length; ++index) {
               this.items[index].drawPopup(graphics);
            }

            if(this.state == 5) {
               int textWidth = GameMIDlet.screenWidth * 3 / 4;
               String[] messageLines;
               String title;
               // On a tie, up to two winners are listed by name; more than two are reported as a
               // count.
               if(this.hasMultipleActive()) {
                  title = ResourceLoader.getString(123);
                  int winnerCount = 0;

                  for(int index = 0; index < this.activeItems.length; ++index) {
                     if(this.activeItems[index].won) {
                        ++winnerCount;
                     }
                  }

                  if(winnerCount <= 2) {
                     messageLines = new String[winnerCount + 1];
                     messageLines[0] = ResourceLoader.getString(124);
                     int line = 1;

                     for(int index = 0; index < this.activeItems.length; ++index) {
                        if(this.activeItems[index].won) {
                           messageLines[line++] = this.activeItems[index].name;
                        }
                     }
                  } else {
                     messageLines = Ui.wrapText(ResourceLoader.getFormattedString(125, new String[]{"" + winnerCount}), textWidth, textFont);
                  }
               } else {
                  // With a single winner the last flagged seat is taken. A positive score shows
                  // the word and score; otherwise a fallback text is wrapped.
                  Unit winner = null;

                  for(int index = 0; index < this.activeItems.length; ++index) {
                     if(this.activeItems[index].won) {
                        winner = this.activeItems[index];
                     }
                  }

                  title = ResourceLoader.getFormattedString(126, new String[]{winner.name});
                  if(winner.score > 0) {
                     messageLines = new String[3];
                     messageLines[0] = ResourceLoader.getString(127);
                     messageLines[1] = Whe.encodeText(winner.word);
                     messageLines[2] = ResourceLoader.getFormattedString(128, new String[]{"" + winner.score});
                  } else {
                     messageLines = Ui.wrapText(ResourceLoader.getString(129), DialogPanel.getBoxContentWidth(), textFont);
                  }
               }

               // The box text does not change between frames, so it is wrapped only once.
               if(this.lines == null) {
                  BitmapFont wrapFont = Ui.getFont(2);
                  this.lines = Ui.wrapText(ResourceLoader.getString(130), GameMIDlet.screenWidth * 3 / 4, wrapFont);
               }

               // The box is placed up from the available height by the measured value plus one
               // spacing, and the title panel is drawn half a spacing above it.
               panelWidth = TextEntryEditor.measureWidth(this.lines);
               panelY = Whe.getAvailableHeight() - panelWidth - Ui.getSpacing();
               panelX = (GameMIDlet.screenWidth - textWidth) / 2;
               TextEntryEditor.drawBox(graphics, this.lines, panelX, panelY, textWidth);
               int panelTop = DialogPanel.drawPanel(graphics, title, 1, panelY - Ui.getSpacing() / 2, false);
               int centerX = GameMIDlet.screenWidth / 2;
               int y = panelTop + DialogPanel.getContentY();

               for(int index = 0; index < messageLines.length; ++index) {
                  textFont.drawString(graphics, messageLines[index], centerX, y, 17);
                  y += textFont.getHeight();
               }
            }

         }
      }
   }

   /**
    * Largest y among computer seats only, or 0 when none is below 0; player seats are ignored.
    */
   public final int getMaxItemDepth() {
      int depth = 0;

      for(int index = 0; index < this.items.length; ++index) {
         Unit item = this.items[index];
         if(item.getY() > depth && item instanceof CountdownItem) {
            depth = item.getY();
         }
      }

      return depth;
   }

   /**
    * Order matters. entering is cleared first, so it stays true for exactly one update after a
    * change. save runs while state still holds the old value and nextState the new one, so loading
    * resumes by applying the same change.
    */
   public final void update(int elapsed) {
      this.entering = false;
      if(this.nextState != -1) {
         this.save();
         this.state = this.nextState;
         this.nextState = -1;
         this.entering = true;
      }

      // Speed setting: stored value 1 doubles the elapsed time and 2 quadruples it.
      if(SaveStore.getSlot(17) == 1) {
         elapsed *= 2;
      } else if(SaveStore.getSlot(17) == 2) {
         elapsed *= 4;
      }

      if(this.popup != null) {
         this.popup.tick(elapsed);
      }

      for(int index = 0; index < this.items.length; ++index) {
         this.items[index].updatePopup(elapsed);
      }

      switch(this.state) {
      // State 0 only forwards to state 1, so a fresh table starts its first round on the next
      // update.
      case 0:
         this.nextState = 1;
         break;
      case 1:
         this.enterSelect();
         break;
      case 2:
         this.enterPrompt();
         break;
      case 3:
         this.enterSteps();
         break;
      case 4:
         this.enterBattle();
         break;
      case 5:
         this.enterWait();
         break;
      case 6:
         this.applyTransition(6, (byte)5, (byte)-1);
         break;
      case 7:
         this.enterFinish();
         break;
      case 8:
         this.evaluateState();
         break;
      case 9:
         this.enterReveal();
         break;
      case 10:
         this.enterResult();
         break;
      // States 11 and 12 wait without acting.
      case 11:
      case 12:
         break;
      // After state 13 the remaining update work is skipped.
      case 13:
         this.exitLevel();
         return;
      }

   }

   /**
    * Round setup on entry. The cursor moves to the next seat with money (seat 0 the first time),
    * activeItems is rebuilt, the step script is rewound and the grid dealt. Slot 0 deals 5 shared
    * letters and 2 per seat, slot 1 deals 7 per seat and slot 2 deals 5 per seat.
    */
   private void enterSelect() {
      if(this.entering) {
         Whe.getInstance().setMenu(1);

         do {
            if(this.cursor == -1) {
               this.cursor = 0;
            } else {
               this.cursor = this.nextIndex(this.cursor);
            }
         } while(!this.items[this.cursor].hasMoney());

         this.rebuildActive();
         this.stepIndex = 0;
         this.stepStarted = true;
         switch(this.slot) {
         case 0:
            this.buildGrid(5, 2, 2, 0, 0);
            break;
         case 1:
            this.buildGrid(0, 7, 2, 4, 1);
            break;
         case 2:
            this.buildGrid(0, 5, 5, 0, 0);
         }

         this.progress = 0;

         for(int index = 0; index < this.activeItems.length; ++index) {
            this.activeItems[index].update();
         }
      }

      // Runs every frame, so the table moves to state 2 right after setup.
      this.nextState = 2;
   }

   /**
    * On entry each active seat pays the small bet and the ante dialog opens. The state waits until
    * the dialog closes, then moves to state 3.
    */
   private void enterPrompt() {
      if(this.entering) {
         for(int index = 0; index < this.activeItems.length; ++index) {
            this.activeItems[index].payAnte(this.getSmallBet());
         }

         this.popup = new DialogPanel(this.slot, ResourceLoader.getString(131), ResourceLoader.getString(132), "$" + this.getSmallBet(), 0, this.getPot());
      }

      if(this.popup == null || !this.popup.isActive()) {
         this.popup = null;
         this.nextState = 3;
      }

   }

   /**
    * Each step gets one update call on the frame it starts, with a save just before. On later
    * frames only isDone is polled, and the next step starts once it returns true. An empty script
    * moves to state 4 at once.
    */
   private void enterSteps() {
      if(this.stepIndex < this.steps.length) {
         if(this.stepStarted) {
            this.save();
            this.steps[this.stepIndex].update();
            this.stepStarted = false;
         } else if(this.steps[this.stepIndex].isDone()) {
            ++this.stepIndex;
            this.stepStarted = true;
         }
      }

      if(this.stepIndex == this.steps.length) {
         this.nextState = 4;
      }

   }

   /**
    * Settles the bets in layers, like side pots. Each pass takes the smallest positive bet as the
    * stake, so that layer's pot is stake times the number of seats still betting. The pot goes to
    * the non-folded seats with the best score. Passes repeat until the bets summed by getPot reach
    * zero.
    */
   private void enterBattle() {
      this.total = this.getPot();
      int playerWon = 0;

      do {
         int holders = 0;
         int stake = Integer.MAX_VALUE;

         for(int index = 0; index < this.activeItems.length; ++index) {
            if(this.activeItems[index].bet > 0) {
               ++holders;
               stake = Math.min(stake, this.activeItems[index].bet);
            }
         }

         int pot = stake * holders;
         int bestScore = 0;

         for(int index = 0; index < this.activeItems.length; ++index) {
            if(!this.activeItems[index].folded && this.activeItems[index].bet > 0) {
               bestScore = Math.max(this.activeItems[index].score, bestScore);
            }
         }

         int winners = 0;

         int index;
         // playerWon becomes 1 when a Level seat is among the best scorers of any layer; it picks
         // the sound at the end.
         for(index = 0; index < this.activeItems.length; ++index) {
            if(!this.activeItems[index].folded && this.activeItems[index].bet > 0 && this.activeItems[index].score == bestScore) {
               ++winners;
               if(this.activeItems[index] instanceof Level) {
                  playerWon = 1;
               }
            }
         }

         // Split the pot among the best scorers; everyone else loses the stake.
         for(index = this.activeItems.length - 1; index >= 0; --index) {
            if(this.activeItems[index].bet > 0) {
               int share;
               if(this.activeItems[index].folded || this.activeItems[index].score != bestScore) {
                  this.activeItems[index].lose(stake);
               } else {
                  // Seats are paid from the end of activeItems while the remaining pot is divided
                  // among the remaining winners, so the earliest winner gets the remainder. With a
                  // pot of 10 and three winners the shares are 3, 3 and then 4.
                  share = pot / winners;
                  this.activeItems[index].win(stake, share);
                  pot -= share;
                  --winners;
               }
            }
         }
      } while(this.getPot() > 0);

      // Players are told the round is over only after every layer is paid.
      for(int index = 0; index < this.activeItems.length; ++index) {
         if(this.activeItems[index] instanceof Level) {
            ((Level)this.activeItems[index]).finish();
         }
      }

      Whe.playSoundEffect(playerWon != 0?-2147483626:-2147483631);
      this.nextState = 5;
   }

   /**
    * Outcome screen. On entry the shared letter count is cleared so the box shows no keys. Key 3
    * opens the result table (state 6); any other key ends the round (state 7).
    */
   private void enterWait() {
      if(this.entering) {
         Whe.getInstance().setMenu(4);
         this.progress = 0;
      }

      this.applyTransition(3, (byte)6, (byte)7);
   }

   private void enterFinish() {
      if(this.entering) {
         Whe.getInstance().setMenu(4);

         for(int index = 0; index < this.activeItems.length; ++index) {
            this.activeItems[index].reset();
         }
      }

      // Seats are reset once on entry, then the table moves to evaluation.
      this.nextState = 8;
   }

   /**
    * Decides what follows a round from the seats that still have money. In mode 0 every broke
    * computer seat is replaced by a fresh one and play never ends.
    */
   private void evaluateState() {
      if(this.kind == 0) {
         for(int index = 1; index < this.items.length; ++index) {
            if(!this.items[index].hasMoney()) {
               this.items[index] = new CountdownItem(this, ResourceLoader.getFormattedString(113, new String[]{"" + index}), this.getStartMoney(), index - 1, this.skill);
            }
         }
      }

      int players = 0;
      int others = 0;

      for(int index = 0; index < this.items.length; ++index) {
         if(this.items[index].hasMoney()) {
            if(this.items[index] instanceof Level) {
               ++players;
            } else if(this.items[index] instanceof CountdownItem) {
               ++others;
            }
         }
      }

      if(this.kind == 0) {
         // If the lone player in mode 0 is broke, their money is refilled but nextState is not
         // set. The next update runs this check again, finds a funded player and starts the next
         // round.
         if(players == 0) {
            this.items[0].money = this.getStartMoney();
         } else {
            this.nextState = 1;
         }
      } else if(this.kind == 1) {
         // Mode 1: with no computer seat left the player has won (state 9), with no money left the
         // player has lost (state 10), and otherwise the next round starts.
         if(others == 0) {
            this.nextState = 9;
         } else if(players == 0) {
            this.nextState = 10;
         } else {
            this.nextState = 1;
         }
      } else if(this.kind == 2) {
         // Mode 2: with no player funded the table ends in state 10, and with one player left it
         // ends in state 9.
         if(players == 0) {
            this.nextState = 10;
         } else if(players == 1) {
            this.nextState = 9;
         } else {
            this.nextState = 1;
         }
      }

      // Runs between rounds, after broke seats may have been replaced.
      System.gc();
   }

   /**
    * Ending screens start on seat 0, which is always a player, and play their sound once. Key 6
    * leaves the table through state 13.
    */
   private void enterReveal() {
      if(this.entering) {
         this.focus = 0;
         Whe.playSoundEffect(-2147483627);
      }

      this.applyTransition(6, (byte)13, (byte)-1);

   }

   private void enterResult() {
      if(this.entering) {
         this.focus = 0;
         Whe.playSoundEffect(-2147483628);
      }

      this.applyTransition(6, (byte)13, (byte)-1);

   }

   /**
    * finishTable runs only once, on entry. Clearing slot and kind makes later saves match no slot,
    * so the finished table is not written back.
    */
   private void exitLevel() {
      if(this.entering) {
         Whe.getInstance().finishTable();
         this.slot = -1;
         this.kind = -1;
      }

   }

   /**
    * Bit for an owner index: 3 gives 8. Masks are compared with ==, so a single-bit owner mask
    * never equals the shared value 255.
    */
   public static final char toBit(int bit) {
      return (char)(1 << bit);
   }

   /**
    * Position in activeItems, or -1. For -1, toBit shifts by 31, which truncates to char 0, and no
    * dealt mask is 0, so lookups for an absent seat find nothing.
    */
   public final int indexOf(Unit unit) {
      for(int index = 0; index < this.activeItems.length; ++index) {
         if(this.activeItems[index] == unit) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Returns the position-th letter among the entries owned by unit, or 0 when it owns fewer.
    * position is counted down only on owned entries, because the && skips the decrement for the
    * others.
    */
   public final char findLetter(Unit unit, int position) {
      int owner = this.indexOf(unit);

      for(int index = 0; index < this.letters.length; ++index) {
         if(this.masks[index] == toBit(owner) && position-- == 0) {
            return this.letters[index];
         }
      }

      return 0;
   }

   /**
    * Same walk as findLetter, returning the weight of the letter instead.
    */
   public final char findValue(Unit unit, int position) {
      int owner = this.indexOf(unit);

      for(int index = 0; index < this.letters.length; ++index) {
         if(this.masks[index] == toBit(owner) && position-- == 0) {
            return this.values[index];
         }
      }

      return 0;
   }

   /**
    * Same walk over the shared entries, marked 255; with no shared letters it returns 0.
    */
   public final char findBlankLetter(int position) {
      for(int index = 0; index < this.letters.length; ++index) {
         if(this.masks[index] == 255 && position-- == 0) {
            return this.letters[index];
         }
      }

      return 0;
   }

   /**
    * Records the bet step for this betting round and the highest bet already placed when it began.
    */
   public final void startRound(int betSize) {
      this.betSize = betSize;
      this.startBet = 0;

      for(int index = 0; index < this.activeItems.length; ++index) {
         this.startBet = Math.max(this.activeItems[index].bet, this.startBet);
      }

   }

   public final int getHighestBet() {
      int highest = 0;

      for(int index = 0; index < this.activeItems.length; ++index) {
         highest = Math.max(this.activeItems[index].bet, highest);
      }

      return highest;
   }

   /**
    * Example: with a highest bet of 4 and a betSize of 4, a raise goes to 8.
    */
   public final int getRaiseTo() {
      return this.getHighestBet() + this.betSize;
   }

   /**
    * Total of all active bets; enterBattle's loop runs until this is 0.
    */
   public final int getPot() {
      int sum = 0;

      for(int index = 0; index < this.activeItems.length; ++index) {
         sum += this.activeItems[index].bet;
      }

      return sum;
   }

   /**
    * True when exactly one active seat has not folded.
    */
   public final boolean isLastOne() {
      int remaining = 0;

      for(int index = 0; index < this.activeItems.length; ++index) {
         if(!this.activeItems[index].folded) {
            ++remaining;
         }
      }

      return remaining == 1;
   }

   /**
    * Counts seats that are not all-in, folded ones included, and is true when exactly one remains.
    */
   public final boolean isOneLeft() {
      int remaining = 0;

      for(int index = 0; index < this.activeItems.length; ++index) {
         if(!this.activeItems[index].isAllIn()) {
            ++remaining;
         }
      }

      return remaining == 1;
   }

   /**
    * True when every non-folded seat is all-in, or when the lowest bet among non-folded seats that
    * are not all-in equals the highest bet of any non-folded seat. With bets of 6 and an all-in
    * seat at 4 this holds; with an all-in seat at 8 it does not.
    */
   public final boolean isBalanced() {
      // 10000 is only a starting value for the minimum; it is replaced by the first seat that is
      // not all-in.
      int lowest = 10000;
      int highest = 0;
      boolean allFull = true;

      for(int index = 0; index < this.activeItems.length; ++index) {
         if(!this.activeItems[index].folded) {
            if(!this.activeItems[index].isAllIn()) {
               lowest = Math.min(lowest, this.activeItems[index].bet);
               allFull = false;
            }

            highest = Math.max(highest, this.activeItems[index].bet);
         }
      }

      return allFull || lowest == highest;
   }

   /**
    * Checks once and drops the solver if hasMore is already true; it never waits.
    */
   public final void pollSolver() {
      if(this.solver != null && this.solver.hasMore()) {
         this.solver = null;
      }

   }

   public final void waitSolver() {
      if(this.solver != null) {
         // Spins on hasMore with no pause until it returns true, blocking the caller for that
         // time.
         while(!this.solver.hasMore()) {
            ;
         }

         this.solver = null;
      }

   }

   /**
    * Deals blankCount shared letters followed by perUnit letters for each active seat. With slot 0
    * and four seats that is 5 + 2 × 4 = 13 letters. The grid then gets its masks and weights, and
    * a new solver is built over it.
    */
   protected final void buildGrid(int blankCount, int perUnit, int firstTier, int secondTier, int extra) {
      int size = blankCount + perUnit * this.activeItems.length;
      this.letters = new char[size];
      this.letterCounts = Whe.wordTable.getCodes();
      // The first letters come from this table string. A letter is taken from the pool only while
      // its count is above 0, and it is placed even when its count is already 0.
      String prefix = Whe.wordTable.lookup(2, 3);

      for(int index = 0; index < this.letters.length; ++index) {
         char letter;
         if(index < prefix.length()) {
            letter = prefix.charAt(index);
            int code = letter - 'A';
            if(this.letterCounts[code] > 0) {
               --this.letterCounts[code];
            }

            this.letters[index] = letter;
         } else {
            // Remaining letters are drawn by weight from the pool, and each draw lowers that
            // letter's weight.
            int pick = Whe.pickWeighted(this.letterCounts);
            --this.letterCounts[pick];
            letter = (char)('A' + pick);
            this.letters[index] = letter;
         }
      }

      if(blankCount > 0) {
         // Shuffle the shared letters.
         for(int round = 0; round < 30; ++round) {
            // Thirty random swaps limited to the first blankCount entries; a round that picks the
            // same index twice leaves the letters unchanged.
            int first = Whe.randomInt(blankCount);
            int second = Whe.randomInt(blankCount);
            if(first != second) {
               char swap = this.letters[first];
               this.letters[first] = this.letters[second];
               this.letters[second] = swap;
            }
         }
      }

      this.masks = new char[size];

      int index;
      // Shared letters are marked with 0xff, the rest carry their owner's bit.
      for(index = 0; index < blankCount; ++index) {
         this.masks[index] = 255;
      }

      for(index = 0; index < perUnit * this.activeItems.length; ++index) {
         // Owner comes from the position divided by perUnit: with 7 letters per seat, entries 0–6
         // get bit 1 and entries 7–13 get bit 2.
         this.masks[blankCount + index] = toBit(index / perUnit);
      }

      this.values = new char[size];

      for(index = 0; index < blankCount; ++index) {
         this.values[index] = 1;
      }

      for(index = 0; index < perUnit * this.activeItems.length; ++index) {
         int position;
         // Within each seat's block, positions below firstTier weigh 3, the next secondTier
         // positions weigh 2 and the rest weigh 3. For slot 1 (7, 2, 4) that gives 3,3,2,2,2,2,3.
         if((position = index % perUnit) < firstTier) {
            this.values[blankCount + index] = 3;
         } else if(position < firstTier + secondTier) {
            this.values[blankCount + index] = 2;
         } else {
            this.values[blankCount + index] = 3;
         }
      }

      this.solver = new WordSearch(this.activeItems, this.letters, this.masks);
   }

   /**
    * Adds to the count of shared letter keys the slot 0 box shows.
    */
   public final void addProgress(int amount) {
      this.progress += amount;
   }

   /**
    * Draws a new letter by weight and writes it into the position-th entry owned by unit. position
    * keeps counting down after the match, so only that one entry changes. masks, values and the
    * solver are left as they are.
    */
   public final char assignLetter(Unit unit, int position) {
      int pick = Whe.pickWeighted(this.letterCounts);
      --this.letterCounts[pick];
      char letter = (char)('A' + pick);
      int owner = this.indexOf(unit);

      for(int index = 0; index < this.letters.length; ++index) {
         if(this.masks[index] == toBit(owner) && position-- == 0) {
            this.letters[index] = letter;
         }
      }

      return letter;
   }
}
