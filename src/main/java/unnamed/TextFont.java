package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn from a glyph sheet, together with the string table of the current language.
 *
 * The metrics file (.font, UTF-8 text) holds "height N", "spacing N" and one glyph a line as
 * "<hex code> <x> <y> <w>": the glyph is the w x height cell at (x, y) of the sheet. A char that is
 * not listed advances like a space and draws nothing; U+00A0 uses the space glyph. The string
 * table (.dat) holds "id=text" lines with the escapes \n and \\. In both files '#' lines and blank
 * lines are skipped.
 *
 * Placeholders {0}..{9} stay in the text returned by getText and are filled from the argument
 * slots whenever text is measured, wrapped or drawn, so offsets from wrapIndex index the filled
 * text. None of the measuring and wrapping methods needs a Graphics.
 */
public final class TextFont {
    public int lineHeight;
    public int spacing;
    // Wrap bound: the absolute x of the right edge, not a length.
    public int width;
    // Lines per page for the paged drawText and for wrapIndex.
    public int columns;
    // Horizontal anchor: 4 = left edge at x, 1 = each line centred on x.
    public int flags = Graphics.LEFT;
    // Written by some callers; it has no effect.
    public int style;

    // Own reference: ImageCache later clears the slot in Engine.images.
    private Image image;
    private int[] glyphX = new int[0];
    private int[] glyphY = new int[0];
    private int[] glyphW = new int[0];
    // glyphIndex[c] = index + 1 of the glyph of char c, 0 = not listed.
    private short[] glyphIndex = new short[0];
    private int spaceWidth;
    private String[] strings = new String[0];
    private final String[] args = new String[10];
    // Linked font whose string table and argument slots this font uses (null = its own).
    private TextFont source;
    // Stored only; no caller needs the id given with the link.
    private int linkId;

    /**
     * Never throws: the font is built inside the frame loop, where an exception ends the game
     * thread. A missing sheet falls back to the system font in white, missing metrics to 12-px
     * lines.
     */
    public TextFont(int imageId, String metricsPath) {
        this.width = Engine.screenWidth;
        // Ninety-nine lines per page means a paged draw normally shows the whole text.
        this.columns = 99;
        try {
            Engine.ensureImage(imageId);
            this.image = Engine.images[imageId];
        } catch (Throwable t) {
            this.image = null;
        }
        try {
            this.loadMetrics(this.readText(metricsPath));
        } catch (Throwable t) {
            // the defaults below keep every caller working
        }
        // This also replaces a zero or negative "height" read from the metrics.
        if (this.lineHeight <= 0) {
            this.lineHeight = 12;
        }
        int space = this.glyph(' ');
        // With no space glyph, a space is a third of a line, for example 4 px for 12-px lines.
        this.spaceWidth = space >= 0 ? this.glyphW[space] : this.lineHeight / 3;
    }

    /** Replaces the string table; a missing or unreadable file gives an empty table. */
    public void loadData(String datPath) {
        String[] table = new String[0];
        try {
            Vector lines = TextFont.lines(this.readText(datPath));
            int n = lines.size();
            int[] ids = new int[n];
            String[] texts = new String[n];
            int count = 0;
            int maxId = -1;
            for (int i = 0; i < n; ++i) {
                String line = (String) lines.elementAt(i);
                int eq = line.indexOf('=');
                // A line with no '=' or an empty id is skipped. The text is everything after the
                // first '=', so it may contain '='.
                if (eq <= 0) {
                    continue;
                }
                try {
                    ids[count] = Integer.parseInt(line.substring(0, eq).trim());
                } catch (RuntimeException e) {
                    continue;
                }
                if (ids[count] < 0) {
                    continue;
                }
                texts[count] = TextFont.unescape(line.substring(eq + 1));
                if (ids[count] > maxId) {
                    maxId = ids[count];
                }
                ++count;
            }
            // The table has maxId + 1 slots, and ids not listed stay null. With no valid line,
            // maxId is -1 and the table is empty. With a repeated id, the later line wins.
            table = new String[maxId + 1];
            for (int i = 0; i < count; ++i) {
                table[ids[i]] = texts[i];
            }
        } catch (Throwable t) {
            table = new String[0];
        }
        this.strings = table;
    }

