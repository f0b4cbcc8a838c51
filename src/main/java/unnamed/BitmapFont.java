/*
 * Draws text from bitmap font images laid out by a shared byte table, and tracks the clip
 * rectangle itself so each glyph can be clipped separately. Callers register each font with
 * setFont and pick one with selectFont. They then measure with charWidth, textWidth or
 * stringWidth, or draw with drawText or drawString, all of which read the static state selectFont
 * leaves. drawText saves the tracked clip, narrows it for each glyph and restores it. Also loads
 * resources into byte arrays and reads and writes big-endian shorts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BitmapFont {

	public static GameCanvas screen;
	private static MIDlet midlet = null;
	/**
	 * Scratch copy of the tracked clip (x, y, width, height); saveClip and drawText overwrite it.
	 */
	private static int[] savedClip = new int[4];
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int fontIndex = -1;
	private static int fontCount = 4;
	private static int letterSpacing = 1;
	private static Image[] fontImages = new Image[fontCount];
	/**
	 * One table shared by all slots, each font's header at its fontOffsets entry. Header bytes are
	 * cell height, descent, flags (1 lowercase, 2 uppercase, 4 digits, 8 special) and the count of
	 * row-count bytes that follow. Then come two bytes (source x, width) per letter or digit, then
	 * three-byte special entries (character, source x, width) ended by a 0xFF byte.
	 */
	private static byte[] fontData;
	private static int[] fontOffsets = new int[fontCount];
	private static int dataPos;
	private static int glyphStride;
	private static boolean lowerFlag;
	private static boolean upperFlag;
	private static boolean digitFlag;
	private static boolean specialFlag;
	private static int upperBase;
	private static int digitBase;
	private static int specialBase;
	private static int value;
	private static byte[] buffer = new byte[1024];
    public static Random random = new Random(System.currentTimeMillis());
	private static StringBuffer textBuffer = new StringBuffer(25);
	
	public static void setMidlet(MIDlet newMidlet) {
		// Only the first MIDlet given is kept.
		if(midlet == null) {
			midlet = newMidlet;
		}
	}

	public static MIDlet getMidlet() {
		return midlet;
	}

    /**
     * destination needs six entries: translation x and y, then the tracked clip x, y, width and
     * height.
     */
    public static void saveClip(Graphics gc, int[] destination) {
        destination[0] = gc.getTranslateX();
        destination[1] = gc.getTranslateY();

        getClipState(gc, savedClip);
        destination[2] = savedClip[0];
        destination[3] = savedClip[1];
        destination[4] = savedClip[2];
        destination[5] = savedClip[3];
    }

    public static void restoreClip(Graphics gc, int[] source) {
        gc.translate(source[0] - gc.getTranslateX(), source[1] - gc.getTranslateY());
        setClipRect(gc, source[2], source[3], source[4], source[5]);
    }

    /**
     * Resets only the tracked fields; the Graphics clip changes at the next setClipRect.
     */
    public static void resetClip(Canvas canvas) {
        clipX = 0;
        clipY = 0;
        clipWidth = GameCanvas.getScreenWidth();
        clipHeight = GameCanvas.getScreenHeight();
    }

    public static void getClipState(Graphics gc, int[] state) {
        state[0] = clipX;
        state[1] = clipY;
        state[2] = clipWidth;
        state[3] = clipHeight;
    }

    public static void applyClip(Graphics gc, int[] source) {
        setClipRect(gc, source[0], source[1], source[2], source[3]);
    }

    /**
     * Clamps to the screen in translated coordinates. Example: translate (10, 0) on a 176-wide
     * screen allows x -10 to 166, so x -20 width 50 becomes x -10 width 40.
     */
    public static void setClipRect(Graphics gc, int x, int y, int width, int height) {
        int translateX = -gc.getTranslateX();
        int translateY = -gc.getTranslateY();
        int screenWidth = GameCanvas.getScreenWidth();
        int screenHeight = GameCanvas.getScreenHeight();
        int maxRight = screenWidth + translateX;
        int maxBottom = screenHeight + translateY;

        int drawX = Math.max(x, translateX);
        int drawY = Math.max(y, translateY);
        int drawRight = Math.min(x + width, maxRight);
        int drawBottom = Math.min(y + height, maxBottom);
        int drawWidth = drawRight - drawX;
        int drawHeight = drawBottom - drawY;

        // An empty result becomes a zero-size clip at the screen's top-left, so later
        // intersections stay empty.
        if (drawWidth <= 0 || drawHeight <= 0) {
            drawX = translateX;
            drawY = translateY;
            drawWidth = 0;
            drawHeight = 0;
        }

        clipX = drawX;
        clipY = drawY;
        clipWidth = drawWidth;
        clipHeight = drawHeight;

        gc.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Uses the tracked clip, not the Graphics clip; disjoint rectangles give a negative size that
     * setClipRect turns into an empty clip.
     */
    public static void intersectClip(Graphics gc, int x, int y, int width, int height) {
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + width, clipX + clipWidth);
        int bottom = Math.min(y + height, clipY + clipHeight);
        setClipRect(gc, left, top, right - left, bottom - top);
    }

    public static void setFont(Image image, byte[] data, int offset, int slot) {
        if (fontImages[slot] != null) {
            fontImages[slot] = null;
            System.gc();
        }
        fontImages[slot] = image;
        // Every slot shares the last table given, so all fonts must sit in one array at their own
        // offsets.
        fontData = data;
        fontOffsets[slot] = offset;
    }

    /**
     * Must run before measuring or drawing, since fontIndex starts at -1.
     */
    public static void selectFont(int fontIndex) {
        BitmapFont.fontIndex = fontIndex;
        dataPos = fontOffsets[fontIndex];
        int header = dataPos;
        int metadata = fontData[header + 2];
        glyphStride = 4 + fontData[header + 3];
        lowerFlag = (metadata & 1) != 0;
        upperFlag = (metadata & 2) != 0;
        digitFlag = (metadata & 4) != 0;
        specialFlag = (metadata & 8) != 0;
        // Letters and digits take two bytes each, so bases are byte positions: uppercase after 52
        // lowercase bytes, digits after 52 more, specials after 20 more.
        upperBase = lowerFlag ? 52 : 0;
        digitBase = (upperFlag ? 52 : 0) + upperBase;
        specialBase = digitBase + (digitFlag ? 10 : 0) * 2;
        // Bases are pre-shifted so that (character << 1) indexes the two-byte glyph entries directly
        upperBase -= 130;
        // Example: with both letter sets, digitBase goes from 104 to 8, so '0' (48, doubled 96)
        // indexes 104.
        digitBase -= 96;
        // Now points at the width byte of the first entry, so adding an entry's offset reads its
        // width.
        dataPos += glyphStride + 1;
        // With this +1 and glyphStride lowered below, glyphStride + specialBase still equals the
        // special table's start.
        specialBase += 1;
        glyphStride -= 1;
    }

    public static int getFontHeight(int fontIndex) {
        return fontData[fontOffsets[fontIndex]];
    }

    /**
     * Zero yields 0, space a fixed 3, and characters the font lacks 0.
     */
    public static int charWidth(byte c) {
        if (c == 0) {
            return 0;
        }
        int normalized = c << 1;
        int index = -1;
        if (lowerFlag && c >= 'a' && c <= 'z') {
            // 194 is 'a' doubled, so 'c' (doubled 198) gives index 4, the third entry's width
            // byte.
            index = normalized - 194;
        } else if (c == ' ') {
            return 3;
        } else if (upperFlag && c >= 'A' && c <= 'Z') {
            index = upperBase + normalized;
        } else if (digitFlag && c >= '0' && c <= '9') {
            index = digitBase + normalized;
        } else {
            // findGlyph returns a byte distance such as 6 for the third entry; added to
            // specialBase it lands on that entry's width byte.
            int glyphIndex = findGlyph(c, glyphStride + specialBase);
            if (specialFlag && glyphIndex != -1) {
                index = specialBase + glyphIndex;
            } else {
                return 0;
            }
        }
        return fontData[dataPos + index];
    }

    /**
     * Counts bytes up to a zero byte, which the array must contain.
     */
    public static int stringLength(byte[] text, int offset) {
        int count = 0;
        for (byte character = text[offset]; character != 0; character = text[offset]) {
            count++;
            offset++;
        }
        return count;
    }

    /**
     * Measures from offset + start up to offset + end or a zero byte; each glyph adds width plus
     * letterSpacing, and the last spacing is removed, so widths 4 and 5 with spacing 1 give 10.
     */
    public static int textWidth(byte[] text, int offset, int start, int end) {
        int width = 0;
        int position = offset + start;
        int limit = offset + end;
        for (byte character = text[position]; character != 0; character = text[offset + start]) {
            if (!(offset + start < limit)) {
                break;
            }
            int glyphWidth = charWidth(character);
            width += glyphWidth + letterSpacing;
            offset++;
        }
        width -= width > 0 ? letterSpacing : 0;
        return width;
    }

    public static int stringWidth(byte[] text, int offset) {
        int width = 0;
        for (byte character = text[offset]; character != 0; character = text[offset]) {
            int glyphWidth = charWidth(character);
            width += glyphWidth + letterSpacing;
            offset++;
        }
        width -= width > 0 ? letterSpacing : 0;
        return width;
    }

    /**
     * Reads the header for fontIndex directly, but findGlyph also needs fontIndex, so selectFont
     * must have run. Each glyph box starts at y - descent and is cellHeight + 2 * descent tall.
     */
    public static void drawText(Graphics gc, byte[] text, int offset, int x, int y, int start, int end) {
        int length = 0;
        // The prior clip is reapplied after every glyph and at the end, since each glyph narrows
        // it.
        getClipState(gc, savedClip);

        int fontOffset = fontOffsets[fontIndex];
        Image fontImage = fontImages[fontIndex];
        int cellHeight = fontData[fontOffset];
        int descent = fontData[fontOffset + 1];
        int flags = fontData[fontOffset + 2] & 0xFF;
        int widthTableOffset = 4 + fontData[fontOffset + 3];
        boolean hasLower = (flags & 1) != 0;
        boolean hasUpper = (flags & 2) != 0;
        boolean hasDigits = (flags & 4) != 0;
        boolean hasSpecial = (flags & 8) != 0;
        int lowerCount = hasLower ? 26 : 0;
        int upperCount = hasUpper ? 26 : 0;
        int digitCount = hasDigits ? 10 : 0;
        int totalGlyphs = lowerCount + upperCount + digitCount;
        int special;
        int col = 0;
        int position = offset + start;
        int limit = offset + end;
        for (byte character = text[position]; character != 0; character = text[offset + start]) {
            if (!(offset + start < limit)) {
                break;
            }
            int specialIndex = findGlyph(character, widthTableOffset + 2 * totalGlyphs);
            // Relative to 'a': 0 to 25 lowercase, -32 to -7 uppercase, -49 to -40 digits, -65
            // space.
            special = character - 97;
            boolean isLower = hasLower && special >= 0 && special < 26;
            boolean isUpper = hasUpper && special >= -32 && special < -6;
            boolean isDigit = hasDigits && special >= -49 && special <= -40;
            if (isLower || isUpper || isDigit || (hasSpecial && specialIndex != -1)) {
                int glyphIndex;
                if (!isLower) {
                    if (!isUpper) {
                        if (!isDigit) {
                            // Special glyphs number after all letters and digits; col points at
                            // the source x byte after the character byte.
                            glyphIndex = totalGlyphs + specialIndex / 3;
                            col = 2 * totalGlyphs + specialIndex + 1;
                        } else {
                            // Example: '5' gives special -44, so with both letter sets glyphIndex
                            // is 57 and col 114.
                            glyphIndex = lowerCount + upperCount + special + 49;
                            col = 2 * glyphIndex;
                        }
                    } else {
                        glyphIndex = lowerCount + special + 32;
                        col = 2 * glyphIndex;
                    }
                } else {
                    glyphIndex = special;
                    col = 2 * glyphIndex;
                }
                // Find the row of the font image that holds this glyph
                int blockRow = 0;
                // Row-count bytes give how many glyphs each image row holds; counts 30 and 32 put
                // glyph 40 in row 1.
                for (int i = 0; i < widthTableOffset - 4; i++) {
                    int advance = fontData[fontOffset + 4 + i];
                    if (glyphIndex < advance) {
                        break;
                    }
                    blockRow++;
                    glyphIndex -= advance;
                }
                int srcX = fontData[fontOffset + widthTableOffset + col] & 0xFF;
                // Rows are cellHeight + 2 * descent pixels tall, so with length zero srcY is the
                // top of the glyph's row.
                int srcY = (2 * length + blockRow) * (cellHeight + 2 * descent);
                int glyphWidth = fontData[fontOffset + widthTableOffset + col + 1];
                applyClip(gc, savedClip);
                intersectClip(gc, x, y - descent, glyphWidth, cellHeight + 2 * descent);
                // Shifts the whole image so (srcX, srcY) lands at (x, y - descent); the clip hides
                // the rest.
                gc.drawImage(fontImage, x - srcX, y - descent - srcY, Graphics.LEFT | Graphics.TOP);
                x += glyphWidth + letterSpacing;
                special = 1;
            } else if (special == -65) {
                x += 3 + letterSpacing;
                special = 0;
            }
            offset++;
        }
        applyClip(gc, savedClip);
    }

    /**
     * Draws from textOffset to the zero terminator.
     */
    public static void drawString(Graphics gc, byte[] text, int textOffset, int x, int y, int selectionStart, int anchor) {
        drawText(gc, text, textOffset, x, y, 0, stringLength(text, textOffset));
    }

	/**
	 * Compares the first byte of each three-byte entry from start, relative to the selected font's
	 * header. Returns the byte distance to a match, or -1 at a 0xFF byte, which must end the
	 * table.
	 */
	private static int findGlyph(int value, int start) {
		int font = fontOffsets[fontIndex];
		int pos = start;
		
		while(true) {
			byte read = fontData[font + pos];
			if (read == -1) {
                return -1;
            } else if(value == read) {
                return pos - start;
            }
            pos += 3;
		}
	}

    /**
     * target must be large enough. With useHeader the first int counts itself, so 100 reads 96
     * bytes; a zero or absent header reads to end of stream. Exceptions are swallowed, possibly
     * leaving target partly filled.
     */
    public static void loadResource(String location, byte[] target, boolean useHeader) {
        Class type = location.getClass();
        InputStream fileStream = type.getResourceAsStream(location);
        DataInputStream dataStream = new DataInputStream(fileStream);
        
		try {
			int dataSize = 0;
            
			if (useHeader) {
				dataSize = dataStream.readInt();
			}
            if(dataSize != 0) {
				dataSize = dataSize - 4;
                for(int position = 0; position < dataSize; position++) {
					target[position] = (byte)fileStream.read();
                }
			} else {
                int value = 0;
                for(int position = 0; value != -1; position++) {
                    value = fileStream.read();
                    if(value != -1) {
                        target[position] = (byte)value;
                    }
                }
            }
		} catch (Exception ex) {
            
        } finally {
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Big-endian signed short at base + 2 * which: bytes 0x01, 0x02 give 258; 0xFF, 0xFE give -2.
     */
    public static final short readShortIndexed(byte[] data, int base, int which) {
        int offset = base + (which << 1);
        return (short)(((data[offset] << 8) & 0xFF00) + (data[offset + 1] & 255));
    }

	public static short readShort(byte[] data, int offset) {
		return (short)(((data[offset] << 8) & 0xFF00) + (data[offset +1] & 255));
	}

	/**
	 * High byte first, matching readShort.
	 */
	public static void writeShort(byte[] data, int offset, short value) {
		data[offset] = (byte) (value >> 8);
	    data[offset + 1] = (byte) (value & 0xFF);
	}

	public static void setValue(int newValue){
    	value = newValue;
    }

    
}
