// 오브젝트의 위치 이동을 처리하는 유틸리티 클래스
final class Tween {
    int curX;           // 현재 X 좌표
    int curY;           // 현재 Y 좌표
    int targetX;        // 목표 X 좌표 (256 스케일)
    int targetY;        // 목표 Y 좌표 (256 스케일)

    private int startX;
    private int startY;
    private int remainingSteps;  // step()용 남은 프레임 수
    private long duration;       // 전체 이동 소요 시간
    private long lastTime;       // 이전 advance() 호출 시각
    private long remainingTime;  // 남은 시간
    private boolean instant;     // 속도 기반 이동 모드 플래그
    boolean moving;              // 이동 중 여부
    private int speed;           // 프레임당 이동 거리

    Tween() {
    }

    Tween(int x, int y) {
        curX = x;
        curY = y;
        remainingSteps = 0;
        lastTime = -1;
    }

    // 시간 기반 이동 시작 (advance()로 보간)
    final void startMove(int tx, int ty, long ms) {
        instant = false;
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

    // 속도 기반 이동 대상 설정 (step()으로 추적)
    final void setTarget(int tx, int ty, int spd) {
        targetX = tx << 8;
        targetY = ty << 8;
        speed = spd;
        instant = true;
    }

    // 한 프레임만큼 목표 지점을 향해 이동
    final void step() {
        if (instant) {
            // setTarget 사용: 축별 거리 비율로 속도를 나눠 이동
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
            // 남은 단계 수로 나눠 보간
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

    // 시간 경과에 따른 비례 보간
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