    /** From now on getText and setArgument go through source (this survives its loadData). */
    public void linkFont(TextFont source, int id) {
        this.source = source;
        this.linkId = id;
    }

    /** The raw text (placeholders not filled), or "" for an unknown id. */
    public String getText(int id) {
        if (this.source != null) {
            return this.source.getText(id);
        }
        if (id < 0 || id >= this.strings.length || this.strings[id] == null) {
            return "";
        }
        return this.strings[id];
    }

    /** Sets the text that fills {slot}, slot 0..9. */
    public void setArgument(int slot, String value) {
        if (this.source != null) {
            this.source.setArgument(slot, value);
        } else if (slot >= 0 && slot < this.args.length) {
            this.args[slot] = value;
        }
    }

    /** Width of the widest '\n'-separated line, without wrapping. */
    public int textWidth(int id) {
        return this.textWidth(this.getText(id));
    }

    public int textWidth(StringBuffer text) {
        return this.textWidth(text.toString());
    }

    public int textWidth(String text) {
        String s = this.fill(text);
        int widest = 0;
        // Using <= counts a trailing '\n' as one more empty line, and "" as one line of width 0.
        for (int pos = 0; pos <= s.length(); ) {
            int end = s.indexOf('\n', pos);
            if (end < 0) {
                end = s.length();
            }
            int w = this.runWidth(s, pos, end);
            if (w > widest) {
                widest = w;
            }
            pos = end + 1;
        }
        return widest;
    }

    /** Draws every line, wrapped at width. */
    public void drawText(Graphics g, int x, int y, int id) {
        this.draw(g, x, y, this.getText(id), 0, Integer.MAX_VALUE);
    }

    public void drawText(Graphics g, int x, int y, StringBuffer text) {
        this.draw(g, x, y, text.toString(), 0, Integer.MAX_VALUE);
    }

    /** Draws one page (columns lines) starting at offset, an offset from wrapIndex. */
    public void drawText(Graphics g, int x, int y, StringBuffer text, int offset) {
        this.draw(g, x, y, text.toString(), offset, this.pageLines());
    }

    public void drawText(Graphics g, int x, int y, int id, int offset) {
        this.draw(g, x, y, this.getText(id), offset, this.pageLines());
    }

    /** Sets width to wrapRight, then draws one page starting at offset. */
    public void drawText(Graphics g, int x, int y, int wrapRight, String text, int offset) {
        // The new width stays in force for later calls.
        this.width = wrapRight;
        this.draw(g, x, y, text, offset, this.pageLines());
    }

    /**
     * Offset of the first char of the given page when text is wrapped from x, or -1 when the text
     * has no such page. Page 0 is always 0.
     */
    public int wrapIndex(int x, StringBuffer text, int page) {
        if (page <= 0) {
            return 0;
        }
        String s = this.fill(text.toString());
        int pos = 0;
        // Skips page * pageLines wrapped lines, stopping early at the end of the text, which then
        // gives -1.
        for (int k = page * this.pageLines(); k > 0 && pos < s.length(); --k) {
            pos = TextFont.nextLine(s, this.lineEnd(s, pos, this.avail(x)));
        }
        return pos < s.length() ? pos : -1;
    }

    /** {line count, start offset of each line} of text id wrapped at wrapWidth from offset. */
    public int[] layout(int id, int wrapWidth, int anchor, int offset) {
        String s = this.fill(this.getText(id));
        int n = 0;
        // Each pass advances at least one char (see lineEnd), so the count ends. The second loop
        // repeats the same steps to record the starts.
        for (int pos = offset; pos < s.length(); ++n) {
            pos = TextFont.nextLine(s, this.lineEnd(s, pos, wrapWidth));
        }
        int[] result = new int[n + 1];
        result[0] = n;
        for (int i = 1, pos = offset; i <= n; ++i) {
            result[i] = pos;
            pos = TextFont.nextLine(s, this.lineEnd(s, pos, wrapWidth));
        }
        return result;
    }

