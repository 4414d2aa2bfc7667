package com.sensiblemobiles.TrickyCup;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Texts kept between runs, each in a record store of its own name.
 */
public class Storage {

    /** The text stored under name, or "" when there is none. */
    public static String read(String name) {
        try {
            // With createIfNecessary true, reading a name never written makes an empty store and
            // gives "".
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // Only record 1 is used. getBytes and new String both use the platform's default
                // encoding, so text reads back as it was written.
                return store.getNumRecords() > 0 ? new String(store.getRecord(1)) : "";
            } finally {
                // The finally closes the store even when getRecord throws, so each open is matched
                // by a close.
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void write(String name, String text) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = text.getBytes();
            // Record 1 is overwritten when present, so a store never holds more than one record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
