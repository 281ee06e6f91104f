import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * frames[layer][seq][part] holds {dx, dy, srcX, srcY, w, h}, read from "/<id>.bin".
 */
final class SpriteSheet {
   private Image image;
   private int originX;
   private int originY;
   private int layerCount;
   int[][][][] frames;

   SpriteSheet(Image img, int fileId) {
      this.image = img;
      this.loadFrames(fileId);
   }

   private void loadFrames(int id) {
      InputStream stream = ((Object)MainCanvas.app).getClass()
         .getResourceAsStream(new StringBuffer().append("/").append(id).append(".bin").toString());
      DataInputStream in = new DataInputStream(stream);

      try {
         // The first byte of the file is read and discarded.
         in.readUnsignedByte();
         this.originX = in.readShort();
         this.originY = in.readShort();
         this.layerCount = in.readUnsignedByte();
         this.frames = new int[this.layerCount][][][];

         for(int i = 0; i < this.layerCount; ++i) {
            int seqCount = in.readUnsignedByte();
            this.frames[i] = new int[seqCount][][];

            for(int j = 0; j < seqCount; ++j) {
               int partCount = in.readUnsignedByte();
               this.frames[i][j] = new int[partCount][];

               for(int k = 0; k < partCount; ++k) {
                  this.frames[i][j][k] = new int[6];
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

   final void drawFrame(Graphics g, int baseX, int baseY, int seqIndex, int layerIndex, int flipYAdjust) {
      // A negative sequence or layer index draws nothing.
      if (seqIndex >= 0 && layerIndex >= 0) {
         int oldClipX = g.getClipX();
         int oldClipY = g.getClipY();
         int oldClipW = g.getClipWidth();
         int oldClipH = g.getClipHeight();

         for(int i = 0; i < this.frames[layerIndex][seqIndex].length; ++i) {
            int w = this.frames[layerIndex][seqIndex][i][4];
            int h = this.frames[layerIndex][seqIndex][i][5];
            int fx = baseX;
            int fy = baseY;

            fx += this.frames[layerIndex][seqIndex][i][0];
            fy += this.frames[layerIndex][seqIndex][i][1];

            // Parts are placed relative to half of originX and originY - 1 above the base point.
            // With origin 32×40 the shift is 16 left and 39 up.
            int x = fx - ((this.originX >> 1));
            int y = fy - ((this.originY - 1));
            int ix = this.frames[layerIndex][seqIndex][i][2];
            int iy = this.frames[layerIndex][seqIndex][i][3];

            // Each part clips to its w×h cell and draws the whole sheet offset by (srcX, srcY).
            // The clip is restored after each part because clipRect only narrows it.
            g.clipRect(x, y, w, h);
            g.drawImage(this.image, x - ix, y - iy, Graphics.LEFT | Graphics.TOP);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
         }
      }
   }
}