    private int pageLines() {
        return this.columns < 1 ? 1 : this.columns;
    }

    // Room for a line drawn at x: up to the wrap bound, or to both sides of x when centred.
    private int avail(int x) {
        // When centred, a line may spread to both sides of x. For example, width 176 and x 88 give
        // 176 px.
        return (this.flags & Graphics.HCENTER) != 0 ? 2 * (this.width - x) : this.width - x;
    }

    /**
     * End of the line starting at pos: at a '\n', else at the last ' ' before the next glyph
     * would overflow, else inside the word (at least one char per line). U+00A0 never breaks.
     */
    private int lineEnd(String s, int pos, int avail) {
        int w = 0;
        int lastSpace = -1;
        for (int i = pos; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '\n') {
                return i;
            }
            // Spacing comes only between chars, as in runWidth, so a measured line matches its
            // drawn width.
            int add = this.advance(c) + (i > pos ? this.spacing : 0);
            // The i > pos test always lets the first char through, so a glyph wider than the room
            // still makes progress.
            if (w + add > avail && i > pos) {
                if (c == ' ') {
                    return i;
                }
                // A space at pos itself is not a break point, or the line would be empty.
                return lastSpace > pos ? lastSpace : i;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            w += add;
        }
        return s.length();
    }

    // Start of the line after the one ending at end: past the '\n', or past the spaces of a wrap.
    private static int nextLine(String s, int end) {
        if (end < s.length() && s.charAt(end) == '\n') {
            return end + 1;
        }
        // Spaces at a wrap are swallowed; spaces after a '\n' are kept as indentation.
        while (end < s.length() && s.charAt(end) == ' ') {
            ++end;
        }
        return end;
    }

    private void draw(Graphics g, int x, int y, String text, int offset, int maxLines) {
        String s = this.fill(text);
        // The clip and colour are saved because drawChar changes both for every glyph; they are
        // restored below.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int color = g.getColor();
        int avail = this.avail(x);
        int pos = offset;
        for (int line = 0; pos < s.length() && line < maxLines; ++line) {
            int end = this.lineEnd(s, pos, avail);
            int dx = x;
            if ((this.flags & Graphics.HCENTER) != 0) {
                // Half the run width, for example 45 >> 1 = 22, moves a centred line left of x.
                dx -= this.runWidth(s, pos, end) >> 1;
            }
            for (int i = pos; i < end; ++i) {
                dx = this.drawChar(g, s.charAt(i), dx, y + line * this.lineHeight);
            }
            pos = TextFont.nextLine(s, end);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(color);
    }

    // Each glyph sets its own clip, so a caller's leftover clip does not hide the text.
    private int drawChar(Graphics g, char c, int dx, int dy) {
        int gi = this.glyph(c);
        int w = this.advance(c);
        // Spaces advance without drawing. An unlisted char in a sheet font also draws nothing.
        if (c != ' ' && c != '\u00A0') {
            // With no sheet, the system font draws the char, clipped to its advance.
            if (this.image == null) {
                g.setClip(dx, dy, w, this.lineHeight);
                g.setColor(0xFFFFFF);
                g.drawChar(c, dx, dy, Graphics.TOP | Graphics.LEFT);
            } else if (gi >= 0) {
                g.setClip(dx, dy, w, this.lineHeight);
                // The whole sheet is shifted so the cell lands at (dx, dy), and the clip cuts out
                // just the glyph. For example, a cell at (30, 10) drawn at dx 5 puts the sheet at
                // x -25.
                g.drawImage(this.image, dx - this.glyphX[gi], dy - this.glyphY[gi], Graphics.TOP | Graphics.LEFT);
            }
        }
        return dx + w + this.spacing;
    }

    private int runWidth(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; ++i) {
            w += this.advance(s.charAt(i)) + (i > from ? this.spacing : 0);
        }
        return w;
    }

    private int advance(char c) {
        int gi = this.glyph(c);
        return gi >= 0 ? this.glyphW[gi] : this.spaceWidth;
    }

