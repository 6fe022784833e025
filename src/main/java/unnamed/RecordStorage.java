/*
 * Persists one byte array as record 1 of the record store named by the given text, opening and
 * closing the store on each call.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStorage extends PooledObject {
    private String name = null;
    private RecordStore store = null;

    public RecordStorage(TextValue text) {
        super((byte) 19);
        name = text.getText();
    }

    public final boolean save(byte[] data) {
        // A null array is refused without opening the store.
        if (data == null)
            return false;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() < 1) {
                // A new store's first record must get id 1, since load always reads record 1;
                // another id fails the save, and the store is closed below.
                if (store.addRecord(data, 0, data.length) != 1)
                    throw new Exception();
            } else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            store = null;
            return true;
        } catch (Exception exception) {
            try {
                // If opening failed, store is still null, and the exception from closing is
                // swallowed here as well.
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
            store = null;
            return false;
        }
    }

    public final byte[] load() {
        byte[] data = null;
        try {
            // Opened without create, so a missing store or record ends in the catch, and load
            // returns null.
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            store = null;
        }
        return data;
    }
}
