/*
 * Keeps two kinds of fixed-size records in the RecordStore "TankAssScores", all ints written
 * big-endian. A 5-byte settings record is tagged 1 and holds one int. A 13-byte score record is
 * tagged 2 and holds a key int and two score ints. openStore must run first to open the store and
 * find the settings record. saveSettings stores the value and then calls findScoreRecord, so
 * saveScore and getScore work on the score record keyed by the current setting.
 */
package magic;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class ScoreStore {

    private RecordStore store;
    /**
     * Zero means no settings record was found yet; RMS record ids start at 1, so 0 never names a
     * real record.
     */
    private int recordId = 0;
    private byte [] buffer = new byte[5];
    
    private int scoreRecordId;
    private byte [] scoreBuffer;

    public ScoreStore() {
        // Byte 0 holds the tag and bytes 1 to 4 the value. In scoreBuffer, bytes 5 to 8 hold
        // player1 and bytes 9 to 12 hold player2.
        buffer[0] = 1;
        writeInt(buffer, 1, 0);
        scoreRecordId = 0;
        scoreBuffer = new byte[13];
        scoreBuffer[0] = 2;
        writeInt(scoreBuffer, 1, 0);
    }

    boolean openStore() {
        try {
            store = RecordStore.openRecordStore("TankAssScores", true);
        } catch (RecordStoreException ex) {            
        }

        // A failed open leaves store null, and saveSettings then returns false as well.
        if (store == null)
            return false;
        
        try {
            recordId = 0;

            RecordEnumeration en = store.enumerateRecords(null, null, false);
            while (en.hasNextElement()) {
                int id = en.nextRecordId();

                // The size is checked first so that only records that fit the 5-byte buffer are
                // read into it.
                if (store.getRecordSize(id) != 5)
                    continue;

                if (store.getRecord(id, buffer, 0) != 5)
                    continue;

                if (buffer[0] != 1)
                    continue;

                // The first match wins, and buffer now holds the stored value.
                recordId = id;
                break;
            }
            en.destroy();

        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    boolean saveSettings(int offset) {
        // Both buffers change before the null check, so the in-memory key moves even when nothing
        // is saved.
        writeInt(buffer, 1, offset);
        writeInt(scoreBuffer, 1, offset);

        if (store == null)
            return false;
        
        try {
            // The first save adds a record and keeps its id, and later saves overwrite that
            // record.
            if (recordId == 0)
                recordId = store.addRecord(buffer, 0, buffer.length);
            else
                store.setRecord(recordId, buffer, 0, buffer.length);
        }
        catch (RecordStoreException ex) {
            System.out.println("RecordStoreException");
            ex.printStackTrace();
            return false;
        }

        findScoreRecord(offset);
        
        return true;
    }

    boolean findScoreRecord(int offset) {
        try {
            scoreRecordId = 0;

            RecordEnumeration en = store.enumerateRecords(null, null, false);
            while (en.hasNextElement()) {
                int id = en.nextRecordId();

                if (store.getRecordSize(id) != 13)
                    continue;

                if (store.getRecord(id, scoreBuffer, 0) != 13)
                    continue;

                if (scoreBuffer[0] != 2)
                    continue;

                // For example, offset 3 matches only a record whose bytes 1 to 4 are 00 00 00 03.
                if (readInt(scoreBuffer, 1) != offset)
                    continue;

                scoreRecordId = id;
                en.destroy();
                return true;
            }
            en.destroy();
        }
        catch (Exception ex) {
            System.out.println("error");
            return false;
        }

        // Earlier reads may have overwritten scoreBuffer, so it is rebuilt with zero scores.
        // scoreRecordId stays 0, so the next saveScore adds a new record.
        scoreBuffer[0] = 2;
        writeInt(scoreBuffer, 1, offset);
        writeInt(scoreBuffer, 5, 0);
        writeInt(scoreBuffer, 9, 0);
        return true;
    }

    private int readInt(byte[] buffer, int pos) {
        // The mask stops sign extension, so byte -1 reads as 255 and not as -1.
        int i1 = buffer[pos++] & 0xFF;
        int i2 = buffer[pos++] & 0xFF;
        int i3 = buffer[pos++] & 0xFF;
        int i4 = buffer[pos++] & 0xFF;
        return (i1 << 24) | (i2 << 16) | (i3 << 8) | i4;
    }

    private void writeInt(byte[] buffer, int pos, int value) {
        // For example, 258 is written as 00 00 01 02.
        buffer[pos++] = (byte)((value >> 24) & 0xFF);
        buffer[pos++] = (byte)((value >> 16) & 0xFF);
        buffer[pos++] = (byte)((value >> 8) & 0xFF);
        buffer[pos++] = (byte)((value >> 0) & 0xFF);
    }
    
    boolean saveScore(int player1, int player2) {
        writeInt(scoreBuffer, 5, player1);
        writeInt(scoreBuffer, 9, player2);

        try {
            if (scoreRecordId == 0)
                scoreRecordId = store.addRecord(scoreBuffer, 0, scoreBuffer.length);
            else
                store.setRecord(scoreRecordId, scoreBuffer, 0, scoreBuffer.length);
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    int getScore() {
        // Only player1's score is read back.
        return readInt(scoreBuffer, 5);
    }
}
