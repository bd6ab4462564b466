import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A sheet of frames read from a settings section (size, anchor, colours, rects, sequences), drawn
 * as plain placeholder shapes; or, built over a BitmapFont, the game's font. Text may carry style
 * codes, a backslash and a digit, which pick the colour and are not drawn.
 */
final class TextRenderer {
    /**
     * Codes \0 to \4 select these colours; higher digits wrap round, so \5 gives \0.
     */
    private static final int[] STYLE_COLORS = { 0xFFFFFF, 0xA0A0A0, 0xFFE040, 0xFF6060, 0x60FF60 };

    int frameTime = 100;
    private int width, height, anchorX, anchorY;
    private boolean filled = true;
    private int[] colors = { 0x808080 };
    private int[][] rects;
    private int[][] sequences;
    private BitmapFont font;
    private int style;

    TextRenderer(BitmapFont font) {
        this.font = font;
    }

    // Keys: size=[w,h], anchor=[x,y], colors=[#rrggbb,...] (by frame), fill=0 for outlines, ms=frame
    // time, r<frame>=[x,y,w,h,...] rects of a frame, q<n>=[frames] sequence n (else frame n alone).
    TextRenderer(IniConfig config, String section) {
        // size must be present; anchor, colors, fill and ms keep their defaults when missing.
        int[] size = AnimalScene.parseIntArray(config.getValue(section, "size"));
        width = size[0];
        height = size[1];
        int[] anchor = AnimalScene.parseIntArray(config.getValue(section, "anchor"));
        if (anchor != null) {
            anchorX = anchor[0];
            anchorY = anchor[1];
        }
        int[] frameColors = AnimalScene.parseIntArray(config.getValue(section, "colors"));
        if (frameColors != null)
            colors = frameColors;
        // Only the exact value "0" turns filling off; a missing key leaves frames filled.
        filled = !"0".equals(config.getValue(section, "fill"));
        if (config.getValue(section, "ms") != null)
            frameTime = config.getInt(section, "ms");
        // Only frames and sequences 0-63 are read.
        rects = new int[64][];
        sequences = new int[64][];
        for (int i = 0; i < 64; i++) {
            rects[i] = AnimalScene.parseIntArray(config.getValue(section, "r" + i));
            sequences[i] = AnimalScene.parseIntArray(config.getValue(section, "q" + i));
        }
    }

    int[] getSequence(int n) {
        return n < sequences.length && sequences[n] != null ? sequences[n] : new int[] { n };
    }

    // left, top, right, bottom of a frame drawn at x, y
    void getBounds(int[] out, int frame, int sequence, int x, int y, int transform) {
        out[0] = x - anchorX;
        out[1] = y - anchorY;
        out[2] = x - anchorX + width;
        out[3] = y - anchorY + height;
    }

    // Rect k of a frame as x, y, w, h, relative to the point the frame is drawn at.
    void getFrameRect(int frame, int sequence, int k, int[] out, int offset, boolean relative) {
        // The frame needs an r entry holding at least k+1 rects.
        int[] r = rects[frame];
        for (int i = 0; i < 4; i++)
            out[offset + i] = r[k * 4 + i];
    }

    void drawFrame(Graphics g, int frame, int sequence, int x, int y, int transform) {
        int[] bounds = new int[4];
        getBounds(bounds, frame, sequence, x, y, transform);
        // Colours cycle by frame: with 3 colours, frame 4 uses the second.
        g.setColor(colors[frame % colors.length]);
        if (filled)
            g.fillRect(bounds[0], bounds[1], width, height);
        // Filled frames get a dark border; outline frames draw their border in their own colour.
        g.setColor(filled ? 0x202020 : colors[frame % colors.length]);
        g.drawRect(bounds[0], bounds[1], width - 1, height - 1);
        int[] r = frame < rects.length ? rects[frame] : null;
        // A last group of fewer than four numbers is not drawn.
        for (int i = 0; r != null && i + 3 < r.length; i += 4)
            g.drawRect(x + r[i], y + r[i + 1], r[i + 2] - 1, r[i + 3] - 1);
    }

    void setStyle(int style) {
        this.style = style;
    }

    int lineHeight() {
        // Adds one pixel of spacing between lines.
        return font.getGlyphHeight() + 1;
    }

    int stringWidth(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            // A backslash and the character after it take no width, but a backslash at the very
            // end is measured as a glyph.
            if (text.charAt(i) == '\\' && i + 1 < text.length())
                i++;
            else
                w += font.charWidth(text.charAt(i));
        }
        return w;
    }

    // Draws one line with its top at y, from x or centred on x with HCENTER.
    void drawString(Graphics g, String text, int x, int y, int anchor, boolean shadow) {
        if (text == null)
            return;
        // Centres on the width without style codes, which matches what is drawn.
        if ((anchor & Graphics.HCENTER) != 0)
            x -= stringWidth(text) / 2;
        font.setShadowColor(shadow ? 0x000000 : -1);
        // Each line starts in the renderer's style, so a code lasts only to the end of its string.
        font.setColor(STYLE_COLORS[style]);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A trailing backslash falls through and is drawn, as stringWidth counts it.
            if (c == '\\' && i + 1 < text.length()) {
                font.setColor(STYLE_COLORS[(text.charAt(++i) - '0') % STYLE_COLORS.length]);
                continue;
            }
            x += font.drawChar(g, c, x, y);
        }
    }

    // Breaks text into lines no wider than width, at spaces and at '\n'.
    String[] wrap(String text, int width) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            // Uses <= so that text ending in '\n' adds a last empty line and empty text gives one
            // empty line.
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0)
                    end = text.length();
                String line = text.substring(start, end);
                while (stringWidth(line) > width) {
                    int cut = line.length();
                    // Backs up to the longest prefix that fits and ends in a space.
                    while (cut > 0 && (stringWidth(line.substring(0, cut)) > width || line.charAt(cut - 1) != ' '))
                        cut--;
                    // When no space fits, the word is cut at the widest prefix, at least one
                    // character, so every pass shortens the line.
                    if (cut == 0) {
                        cut = 1;
                        while (cut < line.length() && stringWidth(line.substring(0, cut + 1)) <= width)
                            cut++;
                    }
                    // Trims the space at the cut; the rest starts after it.
                    lines.addElement(line.substring(0, cut).trim());
                    line = line.substring(cut);
                }
                lines.addElement(line);
                start = end + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Draws lines one under another; with VCENTER the block is centred on y.
    void drawWrapped(Graphics g, String[] lines, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0)
            y -= lines.length * lineHeight() / 2;
        for (int i = 0; i < lines.length; i++)
            drawString(g, lines[i], x, y + i * lineHeight(), (anchor & ~Graphics.VCENTER) | Graphics.TOP, true);
    }
}
