/*
 * Draws bitmap text from per-font glyph strips. switchLocale picks the font file path and the code
 * points of the current language's upper- and lowercase letters. loadFont reads the strips and
 * per-font metrics from a stream into parallel static arrays indexed by font number. The draw and
 * width methods then map each character to a cell index in its strip. Cells run uppercase letters,
 * lowercase letters (absent in condensed fonts), then the font's extra characters. The letter
 * ranges are shared state, so lookups depend on the last switchLocale call, and graphics must be
 * set before drawing.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Font {
    /**
     * One strip image per font number; switchLocale nulls the entries when the font path changes.
     */
    public static Image[] glyphImages;
    /**
     * Number of consecutive font numbers that share the metrics read for the first of them.
     */
    public static byte[] glyphSpans;
    /**
     * Defaults are the plain font's ranges; switchLocale overwrites them. Each count is end minus
     * start, so A to Z gives 25, and the index arithmetic adds 1 or 2 on top of it.
     */
    private static int upperStart = 65;
    private static int upperEnd = 90;
    private static int lowerStart = 97;
    private static int lowerEnd = 122;
    private static int upperCount = upperEnd - upperStart;
    private static int lowerCount = lowerEnd - lowerStart;
    private static int letterCount = upperCount + lowerCount;
    /**
     * sourceChars and targetChars pair by position: a character found in sourceChars is drawn as
     * the targetChars character at that position, with the accent style at the same position in
     * charStyles.
     */
    private static String sourceChars;
    private static String targetChars;
    private static byte[] charStyles;
    /**
     * Per font, the extra characters whose cells follow the letters in the strip, in cell order.
     */
    private static String[] glyphChars;
    /**
     * Cell width of a fixed-width font, or -1 when cells have individual widths in
     * glyphCellWidths.
     */
    private static byte[] fixedWidths;
    /**
     * Line advance, defaulting to image height plus a quarter.
     */
    private static byte[] lineSpacing;
    private static byte[] glyphHeights;
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    /**
     * Accent offset for non-condensed, non-lowercase characters; glyphOffsetY serves the rest.
     */
    private static byte[] glyphBottom;
    private static byte[][] glyphCellWidths;
    // fonts that only contain uppercase letters
    private static boolean[] condensed;
    private static boolean[] italic;
    /**
     * Gap added after each character; width sums subtract one trailing gap.
     */
    public static byte[] glyphSpacing;
    /**
     * Advance of a space; for variable-width fonts it defaults to the first cell's width.
     */
    private static byte[] spaceWidth;
    public static int glyphCount;
    /**
     * Target for all drawing in this class; it must be set before any draw call.
     */
    public static Graphics graphics;
    public static String fontPath;
    /**
     * Shared scratch buffer for drawString and drawInt; it is replaced by a larger one when text
     * does not fit, and each call overwrites it.
     */
    private static char[] charBuffer=new char[256];

    /**
     * Returns whether the path differs from the previous fontPath, which is true on the first call
     * while fontPath is still null.
     */
    public static final boolean switchLocale() {
        String language;
        String path;
        // The language code chooses the font file and its letter code points; any other code uses
        // the plain font with A to Z and a to z.
        if((language=MainCanvas.languageCodes[MainCanvas.languageIndex].toLowerCase()).equals("el")) {
            path="/font__el";
            upperStart=913;
            upperEnd=937;
            lowerStart=945;
            lowerEnd=969;
        } else if(language.equals("ru")) {
            path="/font__ru";
            upperStart=1040;
            upperEnd=1071;
            lowerStart=1072;
            lowerEnd=1103;
        } else {
            path="/font";
            upperStart=65;
            upperEnd=90;
            lowerStart=97;
            lowerEnd=122;
        }
        // These counts feed every glyph index computed later, so they must follow the new ranges.
        upperCount=upperEnd-upperStart;
        lowerCount=lowerEnd-lowerStart;
        letterCount=upperCount+lowerCount;
        boolean changed;
        // A path change clears the loaded strips so stale glyphs of the old font are not kept.
        if((changed=!path.equals(fontPath)) && glyphImages!=null && glyphImages.length > 0) {
            for(int i=glyphImages.length-1;i>-1;--i) {
                glyphImages[i]=null;
            }
        }
        fontPath=path;
        return changed;
    }

    /**
     * Stream order is the glyph count, the strip images, the substitution strings, the style
     * bytes, two skipped shorts, then one record per span group. Arrays are reallocated on each
     * call, so earlier metrics are discarded.
     */
    public static final void loadFont(DataInputStream in) throws IOException {
        glyphCount=in.readShort();
        glyphImages=new Image[glyphCount];
        glyphSpans=new byte[glyphCount];
        // Steps by the span loadFrames recorded at i, so each span must be positive for the loop
        // to advance.
        for(int i=0;i<glyphCount; i+=glyphSpans[i]) {    	
            GMIDlet.loadFrames(in, glyphImages, glyphSpans, i, -1);
        }

        // The substitution table and its styles are shared by all fonts.
        sourceChars=in.readUTF();
        targetChars=in.readUTF();
        int styleCount=in.readShort();
        charStyles=new byte[styleCount];
        if(charStyles.length>0) {
        	in.readFully(charStyles, 0, charStyles.length);
        }

        in.readShort();
        glyphChars=new String[glyphCount];
        lineSpacing=new byte[glyphCount];
        fixedWidths=new byte[glyphCount];
        glyphHeights=new byte[glyphCount];
        glyphOffsetX=new byte[glyphCount];
        glyphOffsetY=new byte[glyphCount];
        glyphBottom=new byte[glyphCount];
        condensed=new boolean[glyphCount];
        italic=new boolean[glyphCount];
        glyphCellWidths=new byte[glyphCount][];
        glyphSpacing=new byte[glyphCount];
        spaceWidth=new byte[glyphCount];
        in.readShort();
        int span=0;
        for(int font=0;font < glyphCount; ++font) {
        	int imageIndex=font;
        	span=glyphSpans[imageIndex];
        
        	glyphChars[font]=in.readUTF();
        	int extraCount=glyphChars[font].length();
        
        	// Height is cast to a byte; default line spacing adds a quarter, e.g. height 12 gives
        	// 12 + 3 = 15, unless property 4 replaces it.
        	glyphHeights[font]=lineSpacing[font]=(byte)glyphImages[imageIndex].getHeight();
            lineSpacing[font]+=(lineSpacing[font]>>2);
            condensed[font]=false;
            glyphCellWidths[font]=null;
            glyphSpacing[font]=0;

            // Each property is a tag byte followed by its value; properties absent from the record
            // keep these defaults or zero.
            for(int propertyCount = in.readShort(); --propertyCount >= 0;) {  
                switch(in.readByte()) {
                    case 0:
                        condensed[font] = in.readBoolean();
                        break;
                    case 1:
                        glyphCellWidths[font] = new byte[in.readShort()];
                        if(glyphCellWidths[font].length > 0) {
                        	in.readFully(glyphCellWidths[font]);
                        }
                        break;
                    case 2:
                        glyphSpacing[font]=in.readByte();
                        break;
                    case 3:
                        glyphBottom[font]=in.readByte();
                        break;
                    case 4:
                        lineSpacing[font]=in.readByte();
                        break;
                    case 5:
                        glyphOffsetX[font]=in.readByte();
                        break;
                    case 6:
                        glyphOffsetY[font]=in.readByte();
                        break;
                    case 7:
                        italic[font]=in.readByte() != 0;
                        break;
                    case 8:
                        spaceWidth[font]=in.readByte();
                        break;
                }
            }

            if(glyphCellWidths[font] != null) {
                // -1 marks a font with individual cell widths
                fixedWidths[font] = -1;
                if(spaceWidth[font]<=0) {
                	spaceWidth[font]=glyphCellWidths[font][0];
                }
                
            }else if(condensed[font]) {
                // Fixed widths split the strip evenly, e.g. a 530-pixel Latin strip with 3 extras
                // gives 530 / (50 + 3) = 10; condensed strips divide by 25 plus the extras
                // instead.
                fixedWidths[font] = (byte)(glyphImages[imageIndex].getWidth() / (letterCount - lowerCount + extraCount));
            }else {
                fixedWidths[font] = (byte)(glyphImages[imageIndex].getWidth() / (letterCount + extraCount));
            }

            // Copies this record's metrics onto the following span-1 font numbers and advances
            // font past them, so the outer loop resumes at the next group.
            for(int remaining = span;remaining>1;--remaining) {
            	glyphChars[font+1]=glyphChars[font];
            	glyphChars[font+1].length();
                lineSpacing[font+1]=lineSpacing[font];
                fixedWidths[font+1]=fixedWidths[font];
                glyphHeights[font+1]=glyphHeights[font];
                condensed[font+1]=condensed[font];
                glyphCellWidths[font+1]=glyphCellWidths[font];
                glyphSpacing[font+1]=glyphSpacing[font];
                spaceWidth[font+1]=spaceWidth[font];
                glyphOffsetX[font+1]=glyphOffsetX[font];
                glyphOffsetY[font + 1]=glyphOffsetY[font];
                glyphBottom[font+1]=glyphBottom[font];
                italic[font+1]=italic[font];
                ++font;
            }
        }
    }

    /**
     * Draws length characters left to right, one cell each, drawn TOP|LEFT (20); the horizontal
     * and vertical anchor bits first shift the start by the text's total width or line spacing.
     */
    public static final void drawChars(int font, char[] chars, int length, int x, int y, int anchor) {
        Image image = glyphImages[font];
        byte offsetX=glyphOffsetX[font];
        byte offsetY=glyphOffsetY[font];
        byte bottom=glyphBottom[font];
        boolean upperOnly=condensed[font];
        if((anchor&Graphics.RIGHT)!=0) {
        	x=x-getCharsWidth(font, chars, length);
        }else if((anchor&Graphics.HCENTER)!=0) {
        	x=x-(getCharsWidth(font, chars, length)>>1);
        }

        if((anchor&Graphics.BOTTOM)!=0) {
        	y=y-lineSpacing[font];
        }else if((anchor&Graphics.VCENTER)!=0) {
        	y=y-(lineSpacing[font]>>1);
        }

        int accentSourceY=0;
        byte defaultWidth;
        // Space advance and, for fixed fonts, the cell width; variable fonts replace glyphWidth
        // per character.
        byte glyphWidth = defaultWidth = fixedWidths[font]!=-1?fixedWidths[font]:spaceWidth[font];
        byte height = glyphHeights[font];
        int glyphIndex = 0;
        byte spacing = glyphSpacing[font];
        int cellCount = fixedWidths[font] != -1 ? 0 : glyphCellWidths[font].length;
        // First cell of the extra characters: 52 for Latin (26 upper plus 26 lower cells), or 26
        // for a condensed font.
        int extraStart = letterCount +2;
        if(upperOnly) {
        	extraStart=lowerCount+1;
        }
        for(int i=0; i<length; ++i) {
            char ch=chars[i];
            // Condensed fonts have no lowercase cells, so letters are turned to uppercase first.
            if(upperOnly && (ch>=upperStart && ch <=upperEnd || ch>=lowerStart && ch <=lowerEnd)) {
            	ch=mapCase(ch);
            }
            boolean lowerAccent=false;
            byte style=0;
            boolean upper=ch >= upperStart && ch <= upperEnd;
            boolean lower=false;
            if(!upper && !upperOnly) {
                lower=ch >= lowerStart && ch <= lowerEnd;
            }
            // Characters outside both letter ranges are looked up in sourceChars; on a match the
            // substitute and its accent style replace them, and the substitute is classified
            // again.
            if(!upper && !lower) {
            	int count = sourceChars.length();
            	for(int j = 0;j<count; ++j) {
            		if(sourceChars.charAt(j)==ch) {
                    	ch = targetChars.charAt(j);
                        style = charStyles[j];
                        if(upperOnly) {
                    	    ch = mapCase(ch);
                        }

                        if(!(upper = ch >= upperStart && ch <= upperEnd) && !upperOnly) {
                            lower = ch >= lowerStart && ch <= lowerEnd;
                        }
                        break;
                    }
                }
            }

            if(upper) {
                glyphIndex = ch-upperStart;
                if(upperOnly) {
                	lowerAccent=true;
                }
            } else if(!lower) {
                // A space draws nothing and advances by the default width plus spacing.
                if(ch==' ') {
                	x+=defaultWidth+spacing;
                	continue;
                }
                // A character not found among the extras falls back to cell 0.
                glyphIndex=0;
                int count = glyphChars[font].length();

                for(int j=0;j<count; ++j) {
                    if(glyphChars[font].charAt(j)==ch) {
                        glyphIndex=j+extraStart;
                        break;
                    }
                }
            } else {
                lowerAccent = true;
            	// Lowercase cells follow the uppercase ones: with Latin ranges 'a' gives 0 + 25 +
            	// 1 = 26.
            	glyphIndex =ch-lowerStart+upperCount+1;
            }

            int sourceX;
            if(fixedWidths[font]==-1) {
            	int cell=0;
            	sourceX=0;

                // Sums the widths of the cells before glyphIndex, e.g. widths 5, 6, 7 and
                // glyphIndex 2 give sourceX 11 and width 7; an index at or past cellCount leaves
                // cell 0 at sourceX 0.
                for(;glyphIndex>cell && glyphIndex<cellCount; ++cell) {
                	sourceX=sourceX+glyphCellWidths[font][cell];
                }

                glyphWidth=glyphCellWidths[font][cell];
            } else {
            	sourceX=glyphIndex*glyphWidth;
            }
            graphics.drawRegion(image, sourceX, 0, glyphWidth, height, 0, x, y, 20);
            // accents are taken from the last cells of the strip
            if(style>0) {
            	// Style picks the accent cell counted back from the strip's end: styles 1 to 3 use
            	// the fourth from last, 4 and 5 the third, 6 and 7 the second, and above 7 the
            	// last.
            	int accentX=(glyphWidth>>1);
            	int accentCell=4;
                if(style==4 || style==5) {
                	accentCell=3;
                }

                if(style==6 || style==7) {
                	accentCell=2;
                }

                if(style>7) {
                	accentCell=1;
                }

                byte accentWidth;
                int accentSourceX;
                if(fixedWidths[font]==-1) {
                	accentWidth=glyphCellWidths[font][cellCount - accentCell];
                	// With variable widths, starts at the strip's right edge and subtracts the
                	// widths of the last accentCell cells.
                	accentSourceX=image.getWidth();

                    for(;accentCell>0; --accentCell) {
                    	accentSourceX=accentSourceX-glyphCellWidths[font][cellCount-accentCell];
                    }
                } else {
                	accentWidth=glyphWidth;
                	accentSourceX=image.getWidth()-accentWidth*accentCell;
                }

                // Odd styles from 3 up take the lower half of the accent cell; other styles take
                // the upper half.
                if(style==3 || style==5 || style==7 || style==9) {
                	accentSourceY=height >> 1;
                }

                // Style 2 shifts the accent right by half its width.
                if(style==2) {
                	accentX=accentX+(accentWidth>>1);
                }

                int accentOffsetX=accentX+offsetX;
                byte accentOffsetY=bottom;
                // Lowercase letters and every character of a condensed font use offsetY; the rest
                // use bottom.
                if(lowerAccent || upperOnly) {
                	accentOffsetY=offsetY;
                }

                // Half-height accent anchored HCENTER|BOTTOM (33) at the glyph centre plus the
                // offsets, so the vertical offset marks the accent's lower edge.
                graphics.drawRegion(image, accentSourceX, accentSourceY, accentWidth, height >> 1, 0, x+accentOffsetX, y+accentOffsetY, 33);
                // Reset so the next accented character starts from the upper half again.
                accentSourceY=0;
            }

            x+=glyphWidth+spacing;
        }
    }

    /**
     * Copies text into the shared buffer, growing it when needed, and returns the count to draw.
     */
    private static int copyToCharBuffer(String text) {
        int length=text.length();
        if(charBuffer.length<length) {
        	charBuffer=new char[length];
        }

        text.getChars(0, length, charBuffer, 0);
        return length;
    }

    public static final void drawString(int font, String text, int x, int y, int anchor) {
        int length=copyToCharBuffer(text);
        drawChars(font, charBuffer, length, x, y, anchor);
    }

    /**
     * Sums per-character advances and drops one trailing spacing, e.g. three fixed 6-pixel cells
     * with spacing 1 give 3 * 7 - 1 = 20; accents add no width.
     */
    public static final int getStringWidth(int font, String text) {
        int width=0;
        int length=text.length();

        for(int i=0;i<length; ++i) {
            width=width+getCharWidth(font, text.charAt(i));
        }

        return width-glyphSpacing[font];
    }

    /**
     * The same sum over the first length characters of an array; drawChars uses it for right and
     * centre anchors.
     */
    public static final int getCharsWidth(int font, char[] chars, int length) {
        int width=0;

        for(int i=0;i<length; ++i) {
            width=width+getCharWidth(font, chars[i]);
        }

        return width-glyphSpacing[font];
    }

    /**
     * Fixed fonts return cell width plus spacing for every character; variable fonts find the cell
     * as drawChars does and return its width plus spacing. Returns -1 before loadFont or for an
     * unknown font number.
     */
    public static final int getCharWidth(int font, char ch) {
        if(glyphCellWidths!=null && font<glyphCellWidths.length) {
            boolean upperOnly=condensed[font];
            int width=fixedWidths[font]+glyphSpacing[font];
            int glyphIndex=0;
            if(fixedWidths[font]==-1) {
                // Only characters above the lowercase range are substituted here.
                if(ch>lowerEnd) {
                	int count=sourceChars.length();

                    for(int i=0;i<count; ++i) {
                        if(sourceChars.charAt(i)==ch) {
                        	ch= targetChars.charAt(i);
                            break;
                        }
                    }
                }
                if(condensed[font] && (ch>=upperStart && ch <= upperEnd || ch>=lowerStart && ch <= lowerEnd)) {
                	ch=mapCase(ch);
                }

                if(ch>=upperStart && ch <= upperEnd) {
                	glyphIndex=ch-upperStart;
                } else if(ch<lowerStart || ch>lowerEnd) {
                	// A space uses spaceWidth rather than a cell.
                	if(ch == ' ') {
                		return spaceWidth[font]+glyphSpacing[font];
                	}

                	int count=glyphChars[font].length();

                    for(int i=0;i<count; ++i) {
                        if(glyphChars[font].charAt(i)==ch) {
                             if(upperOnly) {
                            	 glyphIndex = i+letterCount-lowerCount+1;
                            }  else {
                            	glyphIndex = i+letterCount+2;
                            }
                            break;
                        }
                    }
                } else {
                	glyphIndex=ch-lowerStart+upperCount+1;
                	if(upperOnly) {
                		glyphIndex-=upperCount+1;
                	}
                }

                // An extra character with no match keeps glyphIndex 0 and measures as cell 0.
                width=glyphCellWidths[font][glyphIndex] + glyphSpacing[font];
            }

                return width;
            }

        return -1;
    }

    // maps a letter to uppercase; the Greek final sigma becomes capital sigma
    public static final char mapCase(char ch) {
        // Shifts by the distance between the ranges, e.g. Latin 'a' (97) gives 97 + 65 - 97 = 65.
        return ch>=upperStart && ch<=upperEnd?ch:(char)(ch==962?931:ch+upperStart-lowerStart);
    }

    /**
     * Returns -1 before loadFont or for a font number outside the arrays.
     */
    public static final int getLineHeight(int font) {
        if(lineSpacing!=null && font<lineSpacing.length) {
            return lineSpacing[font];
        } else {
            return -1;
        }
    }

    public static final void drawInt(int font, int value, int x, int y, int anchor) {
        // Formats value into the shared buffer and uses the returned count as the length, then
        // draws it as drawString does.
        int length=MathUtil.formatInt(value, 10, charBuffer, 0);
        drawChars(font, charBuffer, length, x, y, anchor);
    }
}
