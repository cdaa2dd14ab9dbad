package Hero2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas.  It runs the frame loop on its own thread, passes keys to the game and paints
 * it, shows the title menu and the modal dialogs, and reads the texts, tables, map and art that
 * the game uses.
 */
public class Screen extends Canvas implements Runnable
{
  static short screenWidth;
  static short screenHeight;
  protected byte lineHeight;
  protected Font font;
  protected String[] texts;
  protected int[] scripts;
  protected int[][][] animations;
  protected int[] frameFlags;
  // Image holders keep one frame value per frame: image index << 8 | cell.
  protected int[] arrowImage = new int[12];
  protected int[] menuSkin = new int[5];
  protected int[] battleBackground = new int[1];
  protected int[] altBattleBackground = new int[1];
  protected int menuStyle = 0;

  protected HeroGame game;
  protected Thread thread;
  private boolean running;
  protected boolean title = true;
  private int loadState = 1;
  private final int[] keys = new int[16];
  private int keyCount;
  private int lastKey;
  private int repeatKey;
  private boolean repaintPending;
  private Image[] images;
  private int[][] cellSizes;
  // The open dialog: kind 0 none, 1 message, 2 confirm, 3 list.
  private int dialogKind;
  private String[] dialogLines;
  private String[] dialogItems;
  private int dialogCount;
  private int dialogCursor;
  private int dialogX;
  private int dialogY;

  public Screen()
  {
    setFullScreenMode(true);
  }

  protected void showNotify()
  {
    if (this.thread != null)
      return;
    screenWidth = (short)getWidth();
    screenHeight = (short)getHeight();
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    this.lineHeight = (byte)(this.font.getHeight() + 2);
    String[] lines = split(readText("/texts.txt"));
    this.texts = new String[lines.length];
    for (int i = 0; i < lines.length; ++i)
      this.texts[i] = lines[i].replace('|', '\n');
    this.scripts = parseInts(readText("/script.txt"), 16);
    lines = split(readText("/images.txt"));
    this.images = new Image[lines.length];
    this.cellSizes = new int[lines.length][];
    for (int i = 0; i < lines.length; ++i)
      this.cellSizes[i] = parseInts(lines[i], 10);
    // One animation a line: the frame flags, then each row of frames, split by '|'.
    lines = split(readText("/anims.txt"));
    this.animations = new int[lines.length][][];
    this.frameFlags = new int[lines.length];
    for (int i = 0; i < lines.length; ++i)
    {
      String[] rows = tokens(lines[i], '|');
      this.frameFlags[i] = parseInts(rows[0], 16)[0];
      this.animations[i] = new int[rows.length - 1][];
      for (int j = 1; j < rows.length; ++j)
        this.animations[i][j - 1] = parseInts(rows[j], 16);
    }
    loadImage(1, this.arrowImage, true);
    loadImage(2, this.menuSkin, true);
    loadImage(3, this.battleBackground, false);
    loadImage(4, this.altBattleBackground, false);
    this.game = new HeroGame(this, 1);
    this.running = true;
    this.thread = new Thread(this);
    this.thread.start();
  }

