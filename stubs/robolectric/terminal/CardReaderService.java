/*
 * Stand-in for the terminal's card reader service "com.pos.service.cardreader" and its readers
 * (magnetic, IC, PSAM, contactless, Mifare, memory, SID, FeliCa). A reader finds a card only when
 * the run has put one in (Terminal.insertCard / swipeCard); serial number, ATR, tracks, APDU
 * answers and Mifare blocks all come from that Card. Calls on a reader that is not open, or with
 * no card, return ERR_NOT_OPEN / ERR_NO_CARD.
 */
package terminal;

import android.os.IBinder;

import com.pos.sdk.cardreader.IPosCardReaderService;
import com.pos.sdk.cardreader.IPosFelicaCardReaderImpl;
import com.pos.sdk.cardreader.IPosIccCardReaderImpl;
import com.pos.sdk.cardreader.IPosMagCardReaderImpl;
import com.pos.sdk.cardreader.IPosMemoryCardReaderImpl;
import com.pos.sdk.cardreader.IPosMifareCardReaderImpl;
import com.pos.sdk.cardreader.IPosPiccCardReaderImpl;
import com.pos.sdk.cardreader.IPosPsamCardReaderImpl;
import com.pos.sdk.cardreader.IPosSidCardReaderImpl;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;
import java.util.List;

class CardReaderService extends IPosCardReaderService.Stub {
    static final int ERR_NOT_OPEN = -1;
    static final int ERR_NO_CARD = -2;
    static final int ERR_AUTH = -3;

    private final Mag mag = new Mag();
    private final Icc icc = new Icc();
    private final Psam psam = new Psam();
    private final Picc picc = new Picc();
    private final Mifare mifare = new Mifare();
    private final Memory memory = new Memory();
    private final Sid sid = new Sid();
    private final Felica felica = new Felica();

    @Override
    public int getSupportTypes() {
        return Terminal.PSAM | Terminal.ICC | Terminal.MEMORY | Terminal.PICC | Terminal.MIFARE
                | Terminal.SID | Terminal.MAG | Terminal.FELICA;
    }

    @Override
    public IBinder getCardReaderByType(int type) {
        switch (type) {
            case Terminal.MAG: return mag;
            case Terminal.ICC: return icc;
            case Terminal.PSAM: return psam;
            case Terminal.PICC: return picc;
            case Terminal.MIFARE: return mifare;
            case Terminal.MEMORY: return memory;
            case Terminal.SID: return sid;
            case Terminal.FELICA: return felica;
            default: return null;
        }
    }

    /** Open state of one reader, and the card in it. */
    private static class Slot {
        final int type;
        boolean open;

        Slot(int type) {
            this.type = type;
        }

        int open() {
            open = true;
            return 0;
        }

        int close() {
            open = false;
            return 0;
        }

        /** ERR_NOT_OPEN, ERR_NO_CARD or 0. */
        int detect() {
            return !open ? ERR_NOT_OPEN : Terminal.card(type) == null ? ERR_NO_CARD : 0;
        }

        Card card() {
            return open ? Terminal.card(type) : null;
        }

        PosCardReaderInfo info() {
            Card c = card();
            return c == null ? null : new PosCardReaderInfo(type, c.cardType, 0, c.serial, c.atr);
        }

        /** The card's whole answer (data and status word) into resp. */
        int transmit(byte[] cmd, PosByteArray resp) {
            int ret = detect();
            return ret != 0 ? ret : AccessoryService.fill(resp, card().transmit(cmd));
        }

        /** The card's answer split: data into resp, status word into sw. */
        int transmit(byte[] cmd, PosByteArray resp, PosByteArray sw) {
            int ret = detect();
            if (ret != 0) {
                return ret;
            }
            byte[] answer = card().transmit(cmd);
            AccessoryService.fill(sw, Arrays.copyOfRange(answer, answer.length - 2, answer.length));
            return AccessoryService.fill(resp, Arrays.copyOf(answer, answer.length - 2));
        }
    }

    private static class Mag extends IPosMagCardReaderImpl.Stub {
        private final Slot slot = new Slot(Terminal.MAG);

        public int open(int dataType, int version, int id, IBinder cb) { return slot.open(); }
        public int detect() { return slot.detect(); }
        public PosCardReaderInfo getCardReaderInfo() { return slot.info(); }

        public byte[] getTraceData(int traceNo) {
            Card c = slot.card();
            return c == null || traceNo < 0 || traceNo > 3 || c.tracks[traceNo] == null ? null : c.tracks[traceNo].getBytes();
        }

        /** Closing ends the swipe: the card is gone. */
        public int close(IBinder cb) {
            Terminal.removeCard(Terminal.MAG);
            return slot.close();
        }
    }

    private static class Icc extends IPosIccCardReaderImpl.Stub {
        private final Slot slot = new Slot(Terminal.ICC);

