/*
 * Reads multi-part animation frames from a "/<id>.bin" resource and draws them by clipping parts
 * out of one shared image. The constructor stores the image and loads the frames at once, and
 * drawFrame then walks frames[anim][frame] part by part.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * frames[anim][frame][part] holds {dx, dy, srcX, srcY, w, h}, read from "/<id>.bin".
 */
final class SpriteSheet {
   private Image image;
   /**
    * originX and originY shift every part: x moves left by half of originX, and y moves up by
    * originY - 1.
    */
   private int originX;
   private int originY;
   private int animCount;
   int[][][][] frames;

   SpriteSheet(Image img, int fileId) {
      this.image = img;
      this.loadFrames(fileId);
   }

   private void loadFrames(int id) {
      DataInputStream in = new DataInputStream(MainCanvas.app.getClass()
         .getResourceAsStream(new StringBuffer().append("/").append(id).append(".bin").toString()));

      // A read failure is swallowed, which can leave frames null or only partly filled.
      try {
         // The first byte is read and discarded.
         in.readUnsignedByte();
         this.originX = in.readShort();
         this.originY = in.readShort();
         this.animCount = in.readUnsignedByte();
         this.frames = new int[this.animCount][][][];

         for(int i = 0; i < this.animCount; ++i) {
            int frameCount = in.readUnsignedByte();
            this.frames[i] = new int[frameCount][][];

            for(int j = 0; j < frameCount; ++j) {
               int partCount = in.readUnsignedByte();
               this.frames[i][j] = new int[partCount][];

               for(int k = 0; k < partCount; ++k) {
                  this.frames[i][j][k] = new int[6];
                  // The two offsets and the source position are signed shorts, while width and
                  // height are unsigned bytes.
                  this.frames[i][j][k][0] = in.readShort();
                  this.frames[i][j][k][1] = in.readShort();
                  this.frames[i][j][k][2] = in.readShort();
                  this.frames[i][j][k][3] = in.readShort();
                  this.frames[i][j][k][4] = in.readUnsignedByte();
                  this.frames[i][j][k][5] = in.readUnsignedByte();
               }
            }
         }
         in.close();
      } catch (Exception e) {
      }
   }

   /**
    * The frame index comes before the animation index. Example: originX 20, originY 30, base (100,
    * 200) and part offset (-5, 0) give a clip at (85, 171).
    */
   final void drawFrame(Graphics g, int baseX, int baseY, int frame, int anim, int anchor) {
      // A negative frame or animation index draws nothing.
      if (frame >= 0 && anim >= 0) {
         int oldClipX = g.getClipX();
         int oldClipY = g.getClipY();
         int oldClipW = g.getClipWidth();
         int oldClipH = g.getClipHeight();

         for(int i = 0; i < this.frames[anim][frame].length; ++i) {
            int w = this.frames[anim][frame][i][4];
            int h = this.frames[anim][frame][i][5];
            int fx = baseX;
            int fy = baseY;

            fx += this.frames[anim][frame][i][0];
            fy += this.frames[anim][frame][i][1];

            int x = fx - ((this.originX >> 1));
            int y = fy - ((this.originY - 1));
            int srcX = this.frames[anim][frame][i][2];
            int srcY = this.frames[anim][frame][i][3];

            g.clipRect(x, y, w, h);
            g.drawImage(this.image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
            // The caller's clip is restored after each part, because clipRect only narrows the
            // current clip.
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
         }
      }
   }
}
