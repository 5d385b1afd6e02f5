/*
 * Persists the sound setting and three save slots of GameConfig as one 1702-byte record in a
 * RecordStore. openStore must run first: it opens the store and either writes a fresh record or
 * loads record 1. Afterwards saveRecord and saveSoundMode rebuild the whole record from current
 * state and overwrite record 1. loadRecord and fillRecord walk the same fixed layout with a
 * running pos, so every field size must stay identical between the two, and store errors are
 * caught and ignored throughout.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 存档 RecordStore 的持有者。
 * 管理 RecordStore 的打开、读取和保存。
 */
public final class RecordStoreHolder {

    /**
     * Null until openStore succeeds; saving before that raises an exception that saveRecord
     * swallows, so nothing is written.
     */
    public static RecordStore recordStore;

    /**
     * First byte of the record; loadRecord also copies it into SoundPlayer.soundMode.
     */
    public static byte soundMode;

    private static void useDefaultSoundMode() {
        // Used only when a new store is created.
        soundMode = 2;
    }

    /**
     * Opens or creates the "AMANumPow" store. An empty store gets one record built from the
     * current slot state with sound mode 2; otherwise record 1 is loaded. Exceptions are swallowed,
     * so recordStore may stay null or the state may be only partly loaded.
     */
    public static void openStore() {
        try {
            recordStore = RecordStore.openRecordStore("AMANumPow", true);
            if (recordStore.getNumRecords() < 1) {
                // A new array is all zero, so the padding and empty-slot bytes that fillRecord
                // skips are stored as zero.
                byte[] record = new byte[1702];
                useDefaultSoundMode();
                fillRecord(record);
                recordStore.addRecord(record, 0, 1702);
            } else {
                loadRecord();
                // The sound set-up in Resources.loadBase ran with the default level.
                SoundPlayer.applyVolume(SoundPlayer.soundMode);
            }
        } catch (Exception ex) {
        }
    }

    public static void saveSoundMode(int v) {
        // Stored as a byte, then the whole record is rewritten, not just this field.
        soundMode = (byte) v;
        saveRecord();
    }