        public int open(byte[] tlvParams, IBinder cb) { return slot.open(); }
        public int detect() { return slot.detect(); }
        public int reset() { return slot.detect(); }
        public PosCardReaderInfo getCardReaderInfo() { return slot.info(); }
        public int setTransmitApduTimeout(long timeout) { return 0; }
        public int setTransmitApduGetRspType(int getRspType) { return 0; }
        public int transmitApdu(byte[] command, PosByteArray response, PosByteArray status) { return slot.transmit(command, response, status); }
        public int close(IBinder cb) { return slot.close(); }
        public int setParameters(byte[] tlvParams) { return slot.open ? 0 : ERR_NOT_OPEN; }
    }

    private static class Psam extends IPosPsamCardReaderImpl.Stub {
        private final Slot slot = new Slot(Terminal.PSAM);

        public int getNumberOfSlots() { return 1; }
        public int open(int slotNo, byte[] tlvParams, IBinder cb) { return slotNo <= 1 ? slot.open() : ERR_NOT_OPEN; }
        public int detect() { return slot.detect(); }
        public int reset() { return slot.detect(); }
        public PosCardReaderInfo getCardReaderInfo() { return slot.info(); }
        public int setTransmitApduTimeout(long timeout) { return 0; }
        public int setTransmitApduGetRspType(int getRspType) { return 0; }
        public int transmitApdu(byte[] apdu, PosByteArray response, PosByteArray statusWord) { return slot.transmit(apdu, response, statusWord); }
        public int close(IBinder cb) { return slot.close(); }
        public int switchSlot(int slotNo, byte[] tlvParams) { return slotNo <= 1 ? slot.detect() : ERR_NOT_OPEN; }
    }

    private static class Picc extends IPosPiccCardReaderImpl.Stub {
        private final Slot slot = new Slot(Terminal.PICC);

        public int open(IBinder cb) { return slot.open(); }
        public int detect(String driverName) { return slot.detect(); }
        public PosCardReaderInfo getCardReaderInfo() { return slot.info(); }
        public int transmitApdu(byte[] req, PosByteArray resp, PosByteArray strDriver) { return slot.transmit(req, resp); }
        public int transmitRawCmd(byte[] req, PosByteArray resp) { return slot.transmit(req, resp); }
        public int getCurrentOperation() { return 0; }
        public int removeCard(int baudrate, int timeout) { return slot.card() == null ? 0 : ERR_NO_CARD; }
        public int close(IBinder cb) { return slot.close(); }
    }

    /** Mifare Classic 1K: 16 sectors of 4 blocks; a block is read or written after auth of its sector. */
    private static class Mifare extends IPosMifareCardReaderImpl.Stub {
        private final Slot slot = new Slot(Terminal.MIFARE);
        private int authSector = -1;

        public int open(int tagType, IBinder cb) { authSector = -1; return slot.open(); }
        public int detect() { authSector = -1; return slot.detect(); }
        public int detectEx(String arg) { return detect(); }
        public PosCardReaderInfo getCardReaderInfo() { return slot.info(); }
        public int transmitApdu(byte[] req, PosByteArray resp) { return slot.transmit(req, resp); }
        public int transmitRawCmd(byte[] req, PosByteArray resp) { return slot.transmit(req, resp); }

        /** Checks the key given against the card's key of the block's sector. */
        public int auth(int block, int keyType, byte[] key, byte[] uid) {
            int ret = slot.detect();
            if (ret != 0) {
                return ret;
            }
            Card c = slot.card();
            byte[] cardKey = c.sectorKey(block / 4, keyType);
            boolean uidOk = uid == null || c.serial == null || Arrays.equals(uid, c.serial);
            authSector = cardKey != null && Arrays.equals(cardKey, key) && uidOk ? block / 4 : -1;
            return authSector >= 0 ? 0 : ERR_AUTH;
        }

        public int read(int flag, int block, int length, PosByteArray data) {
            int ret = check(block);
            return ret != 0 ? ret : AccessoryService.fill(data, Arrays.copyOf(slot.card().block(block), Math.min(length, 16)));
        }

        public int write(int flag, int block, byte[] data) {
            int ret = check(block);
            if (ret == 0) {
                slot.card().writeBlock(block, data);
            }
            return ret;
        }

        /** Value block add/subtract (little-endian value in the first 4 bytes), or transfer. */
        public int operate(int operateType, int flag, int srcBlock, int desBlock, byte[] value) {
            int ret = check(srcBlock);
            if (ret != 0 || (ret = check(desBlock)) != 0) {
                return ret;
            }
            byte[] src = slot.card().block(srcBlock).clone();
            // Here 0x2B adds the value, 0x2D subtracts it, and any other type copies the source
            // block as it is. Only the first 4 bytes change, and any block is accepted. A real
            // Mifare Classic value block is different: it holds the value, its inverse, a second
            // copy and address bytes, and the card refuses increment or decrement when that format
            // does not check.
            int v = le(src) + (operateType == 0x2B ? le(value) : operateType == 0x2D ? -le(value) : 0);
            for (int i = 0; i < 4; i++) {
                src[i] = (byte) (v >> (8 * i));
            }
            slot.card().writeBlock(desBlock, src);
            return 0;
        }

