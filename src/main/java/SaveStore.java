/*
 * Holds the menu and game state in static fields and moves saved data in and out of record stores.
 * Reading returns the first record of a named store as a stream, or null when the store is
 * missing, empty or unreadable. Writing buffers into memory after openForWrite, and the bytes
 * reach the store only when closeStreams runs. Only one write can be pending, since a second
 * openForWrite replaces the buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// Everything that is kept: option values, hidden menu rows, the menu's place and which scene runs.
public final class SaveStore {
    private static final int[] slots = new int[24];
    private static final boolean[] hiddenRows = new boolean[24];
    /**
     * One entry per menu page at page - 1: the one-based row the cursor goes to, 0 meaning the
     * first row.
     */
    public static final int[] flags = new int[16];
    public static int cursor;
    public static boolean resumed;
    /**
     * Page 1 is the menu's top page.
     */
    private static int page = 1;
    private static int scene;
    private static String writeName;
    private static ByteArrayOutputStream writeBytes;

    public static final int getSlot(int index) {
        return slots[index];
    }

    public static final void setSlot(int index, int value) {
        slots[index] = value;
    }

    // Hides (1) or shows (0) the menu row whose value is slot index - 1.
    public static final void setAltSlot(int index, int value) {
        // The shift by one means setAltSlot(8, 1) hides row 7.
        hiddenRows[index - 1] = value == 1;
    }

    public static final boolean isHidden(int row) {
        return hiddenRows[row];
    }

    public static final int getPage() {
        return page;
    }

    public static final void setPage(int page) {
        SaveStore.page = page;
    }

    public static final int getScene() {
        return scene;
    }

    public static final void setScene(int scene) {
        SaveStore.scene = scene;
    }

    public static final DataInputStream openForRead(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Record 1 is the first record a store's addRecord creates.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            if (data != null) {
                return new DataInputStream(new ByteArrayInputStream(data));
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static final DataOutputStream openForWrite(String name) {
        writeName = name;
        writeBytes = new ByteArrayOutputStream();
        return new DataOutputStream(writeBytes);
    }

    // Writes what was opened for writing into its record store.
    public static final void closeStreams() {
        if (writeName != null) {
            try {
                byte[] data = writeBytes.toByteArray();
                RecordStore store = RecordStore.openRecordStore(writeName, true);
                try {
                    // An empty store gets its first record; otherwise record 1 is overwritten.
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }
                } finally {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

            // Cleared even after a failure, so a second call writes nothing.
            writeName = null;
            writeBytes = null;
        }
    }
}
