package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A palette font read from an .ssf file: bytes lineHeight, lineSpacing, first char and char count,
 * one width byte per char, a palette count byte and that many ARGB ints, then for every char its
 * width x lineHeight palette indices, row by row. Index 0 is see-through.
 */
public final class BitmapFont
{
    public int lineHeight;
    public int lineSpacing;
    private int firstChar;
    private int[] widths;
    private byte[][] pixels;
    // Palette 0 is the font's own, k is colorSets[k - 1] applied, the last one is drawScrolling's.
    private int[][] palettes;
    private Image[][] glyphs;
    private int colorSet;

    public BitmapFont(byte[] ssfData, int[][] colorSets)
    {
        lineHeight = ssfData[0] & 0xFF;
        lineSpacing = ssfData[1] & 0xFF;
        firstChar = ssfData[2] & 0xFF;
        int count = ssfData[3] & 0xFF;
        widths = new int[count];
        int offset = 4;
        for (int i = 0; i < count; i++) {
            widths[i] = ssfData[offset++] & 0xFF;
        }
        int[] palette = new int[ssfData[offset++] & 0xFF];
        for (int i = 0; i < palette.length; i++, offset += 4) {
            palette[i] = ((ssfData[offset] & 0xFF) << 24) | ((ssfData[offset + 1] & 0xFF) << 16)
                    | ((ssfData[offset + 2] & 0xFF) << 8) | (ssfData[offset + 3] & 0xFF);
        }
        pixels = new byte[count][];
        for (int i = 0; i < count; i++) {
            pixels[i] = new byte[widths[i] * lineHeight];
            System.arraycopy(ssfData, offset, pixels[i], 0, pixels[i].length);
            offset += pixels[i].length;
        }
        int sets = colorSets == null ? 0 : colorSets.length;
        palettes = new int[sets + 2][];
        glyphs = new Image[sets + 2][count];
        for (int k = 0; k < palettes.length; k++) {
            palettes[k] = new int[palette.length];
            System.arraycopy(palette, 0, palettes[k], 0, palette.length);
            for (int j = 0; k > 0 && k <= sets && j < colorSets[k - 1].length; j++) {
                // An entry is (palette index << 24) | rgb.
                palettes[k][colorSets[k - 1][j] >>> 24] = 0xFF000000 | colorSets[k - 1][j];
            }
        }
    }

    public void setColorSet(int set)
    {
        colorSet = set;
    }

    private int charWidth(char c)
    {
        int i = c - firstChar;
        return i >= 0 && i < widths.length ? widths[i] : 0;
    }

    private int stringWidth(char[] text, int start, int end)
    {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(text[i]);
        }
        return width;
    }

    private Image glyph(int i)
    {
        if (glyphs[colorSet][i] == null) {
            int[] argb = new int[pixels[i].length];
            for (int p = 0; p < argb.length; p++) {
                argb[p] = pixels[i][p] == 0 ? 0 : palettes[colorSet][pixels[i][p]];
            }
            glyphs[colorSet][i] = Image.createRGBImage(argb, widths[i], lineHeight, true);
        }
        return glyphs[colorSet][i];
    }

    /** Draws one line at x, y placed by a MIDP anchor. */
    public void drawString(Graphics g, char[] text, int x, int y, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text, 0, text.length) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text, 0, text.length);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        for (int i = 0; i < text.length; i++) {
            int index = text[i] - firstChar;
            if (index >= 0 && index < widths.length && widths[index] > 0) {
                g.drawImage(glyph(index), x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(text[i]);
        }
    }

    /** Breaks the text at spaces into lines no wider than width; a longer word keeps a line alone. */
    public char[][] wrap(char[] text, int width)
    {
        char[][] lines = new char[text.length + 1][];
        int count = 0;
        int start = 0;
        while (start < text.length) {
            int lineEnd = start;
            int next = start;
            while (next < text.length) {
                int wordEnd = next;
                while (wordEnd < text.length && text[wordEnd] != ' ') {
                    wordEnd++;
                }
                if (lineEnd > start && stringWidth(text, start, wordEnd) > width) {
                    break;
                }
                lineEnd = wordEnd;
                for (next = wordEnd; next < text.length && text[next] == ' '; next++) {
                }
            }
            lines[count] = new char[lineEnd - start];
            System.arraycopy(text, start, lines[count++], 0, lineEnd - start);
            start = next;
        }
        char[][] result = new char[count][];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    public void drawWrapped(Graphics g, char[] text, int x, int y, int width, int height, int anchor)
    {
        drawBox(g, text, x, y, width, height, anchor, 0, text.length);
    }

    /** Draws lines firstLine to firstLine + maxLines - 1 of the wrapped text inside the box. */
    public void drawBox(Graphics g, char[] text, int x, int y, int width, int height, int anchor, int firstLine, int maxLines)
    {
        char[][] lines = wrap(text, width);
        int count = Math.max(0, Math.min(maxLines, lines.length - firstLine));
        int blockHeight = count * (lineHeight + lineSpacing) - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (height - blockHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += height - blockHeight;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x += width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        }
        int lineAnchor = (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) | Graphics.TOP;
        for (int i = 0; i < count; i++) {
            drawString(g, lines[firstLine + i], x, y + i * (lineHeight + lineSpacing), lineAnchor);
        }
    }

    /**
     * Draws the text rolling up through the box, speed eighths of a pixel a call, in palette colour
     * 1 = color. Returns the next scroll position, 0 once the text has left the box at the top.
     */
    public int drawScrolling(Graphics g, char[] text, int x, int y, int width, int height, int anchor, int scroll, int speed,
            int color)
    {
        char[][] lines = wrap(text, width);
        int offset = scroll * speed / 8;
        if (offset > height + lines.length * (lineHeight + lineSpacing)) {
            return 0;
        }
        int set = colorSet;
        colorSet = palettes.length - 1;
        if (palettes[colorSet][1] != (0xFF000000 | color)) {
            palettes[colorSet][1] = 0xFF000000 | color;
            glyphs[colorSet] = new Image[widths.length];
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        drawBox(g, text, x, y + height - offset, width, lines.length * (lineHeight + lineSpacing), anchor & ~Graphics.VCENTER
                & ~Graphics.BOTTOM, 0, lines.length);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        colorSet = set;
        return scroll + 1;
    }
}