    /**
     * Record layout: 1 sound-mode byte, then three 567-byte slots (1 + 3 × 567 = 1702). A slot whose
     * first byte is 0 is empty and is skipped whole. Any exception stops reading, and fields read
     * so far keep their new values.
     */
    private static void loadRecord() {
        try {
            byte[] record = recordStore.getRecord(1);
            int pos = 0;
            soundMode = record[pos++];
            // 传递 soundMode 到 SoundPlayer
            SoundPlayer.soundMode = soundMode;
            for (int j = 0; j < 3; j++) {
                if (record[pos] != 0) {
                    // 读取以 0 结尾的字节串（最多 10 字节）
                    byte[] temp = new byte[10];
                    int len = 0;
                    for (; len < 10 && record[pos] != 0; pos++) {
                        temp[len++] = record[pos];
                    }
                    GameConfig.slotBytes[j] = new byte[len];
                    System.arraycopy(temp, 0, GameConfig.slotBytes[j], 0, len);
                    pos += 10 - len;
                    // The code, the two date bytes and the two-byte value take 60 + 2 + 2 = 64
                    // bytes, which is why an absent code skips 64.
                    if (record[pos] != 0) {
                        // 读取以 0 结尾的字节串（最多 60 字节）
                        temp = new byte[60];
                        len = 0;
                        for (; len < 60 && record[pos] != 0; pos++) {
                            temp[len++] = record[pos];
                        }
                        GameConfig.slotCodes[j] = new byte[len];
                        System.arraycopy(temp, 0, GameConfig.slotCodes[j], 0, len);
                        pos += 60 - len;
                        // 读取三个值，第三个值所在两字节的最高位为标志
                        int[] date = new int[3];
                        date[0] = record[pos++];
                        date[1] = record[pos++];
                        // A 15-bit value with the flag in the top bit of the first byte: bytes
                        // 0x81 and 0x02 give flag true and value (1 << 8) | 2 = 258.
                        date[2] = ((record[pos] & 127) << 8) | (record[pos + 1] & 255);
                        GameConfig.slotDates[j] = date;
                        GameConfig.slotFlags[j] = ((record[pos] >> 7) & 1) != 0;
                        pos += 2;
                        // Called only when a code was loaded, after the code and date fields are
                        // in place.
                        GameConfig.computeChecksums(j);
                    } else {
                        pos += 64;
                    }
                    // Fixed-width part: a 2-byte score, twelve 2-byte bests and one progress byte,
                    // 27 bytes in all.
                    GameConfig.slotScores[j] = BinaryUtil.readShort(record, pos);
                    pos += 2;
                    // 读取 12 个 short 值
                    GameConfig.slotBests[j] = new int[12];
                    for (int k = 0; k < 12; k++) {
                        GameConfig.slotBests[j][k] = BinaryUtil.readShort(record, pos);
                        pos += 2;
                    }
                    GameConfig.slotProgress[j] = record[pos++];
                    // 读取 5 组，每组 7 项
                    GameConfig.slotLevels[j] = new int[5][7];
                    for (int k = 0; k < GameConfig.slotLevels[j].length; k++) {
                        GameConfig.slotLevels[j][k][0] = BinaryUtil.readShort(record, pos);
                        pos += 2;
                        GameConfig.slotLevels[j][k][1] = record[pos++];
                        GameConfig.slotLevels[j][k][2] = BinaryUtil.readIntAt(record, pos, true);
                        pos += 4;
                        GameConfig.slotLevels[j][k][3] = BinaryUtil.readIntAt(record, pos, true);
                        pos += 4;
                        GameConfig.slotLevels[j][k][4] = record[pos++];
                        GameConfig.slotLevels[j][k][5] = record[pos++];
                        GameConfig.slotLevels[j][k][6] = record[pos++];
                    }
                    // 读取两个位数组（长度 + 位数据）
                    for (int k = 0; k < 2; k++) {
                        short gridLength;
                        // Each grid takes 130 bytes, a 2-byte length then 128 bytes of bits,
                        // enough for 1024 flags; bit l sits at bit offset (pos + 2) * 8 + l. A
                        // zero length leaves the slot's current grid in GameConfig unchanged.
                        if ((gridLength = BinaryUtil.readShort(record, pos)) != 0) {
                            boolean[] grid = new boolean[gridLength];
                            int bitPos = (pos + 2) * 8;
                            for (int l = 0; l < gridLength; l++) {
                                grid[l] = BinaryUtil.readBits(1, record, bitPos + l) != 0;
                            }
                            GameConfig.slotGrids[j][k] = grid;
                            pos += 130;
                        } else {
                            pos += 130;
                        }
                    }
                    // 读取 10 项：字节串与 3 字节附加数据
                    GameConfig.slotPayloads[j] = new byte[10][];
                    GameConfig.slotExtras[j] = new byte[10][];
                    for (int k = 0; k < 10; k++) {
                        if (record[pos] != 0) {
                            byte[] payload = new byte[10];
                            int payloadLength = 0;
                            for (; payloadLength < 10 && record[pos] != 0; pos++) {
                                payload[payloadLength++] = record[pos];
                            }
                            GameConfig.slotPayloads[j][k] = new byte[payloadLength];
                            System.arraycopy(payload, 0, GameConfig.slotPayloads[j][k], 0, payloadLength);
                            pos += 10 - payloadLength;
                            GameConfig.slotExtras[j][k] = new byte[3];
                            System.arraycopy(record, pos, GameConfig.slotExtras[j][k], 0, 3);
                            pos += 3;
                        } else {
                            pos += 13;
                        }
                    }
                    // The sizes sum to 10 + 64 + 27 + 70 + 260 + 130 + 4 + 2 = 567, the span
                    // skipped for an empty slot.
                    GameConfig.slotUsedMask[j] = BinaryUtil.readIntAt(record, pos, true);
                    pos += 4;
                    GameConfig.slotStars[j] = BinaryUtil.readShort(record, pos);
                    pos += 2;
                } else {
                    // Empty slot: its GameConfig fields are left as they were.
                    pos += 567;
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void saveRecord() {
        try {
            byte[] record = new byte[1702];
            fillRecord(record);
            // Record 1 is the only one read or written; the full image is rebuilt each time.
            recordStore.setRecord(1, record, 0, 1702);
        } catch (Exception ex) {
        }
    }

    private static void fillRecord(byte[] record) {
        int pos = 0;
        record[pos++] = soundMode;
        for (int j = 0; j < 3; j++) {
            // An empty slot gets only its first byte zeroed, which is what loadRecord checks; the
            // rest stays zero from the new array.
            if (!GameConfig.hasSlot(j)) {
                record[pos] = 0;
                pos += 567;
            } else {
                // Slot bytes must fit the 10-byte field and start with a nonzero byte, or the slot
                // reads back as empty.
                System.arraycopy(GameConfig.slotBytes[j], 0, record, pos, GameConfig.slotBytes[j].length);
                pos += GameConfig.slotBytes[j].length;
                for (int k = GameConfig.slotBytes[j].length; k < 10; k++) {
                    record[pos++] = 0;
                }
                // A missing code leaves the 64-byte block with a zero first byte, so loadRecord
                // skips the date fields too.
                if (GameConfig.slotCodes[j] == null) {
                    record[pos] = 0;
                    pos += 64;
                } else {
                    System.arraycopy(GameConfig.slotCodes[j], 0, record, pos, GameConfig.slotCodes[j].length);
                    pos += GameConfig.slotCodes[j].length;
                    for (int k = GameConfig.slotCodes[j].length; k < 60; k++) {
                        record[pos++] = 0;
                    }
                    int[] date = GameConfig.slotDates[j];
                    record[pos++] = (byte) date[0];
                    record[pos++] = (byte) date[1];
                    System.arraycopy(BinaryUtil.shortToBytes((short) date[2]), 0, record, pos, 2);
                    // The flag goes into the top bit of the first of the two bytes, which
                    // loadRecord reads as the high byte; date[2] therefore needs to fit in 15 bits
                    // to read back unchanged.
                    record[pos] |= ((GameConfig.slotFlags[j] ? 1 : 0) << 7);
                    pos += 2;
                }
                System.arraycopy(BinaryUtil.shortToBytes((short) GameConfig.slotScores[j]), 0, record, pos, 2);
                pos += 2;
                for (int k = 0; k < 12; k++) {
                    System.arraycopy(BinaryUtil.shortToBytes((short) GameConfig.slotBests[j][k]), 0, record, pos, 2);
                    pos += 2;
                }
                record[pos++] = (byte) GameConfig.slotProgress[j];
                // 写入 5 组，每组 7 项
                for (int k = 0; k < GameConfig.slotLevels[j].length; k++) {
                    System.arraycopy(BinaryUtil.shortToBytes((short) GameConfig.slotLevels[j][k][0]), 0, record, pos, 2);
                    pos += 2;
                    record[pos++] = (byte) GameConfig.slotLevels[j][k][1];
                    System.arraycopy(BinaryUtil.intToBytes(GameConfig.slotLevels[j][k][2]), 0, record, pos, 4);
                    pos += 4;
                    System.arraycopy(BinaryUtil.intToBytes(GameConfig.slotLevels[j][k][3]), 0, record, pos, 4);
                    pos += 4;
                    record[pos++] = (byte) GameConfig.slotLevels[j][k][4];
                    record[pos++] = (byte) GameConfig.slotLevels[j][k][5];
                    record[pos++] = (byte) GameConfig.slotLevels[j][k][6];
                }
                // 写入两个位数组（长度 + 位数据）
                for (int k = 0; k < 2; k++) {
                    if (GameConfig.slotGrids[j][k] == null) {
                        record[pos] = 0;
                        record[pos + 1] = 0;
                    } else {
                        boolean[] grid;
                        // Only set bits are written; this relies on the record being freshly
                        // zeroed so that the clear ones read back as false.
                        System.arraycopy(BinaryUtil.shortToBytes((short) (grid = GameConfig.slotGrids[j][k]).length), 0, record, pos, 2);
                        int bitPos = (pos + 2) * 8;
                        for (int i = 0; i < grid.length; i++) {
                            if (grid[i]) {
                                BinaryUtil.writeBits(1, 1, record, bitPos + i);
                            }
                        }
                    }
                    // Always advances 130 so the next grid starts at a fixed place, whatever the
                    // length.
                    pos += 130;
                }
                // 写入 10 项：字节串与 3 字节附加数据
                for (int k = 0; k < 10; k++) {
                    // Presence is decided by slotExtras; a non-null extra needs its payload too,
                    // of at most 10 bytes.
                    if (GameConfig.slotExtras[j][k] == null) {
                        record[pos] = 0;
                        pos += 13;
                    } else {
                        System.arraycopy(GameConfig.slotPayloads[j][k], 0, record, pos, GameConfig.slotPayloads[j][k].length);
                        pos += GameConfig.slotPayloads[j][k].length;
                        for (int m = GameConfig.slotPayloads[j][k].length; m < 10; m++) {
                            record[pos++] = 0;
                        }
                        System.arraycopy(GameConfig.slotExtras[j][k], 0, record, pos, 3);
                        pos += 3;
                    }
                }
                // The mask and star count close the slot at exactly 567 bytes.
                System.arraycopy(BinaryUtil.intToBytes(GameConfig.slotUsedMask[j]), 0, record, pos, 4);
                pos += 4;
                System.arraycopy(BinaryUtil.shortToBytes((short) GameConfig.slotStars[j]), 0, record, pos, 2);
                pos += 2;
            }
        }
    }

    public static void closeStore() {
        // Close errors are ignored, and recordStore keeps its reference.
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException ex) {
            } catch (RecordStoreException ex) {
            }
        }
    }
}
