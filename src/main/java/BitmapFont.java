/*
 * Loads a bitmap font from a "/<id>.bin" resource and draws, measures and wraps text with it. The
 * resource holds a UTF charset string, a baseline byte, five unsigned bytes per glyph, and then
 * the image bytes. A character's position in the charset selects its entries in the metric arrays.
 * drawText cuts each glyph out of the single shared image by clipping. measureFrom, measureHeight
 * and wrapText use the same width and height rules as drawText, with '|' as the line break.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
   /**
    * Holds every glyph; a glyph is shown by clipping the Graphics to its cell before drawing the
    * whole image.
    */
   private Image glyphImage;
   /**
    * Width used for ' ', which needs no glyph: half the widest advance, so a widest advance of 9
    * gives 4.
    */
   private int spaceWidth;
   /**
    * Only the palette constructor fills this; the other constructor keeps its maximum in a local.
    */
   int maxAdvance;
   /**
    * Lowest glyph bottom measured from the line top, i.e. the largest glyphTops + glyphHeights; a
    * glyph with top 2 and height 9 gives 11.
    */
   int lineHeight;
   private int[] advances;
   /**
    * offsetX and offsetY are the top-left of a glyph's cell inside glyphImage; drawText subtracts
    * them so the cell lands on the pen position.
    */
   private int[] offsetX;
   private int[] offsetY;
   private int[] glyphHeights;
   /**
    * Vertical distance from the line top to the glyph's first row.
    */
   private int[] glyphTops;
   private String charset;
   private int letterSpacing;
   /**
    * Read only by BASELINE alignment, which shifts text down by lineHeight - baseline.
    */
   private int baseline;

   /**
    * A failed read or decode is caught and printed, leaving the later fields at their defaults;
    * letterSpacing is set from spacing in either case.
    */
   BitmapFont(int fontId, int spacing) {
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(fontId).append(".bin").toString()));

      try {
         this.charset = in.readUTF();
         this.baseline = in.readUnsignedByte();
         int glyphCount = this.charset.length();
         this.offsetX = new int[glyphCount];
         this.offsetY = new int[glyphCount];
         this.advances = new int[glyphCount];
         this.glyphHeights = new int[glyphCount];
         this.glyphTops = new int[glyphCount];
         int maxAdv = 0;

         for(int i = 0; i < glyphCount; ++i) {
            this.offsetX[i] = in.readUnsignedByte();
            this.offsetY[i] = in.readUnsignedByte();
            this.advances[i] = in.readUnsignedByte();
            this.glyphHeights[i] = in.readUnsignedByte();
            this.glyphTops[i] = in.readUnsignedByte();
            if (this.glyphTops[i] + this.glyphHeights[i] > this.lineHeight) {
               this.lineHeight = this.glyphTops[i] + this.glyphHeights[i];
            }

            if (this.advances[i] > maxAdv) {
               maxAdv = this.advances[i];
            }
         }

         int size = 0;
         byte[] byteBuffer = new byte[1024];

         // Everything after the glyph table is image data, read one byte at a time; the buffer
         // doubles when full (1024, 2048, ...), and this check runs before each store.
         for(int b = 0; (b = in.read()) != -1; byteBuffer[size++] = (byte) b) {
            if (size == byteBuffer.length) {
               byte[] grown = new byte[byteBuffer.length << 1];
               System.arraycopy(byteBuffer, 0, grown, 0, byteBuffer.length);
               byteBuffer = grown;
            }
         }

         in.close();
         // Trims the buffer to exactly the bytes read before building the image.
         byte[] imageBytes = new byte[size];
         System.arraycopy(byteBuffer, 0, imageBytes, 0, size);
         this.glyphImage = Image.createImage(imageBytes, 0, size);
         this.spaceWidth = maxAdv >> 1;
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("GraphicFont error :").append(e).toString());
      }

      this.letterSpacing = spacing;
   }

   /**
    * Same resource format, but the image goes through MainCanvas.recolorPng with the palette, the
    * widest advance is kept in maxAdvance, and letterSpacing is always 0.
    */
   BitmapFont(int fontId, int reserved, int[] palette) {
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(fontId).append(".bin").toString()));

      try {
         this.charset = in.readUTF();
         this.baseline = in.readUnsignedByte();
         int glyphCount = this.charset.length();
         this.offsetX = new int[glyphCount];
         this.offsetY = new int[glyphCount];
         this.advances = new int[glyphCount];
         this.glyphHeights = new int[glyphCount];
         this.glyphTops = new int[glyphCount];
         this.maxAdvance = 0;

         for(int i = 0; i < glyphCount; ++i) {
            this.offsetX[i] = in.readUnsignedByte();
            this.offsetY[i] = in.readUnsignedByte();
            this.advances[i] = in.readUnsignedByte();
            this.glyphHeights[i] = in.readUnsignedByte();
            this.glyphTops[i] = in.readUnsignedByte();
            if (this.glyphTops[i] + this.glyphHeights[i] > this.lineHeight) {
               this.lineHeight = this.glyphTops[i] + this.glyphHeights[i];
            }

            if (this.advances[i] > this.maxAdvance) {
               this.maxAdvance = this.advances[i];
            }
         }

         int size = 0;
         byte[] byteBuffer = new byte[1024];

         for(int b = 0; (b = in.read()) != -1; byteBuffer[size++] = (byte) b) {
            if (size == byteBuffer.length) {
               byte[] grown = new byte[byteBuffer.length << 1];
               System.arraycopy(byteBuffer, 0, grown, 0, byteBuffer.length);
               byteBuffer = grown;
            }
         }

         in.close();
         byte[] imageBytes = new byte[size];
         System.arraycopy(byteBuffer, 0, imageBytes, 0, size);
         this.glyphImage = MainCanvas.recolorPng(imageBytes, palette, 0, palette.length);
         this.spaceWidth = this.maxAdvance >> 1;
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("GraphicFont error :").append(e).toString());
      }

      this.letterSpacing = 0;
   }

   /**
    * '|' breaks lines, and lines are lineHeight + 1 apart. Align takes the Graphics anchor bits;
    * other bits fall back to left/top.
    */
   public final void drawText(Graphics g, String text, int startX, int startY, int align) {
      // The caller's clip is saved here because each glyph narrows it; it is restored before every
      // glyph and again at the end.
      int tx = startX;
      int ty = startY;
      int lineStart = 0;
      int advance = 0;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int clipRight = clipX + clipW;
      int clipBottom = clipY + clipH;
      char[] chars = text.toCharArray();
      int max = chars.length;
      // Vertical alignment raises the start by the block height; with lineHeight 12 and two lines
      // measureHeight gives 25, so VCENTER raises by 12.
      if ((align & Graphics.VCENTER) != 0) {
         ty -= this.measureHeight(chars) >> 1;
      } else if ((align & Graphics.BOTTOM) != 0) {
         ty -= this.measureHeight(chars);
      } else if ((align & Graphics.BASELINE) != 0) {
         ty -= this.measureHeight(chars);
         ty += this.lineHeight - this.baseline;
      }

      // Lines above the clip area are skipped
      while (ty + this.lineHeight < clipY) {
         // Each pass moves lineStart past the next '|' and lowers ty by lineHeight + 1, also
         // taking one '|' that follows at once; the loop repeats while another '|' comes next.
         while (true) {
            if (++lineStart < max && chars[lineStart] != '|') {
               continue;
            }

            ++lineStart;
            ty += this.lineHeight + 1;
            if (lineStart < max && chars[lineStart] == '|') {
               ++lineStart;
               ty += this.lineHeight + 1;
            }

            if (lineStart >= max || chars[lineStart] != '|') {
               break;
            }
         }
      }

      // Only the first drawn line is aligned here, by its width from lineStart up to its '|';
      // later lines are aligned where their '|' is met.
      if ((align & Graphics.HCENTER) != 0) {
         tx -= this.measureFrom(chars, lineStart) >> 1;
      } else if ((align & Graphics.RIGHT) != 0) {
         tx -= this.measureFrom(chars, lineStart);
      }

      for(int i = lineStart; i < max; ++i) {
         char ch;
         if ((ch = chars[i]) != '|') {
            if (ch == ' ') {
               advance = this.spaceWidth;
            } else if (tx < clipRight) {
               int ci;
               if ((ci = this.glyphIndex(ch)) >= 0) {
                  advance = this.advances[ci];
                  // A glyph is drawn only if it overlaps the clip horizontally. The clip is reset
                  // to the caller's and then narrowed to the glyph cell, so only this glyph of the
                  // shared image shows.
                  if (tx > -advance && tx + advance > clipX) {
                     int glyphTop = this.glyphTops[ci];
                     g.setClip(clipX, clipY, clipW, clipH);
                     g.clipRect(tx, ty + glyphTop, advance, this.glyphHeights[ci]);
                     g.drawImage(this.glyphImage, tx - this.offsetX[ci], ty + glyphTop - this.offsetY[ci], Graphics.LEFT | Graphics.TOP);
                  }
               } else {
                  // A character missing from the charset takes glyph 0's width, as it is measured.
                  advance = this.advances[0];
               }
            } else {
               // Once tx has passed the clip's right edge, i jumps to just before the next '|' so
               // the rest of the line is not measured or drawn.
               while (i + 1 < max && chars[i + 1] != '|') {
                  ++i;
               }
            }

            // letterSpacing follows every character, spaces and missing glyphs included, matching
            // measureFrom.
            tx += advance + this.letterSpacing;
         } else {
            // A '|' returns to startX one line lower; drawing stops once the line starts below the
            // clip, and the next line is aligned by its own width from i + 1.
            tx = startX;
            ty += this.lineHeight + 1;
            if (ty > clipBottom) {
               break;
            }

            if ((align & Graphics.HCENTER) != 0) {
               tx -= this.measureFrom(chars, i + 1) >> 1;
            } else if ((align & Graphics.RIGHT) != 0) {
               tx -= this.measureFrom(chars, i + 1);
            }
         }
      }

      g.setClip(clipX, clipY, clipW, clipH);
   }

   /**
    * Replaces a space with '|' when the next word plus that space would take the line past
    * maxWidth. The result is a changed copy of text's characters. Widths follow measureFrom: a
    * missing character counts as glyph 0, and letterSpacing is added per character.
    */
   public final char[] wrapText(String text, int maxWidth) {
      int lineWidth = 0;
      int nextWordWidth = 0;
      int textLen = text.length();
      char[] chars = text.toCharArray();

      for(int i = 0; i < textLen; ++i) {
         char ch;
         int ci;
         if ((ch = chars[i]) == ' ') {
            int j = i + 1;
            // Sums the next word's advances plus spacing until a space, a '|', the end of the
            // text, or until the line is already over maxWidth.
            nextWordWidth = 0;
            if (j < textLen) {
               scanWord:
               while (chars[j] != ' ' && chars[j] != '|') {
                  if ((lineWidth + nextWordWidth) > maxWidth) {
                     break;
                  }

                  while (true) {
                     if ((ci = this.glyphIndex(chars[j])) < 0) {
                        ci = 0;
                     }

                     nextWordWidth += this.advances[ci] + this.letterSpacing;
                     if (++j >= textLen) {
                        break scanWord;
                     }
                     break;
                  }
               }
            }

            // Adds the space's own width. Example: lineWidth 50, word 20, space 3 with spacing 1,
            // maxWidth 70 gives 74 > 70, so the space becomes '|'.
            nextWordWidth += this.spaceWidth + this.letterSpacing;
            if ((lineWidth + nextWordWidth) > maxWidth) {
               chars[i] = '|';
            } else {
               lineWidth += this.spaceWidth;
               lineWidth += this.letterSpacing;
            }
         }

         // After any break, existing or just made, the line width starts again from 0.
         if (chars[i] == '|') {
            lineWidth = 0;
         } else if (chars[i] != ' ') {
            if ((ci = this.glyphIndex(chars[i])) < 0) {
               ci = 0;
            }

            lineWidth += this.advances[ci];
            lineWidth += this.letterSpacing;
         }
      }

      return chars;
   }

   public final int measureWidth(String str) {
      return this.measureFrom(str.toCharArray(), 0);
   }

   /**
    * Sums widths from pos up to the first '|' or the end, leaving out the '|' itself; "ab" with
    * advances 5 and 6 and spacing 1 gives 13.
    */
   private int measureFrom(char[] chars, int pos) {
      int width = 0;
      int len = chars.length;
      int i = pos;

      while(i < len) {
         int charWidth;
         char ch;
         if ((ch = chars[i++]) == ' ') {
            charWidth = this.spaceWidth;
         } else {
            if (ch == '|') {
               break;
            }

            int idx;
            if ((idx = this.glyphIndex(ch)) < 0) {
               idx = 0;
            }

            charWidth = this.advances[idx];
         }

         width += charWidth;
         width += this.letterSpacing;
      }

      return width;
   }

   /**
    * One lineHeight plus lineHeight + 1 for each '|'; "a|b" with lineHeight 10 gives 21.
    */
   public final int measureHeight(char[] chars) {
      int y = this.lineHeight;

      for(int i = 0; i < chars.length; ++i) {
         if (chars[i] == '|') {
            y += 1 + this.lineHeight;
         }
      }

      return y;
   }

   /**
    * Tries an exact match first, then the other case of a letter; the result is -1 if neither is
    * found, and the first occurrence in the charset wins.
    */
   private int glyphIndex(char ch) {
      int idx = this.charset.indexOf(ch);
      if (idx >= 0) {
         return idx;
      } else if (Character.isLowerCase(ch)) {
         return this.charset.indexOf(Character.toUpperCase(ch));
      } else {
         return Character.isUpperCase(ch) ? this.charset.indexOf(Character.toLowerCase(ch)) : idx;
      }
   }
}
