/*
 * Builds the app's resources with Java AWT and ImageIO: two bitmap fonts drawn from TrueType
 * files, a bank of tone clips, a silent music track, placeholder logo, button and icon sheets, and
 * per-castle asset files holding tile and hero sheets plus level data. Binary output goes through
 * DataOutputStream, so its multi-byte values are big-endian; only the WAV header is little-endian.
 * Levels are parsed from ASCII maps by lv, path claims the chain of pits that a bridge or raft
 * layer fills, and check replays each hint and throws on a bad one before data packs everything
 * for a castle into one file. All paths are relative, so it must run with the repository root as
 * the working directory.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/** Generates fonts, sounds, placeholder art and castle data. Run from the repo root: java tools/MakeData.java */
public class MakeData {
  /**
   * Output directories for raw resources, unscaled drawables and assets.
   */
  static final String RAW = "src/main/res/raw/", ART = "src/main/res/drawable-nodpi/", AS = "src/main/assets/";

  public static void main(String[] args) throws Exception {
    // Headless mode lets the AWT drawing below run without a display.
    System.setProperty("java.awt.headless", "true");
    for (String d : new String[] {RAW, ART, AS}) Files.createDirectories(Paths.get(d));
    font("DejaVuSans.ttf", 18, "font_small.bin");
    font("DejaVuSans-Bold.ttf", 30, "font_large.bin");
    // Twenty clips of 800 samples (0.1 s at 8 kHz) at 300, 360 and so on up to 1440 Hz, each
    // prefixed with its length.
    save(RAW + "sound.bin", bin(o -> { for (int i = 0; i < 20; i++) blob(o, wav(800, 300 + 60 * i, 90)); }));
    // With hz 0 the sine is always 0, so all 8000 samples (one second) sit at the midpoint 128.
    save(RAW + "music.wav", wav(8000, 0, 0));
    art();
    castles();
  }

  // ---- helpers
  interface Body { void write(DataOutputStream o) throws IOException; }

