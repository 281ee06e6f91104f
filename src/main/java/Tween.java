// Moves an object's position over time or by speed
final class Tween {
    int curX;           // current X coordinate
    int curY;           // current Y coordinate
    int targetX;        // target X coordinate (scaled by 256)
    int targetY;        // target Y coordinate (scaled by 256)

    private int startX;
    private int startY;
    private int remainingSteps;  // frames left for step()
    private long duration;       // total duration of the move
    private long lastTime;       // time of the previous advance() call
    private long remainingTime;  // time remaining
    private boolean bySpeed;     // speed-based move mode flag
    boolean moving;              // whether a move is in progress
    private int speed;           // distance moved per frame

    Tween() {
    }

    Tween(int x, int y) {
        curX = x;
        curY = y;
        remainingSteps = 0;
        lastTime = -1;
    }

    // Starts a time-based move (interpolated by advance())
    final void startMove(int tx, int ty, long ms) {
        bySpeed = false;
        startX = curX;
        startY = curY;
        // Targets are stored ×256 (tx 3 gives 768). curX and curY are set and compared in this
        // same scale.
        targetX = tx << 8;
        targetY = ty << 8;
        duration = ms;
        remainingTime = ms;
        if (ms <= 0) {
            curX = targetX;
            curY = targetY;
            remainingTime = -1;
        }
    }

    // Sets a speed-based move target (followed by step())
    final void setTarget(int tx, int ty, int spd) {
        targetX = tx << 8;
        targetY = ty << 8;
        speed = spd;
        bySpeed = true;
    }

    // Moves one frame's worth toward the target
    final void step() {
        if (bySpeed) {
            // After setTarget: the speed is split between the axes by their distances
            moving = false;
            if (curX == targetX && curY == targetY) {
                return;
            }
            moving = true;
            int dx = Math.abs(targetX - curX);
            int dy = Math.abs(targetY - curY);
            // Each ratio is a per-256 share of dx+dy, which is nonzero after the early return
            // above. With dx 300 and dy 100, the shares are 192 and 64; at speed 512 the moves are
            // 384 and 128.
            int xRatio = (dx << 8) / (dx + dy);
            int yRatio = (dy << 8) / (dx + dy);
            int vx = xRatio * speed >> 8;
            int vy = yRatio * speed >> 8;
            if (targetX - curX > 0) {
                curX = Math.min(curX + vx, targetX);
            } else {
                curX = Math.max(curX - vx, targetX);
            }
            if (targetY - curY > 0) {
                curY = Math.min(curY + vy, targetY);
            } else {
                curY = Math.max(curY - vy, targetY);
            }
            // moving clears once both axes reach their target.
            if (curX == targetX && curY == targetY) {
                moving = false;
            }
        } else {
            // Interpolates by dividing by the steps left
            moving = false;
            if (remainingSteps <= 0) {
                return;
            }
            moving = true;
            remainingSteps--;
            if (remainingSteps > 0 && remainingSteps != 0) {
                // Moves the remaining gap divided by the remaining steps. A gap of 900 with 3
                // steps left moves 300.
                curX += (targetX - curX) / remainingSteps;
                curY += (targetY - curY) / remainingSteps;
            } else {
                curX = targetX;
                curY = targetY;
            }
        }
    }

    // Interpolates in proportion to the time elapsed
    final void advance(long currentTime) {
        if (lastTime > 0L) {
            // The first call, with lastTime at or below 0, only records the time. After that each
            // delta is capped at 1000 ms, so a long pause advances at most one second.
            int delta = Math.min((int) (currentTime - lastTime), 1000);
            remainingTime -= delta;
        }
        lastTime = currentTime;
        if (remainingTime >= 0) {
            moving = true;
            // Progress is counted in 1/256ths. With 250 of 1000 ms left it is 256 - 64 = 192,
            // which is 75% of the way.
            long progress = 256L - (remainingTime << 8 << 8) / (duration << 8);
            curX = startX + ((targetX - startX) * (int) progress >> 8);
            curY = startY + ((targetY - startY) * (int) progress >> 8);
        } else {
            moving = false;
            curX = targetX;
            curY = targetY;
        }
    }
}
