import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Result screen shown after a mission. update does the scoring and saving once, then clears
 * active; render only draws from the fields it stored.
 */
final class ResultPanel implements Screen {
    Image barImage;      // 잠금 해제 비율 막대 이미지
    int pendingScore;    // 결과창 표시 전까지 보류된 점수
    boolean bonusAwarded; // 보너스 미션 달성 여부
    boolean active;      // 결과창 활성 플래그 (update 한 번만 실행)
    private boolean newHighScore; // 새 하이스코어 달성 여부
    boolean finished;
    int rankIndex;       // 현재 플레이어 등수 인덱스
    String rankMessage; // 등수 상승 메시지

    int messageCode;     // 결과 메시지 문자열 인덱스 (-1이면 표시 안 함)
    MainCanvas screen;

    ResultPanel(MainCanvas host) {
        screen = host;
        active = true;
        rankIndex = -1;

        int i = 0;
        // The loop stops at the first threshold not reached, so rankThresholds must be ascending.
        // rankIndex stays -1 when level is below the first entry.
        while (i < GameTables.rankThresholds.length && MainCanvas.saveData.level >= GameTables.rankThresholds[i]) {
            rankIndex = i;
            i++;
        }

        newHighScore = false;
        messageCode = -1;
        finished = false;
    }

    public final void render(Graphics g) {
        if (screen.subState != 2) {
            // 결과 화면 배경 이미지 로드
            if (screen.cachedImage == null) {
                screen.cachedImage = MainCanvas.loadBinImage(22, 51);
            }
            // Both images load lazily on the first frame and are then reused.
            if (barImage == null) {
                barImage = MainCanvas.loadBinImage(3, 51);
            }
            g.setColor(0);
            g.fillRect(0, 0, screen.screenWidth, screen.screenHeight);
            g.drawImage(screen.cachedImage, screen.screenWidth, screen.screenHeight, 40);

            // 잠금 해제된 미션 수 계산 후 막대 테두리 그리기
            int n = 0;
            for (int i = 0; i < 10; i++) {
                if (MainCanvas.saveData.unlocked[i]) {
                    n++;
                }
            }
            for (int i = 0; i < colors.length; i++) {
                g.setColor(colors[i]);
                g.fillRect(i, i, barImage.getWidth() - (i << 1), barImage.getHeight() - (i << 1));
            }

            // 잠금 해제된 미션 비율만큼 막대를 아래에서부터 그리기
            int fillHeight = n * barImage.getHeight() / 10;
            g.setClip(0, barImage.getHeight() - fillHeight, barImage.getWidth(), fillHeight);
            g.drawImage(barImage, 0, 0, 20);
            // Restore the full-screen clip so the text drawn below is not cut to the bar area.
            g.setClip(0, 0, screen.screenWidth, screen.screenHeight);

            // 새 하이스코어 달성 시 미션 점수와 총점 표시, 아닌 경우 총점만 표시
            if (newHighScore) {
                screen.fonts[0].drawText(g, screen.strings[255],
                        barImage.getWidth() + 20, 5, 20);
                screen.fonts[0].drawText(g,
                        Integer.toString(MainCanvas.saveData.scores[screen.levelIndex]),
                        barImage.getWidth() + 20, 20, 20);
                screen.fonts[0].drawText(g, screen.strings[260],
                        barImage.getWidth() + 20, 35, 20);
                screen.fonts[0].drawText(g,
                        Integer.toString(MainCanvas.saveData.level),
                        barImage.getWidth() + 20, 50, 20);
            } else {
                screen.fonts[0].drawText(g, screen.strings[260],
                        barImage.getWidth() + 20, 5, 20);
                screen.fonts[0].drawText(g,
                        Integer.toString(MainCanvas.saveData.level),
                        barImage.getWidth() + 20, 20, 20);
            }

            // 결과 메시지
            if (messageCode != -1) {
                screen.fonts[0].drawText(g,
                        new StringBuffer().append(screen.strings[messageCode])
                                .append(screen.strings[262]).toString(),
                        10, barImage.getHeight() + 1, 0);
            }

            // 등수 메시지
            screen.fonts[0].drawText(g,
                    new StringBuffer().append(rankMessage).append("|")
                            .append(screen.strings[267 + rankIndex]).toString(),
                    10, screen.screenHeight - 1, 36);
        }
    }

