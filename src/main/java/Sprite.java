import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite - an animated image
// Frame data is read from a binary resource file
final class Sprite {

    // Constructors and Variables
    private int[][] srcX, srcY;           // Source X/Y for each frame in each sequence
    int frameWidth;                       // Width of each frame
    int frameHeight;                      // Height of each frame
    private int sequenceCount;            // Number of different sequences
    int frameCount;                       // Number of frames per sequence
    int mode;                             // Animation mode
    private int step;                     // Step direction (+1 or -1)
    private int[][] cellWidth, cellHeight; // Dimensions of each frame
    private int[][] offsetX, offsetY;     // Positioning offsets for each frame
    private Image image;
    long lastTime;
    int minInterval;
    int frameIndex;
    int resetFrame;
    int firstFrame;
    int lastFrame;
    int repeatCount;

    Sprite()
    {
    }

    // Standard sprite info
    // Creates and prepares a sprite with all necessary data
    Sprite(int imageId, int dataId, int frameCount)
    {
        // First set up the image and frame configuration
        image = MainCanvas.loadBinImage(imageId, 50);
        data(dataId);
    }

    Sprite(Image sourceImage, int dataId) {
        this.image = sourceImage;
        data(dataId);  // Process the frame data
    }

    // Initialize sprite from binary data file
    private void data(int sgeIndex)
    {
        int index, li, ti;
        try
        {
            InputStream is = null;
            is = ((Object) MainCanvas.app).getClass().getResourceAsStream(new StringBuffer().append("/").append(sgeIndex).append(".bin").toString());
            DataInputStream dis = new DataInputStream(is);

            // Layout: four unsigned header bytes (frame width, height, frame count, sequence
            // count), then one 8-byte record per sequence and frame. Two sequences of four frames
            // make 4 + 2*4*8 = 68 bytes.
            frameWidth = dis.readUnsignedByte();
            frameHeight = dis.readUnsignedByte();
            frameCount = dis.readUnsignedByte();
            sequenceCount = dis.readUnsignedByte();

            // Every sequence holds exactly frameCount frames, so all six tables share one shape.
            srcX = new int[sequenceCount][];
            srcY = new int[sequenceCount][];
            cellWidth = new int[sequenceCount][];
            cellHeight = new int[sequenceCount][];
            offsetY = new int[sequenceCount][];
            offsetX = new int[sequenceCount][];

            for (li = 0; li < sequenceCount; li++)
            {
                srcX[li] = new int[frameCount];
                srcY[li] = new int[frameCount];
                cellWidth[li] = new int[frameCount];
                cellHeight[li] = new int[frameCount];
                offsetY[li] = new int[frameCount];
                offsetX[li] = new int[frameCount];
                for (ti = 0; ti < frameCount; ti++)
                {
                    srcX[li][ti] = dis.readUnsignedShort();
                    srcY[li][ti] = dis.readUnsignedShort();
                    cellWidth[li][ti] = dis.readUnsignedByte();
                    cellHeight[li][ti] = dis.readUnsignedByte();
                    // Offsets are stored Y before X; reading them in the other order would swap
                    // them.
                    offsetY[li][ti] = dis.readUnsignedByte();
                    offsetX[li][ti] = dis.readUnsignedByte();
                }
            }

            // The play range defaults to the whole sequence, frames 0 to frameCount-1, and a
            // one-shot rests on the last frame.
            index = 0;
            firstFrame = index;
            lastFrame = index = -1 + frameCount;
            resetFrame = index;
            mode = 2; // Default: loop
            step = 1; // Forward
            dis.close();
            return;
        }
        catch (Exception ex)
        {
        }
        // Reached only after an exception, such as a missing resource or a short file. The tables
        // stay partly built, and mode and step keep their prior values.
        return;
    }

    // Draw current frame of sprite
    final void drawFrame(Graphics graphics, int x, int y, int offset, int sequenceIndex, int flags)
    {
        // offset is the frame index and must be below frameCount; sequenceIndex must be below the
        // sequence count. The caller's clip is saved here and restored at the end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int i = 0;
        int j = 0;

        // Apply sprite offsets
        x += offsetX[sequenceIndex][offset];
        y += offsetY[sequenceIndex][offset];

        // Handle anchor points
        // Center horizontally?
        if ((flags & 1) != 0)
            x -= frameWidth >> 1;
            // Right align?
        else if((flags & 8) != 0)
            x -= frameWidth - 1;

        // Center vertically?
        if ((flags & 2) != 0)
            y -= frameHeight >> 1;
            // Bottom align?
        else if ((flags & 32) != 0)
            y -= frameHeight - 1;

        // The anchor shifts above use the full frame size, not this cell's size. With frameWidth
        // 16, flag 1 moves x left by 8 and flag 8 moves it left by 15.
        i = cellWidth[sequenceIndex][offset];
        j = cellHeight[sequenceIndex][offset];
        // Define the area to be drawn
        int text1 = srcX[sequenceIndex][offset];
        int text2 = srcY[sequenceIndex][offset];
        // Clipping to the cell and shifting the sheet so (srcX, srcY) lands at (x, y) shows only
        // this cell.
        graphics.clipRect(x, y, i, j);
        graphics.drawImage(image, x - text1, y - text2, Graphics.LEFT | Graphics.TOP);
        // Restoring the clip keeps later drawing from being cut to this cell.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Update sprite animation state
    // Handle frame rate timing if set
    // Update animation frame
    // Handle animation at boundaries based on mode
    final void update(long curTime)
    {
        // Advances at most one frame per call, and only after more than minInterval ms. With 100
        // and lastTime 1000, a call at 1100 does nothing and a call at 1101 advances.
        if (minInterval > 0)
        {
            // Check if enough time has passed
            if (curTime - lastTime <= minInterval)
                return;
            lastTime = curTime;
        }

        // Update animation frame
        if (mode != 0)
            frameIndex += step;

        // Handle animation at boundaries
        // Mode 1: Jump to reset frame
        // Mode 2: Loop back to first frame
        // Mode 3: Ping-pong (reverse direction)
        if (frameIndex < firstFrame || frameIndex > lastFrame)
        {
            switch (mode)
            {
                case 3: // ping pong
                    step = -step;
                    // Steps back over the end. In range 0..3 stepping up, 4 becomes 2.
                    frameIndex += step << 1;
                    break;

                case 1: // one shot
                    frameIndex = resetFrame;
                    break;

                case 2: // loop
                    frameIndex = firstFrame;
                    break;
            }

            // handle repeat count and stop.
            if (repeatCount > 0)
            {
                // repeatCount counts boundary crossings, and 0 or less means repeat forever. When
                // it reaches zero the sprite stops (mode 0) on resetFrame.
                repeatCount--;
                if (repeatCount <= 0)
                {
                    mode = 0;
                    frameIndex = resetFrame;
                }
            }
        }
    }
}
