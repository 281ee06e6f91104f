import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Progress is kept as a single record in the "prefs" store.
 */
final class SaveData implements Screen {
    boolean[] flags;           // 저장되는 플래그 두 개
    private String storeName;
    private int totalScore;

    int level;                 // 각 미션 최고 점수의 합
    boolean[] unlocked;        // 각 미션 잠금 해제 상태
    boolean[] cleared;         // 각 미션 클리어 상태
    int[] scores;              // 각 미션 최고 점수
    boolean[] flagged;         // 각 미션 플래그 상태

    SaveData(MainCanvas host) {
        flags = new boolean[2];
        storeName = "prefs";

        unlocked = new boolean[10];
        cleared = new boolean[10];
        scores = new int[10];
        flagged = new boolean[10];

        reset();
    }

    // 점수와 미션 상태를 초기화 (flags는 유지)
    final void reset() {
        totalScore = 0;
        level = 0;

        for (int i = 0; i < 10; i++) {
            unlocked[i] = false;
            cleared[i] = false;
            scores[i] = 0;
            flagged[i] = false;
        }
    }

    // 게임 상태를 RecordStore에 직렬화해 저장
    final boolean save() {
        // Record layout: 2 booleans, 2 ints, then for each mission boolean, boolean, int, boolean.
        // That is 80 bytes. load reads fields in this exact order, so changing one changes both.
        RecordStore store = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeBoolean(flags[0]);
            dos.writeBoolean(flags[1]);
            dos.writeInt(totalScore);
            dos.writeInt(level);
            for (int i = 0; i < 10; i++) {
                dos.writeBoolean(unlocked[i]);
                dos.writeBoolean(cleared[i]);
                dos.writeInt(scores[i]);
                dos.writeBoolean(flagged[i]);
            }

            byte[] data = baos.toByteArray();
            store = RecordStore.openRecordStore(storeName, true);
            // The first save adds the record. A new store's first record ID is 1, so later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            // A store left open by a failed save or load is closed; a null store has none to close.
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
            return false;
        }
    }

    // RecordStore에서 저장 데이터를 읽어 복원
    final boolean load() {
        RecordStore store = null;
        try {
            // Opens without creating the store, so a missing store throws and load returns false.
            // If a read fails partway, fields read before the failure keep their new values.
            store = RecordStore.openRecordStore(storeName, false);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // save()에서 쓴 순서와 동일하게 읽기
            flags[0] = dis.readBoolean();
            flags[1] = dis.readBoolean();
            totalScore = dis.readInt();
            level = dis.readInt();
            for (int i = 0; i < 10; i++) {
                unlocked[i] = dis.readBoolean();
                cleared[i] = dis.readBoolean();
                scores[i] = dis.readInt();
                flagged[i] = dis.readBoolean();
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            // A store left open by a failed save or load is closed; a null store has none to close.
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
            return false;
        }
    }
}