    // Glyph index of c, or -1; U+00A0 uses the space glyph unless it has its own.
    private int glyph(char c) {
        if (c == '\u00A0' && (c >= this.glyphIndex.length || this.glyphIndex[c] == 0)) {
            c = ' ';
        }
        // glyphIndex holds index + 1, so 0 (unlisted) and chars past the table both give -1.
        return c < this.glyphIndex.length ? this.glyphIndex[c] - 1 : -1;
    }

    // Replaces each {d} by argument slot d of the font that owns the string table.
    private String fill(String s) {
        if (s.indexOf('{') < 0) {
            return s;
        }
        TextFont owner = this;
        // The argument slots of the font at the end of the source chain are used, since
        // setArgument stores them there.
        while (owner.source != null) {
            owner = owner.source;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // d is 0 unless two chars follow, so charAt(i + 2) is only reached when it is in
            // range.
            char d = i + 2 < s.length() ? s.charAt(i + 1) : 0;
            if (c == '{' && d >= '0' && d <= '9' && s.charAt(i + 2) == '}') {
                // An unset slot removes the placeholder. A brace not followed by a digit and '}'
                // is copied as is.
                if (owner.args[d - '0'] != null) {
                    out.append(owner.args[d - '0']);
                }
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private void loadMetrics(String text) {
        Vector lines = TextFont.lines(text);
        int n = lines.size();
        int[] codes = new int[n];
        int[] x = new int[n];
        int[] y = new int[n];
        int[] w = new int[n];
        int count = 0;
        int maxCode = -1;
        String[] tok = new String[4];
        for (int i = 0; i < n; ++i) {
            try {
                int tokenCount = TextFont.split((String) lines.elementAt(i), tok);
                if (tok[0].equals("height")) {
                    this.lineHeight = Integer.parseInt(tok[1]);
                } else if (tok[0].equals("spacing")) {
                    this.spacing = Integer.parseInt(tok[1]);
                } else if (tokenCount == 4) {
                    // The code is hex, for example "20" gives char 32.
                    int code = Integer.parseInt(tok[0], 16);
                    x[count] = Integer.parseInt(tok[1]);
                    y[count] = Integer.parseInt(tok[2]);
                    w[count] = Integer.parseInt(tok[3]);
                    codes[count++] = code;
                    if (code > maxCode) {
                        maxCode = code;
                    }
                }
            } catch (RuntimeException e) {
                // a broken line is skipped
            }
        }
        short[] index = new short[maxCode + 1];
        for (int i = 0; i < count; ++i) {
            // When a code is listed twice, the later line wins.
            index[codes[i]] = (short) (i + 1);
        }
        // The arrays are stored only after parsing ends, so an exception here keeps the empty
        // defaults, with every char unlisted.
        this.glyphX = x;
        this.glyphY = y;
        this.glyphW = w;
        this.glyphIndex = index;
    }

    // Puts the first tokens (at most tok.length) of line into tok, the rest null; returns how many.
    private static int split(String line, String[] tok) {
        int k = 0;
        int i = 0;
        while (k < tok.length) {
            // Every char up to ' ', tabs included, separates tokens.
            while (i < line.length() && line.charAt(i) <= ' ') {
                ++i;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                ++i;
            }
            if (start == i) {
                break;
            }
            tok[k++] = line.substring(start, i);
        }
        for (int j = k; j < tok.length; ++j) {
            tok[j] = null;
        }
        return k;
    }

    // The lines of text without '\r', leaving out blank lines and '#' lines.
    private static Vector lines(String text) {
        Vector v = new Vector();
        int pos = 0;
        while (text != null && pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end);
            // Dropping '\r' lets files with CRLF line ends parse the same way.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // The '#' must be the first char; an indented '#' line is kept.
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                v.addElement(line);
            }
            pos = end + 1;
        }
        return v;
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // A backslash followed by any other char yields that char, so "\\" gives one
            // backslash. A lone backslash at the end is kept.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'n') {
                    c = '\n';
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    // The whole resource as UTF-8 text, or null when it does not exist.
    private String readText(String path) throws IOException {
        InputStream in = this.getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // The decode throws IOException if UTF-8 is unsupported, and both callers catch it.
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