    /**
     * The body runs only while active, and every path clears active, so scoring, saving and the
     * popup happen once per result.
     */
    public final void update(long currentTime) {
        if (active) {
            if (screen.won) {
                // 미션 성공 시 - 보류 점수를 10점 이하로 제한 후 기존 최고점과 비교
                if (!MainCanvas.saveData.flagged[screen.levelIndex]) {
                    // 해당 미션 첫 기록 - 무조건 하이스코어 처리
                    MainCanvas.saveData.scores[screen.levelIndex] = Math.max(
                            Math.min(pendingScore, 10),
                            MainCanvas.saveData.scores[screen.levelIndex]);
                    MainCanvas.saveData.flagged[screen.levelIndex] = true;
                    newHighScore = true;
                } else {
                    // 이전 기록 있음 - 현재 점수가 기존 최고점보다 높은 경우만 갱신
                    int finalScore = Math.min(pendingScore, 10);
                    int best = Math.max(finalScore, MainCanvas.saveData.scores[screen.levelIndex]);
                    // Passes only when the capped score is strictly above the stored best. A tie
                    // leaves newHighScore false.
                    if (best > MainCanvas.saveData.scores[screen.levelIndex]) {
                        MainCanvas.saveData.scores[screen.levelIndex] = Math.max(
                                Math.min(pendingScore, 10),
                                MainCanvas.saveData.scores[screen.levelIndex]);
                        MainCanvas.saveData.flagged[screen.levelIndex] = true;
                        newHighScore = true;
                    } else {
                        newHighScore = false;
                    }
                }
            } else {
                newHighScore = false;
            }

            // 10개 미션 점수 합산 후 랭킹 갱신
            pendingScore = 0;
            // level is rebuilt from all ten scores rather than incremented, so it always equals
            // their sum.
            MainCanvas.saveData.level = 0;
            for (int i = 0; i < 10; i++) {
                MainCanvas.saveData.level += MainCanvas.saveData.scores[i];
            }

            // 등수 상승 여부 확인
            int previousRank = rankIndex;
            rankMessage = "";
            int i = 0;
            while (i < GameTables.rankThresholds.length && MainCanvas.saveData.level >= GameTables.rankThresholds[i]) {
                rankIndex = i;
                i++;
            }
            if (rankIndex > previousRank) {
                rankMessage = screen.strings[271];
            }

            if (screen.won) {
                // 성공 미션 해금 처리 (인덱스 10 미만만)
                if (screen.levelIndex < 10) {
                    MainCanvas.saveData.unlocked[screen.levelIndex] = true;
                }
                // 보너스 미션 처리 - 256(보너스 달성), 259(일반 성공) 설정
                if (bonusAwarded && !MainCanvas.saveData.cleared[screen.levelIndex]) {
                    messageCode = 256;
                    MainCanvas.saveData.cleared[screen.levelIndex] = true;
                    bonusAwarded = false;
                } else {
                    messageCode = 259;
                }
                active = false;
            } else {
                // 실패 처리 - 보너스 달성 이력 여부에 따라 다른 메시지
                if (!MainCanvas.saveData.cleared[screen.levelIndex]) {
                    messageCode = 257;
                } else {
                    messageCode = 258;
                }
                active = false;
            }

            // Saved after every score and flag change above. The boolean result of save is not
            // checked.
            MainCanvas.saveData.save();

            // 성공/실패 팝업 표시
            if (screen.won) {
                screen.soundPlayer.queueSound(11, true);
            } else {
                screen.soundPlayer.queueSound(10, true);
            }
        }
    }

    // elapsed 기준 시간 보너스 계산 후 pendingScore에 누적
    final void addPending(int baseScore, long elapsed) {
        // Starts from scoreBounds[baseScore] and drops 1 for each following entry that elapsed
        // exceeds, stopping at 1. With entries 5, 1000, 2000, 3000 and elapsed 2500, it adds 3.
        int t = GameTables.scoreBounds[baseScore];
        for (int i = 1; elapsed > GameTables.scoreBounds[baseScore + i] && t > 1; i++) {
            t--;
        }
        pendingScore += t;
    }
}
