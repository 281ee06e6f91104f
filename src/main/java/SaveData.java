import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Progress is kept as a single record in the "prefs" store.
 */
final class SaveData implements Screen {
    boolean[] flags;           // the two saved flags
    private String storeName;
    private int totalScore;

    int level;                 // sum of every mission's best score
    boolean[] unlocked;        // each mission's unlocked state
    boolean[] cleared;         // each mission's cleared state
    int[] scores;              // each mission's best score
    boolean[] flagged;         // each mission's flag state

    SaveData(MainCanvas host) {
        flags = new boolean[2];
        storeName = "prefs";

        unlocked = new boolean[10];
        cleared = new boolean[10];
        scores = new int[10];
        flagged = new boolean[10];

        reset();
    }

    // Resets scores and mission state (flags are kept)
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

    // Serializes the game state into the RecordStore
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

    // Reads the saved data back from the RecordStore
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
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

            // Reads in the same order save() wrote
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