        private static int le(byte[] b) {
            return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
        }

        private int check(int block) {
            int ret = slot.detect();
            return ret != 0 ? ret : block / 4 == authSector ? 0 : ERR_AUTH;
        }

        public int removeCard(int baudrate, int timeout) { return slot.card() == null ? 0 : ERR_NO_CARD; }
        public int setCardType(int cardType) { return 0; }
        public int close(IBinder cb) { authSector = -1; return slot.close(); }
    }

    /** Memory card: its bytes are block 0.. of the card (16 a block), read and written by offset. */
    private static class Memory extends IPosMemoryCardReaderImpl.Stub {
        private final Slot slot = new Slot(Terminal.MEMORY);

        public int getSupportCardType() { return 0xFF; }
        public boolean isSupportCardType(int cardType) { return true; }

        public int open(int cardType, PosByteArray reset, IBinder cb) {
            slot.open();
            int ret = slot.detect();
            return ret != 0 ? ret : AccessoryService.fill(reset, slot.card().atr == null ? new byte[0] : slot.card().atr);
        }

        public int close(IBinder cb) { return slot.close(); }

        public int read(int cardType, int opFlag, int offset, int readLen, int spFlag, int zoneType, PosByteArray readData) {
            int ret = slot.detect();
            if (ret != 0) {
                return ret;
            }
            byte[] out = new byte[readLen];
            for (int i = 0; i < readLen; i++) {
                out[i] = slot.card().block((offset + i) / 16)[(offset + i) % 16];
            }
            return AccessoryService.fill(readData, out);
        }

        public int write(int cardType, int opFlag, int offset, int spFlag, int zoneType, byte[] data) {
            int ret = slot.detect();
            for (int i = 0; ret == 0 && i < data.length; i++) {
                byte[] b = slot.card().block((offset + i) / 16).clone();
                b[(offset + i) % 16] = data[i];
                slot.card().writeBlock((offset + i) / 16, b);
            }
            return ret;
        }

        public int verify(int cardType, int opFlag, int zoneType, int pLength, byte[] pBuffer) { return slot.detect(); }
        public int update(int cardType, int zoneType, int opFlag, int pLength, byte[] pBuffer) { return slot.detect(); }
        public int pac(int cardType, int opFlag, int zoneType, int pLength, PosByteArray pBuffer) { return slot.detect(); }
        public int status() { return slot.detect(); }
        public int transmitRawCmd(byte[] cmd, PosByteArray result) { return slot.transmit(cmd, result); }
    }

    private static class Sid extends IPosSidCardReaderImpl.Stub {
        private final Slot slot = new Slot(Terminal.SID);
        private String params = "";

        public int open(IBinder cb) { return slot.open(); }
        public int detect() { return slot.detect(); }
        public PosCardReaderInfo getCardReaderInfo() { return slot.info(); }
        public int transmitCmd(byte[] cmd, PosByteArray recvCmd) { return slot.transmit(cmd, recvCmd); }
        public int transmitRawCmd(byte[] cmd, PosByteArray recvCmd) { return slot.transmit(cmd, recvCmd); }
        public int removeCard(int slotNo, int ledFlag) { return slot.card() == null ? 0 : ERR_NO_CARD; }
        public int close(IBinder cb) { return slot.close(); }
        public int setParameters(String p) { params = p; return 0; }
        public String getParameters() { return params; }
    }

    /** FeliCa: commands go to the card as they are (transmitCmd); the service calls are not answered by this card. */
    private static class Felica extends IPosFelicaCardReaderImpl.Stub {
        private final Slot slot = new Slot(Terminal.FELICA);
        private String params = "";

        public int open(IBinder cb) { return slot.open(); }
        public int setParameters(String p) { params = p; return 0; }
        public String getParameters() { return params; }
        public int detect(byte[] systemCode, int time, int mode) { return slot.detect(); }
        public PosCardReaderInfo getCardReaderInfo() { return slot.info(); }
        public int requestService(byte[] systemCode, List nodeCode, PosByteArray result) { return slot.detect(); }
        public int readNoSecure(byte[] idm, List serviceCode, List blockList, PosByteArray result) { return slot.detect(); }
        public int writeNoSecure(byte[] idm, List serviceCode, List blockList, List blockData, PosByteArray result) { return slot.detect(); }
        public int transmitCmd(byte[] command, PosByteArray result) { return slot.transmit(command, result); }
        public int transmitRawCmd(byte[] command, PosByteArray result) { return slot.transmit(command, result); }
        public int removeCard() { return slot.card() == null ? 0 : ERR_NO_CARD; }
        public int close(IBinder cb) { return slot.close(); }
    }
}
