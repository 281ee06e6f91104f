import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite - an animated image
// Frame data is read from a binary resource file
final class Sprite {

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

    // Creates and prepares a sprite with all necessary data
    Sprite(int imageId, int dataId, int packId)
    {
        // First set up the image and frame configuration
        image = MainCanvas.loadBinImage(imageId, 50);
        loadFrames(dataId);
    }

    Sprite(Image sourceImage, int dataId) {
        this.image = sourceImage;
        loadFrames(dataId);  // Process the frame data
    }

    // Initialize sprite from binary data file
    private void loadFrames(int dataId)
    {
        int seq, frame;
        try
        {
            DataInputStream dis = new DataInputStream(MainCanvas.app.getClass().getResourceAsStream(new StringBuffer().append("/").append(dataId).append(".bin").toString()));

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

            for (seq = 0; seq < sequenceCount; seq++)
            {
                srcX[seq] = new int[frameCount];
                srcY[seq] = new int[frameCount];
                cellWidth[seq] = new int[frameCount];
                cellHeight[seq] = new int[frameCount];
                offsetY[seq] = new int[frameCount];
                offsetX[seq] = new int[frameCount];
                for (frame = 0; frame < frameCount; frame++)
                {
                    srcX[seq][frame] = dis.readUnsignedShort();
                    srcY[seq][frame] = dis.readUnsignedShort();
                    cellWidth[seq][frame] = dis.readUnsignedByte();
                    cellHeight[seq][frame] = dis.readUnsignedByte();
                    // Offsets are stored Y before X; reading them in the other order would swap
                    // them.
                    offsetY[seq][frame] = dis.readUnsignedByte();
                    offsetX[seq][frame] = dis.readUnsignedByte();
                }
            }

            // The play range defaults to the whole sequence, frames 0 to frameCount-1, and a
            // one-shot rests on the last frame.
            firstFrame = 0;
            lastFrame = frameCount - 1;
            resetFrame = lastFrame;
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
    final void drawFrame(Graphics graphics, int x, int y, int frame, int sequenceIndex, int flags)
    {
        // frame is the frame index and must be below frameCount; sequenceIndex must be below the
        // sequence count. The caller's clip is saved here and restored at the end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int cellW = 0;
        int cellH = 0;

        // Apply sprite offsets
        x += offsetX[sequenceIndex][frame];
        y += offsetY[sequenceIndex][frame];

        // Handle anchor points
        // Center horizontally?
        if ((flags & Graphics.HCENTER) != 0)
            x -= frameWidth >> 1;
            // Right align?
        else if((flags & Graphics.RIGHT) != 0)
            x -= frameWidth - 1;

        // Center vertically?
        if ((flags & Graphics.VCENTER) != 0)
            y -= frameHeight >> 1;
            // Bottom align?
        else if ((flags & Graphics.BOTTOM) != 0)
            y -= frameHeight - 1;

        // The anchor shifts above use the full frame size, not this cell's size. With frameWidth
        // 16, HCENTER moves x left by 8 and RIGHT moves it left by 15.
        cellW = cellWidth[sequenceIndex][frame];
        cellH = cellHeight[sequenceIndex][frame];
        // Define the area to be drawn
        int sx = srcX[sequenceIndex][frame];
        int sy = srcY[sequenceIndex][frame];
        // Clipping to the cell and shifting the sheet so (srcX, srcY) lands at (x, y) shows only
        // this cell.
        graphics.clipRect(x, y, cellW, cellH);
        graphics.drawImage(image, x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
        // Restoring the clip keeps later drawing from being cut to this cell.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Update sprite animation state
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