  /**
   * Runs a body against a stream over a memory buffer and returns the bytes; nested blobs are
   * built by nesting these calls.
   */
  static byte[] bin(Body b) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    b.write(new DataOutputStream(bo)); // DataOutputStream is unbuffered
    return bo.toByteArray();
  }

  /**
   * A 4-byte big-endian length, then the bytes, so a reader can skip or slice each part. A
   * wav(800, ...) clip is 844 bytes, so its prefix is 844.
   */
  static void blob(DataOutputStream o, byte[] b) throws IOException { o.writeInt(b.length); o.write(b); }

  static void save(String path, byte[] data) throws IOException {
    Files.write(Paths.get(path), data);
    System.out.printf("%-42s %7d bytes%n", path, data.length);
  }

  static Font ttf(String name, float size) throws Exception {
    // Fonts come from a fixed system path, and a missing file throws and stops the whole run.
    return Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/" + name)).deriveFont(size);
  }

  static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

  static Graphics2D gfx(BufferedImage i) {
    Graphics2D g = i.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    return g;
  }

  static byte[] png(BufferedImage i) throws IOException { return bin(o -> ImageIO.write(i, "png", o)); }

  /**
   * The true flag keeps the alpha byte of argb rather than forcing it opaque.
   */
  static void color(Graphics2D g, int argb) { g.setColor(new Color(argb, true)); }

  static void poly(Graphics2D g, int... p) {
    Polygon q = new Polygon();
    // The varargs are x, y pairs, so an odd count throws on the last pair.
    for (int i = 0; i < p.length; i += 2) q.addPoint(p[i], p[i + 1]);
    g.fillPolygon(q);
  }

  /** 8 kHz mono 8-bit PCM WAV (the WAV header itself is little-endian); hz 0 = silence. */
  static byte[] wav(int n, double hz, double amp) {
    // A 44-byte header followed by one unsigned byte per sample.
    ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
    // Standard header fields: RIFF size 36 + n is the file length minus 8; then the fmt chunk of
    // 16 bytes, format 1 (PCM), 1 channel, 8000 Hz, 8000 bytes per second, 1-byte blocks and 8
    // bits per sample; then the data chunk size n.
    b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
        .put("data".getBytes()).putInt(n);
    for (int i = 0; i < n; i++) {
      // Linear ramps over the first and last 80 samples (10 ms); for example, i = 40 gives 0.5. A
      // clip shorter than 160 samples never reaches full volume.
      double env = Math.min(1, Math.min(i, n - i) / 80.0);
      // 8-bit PCM is unsigned around 128, so amp 90 swings between 38 and 218.
      b.put((byte) (128 + Math.round(amp * env * Math.sin(2 * Math.PI * hz * i / 8000))));
    }
    return b.array();
  }

  // ---- bitmap fonts (format of com.ixlelor.graphics.BitmapFont)
  static void font(String file, int size, String out) throws Exception {
    Font f = ttf(file, size);
    Graphics2D g0 = gfx(img(1, 1));
    g0.setFont(f);
    FontMetrics fm = g0.getFontMetrics();
    // Line height is ascent plus descent, with no leading.
    int asc = fm.getAscent(), lh = asc + fm.getDescent();
    // Cap height is the height of "H" above the baseline; visual bounds measure upward as negative
    // y, so the top is negated.
    int cap = (int) Math.round(-f.createGlyphVector(g0.getFontRenderContext(), "H").getVisualBounds().getY());
    int[] sx = new int[128], sy = new int[128], adv = new int[128];
    // Printable ASCII 33 to 126 is packed left to right into a 512 px sheet, each cell one advance
    // wide with a 1 px gap, and rows lh + 1 apart.
    int x = 0, y = 0, W = 512;
    for (int c = 33; c < 127; c++) {
      adv[c] = fm.charWidth(c);
      if (x + adv[c] > W) { x = 0; y += lh + 1; }
      sx[c] = x; sy[c] = y;
      x += adv[c] + 1;
    }
    // The height y + lh covers the last row exactly.
    BufferedImage sheet = img(W, y + lh);
    Graphics2D g = gfx(sheet);
    g.setFont(f);
    g.setColor(Color.WHITE);
    for (int c = 33; c < 127; c++) {
      g.setClip(sx[c], sy[c], adv[c], lh); // one cell: advance wide, lineHeight tall
      // Glyphs are drawn on the baseline, which lies asc below the cell top.
      g.drawString(String.valueOf((char) c), sx[c], sy[c] + asc);
    }
    byte[] p = png(sheet);
    // The PNG length is written with writeShort below, so it must fit in 16 bits.
    if (p.length >= 65536) throw new IllegalStateException("font sheet too big");
    save(RAW + out, bin(o -> {
      o.writeInt(0); o.writeByte(1); o.writeInt(fm.charWidth(' ')); o.writeInt(lh); o.writeInt(asc); o.writeInt(cap);
      // Slots outside 33 to 126 stay as the '\0' char, which writeUTF encodes as two bytes. The 34
      // such slots take 68 bytes and the 94 printable ones take 94, so the string body is 162
      // bytes after its 2-byte length.
      char[] table = new char[128];
      for (int c = 33; c < 127; c++) table[c] = (char) c;
      o.writeUTF(new String(table));
      // 127 is written before 128 glyph records of 7 bytes each (three shorts' worth of x, y and
      // padding plus three bytes), which are indexed by char code.
      o.writeShort(127);
      for (int c = 0; c < 128; c++) { // yOffset = cell top (baseline - ascent) - cap top (baseline - cap)
        boolean has = c >= 33 && c < 127;
        // Codes without glyphs get zero x, y, width, height and offset. cap - asc is zero or
        // negative, per the formula above.
        o.writeShort(sx[c]); o.writeShort(sy[c]); o.writeByte(adv[c]); o.writeByte(has ? lh : 0); o.writeByte(has ? cap - asc : 0);
      }
      o.writeShort(p.length); o.write(p);
    }));
  }

  // ---- placeholder art
  static void art() throws Exception {
    BufferedImage logo = img(320, 160);
    Graphics2D g = gfx(logo);
    color(g, 0xFF1E3A8A);
    g.fillRoundRect(0, 0, 320, 160, 48, 48);
    save(ART + "logo.png", png(logo));

    // Seventeen labels give a 256 x 680 sheet: one 40 px row per label, with two 128 px variants
    // side by side in swapped dark and light colours.
    String[] words = {"Play", "Menu", "Back", "Retry", "Options", "Sound off", "Sound on", "Hint", "Info",
        "Castle", "Use", "Stop", "Awards", "Yes", "No", "Studio", "Store"};
    BufferedImage b = img(256, 40 * words.length);
    g = gfx(b);
    g.setFont(ttf("DejaVuSans-Bold.ttf", 18));
    FontMetrics fm = g.getFontMetrics();
    for (int i = 0; i < words.length; i++)
      for (int h = 0; h < 2; h++) {
        int x = h * 128, y = i * 40;
        color(g, h == 0 ? 0xFF34495E : 0xFFFFF59D);
        g.fillRoundRect(x + 2, y + 2, 124, 36, 14, 14);
        color(g, h == 0 ? 0xFFFFFFFF : 0xFF202020);
        // Text is centred on x + 64, and the baseline is moved half of (ascent - descent) below
        // the row's middle so the glyphs sit vertically centred.
        g.drawString(words[i], x + 64 - fm.stringWidth(words[i]) / 2, y + 20 + (fm.getAscent() - fm.getDescent()) / 2);
      }
    save(ART + "buttons.png", png(b));

    // 21 colours, one per icon, where -1 is opaque white. Four 48 px icons per row give six rows,
    // hence the 192 x 288 sheet.
    int[] col = {0xFF2EAD4B, 0xFFFFD600, 0xFF8C8C8C, 0xFF2D6CDF, 0xFF00E5FF, 0xFFFFB300, 0xFFE040FB, -1, -1, -1, -1,
        0xFF43A047, 0xFFFF8F00, 0xFF424242, 0xFFE53935, -1, 0xFF795548, 0xFF7B1FA2, 0xFFCE93D8, -1, 0xFFFFEB3B};
    BufferedImage ic = img(192, 48 * 6);
    for (int i = 0; i < col.length; i++) {
      // Each icon gets its own Graphics because translate and setStroke would otherwise carry over
      // into the next icon.
      g = gfx(ic);
      g.translate(i % 4 * 48, i / 4 * 48);
      color(g, col[i]);
      switch (i) {
        case 0, 2, 3 -> g.fillRect(6, 6, 36, 36);
        case 1, 6, 11, 12, 13, 17, 18 -> g.fillOval(6, 6, 36, 36);
        case 4 -> poly(g, 24, 4, 44, 24, 24, 44, 4, 24);
        case 5 -> {
          int[] p = new int[20];
          for (int k = 0; k < 10; k++) {
            // A star of 10 points alternating between radius 21 and 9, 36 degrees apart, starting
            // straight up from (24, 25).
            double a = -Math.PI / 2 + k * Math.PI / 5, r = k % 2 == 0 ? 21 : 9;
            p[2 * k] = (int) Math.round(24 + r * Math.cos(a)); p[2 * k + 1] = (int) Math.round(25 + r * Math.sin(a));
          }
          poly(g, p);
        }
        case 7 -> poly(g, 24, 6, 42, 40, 6, 40);
        case 8 -> poly(g, 6, 8, 42, 8, 24, 42);
        case 9 -> poly(g, 8, 6, 42, 24, 8, 42);
        case 10 -> poly(g, 40, 6, 6, 24, 40, 42);
        case 14 -> g.fillRect(16, 16, 16, 16);
        case 15 -> { g.setStroke(new BasicStroke(5)); g.drawOval(6, 6, 36, 36); }
        case 16 -> g.fillRect(12, 4, 24, 40);
        case 19 -> { g.setStroke(new BasicStroke(6)); g.drawLine(10, 10, 38, 38); g.drawLine(38, 10, 10, 38); }
        case 20 -> poly(g, 24, 12, 36, 24, 24, 36, 12, 24);
      }
      g.dispose();
    }
    save(ART + "icons.png", png(ic));
  }

  // ---- castles
  /** Tile sheet (24 frames, 8 x 3) + hero sheet (up, right, down, left, cheering), each as int length + PNG. */
  static byte[] sheets(int t) throws IOException {
    // Colours are indexed by tile value; values left at 0 are skipped below and stay transparent.
    int[] tc = new int[24];
    tc[0] = 0xFFC8C0B0; tc[1] = 0xFF000000; tc[2] = 0xFF404040; tc[3] = 0xFF8B5A2B; tc[6] = 0xFF8B0000;
    tc[7] = 0xFFF4C2C2; tc[9] = 0xFF008080; tc[17] = 0xFFE02020; tc[22] = 0xFFB86B2A; tc[23] = 0xFFFF8C00;
    BufferedImage s = img(8 * t, 3 * t), h = img(5 * t, t);
    Graphics2D g = gfx(s);
    for (int v = 0; v < 24; v++) if (tc[v] != 0) { color(g, tc[v]); g.fillRect(v % 8 * t, v / 8 * t, t, t); }
    g = gfx(h);
    // For t = 48: margin m = 6, notch size n = 12, and centred notch offset c = 18.
    int m = t / 8, n = t / 4, c = t / 2 - n / 2;
    for (int f = 0; f < 5; f++) {
      int x = f * t;
      color(g, f == 4 ? 0xFFFFEE00 : 0xFF2EAD4B);
      g.fillRect(x + m, m, t - 2 * m, t - 2 * m);
      g.setColor(Color.WHITE);
      // Notch positions for the up, right, down and left frames; the fifth, cheering frame has no
      // notch and uses another colour.
      int[][] notch = {{c, m}, {t - m - n, c}, {c, t - m - n}, {m, c}};
      if (f < 4) g.fillRect(x + notch[f][0], notch[f][1], n, n);
    }
    return bin(o -> { blob(o, png(s)); blob(o, png(h)); });
  }

  // Level legend: . floor  # wall  o pit  = bridge  G gate closed  g gate open  ~ raft  ^ spikes  , embers
  //   f fire  H hero  E exit  * gem  + star  $ bonus  A/B/C switch of layer 1/2/3 (all on floor)
  // Hint moves: U R D L step, P primary action (switch), X secondary action (stop).
  static final String KEYS = ".#o=Gg~^,f";
  /**
   * TV gives the tile value for each KEYS char: floor 0, wall 2, pit 1, bridge 3, gate 6 or 7,
   * raft 9, spikes 17, embers 22 and fire 23. Chars not in KEYS, such as H, E, items and switches,
   * become floor 0. DX and DY follow the URDL order.
   */
  static final int[] TV = {0, 2, 1, 3, 6, 7, 9, 17, 22, 23}, DX = {0, 1, 0, -1}, DY = {-1, 0, 1, 0};

  /**
   * t holds the tile values and l the layer per cell. The lists hold items {x, y, kind}, switches
   * {x, y, layer}, layers {layer, mode, 1} and seeds {x, y, layer, tile}.
   */
  static class Lv {
    int w, h, flags, script, hx, hy, ex, ey;
    byte[] t, l;
    String sol;
    String[] rows;
    List<int[]> items = new ArrayList<>(), sw = new ArrayList<>(), lay = new ArrayList<>(), seeds = new ArrayList<>();
  }

  /** def = {layer, mode, seedTile, x, y, x, y...}; modes 0/3 take one seed and claim the tile-1 path from it. */
  static Lv lv(int flags, int script, String sol, String map, int[]... defs) {
    String[] rows = map.split("/");
    Lv v = new Lv();
    v.flags = flags; v.script = script; v.sol = sol; v.rows = rows; v.h = rows.length; v.w = rows[0].length();
    v.t = new byte[v.w * v.h]; v.l = new byte[v.w * v.h];
    for (int y = 0; y < v.h; y++)
      for (int x = 0; x < v.w; x++) {
        char c = rows[y].charAt(x);
        int k = KEYS.indexOf(c);
        v.t[x + y * v.w] = (byte) (k >= 0 ? TV[k] : 0);
        if (c == 'H') { v.hx = x; v.hy = y; }
        if (c == 'E') { v.ex = x; v.ey = y; }
        if ("*+$".indexOf(c) >= 0) v.items.add(new int[] {x, y, "*+$".indexOf(c)});
        if ("ABC".indexOf(c) >= 0) v.sw.add(new int[] {x, y, c - 'A' + 1});
      }
    for (int[] d : defs) {
      v.lay.add(new int[] {d[0], d[1], 1});
      for (int j = 3; j < d.length; j += 2) {
        // Every seed cell is tagged with its layer in l.
        v.seeds.add(new int[] {d[j], d[j + 1], d[0], d[2]});
        v.l[d[j] + d[j + 1] * v.w] = (byte) d[0];
      }
      // Modes 0 and 3 trace the path only from the first seed.
      if (d[1] == 0 || d[1] == 3) path(v, d[3], d[4], d[0]);
    }
    return v;
  }

  /** Marks the tile-1 path from the seed with the layer; it must be a simple line starting at the seed. */
  static void path(Lv v, int x, int y, int layer) {
    // Walks from the seed to the one neighbour with tile 1 that it did not just come from, and
    // stops when none is left. For level 1 (width 10) the seed (4, 2) is index 24, the walk goes
    // on to 25 and 26, and then stops at 27, which is floor.
    for (int prev = -1, i = x + y * v.w; i >= 0; ) {
      v.l[i] = (byte) layer;
      int next = -1, ones = 0;
      for (int d = 0; d < 4; d++) {
        int j = i + DX[d] + DY[d] * v.w;
        if (v.t[j] == 1 && j != prev) { ones++; next = j; }
      }
      if (ones > 1) throw new IllegalStateException("bridge path branches or touches another pit");
      prev = i; i = next;
    }
  }

  /** Replays the hint moves under the level rules; the last move must step onto the exit. */
  static void check(int id, Lv v) {
    // Works on a copy, so the tiles written for the level keep their starting values.
    byte[] t = v.t.clone();
    int x = v.hx, y = v.hy;
    for (int k = 0; k < v.sol.length(); k++) {
      char c = v.sol.charAt(k);
      int d = "URDL".indexOf(c);
      if (d >= 0) {
        x += DX[d]; y += DY[d];
        int tile = t[x + y * v.w];
        // Walking into a pit, wall, closed gate, spikes or fire fails.
        if (Set.of(1, 2, 6, 17, 23).contains(tile)) fail(id, "move " + k + " hits tile " + tile);
        // Reaching the exit before the last move, or ending the last move elsewhere, fails.
        if ((x == v.ex && y == v.ey) != (k == v.sol.length() - 1)) fail(id, "exit must be the last move");
      } else {
        // Any letter other than a move applies the layer of the switch under the hero, and fails
        // if there is none.
        int layer = 0, mode = -1;
        for (int[] s : v.sw) if (s[0] == x && s[1] == y) layer = s[2];
        // When a layer is listed more than once, the last entry's mode wins.
        for (int[] l : v.lay) if (l[0] == layer) mode = l[1];
        if (mode < 0) fail(id, "no switch at " + x + "," + y);
        for (int i = 0; i < t.length; i++)
          if (v.l[i] == layer && t[i] == 1 && (mode == 0 || mode == 3)) t[i] = (byte) (mode == 0 ? 3 : 9);
        for (int[] s : v.seeds) {
          int i = s[0] + s[1] * v.w;
          // Mode 1 sets each seed to its seed tile, except that fire 23 becomes embers 22 when
          // flag bit 1 is set. Mode 4 toggles spikes 17 and floor 3, and mode 2 changes nothing.
          if (s[2] == layer && mode == 1) t[i] = (byte) (s[3] == 23 && (v.flags & 1) != 0 ? 22 : s[3]);
          if (s[2] == layer && mode == 4) t[i] = (byte) (t[i] == 17 ? 3 : 17);
        }
      }
    }
    if (x != v.ex || y != v.ey) fail(id, "exit not reached");
  }

  static void fail(int id, String why) { throw new IllegalStateException("level " + id + ": " + why); }

  static byte[] levelBytes(Lv v) throws IOException {
    return bin(o -> {
      // Eight header bytes, then w * h tile bytes and w * h layer bytes, then four lists, each a
      // count byte followed by records of 3, 3, 3 and 4 bytes.
      for (int b : new int[] {v.w, v.h, v.flags, v.script, v.hx, v.hy, v.ex, v.ey}) o.writeByte(b);
      o.write(v.t); o.write(v.l);
      for (List<int[]> list : List.of(v.items, v.sw, v.lay, v.seeds)) {
        o.writeByte(list.size());
        for (int[] r : list) for (int b : r) o.writeByte(b);
      }
    });
  }

  /** speech = {scriptId, lineIndex, speaker} records, grouped by script. */
  static byte[] data(int stages, String[] lines, int[][] speech, int[][] pos, List<Lv> lvls, boolean hints) throws IOException {
    return bin(o -> {
      o.writeInt(1); o.writeByte(stages);
      o.writeShort(lines.length);
      for (String s : lines) o.writeUTF(s);
      o.writeShort(pos.length);
      for (int[] p : pos) { o.writeShort(p[0]); o.writeShort(p[1]); }
      ByteArrayOutputStream hb = new ByteArrayOutputStream();
      // Each hint step is 4 bytes: level index, 0, kind (0 move, 1 for P, 2 for any other letter)
      // and direction (0 for non-moves). With hints off, an empty blob is still written.
      for (int i = 0; hints && i < lvls.size(); i++)
        for (char c : lvls.get(i).sol.toCharArray()) {
          int d = "URDL".indexOf(c);
          hb.write(new byte[] {(byte) i, 0, (byte) (d >= 0 ? 0 : c == 'P' ? 1 : 2), (byte) Math.max(d, 0)});
        }
      blob(o, hb.toByteArray());
      int[] speaker = new int[lines.length];
      // The size is in bytes, at 4 per speech record.
      o.writeInt(speech.length * 4);
      // A line's speaker comes from the last record that names it; lines without a record keep
      // speaker 0.
      for (int[] s : speech) { o.write(new byte[] {(byte) s[0], (byte) s[1], 0, (byte) s[2]}); speaker[s[1]] = s[2]; }
      // A constant int written between the speech records and the level count.
      o.writeInt(0x53454354);
      o.writeShort(lvls.size());
      for (Lv v : lvls) blob(o, levelBytes(v));
      blob(o, bin(p -> {
        p.writeInt(lines.length);
        for (int i = 0; i < lines.length; i++) blob(p, wav(2400, (speaker[i] == 0 ? 260 : 160) + 20 * i, 60));
      }));
    });
  }

  static void castle(int n, int colour, byte[] d) throws IOException {
    // Four assets per castle: a colour file, tile and hero sheets at 48 px and 32 px, and the data
    // file.
    save(AS + "castle" + n + ".bin", bin(o -> o.writeInt(colour)));
    save(AS + "castle" + n + "s.bin", sheets(48));
    save(AS + "castle" + n + "s_s.bin", sheets(32));
    save(AS + "castle" + n + "d.bin", d);
  }

  static void castles() throws IOException {
    List<Lv> c3 = List.of(
        lv(0, 0, "RRRRRDD", "########/#H..*..#/#.####+#/#.....E#/########"),
        lv(0, -1, "RPRRRRRR", "##########/#...##...#/#HA.ooo.E#/#...##...#/##########", new int[] {1, 0, 3, 4, 2}),
        lv(0, -1, "DDRRPURRRRRDD", "##########/#H.f.#...#/#.^..G$..#/#..A.#.o.#/#....#..E#/##########",
            new int[] {1, 1, 7, 5, 2}),
        lv(0, -1, "RRPDRDRRRR", "##########/#H.A######/#...o#####/####ooo.E#/##########", new int[] {1, 3, 9, 4, 2}),
        lv(0, 4, "DDDRPURRRRRPDRRRUU",
            "############/#H.C#...#..#/#...^...#.E#/#...^..B#..#/#.A.#...oo.#/#...#...####/############",
            new int[] {1, 4, 3, 4, 2, 4, 3}, new int[] {2, 0, 3, 8, 4}, new int[] {3, 2, 0, 1, 5}),
        lv(1, -1, "DRPDDRURRRRRU", "##########/#H...#...#/#.A..f..E#/#....f...#/#..*.#...#/##########",
            new int[] {1, 1, 23, 5, 2, 5, 3}),
        lv(0, -1, "RRRRRRR", "##########/##########/#H......E#/##########/##########"));
    String[] lines = {"Where am I? This castle is so quiet...", "Welcome, visitor. Gems shine for those who look.",
        "Find the door in every hall, and step carefully.", "Not every switch does something. Choose wisely!",
        "You made it through every hall!", "Thank you, ghost. On to the next castle!"};
    int[][] speech = {{0, 0, 0}, {0, 1, 1}, {0, 2, 1}, {4, 3, 1}, {50, 4, 1}, {50, 5, 0}};
    int[][] pos3 = new int[c3.size()][];
    // Stages alternate between x 250 and 550 and step down 110 px; stage 1 sits at (550, 180).
    for (int i = 0; i < pos3.length; i++) pos3[i] = new int[] {i % 2 == 0 ? 250 : 550, 70 + i * 110};
    // All hints are checked before anything for castle 3 is saved, so one bad level stops the run
    // without writing that castle.
    for (int i = 0; i < c3.size(); i++) check(i, c3.get(i));
    castle(3, 0xFF2E4A6B, data(c3.size(), lines, speech, pos3, c3, true));

    Lv simple = lv(0, -1, "RRRRR", "########/#......#/#H....E#/#......#/########");
    check(0, simple);
    int[][] pos5 = new int[24][];
    for (int i = 0; i < 24; i++) pos5[i] = new int[] {100 + i % 6 * 120, 80 + i / 6 * 110};
    // Castle 5 repeats one plain level 24 times with no lines, speech or hints, placed six per row
    // 120 px apart; the last stage lands at (700, 410).
    castle(5, 0xFF4B2E6B, data(24, new String[0], new int[0][], pos5, Collections.nCopies(24, simple), false));

    System.out.println("\nLegend: . floor # wall o pit = bridge G gate g open gate ~ raft ^ spikes , embers f fire"
        + "\n  H hero E exit * gem + star $ bonus A/B/C switch layer 1/2/3; moves U R D L, P press, X stop");
    for (int i = 0; i < c3.size(); i++) {
      Lv v = c3.get(i);
      System.out.printf("%nLevel %d  %dx%d flags=%d script=%d layers(layer,mode,speed)=%s seeds(x,y,layer,tile)=%s%n",
          i, v.w, v.h, v.flags, v.script, Arrays.deepToString(v.lay.toArray()), Arrays.deepToString(v.seeds.toArray()));
      for (int y = 0; y < v.h; y++) {
        StringBuilder lay = new StringBuilder();
        // Cells print as their layer digit, or as a dot when no layer claims them, beside the map
        // row for comparison.
        for (int x = 0; x < v.w; x++) lay.append(v.l[x + y * v.w] == 0 ? '.' : (char) ('0' + v.l[x + y * v.w]));
        System.out.println("  " + v.rows[y] + "   " + lay);
      }
      System.out.println("  hint " + v.sol);
    }
  }
}