  public void run()
  {
    while (this.running)
    {
      if (this.title)
      {
        runTitleMenu();
        continue;
      }
      long start = System.currentTimeMillis();
      int key = nextKey();
      // A key that came again while the legion was moving is fed once more.
      if (key == 0)
        key = this.repeatKey;
      this.repeatKey = 0;
      this.lastKey = key;
      this.game.updateFrame(key);
      if (this.repaintPending)
        refresh();
      long rest = 80 - (System.currentTimeMillis() - start);
      if (rest > 0)
      {
        try
        {
          Thread.sleep(rest);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
  }

  private void runTitleMenu()
  {
    switch (showMenu(split(this.texts[0]), 3, -1, -1, true))
    {
    case 0:
      this.game.startNewGame();
      setGame(this.game);
      break;
    case 1:
      // loadGame calls setGame once its confirm is accepted, and answers false when there is
      // nothing to load: back to the title before the message.
      if (!this.game.loadGame(true))
      {
        reset();
        showMessage(getText(5, 0), null);
      }
      break;
    case 2:
      CatMID.quit();
      break;
    default:
      break;
    }
  }

  protected void paint(Graphics g)
  {
    g.setFont(this.font);
    if (this.title || this.loadState < 0)
    {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      String str = this.title ? getText(2, 0) : getText(5, 1);
      drawShadowText(str, (screenWidth - this.font.stringWidth(str)) / 2, screenHeight / 4, g, 14546333, 0);
    }
    else
    {
      this.game.paintHud(g);
    }
    if (this.dialogKind != 0)
      paintDialog(g);
  }

  private void paintDialog(Graphics g)
  {
    int count = (this.dialogKind == 3) ? this.dialogCount : 0;
    int w = screenWidth - 16;
    // A confirm keeps its last row for the yes and no labels.
    int h = (this.dialogLines.length + count + ((this.dialogKind == 2) ? 1 : 0)) * this.lineHeight + 8;
    int x = (this.dialogX < 0) ? (screenWidth - w) / 2 : this.dialogX;
    int y = (this.dialogY < 0) ? (screenHeight - h) / 2 : this.dialogY;
    drawPanel(g, x, y, w, h, 12369575);
    y += 4;
    for (int i = 0; i < this.dialogLines.length; ++i)
    {
      drawShadowText(this.dialogLines[i], x + 6, y, g, 5000265, 13619151);
      y += this.lineHeight;
    }
    for (int i = 0; i < count; ++i)
    {
      if (i == this.dialogCursor)
      {
        g.setColor(9935232);
        g.fillRect(x + 4, y, w - 8, this.lineHeight);
      }
      drawShadowText(this.dialogItems[i], x + 6, y + 1, g, 5000265, 13619151);
      y += this.lineHeight;
    }
    if (this.dialogKind == 2)
    {
      drawSoftKey(x + 6, y + this.lineHeight / 2, g, getLine(this.texts[3], 0), false, 24320);
      drawSoftKey(x + w - 6, y + this.lineHeight / 2, g, getLine(this.texts[3], 1), true, 24320);
    }
  }

  protected void keyPressed(int keyCode)
  {
    synchronized (this.keys)
    {
      if (this.keyCount < this.keys.length)
        this.keys[this.keyCount++] = keyCode;
      this.keys.notifyAll();
    }
  }

  private int nextKey()
  {
    synchronized (this.keys)
    {
      if (this.keyCount == 0)
        return 0;
      int key = this.keys[0];
      System.arraycopy(this.keys, 1, this.keys, 0, --this.keyCount);
      return key;
    }
  }

  // Waits for a key. Once the loop has ended, a dialog with no key left is cancelled.
  private int waitKey()
  {
    synchronized (this.keys)
    {
      while (this.keyCount == 0 && this.running)
      {
        try
        {
          this.keys.wait();
        }
        catch (InterruptedException e)
        {
        }
      }
      return (this.keyCount > 0) ? nextKey() : -7;
    }
  }

  // Shows a dialog and waits on the game thread for its answer: the chosen row for a list, 0 for
  // yes or a closed message, -1 when cancelled.
  private int openDialog(int kind, String text, String[] items, int count, int x, int y, boolean wrap)
  {
    this.dialogLines = (text == null) ? new String[0] : wrapText(text, screenWidth - 28);
    this.dialogItems = items;
    this.dialogCount = count;
    this.dialogCursor = 0;
    this.dialogX = x;
    this.dialogY = y;
    this.dialogKind = kind;
    int answer = -2;
    while (answer == -2)
    {
      refresh();
      switch (waitKey())
      {
      case -1:
      case 50:
        if (this.dialogCursor > 0)
          --this.dialogCursor;
        else if (wrap)
          this.dialogCursor = count - 1;
        break;
      case -2:
      case 56:
        if (this.dialogCursor < count - 1)
          ++this.dialogCursor;
        else if (wrap)
          this.dialogCursor = 0;
        break;
      case -5:
      case -6:
      case 53:
        answer = (kind == 3) ? this.dialogCursor : 0;
        break;
      case -7:
        answer = -1;
        break;
      default:
        break;
      }
    }
    this.dialogKind = 0;
    requestRepaint();
    return answer;
  }

  final void showMessage(String text, String caption)
  {
    openDialog(1, text, null, 0, -1, -1, false);
  }

  final boolean confirm(String question)
  {
    return openDialog(2, question, null, 0, -1, -1, false) == 0;
  }

  final int choose(String question, String[] options)
  {
    return openDialog(3, question, options, options.length, -1, -1, false);
  }

  // Position -1 centres the menu; wrap lets the cursor run from one end to the other.
  final int showMenu(String[] items, int count, int x, int y, boolean wrap)
  {
    return openDialog(3, null, items, count, x, y, wrap);
  }

  private String[] wrapText(String text, int width)
  {
    Vector v = new Vector();
    String[] lines = split(text);
    for (int i = 0; i < lines.length; ++i)
    {
      String line = lines[i];
      int start = 0;
      for (int end = 1; end <= line.length(); ++end)
      {
        if (end == line.length() || this.font.substringWidth(line, start, end + 1 - start) > width)
        {
          v.addElement(line.substring(start, end));
          start = end;
        }
      }
    }
    String[] out = new String[v.size()];
    v.copyInto(out);
    return out;
  }

  // The game is painted only while its thread waits: at the end of the frame, or now.
  final void requestRepaint()
  {
    this.repaintPending = true;
  }

  final void refresh()
  {
    this.repaintPending = false;
    repaint();
    serviceRepaints();
  }

  final void setLoadState(int state)
  {
    this.loadState = state;
    refresh();
  }

  final void setGame(HeroGame g)
  {
    this.game = g;
    this.title = false;
  }

  final void reset()
  {
    this.title = true;
  }

  final void onRepeatKey()
  {
    this.repeatKey = this.lastKey;
  }

  final void release()
  {
    this.running = false;
    synchronized (this.keys)
    {
      this.keys.notifyAll();
    }
    if (this.images != null)
      for (int i = 0; i < this.images.length; ++i)
        this.images[i] = null;
  }

  // ---- text ----

  private String readText(String name)
  {
    try
    {
      InputStream in = getClass().getResourceAsStream(name);
      if (in == null)
        return null;
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      StringBuffer sb = new StringBuffer();
      int c;
      while ((c = reader.read()) != -1)
        if (c != '\r')
          sb.append((char)c);
      reader.close();
      return sb.toString().trim();
    }
    catch (IOException e)
    {
      return null;
    }
  }

  private static String[] tokens(String text, char separator)
  {
    Vector v = new Vector();
    int start = 0;
    for (int i = 0; i <= text.length(); ++i)
    {
      if (i == text.length() || text.charAt(i) == separator)
      {
        v.addElement(text.substring(start, i));
        start = i + 1;
      }
    }
    String[] out = new String[v.size()];
    v.copyInto(out);
    return out;
  }

  // Numbers split by single spaces; hex words may use all 32 bits.
  private static int[] parseInts(String text, int radix)
  {
    if (text.trim().length() == 0)
      return new int[0];
    String[] t = tokens(text.trim(), ' ');
    int[] out = new int[t.length];
    for (int i = 0; i < t.length; ++i)
      out[i] = (int)Long.parseLong(t[i], radix);
    return out;
  }

  private static byte[] parseBytes(String text)
  {
    int[] v = parseInts(text, 10);
    byte[] out = new byte[v.length];
    for (int i = 0; i < v.length; ++i)
      out[i] = (byte)v[i];
    return out;
  }

  final String[] split(String text)
  {
    return tokens(text, '\n');
  }

  final String getLine(String text, int n)
  {
    return split(text)[n];
  }

  final String getText(int group, int line)
  {
    if (line < 0)
      return this.texts[group];
    return getLine(this.texts[group], line);
  }

  // Fills %0 to %9 with the arguments.
  final String format(String text, String[] args)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < text.length(); ++i)
    {
      char c = text.charAt(i);
      if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))
        sb.append(args[text.charAt(++i) - '0']);
      else
        sb.append(c);
    }
    return sb.toString();
  }

  // ---- tables, map and saves ----

  // Table n is /table<n>.txt: a row a line, columns split by spaces, the name first.
  final void loadTable(int table, Vector rows)
  {
    String[] lines = split(readText("/table" + table + ".txt"));
    for (int i = 0; i < lines.length; ++i)
      rows.addElement(tokens(lines[i], ' '));
  }

  // Column col of a row as a number (fallback where the row has no such column), the name in
  // out[0]. A row out of range answers -1.
  final int lookup(Vector rows, int row, int col, int fallback, String[] out, boolean hex)
  {
    if (row < 0 || row >= rows.size())
      return -1;
    String[] r = (String[])rows.elementAt(row);
    if (out != null)
      out[0] = r[0];
    if (col < 1 || col >= r.length)
      return fallback;
    return Integer.parseInt(r[col], hex ? 16 : 10);
  }

  // Level n is /level<n>.txt: map config, layer masks, tile frames, object and unit animation
  // ids, columns and rows, the tile rows, the count of scripts, the scripts (the level's, then one
  // a species), then the messages, each "species text".
  final boolean loadMap(int level, HeroGame g, boolean ignored)
  {
    String text = readText("/level" + level + ".txt");
    if (text == null)
      return false;
    String[] lines = split(text);
    g.mapConfig = parseBytes(lines[0]);
    g.layerMasks = parseInts(lines[1], 16);
    int[] v = parseInts(lines[2], 16);
    g.tileFrames = new short[v.length];
    for (int i = 0; i < v.length; ++i)
      g.tileFrames[i] = (short)v[i];
    g.tileIds = new byte[][] { parseBytes(lines[3]), parseBytes(lines[4]) };
    int[] size = parseInts(lines[5], 10);
    g.tileGrid = new int[size[1]][];
    for (int i = 0; i < size[1]; ++i)
      g.tileGrid[i] = parseInts(lines[6 + i], 16);
    int n = 6 + size[1];
    int count = Integer.parseInt(lines[n]);
    g.levelSetups = new int[count][];
    Vector[] msgs = new Vector[count];
    for (int i = 0; i < count; ++i)
    {
      g.levelSetups[i] = parseInts(lines[n + 1 + i], 16);
      msgs[i] = new Vector();
    }
    for (int i = n + 1 + count; i < lines.length; ++i)
    {
      int sp = lines[i].indexOf(' ');
      msgs[Integer.parseInt(lines[i].substring(0, sp))].addElement(lines[i].substring(sp + 1).replace('|', '\n'));
    }
    g.messages = new String[count][];
    for (int i = 0; i < count; ++i)
    {
      g.messages[i] = new String[msgs[i].size()];
      msgs[i].copyInto(g.messages[i]);
    }
    g.shortBuf[8] = (short)(size[0] * g.mapConfig[10]);
    g.shortBuf[9] = (short)(size[1] * g.mapConfig[11]);
    g.shortBuf[10] = (short)size[0];
    g.shortBuf[11] = (short)size[1];
    return true;
  }

  // Type 1 is an int[], type 2 a short[]: the length, then the values. The values read go from
  // index start on.
  final Object readArray(DataInputStream in, int start, int type) throws IOException
  {
    int n = in.readInt();
    if (type == 1)
    {
      int[] a = new int[start + n];
      for (int i = 0; i < n; ++i)
        a[start + i] = in.readInt();
      return a;
    }
    short[] a = new short[start + n];
    for (int i = 0; i < n; ++i)
      a[start + i] = in.readShort();
    return a;
  }

  final void writeArray(DataOutputStream out, Object array, int type) throws IOException
  {
    if (type == 1)
    {
      int[] a = (int[])array;
      out.writeInt(a.length);
      for (int i = 0; i < a.length; ++i)
        out.writeInt(a[i]);
      return;
    }
    short[] a = (short[])array;
    out.writeInt(a.length);
    for (int i = 0; i < a.length; ++i)
      out.writeShort(a[i]);
  }

  // ---- drawing ----

  static void drawShadowText(String text, int x, int y, Graphics g, int color, int shadow)
  {
    g.setColor(shadow);
    g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(color);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Boxes are left, top, right, bottom.
  static boolean rectsOverlap(short[] a, short[] b)
  {
    return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
  }

  final void drawPanel(Graphics g, int x, int y, int w, int h, int color)
  {
    g.setColor(color);
    g.fillRect(x, y, w, h);
    g.setColor(16645872);
    g.drawRect(x, y, w - 1, h - 1);
  }

  // The label is centred on y, and starts or (alignRight) ends at x.
  final void drawSoftKey(int x, int y, Graphics g, String label, boolean alignRight, int color)
  {
    if (alignRight)
      x -= this.font.stringWidth(label);
    drawShadowText(label, x, y - this.lineHeight / 2, g, color, 0);
  }

  // The width of the widest label and a gap of half a line, in f or, for null, the screen's font.
  final int measureColumns(String[] labels, Font f)
  {
    if (f == null)
      f = this.font;
    int w = 0;
    for (int i = 0; i < labels.length; ++i)
      w = Math.max(w, f.stringWidth(labels[i]));
    return w + f.getHeight() / 2;
  }

  // Points the holder's frames at the cells of image index; now loads the image at once instead
  // of at its first drawing.
  final void loadImage(int index, int[] holder, boolean now)
  {
    for (int i = 0; i < holder.length; ++i)
      holder[i] = index << 8 | i;
    if (now)
      image(index);
  }

  final void unloadImage(int[] holder)
  {
    this.images[holder[0] >> 8] = null;
  }

  private Image image(int index)
  {
    if (this.images[index] == null)
    {
      try
      {
        this.images[index] = Image.createImage("/" + index + ".png");
      }
      catch (IOException e)
      {
      }
    }
    return this.images[index];
  }

  // A frame value is image index << 8 | cell; the cells of an image are a row of the sizes in
  // /images.txt. Frames are drawn centred on x, y; -1, -1 is the screen's centre.
  private void drawCell(Graphics g, int frame, int x, int y, int transform, short[] clip)
  {
    Image img = image(frame >> 8);
    if (img == null)
      return;
    int[] size = this.cellSizes[frame >> 8];
    if (x == -1 && y == -1)
    {
      x = screenWidth / 2;
      y = screenHeight / 2;
    }
    if (clip != null)
      g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
    g.drawRegion(img, (frame & 0xFF) * size[0], 0, size[0], size[1], (transform < 0) ? 0 : transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  final void drawFrame(Graphics g, int[] frames, int x, int y, int index, int transform, short[] clip)
  {
    drawCell(g, frames[index], x, y, transform, clip);
  }

  final void drawFrame(Graphics g, int[] holder, int x, int y, int frame, int transform)
  {
    drawCell(g, holder[frame], x, y, transform, null);
  }

  final void drawAnimation(Graphics g, int[] frames, int x, int y, int tick, int transform, short[] clip)
  {
    drawCell(g, frames[tick % frames.length], x, y, transform, clip);
  }

  final void drawTile(Graphics g, short frame, int x, int y, short[] clip, int transform)
  {
    drawCell(g, frame, x, y, transform, clip);
  }

  // The box the frame covers when drawn centred on x, y; transforms 4-7 turn it a quarter.
  final void frameBounds(int x, int y, int frame, short[] out, int transform)
  {
    int[] size = this.cellSizes[frame >> 8];
    int w = (transform >= 4) ? size[1] : size[0];
    int h = (transform >= 4) ? size[0] : size[1];
    out[0] = (short)(x - w / 2);
    out[1] = (short)(y - h / 2);
    out[2] = (short)(out[0] + w);
    out[3] = (short)(out[1] + h);
  }
}
