/*
 * Models one entry of a Menu form whose kind selects what it shows: text from content or from ids
 * into the labels table, an image frame, a Sprite, a two-part row, stacked lines, a row of child
 * items, or a coloured line. paint draws through Font and GMIDlet at offsetX/offsetY relative to
 * the current Graphics translation. getHeight and getWidth measure the same content so a layout
 * can place items. An optional title drawn above shifts the rest down by a translation that paint
 * undoes.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormItem {
    public final byte kind;
    /**
     * Type depends on kind: String, String[], FormItem, FormItem[] or Image for 0; String for 1;
     * byte[] for 4 (or String and byte[] in an Object[] when measured); Sprite for 6; two Strings
     * for 7; String[] for 8; FormItem[] for 9; int length and colour for 10.
     */
    public final Object content;
    /**
     * Ids into labels for kinds 0, 1 and 8, drawn after any content.
     */
    public int[] indices;
    public String[] labels=MainCanvas.texts;
    /**
     * Selects the element of String[], FormItem[] or indices for kind 0; for kind 7 it holds the
     * right part's x offset.
     */
    public short index;
    public boolean selected;
    public boolean focusable=true;
    public byte fontType;
    /**
     * Among the constructors, only the textId-with-content one sets these, to fontType.
     */
    public byte normalFont;
    public byte selectedFont;
    public short boundsWidth;
    public byte value;
    public short boundsX;
    public short boundsY;
    public short boundsHeight;
    /**
     * Default vertical offset is one pixel.
     */
    public short offsetY=1;
    public short offsetX=0;
    /**
     * -1 means no title; otherwise an id into labels drawn above the item.
     */
    public short titleId;
    /**
     * Required by kind 6, whose paint reads parent.animating.
     */
    public Menu parent;
    /**
     * Keeps the given id array; normalFont and selectedFont stay 0.
     */
    public FormItem(int kind, int[] indices, Object content) {
        this.kind = (byte)kind;
        this.indices=indices;
        this.content = content;
        this.titleId=-1;
        this.initFontType(kind);
    }

    /**
     * A negative textId leaves indices null.
     */
    public FormItem(int kind, int textId, Object content) {
        this.kind = (byte)kind;
        if(textId>=0) {
            this.indices=new int[1];
            this.indices[0] = textId;
        }
        this.content = content;
        this.titleId=-1;
        this.initFontType(kind);
        this.normalFont=fontType;
        this.selectedFont=fontType;
    }

    /**
     * Text-only item: content stays null, so paint and measuring use indices.
     */
    public FormItem(int kind, int textId) {
        this.kind=(byte)kind;
        
        if(textId>=0) {
        	this.indices=new int[1];
        	this.indices[0] = textId;
        }
        this.content=null;
        this.titleId=-1;
        this.initFontType(kind);
    }

    /**
     * Two-part row for kind 7: content holds both strings and index the right offset; initFontType
     * is not called, so fontType stays 0.
     */
    public FormItem(int kind, String left, String right, int rightOffset) {
        this.kind=(byte)kind;
        String[] parts=new String[2];
        parts[0]=left;
        parts[1]=right;
        this.content=parts;
    	this.indices=null;
        this.index=(short)rightOffset;
        this.titleId=-1;
    }
    /**
     * Kinds 0 and 8 get font 0; every other kind gets font 6.
     */
    private final void initFontType(int kind) {
        switch(kind) {
            case 0:
            case 8:
                this.fontType=0;
                break;
            case 6:
                this.fontType=6;
                break;
            default:
                this.fontType=6;
        }
    }
    /**
     * Draws at (offsetX, offsetY) with the given anchor for most kinds. When content and indices
     * are both set, both are drawn, except that nested kind-0 items return right after the
     * content.
     */
    public final void paint(Graphics g, int anchor) {  	
   	 int shift=0;
        if(this.titleId!=-1) {
        	shift+=Font.getLineHeight(1);
            Font.drawString(1, this.labels[this.titleId], this.offsetX, this.offsetY, anchor);
            // Later drawing keeps the same offsets but lands one font-1 line below the title.
            g.translate(0, shift);
    		
        }
        if(this.content !=null) {
            int offset;
            switch(this.kind) {
                case 0:
                    if(this.content instanceof String) {
                        Font.drawString(this.fontType, (String)this.content, this.offsetX, this.offsetY, anchor);
                    } else if(this.content instanceof String[]) {
                        Font.drawString(this.fontType, ((String[])this.content)[this.index], this.offsetX, this.offsetY, anchor);
                    } else if(this.content instanceof FormItem) {
                        ((FormItem)this.content).paint(g, anchor);
                    } else if(this.content instanceof Image) {
                        GMIDlet.drawImage((Image)this.content, this.offsetX, this.offsetY, anchor);
                    } else {
                        ((FormItem[])this.content)[this.index].paint(g, anchor);
                    }
                    break;
                case 1:
                    Font.drawString(this.fontType, (String)this.content, this.offsetX, this.offsetY, anchor);
                    break;
                case 4:
                    if(this.content instanceof byte[]) {
                        // Two bytes go to drawImageIndex; longer arrays pass five bytes to
                        // drawFrame.
                        if(((byte[])this.content).length==2) {
                            GMIDlet.drawImageIndex(((byte[])this.content)[0], this.offsetX, this.offsetY, ((byte[])this.content)[1]);
                        } else {
                            GMIDlet.drawFrame(((byte[])this.content)[0], this.offsetX, this.offsetY, ((byte[])this.content)[1], ((byte[])this.content)[2], ((byte[])this.content)[3], ((byte[])this.content)[4]);
                        }
                    }
                    break;
                case 6:
                    Sprite sprite=(Sprite)this.content;
                    // The sprite advances only while the parent menu animates.
                    if(this.parent.animating) {
                    	sprite.update();
                    }

                    offset=g.getTranslateX();
                    int translateY=g.getTranslateY();
                    // The sprite is drawn with the translation cleared and its amounts added to
                    // the coordinates instead, lifted by getTop; the translation is then restored.
                    g.translate(-offset, -translateY);
                    sprite.draw(offset+this.offsetX, translateY+this.offsetY-sprite.getTop());
                    g.translate(offset, translateY);
                    break;
                case 7:
                    String[] parts=(String[])this.content;
                    // The left part is anchored TOP|LEFT (20) and the right part TOP|RIGHT (24) at
                    // offsetX + index, so the right part ends at that x.
                    Font.drawString(this.fontType, parts[0], this.offsetX, this.offsetY, 20);

                    offset=0;
                    // the right part moves one line down when both parts do not fit
                    if(Font.getStringWidth(this.fontType, parts[0])+Font.getStringWidth(this.fontType, parts[1]) > this.offsetX+this.index) {
                        offset=Font.getLineHeight(this.fontType);
                    	}

                    Font.drawString(this.fontType, parts[1], this.offsetX+this.index, this.offsetY+offset, 24);
                    break;
                case 8:
                    offset=this.offsetY;
                    int lineHeight=0+Font.getLineHeight(this.fontType);

                    for(int line=0;line < ((String[])this.content).length; ++line) {
                        Font.drawString(this.fontType, ((String[])this.content)[line], this.offsetX, offset, anchor);
                        offset+=lineHeight;
                    }
                    break;
                case 9:
                    FormItem[] children=(FormItem[])this.content;
                 
                    int startX=g.getTranslateX();

                    // Each child paints at the running translation, which then moves right by the
                    // child's width; the final translate returns to startX.
                    for(int i=0;i<children.length;++i) {
                        FormItem child=children[i];
                        child.paint(g, anchor);
                        g.translate(child.getWidth(), 0);
                    }
                    g.translate(startX-g.getTranslateX(), 0);
                    break;
                case 10:
                    int[] line=(int[])this.content;
                    // Uses the shared GMIDlet graphics; the line lies at y 0 of the current
                    // translation and ignores offsetX and offsetY.
                    GMIDlet.graphics.setColor(line[1]);
                    offset=0;
                    int length=line[0];

                    // The anchor shifts the start, e.g. length 40 with HCENTER draws from -20 to
                    // 20.
                    if((anchor&Graphics.RIGHT)!=0) {
                       offset=offset-length;
                    } else if((anchor&Graphics.HCENTER)!=0) {
                    	offset=offset-(length>>1);
                    }
                    GMIDlet.graphics.drawLine(offset, 0, offset+length, 0);
                    }

                // Nested kind-0 items stop here after undoing the title shift, so indices are not
                // drawn for them.
                if(this.kind==0 && (this.content instanceof FormItem || this.content instanceof FormItem[])) {
                    g.translate(0, -shift);
                    return;
                }
            }

            if(this.indices!=null) {
            	     int offset;
            switch(this.kind) {
                case 0:
                    // With several ids, the one at index is shown when index is in range;
                    // otherwise the first id is shown.
                    if(this.indices.length > 1 && this.index < this.indices.length) {
                        Font.drawString(this.fontType, this.labels[this.indices[this.index]], this.offsetX, this.offsetY, anchor);
                    } else {
                        Font.drawString(this.fontType, this.labels[this.indices[0]], this.offsetX, this.offsetY, anchor);
                    }
                    break;
                case 1:
                    Font.drawString(this.fontType, this.labels[this.indices[0]], this.offsetX, this.offsetY, anchor);
                    break;
                case 8:
                    offset=0;
                    int lineHeight=0+Font.getLineHeight(this.fontType);
                    for(int i=0;i<this.indices.length;++i) {
                        Font.drawString(this.fontType, this.labels[this.indices[i]], this.offsetX, this.offsetY +offset, anchor);
                        offset+=lineHeight;
                    }
            }
            }
    		
            g.translate(0, -shift);
    }

    public final void setIndex(int index) {
        this.index=(short)index;
    }

    public final boolean isSelectable() {
        return this.focusable && (this.kind==3 || this.kind==0 || this.kind==8 || this.kind==9);
    }

    /**
     * Mirrors paint's layout: the title line, then the content's height or, with no content, the
     * lines of indices.
     */
    public final int getHeight() {
        int height=0;
        if(this.titleId!=-1) {
        	height+=Font.getLineHeight(this.fontType);
        }
        if(this.content!=null) {
            switch(this.kind) {
                case 0:
                case 1:
                    if(this.content instanceof FormItem) {
                        return height+((FormItem)this.content).getHeight();
                    } else if(this.content instanceof FormItem[]) {
                        return height+((FormItem[])this.content)[this.index].getHeight();
                    } else if(this.content instanceof Image) {
                        return height+((Image)this.content).getHeight();
                    }
                    // Plain text content is one line.
                    return height+Font.getLineHeight(this.fontType);
                case 4:
                    if(this.content instanceof byte[] || this.content instanceof Object[]) {
                        // Either a bare frame array or the second element of an Object[]; two-byte
                        // arrays measure the whole image, and longer ones divide its height by the
                        // third byte.
                        byte[] frameInfo=this.content instanceof byte[] ? (byte[])this.content : (byte[])((Object[])this.content)[1];
                        if(frameInfo.length==2) {
                           return height+ GMIDlet.getImageHeight(frameInfo[0]);
                        }
                       return height+GMIDlet.getImageHeight(frameInfo[0])/frameInfo[2];
                    }
                case 6:
                    Sprite sprite=(Sprite)this.content;
                    // Height below the sprite's top, matching the lift paint applies.
                    return height+(sprite.getHeight()-sprite.getTop());
                case 7:
                    // Two pixels less than one line, plus offsetY and another line when the parts
                    // wrap, using paint's wrap test.
                    height=height-2;
                    String[] parts=(String[])this.content;
                    if(Font.getStringWidth(this.fontType, parts[0])+Font.getStringWidth(this.fontType, parts[1]) > this.offsetX+this.index) {
                        height+=this.offsetY+Font.getLineHeight(this.fontType);
                    }
                    return height+Font.getLineHeight(this.fontType);
                case 8:
                    return height+((String[])this.content).length*(0+Font.getLineHeight(this.fontType));
                case 9:
                    // The tallest child wins, since children sit side by side.
                    int maxHeight=0;
                    FormItem[] children=(FormItem[])this.content;
                    for(int i=0;i<children.length;++i) {
                        int childHeight;
                        if((childHeight=children[i].getHeight())>maxHeight) {
                            maxHeight=childHeight;
                        }
                    }
                    return height+maxHeight;
                case 10:
                    // A line is one pixel tall, without the title.
                    return 1;
            }
        }
        if(this.indices!=null) {
             switch(this.kind) {
              case 0:
              case 1:
                  return height+Font.getLineHeight(this.fontType);
              case 8:
                  return height+this.indices.length*(0+Font.getLineHeight(this.fontType));
            }
        }
         return height;       
      }
    /**
     * Width of the content, or the title measured in font 0 if wider; kinds 0 and 1 fall back to
     * indices only when content is null.
     */
    public final int getWidth() {
        int width=0;
        switch(this.kind) {
            case 0:
            case 1:
                if(this.content!=null) {
                    if(this.content instanceof String) {
                        width=Font.getStringWidth(this.fontType, (String)this.content);
                        break;
                    }
                    if(this.content instanceof String[]) {
                       width=Font.getStringWidth(this.fontType, ((String[])this.content)[this.index]);
                        break;
                    }  
                    if(this.content instanceof FormItem) {
                       width=((FormItem)this.content).getWidth();
                        break;
                    }
                    if(this.content instanceof FormItem[]) {
                       width=((FormItem[])this.content)[this.index].getWidth();
                    }
                    break;
                }
                if(this.indices!=null) {
                	if(this.indices.length > 1 && this.index < this.indices.length) {
                      width=Font.getStringWidth(this.fontType, this.labels[this.indices[this.index]]);
                		}else {
                         width=Font.getStringWidth(this.fontType, this.labels[this.indices[0]]);
                		}
                }
                break;
            case 4:
                if(this.content!=null) {
                    byte[] frameInfo;
                    if(this.content instanceof byte[]) {
                        frameInfo=(byte[])this.content;
                    } else {
                        // Object[] content adds the width of its leading String before the frame.
                        width=Font.getStringWidth(this.fontType, (String)((Object[])this.content)[0]);
                        frameInfo=(byte[])((Object[])this.content)[1];
                    }

                    if(frameInfo.length==2) {
                    	width=width+GMIDlet.getImageWidth(frameInfo[0]);
                    } else {
                    	// Longer frame arrays divide the image width by the second byte.
                    	width=width+GMIDlet.getImageWidth(frameInfo[0])/frameInfo[1];
                    }
                }
                break;
            case 8:
                if(this.content!=null) {
                    String[] lines=(String[])this.content;
                    for(int i=0;i<lines.length;++i) {
                        width=Math.max(width, Font.getStringWidth(this.fontType, lines[i]));
                    }
                }
                break;
            case 9:
                FormItem[] children=(FormItem[])this.content;
                for(int i=0;i<children.length;++i) {
                    // Child widths are summed because paint lays the children out in a row.
                    width+=children[i].getWidth();
                }
                break;
            case 10:
                width=((int[])this.content)[0];
        }
        if(this.titleId!=-1) {
        	width=Math.max(width, Font.getStringWidth(0, this.labels[this.titleId]));
        }
        return width;
    }
}
