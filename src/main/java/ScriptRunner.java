/*
 * Interprets a compiled script made of two tables: an int address table that holds entry
 * boundaries followed by signed opcodes, and a parallel string parameter table. execute runs a
 * numbered entry by dispatching each opcode to a built-in operation. These operations share a
 * front-loaded string stack of results, numbered string slots, drawing state around a back-buffer
 * image, and one text record from the "Files" record store. A null parameter means the operand is
 * taken from the stack, and each command's result is pushed unless its opcode is negative. The
 * depth count of running executes decides when a pending wait code runs the resume entry and when
 * timer ticks may run their entry, and drawing and text commands set fields and then dispatch
 * short event names through EventBus.
 */
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ScriptRunner implements Runnable {
  /**
   * The constructor overwrites the static editor, startDate and random, so all instances share the
   * latest values. An exception inside the try skips the remaining assignments, but loadRecords
   * and the media check still run afterwards.
   */
  public ScriptRunner(int[] addressList, String[] parameterList, String script, int slotCount, int extra, int start, String label) {
    try {
      addresses = addressList;
      parameters = parameterList;
      startScript = script;
      startAddress = start;
      this.label = label;
      // The array has one extra element, so slot numbers 1 to slotCount are all valid indexes, and
      // so is 0.
      slots = new String[slotCount + 1];
      stack = new Vector();
      depth = 0;
      timer = new Timer();

      startDate = new Date();
      random = new Random(startDate.getTime());
      editor = Editor.getInstance();

      // The editor gives width and height as strings, which must parse as ints, and the buffer is
      // one pixel larger in each direction.
      backBuffer = Image.createImage(Integer.parseInt(editor.getWidthString()) + 1, Integer.parseInt(editor.getHeightString()) + 1);
      graphics = backBuffer.getGraphics();
      imageCache = new Hashtable();

      recordNames = new Vector();
      store = RecordStore.openRecordStore("Files", true);
    }
    catch (Exception e) {
      System.out.println("  #-Programm_constructor_Exc " + e.toString());
    }

    // This runs even when opening the store failed; in that case loadRecords only logs the
    // exception.
    loadRecords();

    mediaSupported = checkMediaSupport();
  }

  public ScriptRunner(String s) {
  }

  /**
   * Returns "1" only when the media Manager class loads and a SoundPlayer is built; otherwise it
   * returns "0" and player stays null.
   */
  private String checkMediaSupport() {
    String s = "";

    try {
      Class.forName("javax.microedition.media" + '.' + "Manager");
      player = new SoundPlayer();
      s = "1";
    }
    catch (Exception e) {
      s = "0";
    }

    return s;
  }

  /**
   * Record ids are assumed to run from 1 to getNumRecords() without gaps. Each record's text up to
   * its first newline is its name, so a name's list position plus one equals its record id, and
   * selectRecord relies on this. A record with no newline makes substring throw, which stops
   * loading at that record.
   */
  private void loadRecords() {
    try {
      int i = store.getNumRecords();
      String s1 = "";
      int j = 0;

      { for (j = 0; j < i; j++) {
        s1 = new String(store.getRecord(j + 1));
        recordNames.addElement(s1.substring(0, s1.indexOf("\n")));
      }}
    }
    catch (Exception e) {
      System.out.println("  #-Programm_initFiles_Exc " + e.toString());
    }
  }

  public void run() {
    try {
      execute(startAddress);
    }
    catch (Exception e) {
      System.out.println("  #-Programm_run_Exc " + e.toString());
    }
  }

  /**
   * If no script is running, the resume entry starts right away. Otherwise the outermost execute
   * starts it as it unwinds to depth 0.
   */
  public void setWait(int i) {
    waitCode = i;
    if (depth == 0) resumeWait();
  }

  private void resumeWait() {
    if (waitCode != 0) execute(resumeAddress);
  }

  /**
   * Nested calls from commands 70, 480, 490 and 540 raise depth. executeBlock catches its own
   * exceptions, so depth always comes back down. When the resume entry itself finishes, waitCode
   * is cleared, so it is not run again. Example: setWait(3) during a run, the outer execute ends
   * at depth 0, resumeWait calls execute(resumeAddress), and that call clears waitCode on return.
   * The method returns "" so it can serve as a command result.
   */
  public String execute(int iEntry) {
    try {
      depth++;
      executeBlock(iEntry);
      depth--;

      if (iEntry == resumeAddress) waitCode = 0;
      if (depth == 0) resumeWait();
    }
    catch (Exception e) {
      System.out.println("  #-Programm_exe__Exc " + e.toString());
    }

    return "";
  }

  /**
   * Each call builds a fresh CommandBlock, so a nested entry has its own parameter cursor while
   * sharing the operand stack and slots with its caller.
   */
  public void executeBlock(int iEntry) {
    try {
      // Entries are 1-based. Entry n runs addresses[n-1] up to addresses[n]-1, both counted from
      // the entry table. Its first parameter index is parameters[n-1] parsed as an int, so that
      // slot must hold a number.
      runCommands(new CommandBlock(this, addresses[iEntry - 1], addresses[iEntry] - 1, addresses[iEntry - 1], Integer.parseInt(parameters[iEntry - 1]), 1, 1) , iEntry);
    }
    catch (Exception e) {
      System.out.println("  #-Programm_exec_Exc " + e.toString());
    }
  }

  /**
   * a1 has already been read by runCommands. Null means the operand is the stack's front element,
   * which is the newest result. An empty stack throws, which ends the current block.
   */
  private void popFirstArg(CommandBlock currentBlock) {
    if (a1 == null) {
        a1 = (String) stack.elementAt(0);
        stack.removeElementAt(0);
    }
  }

  /**
   * Missing operands are filled from the last one to the first, so the newest result becomes the
   * last argument. Example: results 3 then 5 were pushed and both parameters are null, giving a2 =
   * "5" and a1 = "3".
   */
  private void popTwoArgs(CommandBlock currentBlock) {
    a2 = parameters[currentBlock.paramIndex++];
    if (a2 == null) {
        a2 = (String) stack.elementAt(0);
        stack.removeElementAt(0);
    }
    if (a1 == null) {
        a1 = (String) stack.elementAt(0);
        stack.removeElementAt(0);
    }
  }

  /**
   * This follows the same order as popTwoArgs with a3 first: the newest stack result fills the
   * last missing operand.
   */
  private void popThreeArgs(CommandBlock currentBlock) {
    a2 = parameters[currentBlock.paramIndex++];
    a3 = parameters[currentBlock.paramIndex++];
    if (a3 == null) {
        a3 = (String) stack.elementAt(0);
        stack.removeElementAt(0);
    }
    if (a2 == null) {
        a2 = (String) stack.elementAt(0);
        stack.removeElementAt(0);
    }
    if (a1 == null) {
        a1 = (String) stack.elementAt(0);
        stack.removeElementAt(0);
    }
  }

  /**
   * Walks the block's range inclusively. The parameter cursor advances by one for each operand a
   * command takes. Nested commands overwrite a1 to a3, so each case parses them into arguments
   * before making its call. Any exception ends only the rest of this block.
   */
  public void runCommands(CommandBlock currentBlock, int iEntry) {
    int command = 0;

    try {
      int iEnd = currentBlock.endAddress;
      int iStart = currentBlock.startAddress;
      int sign = 0;
      String result = "";

      { for (int w = iStart; w <= iEnd; w++) {
        command = addresses[w];

        // A negative opcode runs the same command but discards its result instead of pushing it.
        if (command < 0) {
          sign = 1;
          command = -command;
        } else {
          sign = 0;
        }

        // The first operand is read for every command. Zero-operand cases step paramIndex back so
        // they use no parameter.
        a1 = parameters[currentBlock.paramIndex++];

        switch (command) {
          case 30: {
            popThreeArgs(currentBlock);
            result = loadImage(a1, Integer.parseInt(a2), Integer.parseInt(a3));
            break; }

          case 400: {
            popTwoArgs(currentBlock);
            result = createClip(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 430: {
            popTwoArgs(currentBlock);
            result = drawClip(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 520: {
            popTwoArgs(currentBlock);
            result = splitIntoSlots(Integer.parseInt(a1), a2);
            break; }

          case 710: {
            popThreeArgs(currentBlock);
            result = shiftSlots(Integer.parseInt(a1), Integer.parseInt(a2), Integer.parseInt(a3));
            break; }

          case 390: {
            popFirstArg(currentBlock);
            result = absValue(Integer.parseInt(a1));
            break; }

          case 410: {
            popTwoArgs(currentBlock);
            result = maxValue(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 420: {
            popTwoArgs(currentBlock);
            result = minValue(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 500: {
            popFirstArg(currentBlock);
            result = isNotPositive(a1);
            break; }

          case 540: {
            popTwoArgs(currentBlock);
            result = runWhile(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 690: {
            popFirstArg(currentBlock);
            result = nop(a1);
            break; }

          case 720: {
            currentBlock.paramIndex--;
            result = releaseResources();
            break; }

          case 40: {
            popFirstArg(currentBlock);
            result = checkWait(a1);
            break; }

          case 440: {
            popThreeArgs(currentBlock);
            result = wrapText(Integer.parseInt(a1), Integer.parseInt(a2), a3);
            break; }

          case 50: {
            popFirstArg(currentBlock);
            result = setOffsetX(Integer.parseInt(a1));
            break; }

          case 60: {
            popFirstArg(currentBlock);
            result = setOffsetY(Integer.parseInt(a1));
            break; }

          case 70: {
            popFirstArg(currentBlock);
            result = execute(Integer.parseInt(a1));
            break; }

          case 160: {
            popTwoArgs(currentBlock);
            result = drawLineTo(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 170: {
            popTwoArgs(currentBlock);
            result = drawRectTo(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 180: {
            popTwoArgs(currentBlock);
            result = fillRectTo(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 190: {
            popTwoArgs(currentBlock);
            result = drawRectBy(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 200: {
            popTwoArgs(currentBlock);
            result = fillRectBy(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 210: {
            popFirstArg(currentBlock);
            result = drawText(a1);
            break; }

          case 220: {
            popFirstArg(currentBlock);
            result = drawEllipse(Integer.parseInt(a1));
            break; }

          case 230: {
            popFirstArg(currentBlock);
            result = fillEllipse(Integer.parseInt(a1));
            break; }

          case 590: {
            popThreeArgs(currentBlock);
            result = scheduleTimer(Integer.parseInt(a1), Integer.parseInt(a2), Integer.parseInt(a3));
            break; }

          case 600: {
            currentBlock.paramIndex--;
            result = cancelTask();
            break; }

          case 10: {
            popFirstArg(currentBlock);
            result = readSlot(Integer.parseInt(a1));
            break; }

          case 20: {
            popTwoArgs(currentBlock);
            result = assignSlot(Integer.parseInt(a1), a2);
            break; }

          case 90: {
            popTwoArgs(currentBlock);
            result = addInts(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 110: {
            popTwoArgs(currentBlock);
            result = addToSlot(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 240: {
            popTwoArgs(currentBlock);
            result = multiplyInts(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 100: {
            popTwoArgs(currentBlock);
            result = subtractInts(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 120: {
            popTwoArgs(currentBlock);
            result = subtractFromSlot(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 250: {
            popTwoArgs(currentBlock);
            result = divideInts(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 530: {
            popTwoArgs(currentBlock);
            result = modInts(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 260: {
            popTwoArgs(currentBlock);
            result = compareStrings(a1, a2);
            break; }

          case 270: {
            popTwoArgs(currentBlock);
            result = minString(a1, a2);
            break; }

          case 280: {
            popTwoArgs(currentBlock);
            result = concatStrings(a1, a2);
            break; }

          case 310: {
            popTwoArgs(currentBlock);
            result = splitField(a1, Integer.parseInt(a2));
            break; }

          case 320: {
            popFirstArg(currentBlock);
            result = lengthOf(a1);
            break; }

          case 130: {
            popThreeArgs(currentBlock);
            result = subText(a1, Integer.parseInt(a2), Integer.parseInt(a3));
            break; }

          case 290: {
            popThreeArgs(currentBlock);
            result = replaceAt(a1, a2, Integer.parseInt(a3));
            break; }

          case 510: {
            popTwoArgs(currentBlock);
            result = randomRange(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 330: {
            currentBlock.paramIndex--;
            result = blank();
            break; }

          case 610: {
            currentBlock.paramIndex--;
            result = spaceChar();
            break; }

          case 620: {
            currentBlock.paramIndex--;
            result = hashChar();
            break; }

          case 630: {
            currentBlock.paramIndex--;
            result = tildeChar();
            break; }

          case 650: {
            popFirstArg(currentBlock);
            result = setLayer(Integer.parseInt(a1));
            break; }

          case 480: {
            popTwoArgs(currentBlock);
            result = jumpIfPositive(Integer.parseInt(a1), Integer.parseInt(a2));
            break; }

          case 490: {
            popThreeArgs(currentBlock);
            result = jumpIfElse(Integer.parseInt(a1), Integer.parseInt(a2), Integer.parseInt(a3));
            break; }

          case 140: {
            currentBlock.paramIndex--;
            result = getWaitCode();
            break; }

          case 460: {
            popFirstArg(currentBlock);
            result = scrollUp(Integer.parseInt(a1));
            break; }

          case 470: {
            popFirstArg(currentBlock);
            result = scrollDown(Integer.parseInt(a1));
            break; }

          case 660: {
            popFirstArg(currentBlock);
            result = setResumeAddress(Integer.parseInt(a1));
            break; }

          case 670: {
            popFirstArg(currentBlock);
            result = setSoundMode(Integer.parseInt(a1));
            break; }

          case 700: {
            popFirstArg(currentBlock);
            result = showDebug(a1);
            break; }

          case 80: {
            popFirstArg(currentBlock);
            result = setColor(a1);
            break; }

          case 360: {
            popFirstArg(currentBlock);
            result = setFontSize(a1);
            break; }

          case 370: {
            popFirstArg(currentBlock);
            result = setFontStyle(a1);
            break; }

          case 380: {
            popFirstArg(currentBlock);
            result = setAnchor(a1);
            break; }

          case 340: {
            currentBlock.paramIndex--;
            result = editor.getHeightString();
            break; }

          case 350: {
            currentBlock.paramIndex--;
            result = editor.getWidthString();
            break; }

          case 640: {
            popFirstArg(currentBlock);
            result = skip(a1);
            break; }

          case 560: {
            popFirstArg(currentBlock);
            result = getFieldValue(a1);
            break; }

          case 550: {
            popTwoArgs(currentBlock);
            result = setFieldValue(a1, a2);
            break; }

          case 580: {
            currentBlock.paramIndex--;
            result = saveRecord();
            break; }

          case 570: {
            popFirstArg(currentBlock);
            result = selectRecord(a1);
            break; }

          case 680: {
            popFirstArg(currentBlock);
            result = setAutoPlay(Integer.parseInt(a1));
            break; }

          case 150: {
            currentBlock.paramIndex--;
            result = startAutoPlay();
            break; }

          case 730: {
            popFirstArg(currentBlock);
            result = playSound(a1);
            break; }

          // These two opcodes do not step paramIndex back, so each one uses up one parameter and
          // pushes "".
          case 300: { result = ""; break; }

          case 450: { result = ""; break; }

          case 740: {
            currentBlock.paramIndex--;
            result = getMediaSupported();
            break; }

          case 750: {
            currentBlock.paramIndex--;
            result = generateId();
            break; }

          case 760: {
            popFirstArg(currentBlock);
            result = checksum(a1);
            break; }

          default: {
            System.out.println("command " + command + " doesn\'t exist");
            break; }
        }

        // Results go to index 0, so the stack front is always the newest value.
        if (sign == 0) stack.insertElementAt(result, 0);
      }}
    }
    catch (Exception e) {
      // The log records the entry, the opcode and the current operands. The caller's execute still
      // finishes normally.
      System.out.println("  #-Programm_exe_Exc " + e.toString() + "   addr = " + iEntry + "  com = " + command + "   a1 & a2 & a3 = " + a1 + " & " + a2 + " & " + a3);
    }
  }

  public String getMediaSupported() {
    return mediaSupported;
  }

  /**
   * This needs media support to be "1". Otherwise player is null, the call throws, and the block
   * ends.
   */
  private String playSound(String uri) {
    player.play(uri);

    return "";
  }

  /**
   * A line breaks after the character that pushes its width
   * past maxWidth-10, or after a newline, which stays in the line. The last partial line is kept
   * only if it has width. Backticks stand for spaces.
   */
  public String wrapText(int maxWidth, int height, String text) {
    String s = text.replace('`', ' ');
    // Character widths come from the current fontStyle and fontSize.
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle ,fontSize);
    int h = font.getHeight();

    scrollLine = 0;
    // Example: a height of 100 with a 15-pixel font gives 6 lines per page, because integer
    // division truncates.
    linesPerPage = height / h;

    // i starts at -1 because the loop test increments it first, so it visits 0 to length-1.
    int i = -1;
    wrappedLines = new Vector();
    String ret = "";
    int w = 0;
    char ch;

    while (i++ < s.length() - 1) {
      ch = s.charAt(i);
      w += font.charWidth(ch);
      ret = ret + String.valueOf(ch);

      // Example: with maxWidth 60 and 6-pixel characters, the line breaks once w exceeds 50, which
      // happens after the ninth character (54).
      if ((w > maxWidth - 10) || (ch == '\n')) {
        wrappedLines.addElement(ret);
        ret = "";
        w = 0;
      }
    }

    if (w > 0) wrappedLines.addElement(ret);

    refreshView();

    return "";
  }

  public String scrollUp(int n) {
    scrollLine = Math.max(0, scrollLine - n);
    refreshView();
    return "";
  }

  /**
   * Clamps to the last line index. This needs wrapText to have built wrappedLines first.
   */
  public String scrollDown(int n) {
    scrollLine = Math.min(wrappedLines.size() - 1, scrollLine + n);
    refreshView();
    return "";
  }

  public String refreshView() {
    EventBus.getInstance().dispatch(this, "lss");

    return "";
  }

  /**
   * Returns the depth-th dash-separated field, counting from 1. The appended dash terminates the
   * last field. Example: "a-bc-d" with depth 2 gives pos 1, pos2 4, and so "bc"; depth 3 moves pos
   * to 4 and gives "d". depth must be between 1 and the field count.
   */
  public String splitField(String text, int depth) {
    String s = "";
    text = text + "-";
    int pos = text.indexOf("-");

    if (depth == 1) {
      s = text.substring(0, pos);
    } else {
      depth--;

      while (depth != 1) {
        pos = text.indexOf("-", pos + 1);
        depth--;
      }

      int pos2 = text.indexOf("-", pos + 1);
      s = text.substring(pos + 1, pos2);
    }

    return s;
  }

  public String cancelTask() {
    if (timerTask != null) timerTask.cancel();

    return "";
  }

  /**
   * The record id is the name's list position plus one, matching how loadRecords filled the list.
   * An unknown name is appended and stored as a new record holding only its header line, and the
   * method returns "0". A known name loads its text and the method returns "1".
   */
  public String selectRecord(String name) {
    String result = "0";

    recordText = "";
    recordIndex = recordNames.indexOf(name) + 1;

    if (recordIndex == 0) {
      recordNames.addElement(name);
      recordIndex = recordNames.size();
      recordText = name + "\n";
      addRecord(recordText);
    } else {
      recordText = getRecord(recordIndex);
      result = "1";
    }

    return result;
  }

  /**
   * Before any selectRecord, recordIndex is 0, which is not a valid record id, so the store call
   * throws and is only logged.
   */
  public String saveRecord() {
    setRecord(recordIndex, recordText);

    return "";
  }

  /**
   * Fields are lines of the form "name.value" after the header line. The search includes the
   * newline and the dot, so the header and longer names do not match. Example: "doc\nscore.12\n"
   * with name "score" gives pos1 3, pos2 12, and then substring(10, 12), which is "12". A missing
   * field gives "".
   */
  public String getFieldValue(String name) {
    String s = "";
    name += ".";
    int pos1 = recordText.indexOf("\n" + name);

    if (pos1 != -1) {
      int pos2 = recordText.indexOf("\n", pos1 + 1);
      s = recordText.substring(pos1 + 1 + name.length(), pos2);
    }

    return s;
  }

  /**
   * A present field is replaced in place and keeps its line break; otherwise "name.value\n" is
   * appended. Changes stay in memory until saveRecord.
   */
  public String setFieldValue(String name, String value) {
    name += ".";
    int pos1 = recordText.indexOf("\n" + name);

    if (pos1 != -1) {
      int pos2 = recordText.indexOf("\n", pos1 + 1);
      recordText = recordText.substring(0, pos1 + 1) + name + value + recordText.substring(pos2);
    } else {
      recordText = recordText + name + value + "\n";
    }

    return "";
  }

  /**
   * Splits text at each '^' into consecutive slots starting at firstSlot. Example: "a^b^c" with
   * firstSlot 5 fills slots 5, 6 and 7. Text with no caret writes nothing, and a trailing caret
   * stores "" in the last slot.
   */
  public String splitIntoSlots(int firstSlot, String text) {
    int s1 = 0;
    int s2 = 0;
    s2 = text.indexOf("^", s1);
    int i = 0;

    while (s2 != -1) {
      setSlot(firstSlot + i++, text.substring(s1, s2));
      s1 = s2 + 1;
      s2 = text.indexOf("^", s1);

      if (s2 == -1) setSlot(firstSlot + i, text.substring(s1));
    }

    return "";
  }

  /**
   * Images are cached by source string, so each source is created once. A load failure is logged
   * and still returns "", so the command does not abort the block.
   */
  public String loadImage(String source, int x, int y) {
    try {
      drawX = x;
      drawY = y;
      currentImage = (Image) imageCache.get(source);

      if (currentImage == null) {
        currentImage = Image.createImage(source);
        imageCache.put(source, currentImage);
      }

      EventBus.getInstance().dispatch(this, "pnp");
    }
    catch (Exception e) {
      System.out.println("  #-Programm_pnp_Exc " + e.toString());
    }

    return "";
  }

  /**
   * Copies the back buffer from (offsetX, offsetY) up to (x, y) into a new image. Drawing at the
   * negative offset puts that corner at the clip's origin.
   */
  public String createClip(int x, int y) {
    // x must exceed offsetX and y must exceed offsetY, or createImage throws. Example: offset
    // (10,20) and (50,60) give a 40x40 clip of the buffer region starting at (10,20).
    clipImage = Image.createImage(x - offsetX, y - offsetY);
    Graphics clipGraphics = clipImage.getGraphics();

    clipGraphics.setClip(0, 0, x - offsetX, y - offsetY);
    clipGraphics.drawImage(backBuffer, 0 - offsetX, 0 - offsetY, Graphics.TOP | Graphics.LEFT);

    return "";
  }

  /**
   * This draws onto the back buffer and needs an earlier createClip.
   */
  public String drawClip(int x, int y) {
    graphics.drawImage(clipImage, x, y, Graphics.TOP | Graphics.LEFT);

    return "";
  }

  /**
   * Copies slots iStart to iEnd onto the range starting at iTarget. The copy runs from the top
   * down, so an overlapping upward shift keeps its source values. Example: (2,4,3) gives a target
   * end of 5 and copies 5←4, 4←3, 3←2.
   */
  public String shiftSlots(int iStart, int iEnd, int iTarget) {
    iTarget += iEnd - iStart;
    int i = 0;

    { for (i = 0; i <= iEnd - iStart; i++) slots[iTarget - i] = slots[iEnd - i]; }

    return "";
  }

  public String absValue(int x) {
    return String.valueOf(Math.abs(x));
  }

  public String maxValue(int x, int y) {
    return String.valueOf(Math.max(x, y));
  }

  public String minValue(int x, int y) {
    return String.valueOf(Math.min(x, y));
  }

  public String isNotPositive(String i) {
    String result = "";

    // An empty string counts as not positive. Any other text must parse as an int.
    if (i.equals("") || Integer.parseInt(i) <= 0) {
      result = "1";
    } else {
      result = "0";
    }

    return result;
  }

  /**
   * The slot is reread after every run, so the entry must change it to "0" to stop. A slot that
   * was never set is null, and the equals call then throws.
   */
  public String runWhile(int iEntry, int iSlot) {
    while (!readSlot(iSlot).equals("0")) execute(iEntry);

    return "";
  }

  public String nop(String x) {
    return "";
  }

  public String releaseResources() {
    EventBus.getInstance().screen.release();

    return "";
  }

  /**
   * A match consumes the wait code, so the resume entry no longer fires for it.
   */
  public String checkWait(String i) {
    String result = "0";

    if (waitCode == Integer.parseInt(i)) {
      result = "1";
      waitCode = 0;
    }

    return result;
  }

  public String jumpIfPositive(int iEntry, int i) {
    if (i > 0) execute(iEntry);

    return "";
  }

  /**
   * A value of zero or below runs the else entry.
   */
  public String jumpIfElse(int iEntry, int iElse, int i) {
    if (i > 0) {
        execute(iEntry);
    } else {
        execute(iElse);
    }

    return "";
  }

  public String getWaitCode() {
    return String.valueOf(waitCode);
  }

  public String showDebug(String x) {
    System.out.println("~shw: " + x);
    return "";
  }

  /**
   * pos is 1-based, and ins overwrites characters without ever lengthening s. Example: "abcdef",
   * "XY", 3 gives len 4 and "abXYef". When ins runs past the end, the result is cut to the
   * original length: "abc", "XYZ", 2 gives "aXY".
   */
  public String replaceAt(String s, String ins, int pos) {
    int len = pos + ins.length() - 1;
    String result = "";

    if (len < s.length()) {
        result = s.substring(0, pos - 1) + ins + s.substring(len);
    } else {
        result = (s.substring(0, pos - 1) + ins).substring(0, s.length());
    }

    return result;
  }

  /**
   * Returns the characters from position from to position to, 1-based and inclusive. Both bounds
   * are clamped to 1 through the length, and to is raised to from. Example: "hello", 2, 4 gives
   * "ell", and "hello", 4, 2 gives "l".
   */
  public String subText(String s, int from, int to) {
    int f = Math.max(1, from);
    int t = Math.max(1, to);
    t = Math.min(s.length(), t);
    f = Math.min(s.length(), f);
    t = Math.max(f, t);

    return s.substring(f - 1, t);
  }

  public String compareStrings(String s1, String s2) {
    String result = "0";
    // The comparison is by character codes, so "10" sorts before "9".
    int comparison = s1.compareTo(s2);

    if (comparison < 0) result = "-1";

    if (comparison > 0) result = "1";

    return result;
  }

  public String minString(String s1, String s2) {
    String result = s1;
    int comparison = s1.compareTo(s2);

    // On a tie, s1 is returned.
    if (comparison > 0) result = s2;

    return result;
  }

  public String concatStrings(String s1, String s2) {
    return s1 + s2;
  }

  public String lengthOf(String s) {
    return String.valueOf(s.length());
  }

  public String blank() {
    return "";
  }

  public String randomRange(int lo, int hi) {
    // The range is inclusive. Example: lo 1 and hi 6 give abs(n) % 6 + 1, which falls between 1
    // and 6.
    return String.valueOf(Math.abs(random.nextInt()) % (1 + hi - lo) + lo);
  }

  /**
   * Valid indexes run from 0 to the slotCount given to the constructor.
   */
  public void setSlot(int i, String x) {
    slots[i] = x;
  }

  public String getSlot(int i) {
    return slots[i];
  }

  public String assignSlot(int i, String x) {
    setSlot(i, x);

    return "";
  }

  public String readSlot(int i) {
    return getSlot(i);
  }

  /**
   * The slot must hold an integer string. Example: slot "7" plus 3 stores and returns "10".
   */
  public String addToSlot(int i, int x) {
    String result = "";
    result = String.valueOf(Integer.parseInt(getSlot(i)) + x);
    setSlot(i, result);

    return result;
  }

  public String addInts(int x, int y) {
    return String.valueOf(x + y);
  }

  public String subtractFromSlot(int i, int x) {
    String result = "";
    result = String.valueOf(Integer.parseInt(getSlot(i)) - x);
    setSlot(i, result);

    return result;
  }

  public String subtractInts(int x, int y) {
    return String.valueOf(x - y);
  }

  public String multiplyInts(int x, int y) {
    return String.valueOf(x * y);
  }

  public String divideInts(int x, int y) {
    // Division truncates toward zero, so -7 / 2 gives "-3". A zero divisor throws, which ends the
    // block.
    return String.valueOf(x / y);
  }

  public String modInts(int x, int y) {
    // The remainder takes the dividend's sign, so -7 % 3 gives "-1".
    return String.valueOf(x % y);
  }

  /**
   * period is the delay before the first run and interval is the repeat time, both in
   * milliseconds. A new call replaces any earlier task.
   */
  public String scheduleTimer(int iEntry, int period, int interval) {
    timerAddress = iEntry;

    if (timerTask != null) timerTask.cancel();

    timerTask = new TimerTask() {
      public void run() {
        // The task runs on the timer thread and skips any tick that falls while a script is
        // running.
        if (depth == 0) execute(timerAddress);
      }
    };

    timer.schedule(timerTask, period, interval);

    return "";
  }

  public String setLayer(int i) {
    layer = i;

    return "";
  }

  public String setResumeAddress(int iEntry) {
    resumeAddress = iEntry;

    return "";
  }

  public String skip(String x) {
    return "";
  }

  public String setSoundMode(int i) {
    editor.soundMode = i;
    soundMode = i;

    return "";
  }

  public String setColor(String s) {
    color = editor.decodeColor(s);

    return "";
  }

  public String setOffsetX(int i) {
    offsetX = i;

    return "";
  }

  public String setOffsetY(int i) {
    offsetY = i;

    return "";
  }

  /**
   * An unknown name leaves the anchor unchanged.
   */
  public String setAnchor(String x) {
    if (x.equals("lt")) anchor = Graphics.TOP | Graphics.LEFT;

    if (x.equals("lb")) anchor = Graphics.BOTTOM | Graphics.LEFT;

    if (x.equals("rt")) anchor = Graphics.TOP | Graphics.RIGHT;

    if (x.equals("rb")) anchor = Graphics.BOTTOM | Graphics.RIGHT;

    if (x.equals("ct")) anchor = Graphics.TOP | Graphics.HCENTER;

    if (x.equals("cb")) anchor = Graphics.BOTTOM | Graphics.HCENTER;

    return "";
  }

  /**
   * Any other name gives small.
   */
  public String setFontSize(String x) {
    fontSize = Font.SIZE_SMALL;

    if (x.equals("s")) fontSize = Font.SIZE_SMALL;

    if (x.equals("m")) fontSize = Font.SIZE_MEDIUM;

    if (x.equals("l")) fontSize = Font.SIZE_LARGE;

    return "";
  }

  /**
   * Only the start of the string is checked, and later checks win. "bi" or "ib" gives bold italic.
   * Anything not listed gives plain.
   */
  public String setFontStyle(String x) {
    fontStyle = Font.STYLE_PLAIN;

    if (x.indexOf("p") == 0) fontStyle = Font.STYLE_PLAIN;

    if (x.indexOf("b") == 0) fontStyle = Font.STYLE_BOLD;

    if (x.indexOf("i") == 0) fontStyle = Font.STYLE_ITALIC;

    if ((x.indexOf("ip") == 0) || (x.indexOf("pi") == 0)) fontStyle = Font.STYLE_ITALIC;

    if ((x.indexOf("ib") == 0) || (x.indexOf("bi") == 0)) fontStyle = Font.STYLE_BOLD | Font.STYLE_ITALIC;

    return "";
  }

  public String setAutoPlay(int i) {
    autoPlay = i;
    return "";
  }

  /**
   * Playback starts only when autoPlay is exactly 1.
   */
  public String startAutoPlay() {
    if (autoPlay == 1) {
      EventBus.getInstance().startPlayback(this);
    }

    return "";
  }

  /**
   * The dispatch reads drawX and drawY before they become the new origin for the relative
   * drawRectBy and fillRectBy.
   */
  public String drawLineTo(int x, int y) {
    drawX = x;
    drawY = y;

    EventBus.getInstance().dispatch(this, "pdl");
    offsetX = drawX;
    offsetY = drawY;

    return "";
  }

  public String drawRectTo(int x, int y) {
    drawX = x;
    drawY = y;

    EventBus.getInstance().dispatch(this, "pdr");
    offsetX = drawX;
    offsetY = drawY;

    return "";
  }

  public String fillRectTo(int x, int y) {
    drawX = x;
    drawY = y;

    EventBus.getInstance().dispatch(this, "pfr");
    offsetX = drawX;
    offsetY = drawY;

    return "";
  }

  public String drawRectBy(int x, int y) {
    // Example: offset (10,10) with (5,20) draws to (15,30), which then becomes the new offset, so
    // chained calls walk step by step.
    drawX = offsetX + x;
    drawY = offsetY + y;

    EventBus.getInstance().dispatch(this, "pdr");
    offsetX = drawX;
    offsetY = drawY;

    return "";
  }

  public String fillRectBy(int x, int y) {
    drawX = offsetX + x;
    drawY = offsetY + y;

    EventBus.getInstance().dispatch(this, "pfr");
    offsetX = drawX;
    offsetY = drawY;

    return "";
  }

  public String drawEllipse(int i) {
    EventBus.getInstance().dispatch(this, "pdc");

    return "";
  }

  public String fillEllipse(int i) {
    EventBus.getInstance().dispatch(this, "pfc");

    return "";
  }

  public String drawText(String x) {
    // Backticks become spaces, and the result is stored in text for the handler of the dispatched
    // event.
    text = x.replace('`', ' ');

    EventBus.getInstance().dispatch(this, "pds");

    return "";
  }

  public String spaceChar() {
    return " ";
  }

  public String hashChar() {
    return "#";
  }

  public String tildeChar() {
    return "~";
  }

  public String generateId() {
    // The value depends only on the start time, so it is the same throughout a run and always has
    // seven digits. Example: a time of 70000 ms gives 10000 + 1000001 = 1010001.
    return String.valueOf(1000001L + startDate.getTime() / 7L % 8999998L);
  }

  /**
   * Only digits and '-' are accepted; any other character throws. Each character's code (48 plus
   * the digit, or 45 for '-') is weighted by its position, summed, reduced mod 65536 and
   * zero-padded to five digits. Example: "1" gives 12347 * 49 = 605003, and mod 65536 that is
   * 15179, so the result is "15179".
   */
  public String checksum(String s) {
    int w = 0;
    int sum = 0;
    String ch = "";
    int digit = 0;
    int spacer = 12347;

    { for (w = 0; w < s.length(); w++)
    {
      ch = s.substring(w, w + 1);

      if (ch.equals("-")) {
        digit = 45;
      } else {
        digit = Integer.parseInt(ch) + 48;
      }

      sum += (spacer + w) * (digit + w);
    }}

    String checksum = "00000" + String.valueOf(sum % 65536);

    return checksum.substring(checksum.length() - 5);
  }

  /**
   * Record ids are 1-based. A failure is logged and returns "".
   */
  public String getRecord(int recordNumber) {
    String s = "";

    try {
      s = new String(store.getRecord(recordNumber));
    }
    catch (Exception e) {
      System.out.println("  #-Programm_getFile__Exc " + e.toString());
    }

    return s;
  }

  public String setRecord(int recordNumber, String text) {
    String result = "";

    try {
      byte[] bytes = text.getBytes();
      store.setRecord(recordNumber, bytes, 0, bytes.length);
    }
    catch (Exception e) {
      System.out.println("  #-Programm_setFile__Exc " + e.toString());
    }

    return result;
  }

  public String addRecord(String text) {
    String result = "";

    try {
      byte[] bytes = text.getBytes();
      store.addRecord(bytes, 0, bytes.length);
    }
    catch (Exception e) {
      System.out.println("  #-Programm_addFile__Exc " + e.toString());
    }

    return result;
  }

  /**
   * This is set by each constructor and shared by all instances.
   */
  public static Editor editor = null;
  public String startScript;
  public int color = 0;
  public int fontSize = Font.SIZE_MEDIUM;
  public int fontStyle = Font.STYLE_PLAIN;
  public int soundMode = 2;
  public int anchor = Graphics.TOP | Graphics.LEFT;
  public int autoPlay = 0;
  /**
   * The offsets are the origin for relative rectangles and for createClip, and they are updated
   * after each line or rectangle.
   */
  public int offsetX = 0;
  public int offsetY = 0;
  public int drawX = 0;
  public int counter = 0;
  public int drawY = 0;
  public int lastValue = 0;
  public int phase = 0;
  public int layer = 1;
  public int scrollLine = 0;
  public int linesPerPage = 0;
  /**
   * This is a 1-based record id, and 0 means no record has been selected.
   */
  public int recordIndex = 0;
  public Vector wrappedLines;
  public Vector recordNames;
  public String label;
  public String text = "";
  public String lastInput = "";
  /**
   * The text holds the header name line, then "field.value" lines, each ending in a newline.
   */
  public String recordText = "";
  public String mediaSupported = "0";
  public static Random random;
  public static Date startDate;
  public int startAddress = 0;
  public int resumeAddress = 0;
  public int timerAddress = 0;
  /**
   * depth counts the executes in progress, and 0 means idle; setWait and the timer task check it.
   */
  public int depth;
  public Image backBuffer = null;
  public Image clipImage = null;
  public Image currentImage = null;
  public Graphics graphics = null;
  public static RecordStore store;
  /**
   * These hold the current command's operands and are overwritten by any nested command.
   */
  private String a1;
  private String a2;
  private String a3;
  private String[] slots = null;
  /**
   * Zero means no wait is pending.
   */
  private int waitCode = 0;
  private Timer timer = null;
  private TimerTask timerTask = null;
  /**
   * The table holds entry start positions first, then the opcodes they point to.
   */
  private int[] addresses;
  /**
   * Each command position holds one value per operand, and null means the value comes from the
   * stack.
   */
  private String[] parameters;
  /**
   * The stack holds command results, with the newest at index 0.
   */
  private Vector stack;
  private Hashtable imageCache;
  private SoundPlayer player;
}
