/*
 * Stand-in for the POS terminal itself (its system services and what a person does at it),
 * for runs under Robolectric. ShadowPosServiceManager hands the SDK these in-process services:
 *   com.pos.service.servicemanager  CapabilityService
 *   com.pos.service.accessory       AccessoryService   (versions, clock, LEDs, beeper, raw SP commands)
 *   com.pos.service.cardreader      CardReaderService  (one reader binder per reader type)
 *   com.pos.service.security        SecurityService    (PED: keys, KCV, DES/3DES/SM4, MAC, PIN, SM2)
 * A run acts as the person at the terminal through the static methods here: it puts cards in
 * (insertCard, insertCardFile, swipeCard, removeCard), types a PIN (enterPin), and reads what the terminal shows
 * (isLedOn, isScannerLedOn, ledFlash, beeps, rawCommands). Between tests the cards, keys, PIN, LEDs and logs are
 * reset; listeners the SDK registered stay, as its managers are process-wide.
 */
package terminal;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Terminal {
    /** Reader types (PosCardReaderManager.CARDREADER_TYPE_*). */
    public static final int PSAM = 0x01;
    public static final int ICC = 0x02;
    public static final int MEMORY = 0x04;
    public static final int PICC = 0x08;
    public static final int MIFARE = 0x10;
    public static final int SID = 0x40;
    public static final int MAG = 0x80;
    public static final int FELICA = 0x100;

    static final CapabilityService capabilities = new CapabilityService();
    static final AccessoryService accessory = new AccessoryService();
    static final CardReaderService cardReaders = new CardReaderService();
    static final SecurityService security = new SecurityService();

    private static final Map<Integer, Card> cards = new HashMap<Integer, Card>();
    private static final Map<Integer, Boolean> leds = new HashMap<Integer, Boolean>();
    private static final Map<Integer, Boolean> scannerLeds = new HashMap<Integer, Boolean>();
    private static final Map<Integer, int[]> ledFlashes = new HashMap<Integer, int[]>();
    private static final List<int[]> beeps = new ArrayList<int[]>();
    private static final List<byte[]> rawCommands = new ArrayList<byte[]>();
    private static boolean paperOut;

    /** The service the terminal registers under a name, or null. */
    static IBinder service(String name) {
        switch (name) {
            case "com.pos.service.servicemanager": return capabilities;
            case "com.pos.service.accessory": return accessory;
            case "com.pos.service.cardreader": return cardReaders;
            case "com.pos.service.security": return security;
            default: return null;
        }
    }

    /** Puts a card into (or onto) the reader of the given type; fill it with Card's setters. */
    public static synchronized Card insertCard(int readerType, Card card) {
        cards.put(field(readerType), card);
        return card;
    }

    /** Puts a new card with this serial number and ATR (hex, may be null) into a reader. */
    public static Card insertCard(int readerType, String serialHex, String atrHex) {
        return insertCard(readerType, new Card().serial(serialHex).atr(atrHex));
    }

    /** Puts the card described in a file (see Card.load) into a reader; for the start's calls files. */
    public static Card insertCardFile(int readerType, String file) throws java.io.IOException {
        return insertCard(readerType, Card.load(file));
    }

    /** Swipes a magnetic card; the tracks stay readable until the reader is closed. */
    public static Card swipeCard(String track1, String track2, String track3) {
        return insertCard(MAG, new Card().track(1, track1).track(2, track2).track(3, track3));
    }

    public static synchronized void removeCard(int readerType) {
        cards.remove(field(readerType));
    }

    static synchronized Card card(int readerType) {
        return cards.get(field(readerType));
    }

    /** The contactless and Mifare readers work one RF field: both see the card put on either. */
    private static int field(int readerType) {
        return readerType == MIFARE ? PICC : readerType;
    }

    /** Types a PIN on the PIN pad: answers the PIN entry waiting, or the next one. */
    public static void enterPin(String pin) {
        security.enterPin(pin);
    }

    /** The PIN pad's keys in the order last shown, and the layout the app set for them. */
    public static byte[] pinpadKeys() {
        return security.keyboard();
    }

    public static byte[] pinpadLayout() {
        return security.keyLayout();
    }

    /** The public key X || Y of the security chip's SM2 key pair for that uuid. */
    public static byte[] sm2PublicKey(byte[] uuid) {
        return security.sm2PublicKey(uuid);
    }

    public static synchronized boolean isLedOn(int ledId) {
        return Boolean.TRUE.equals(leds.get(ledId));
    }

    /** Whether the scanner LED of that system processor is lit. */
    public static synchronized boolean isScannerLedOn(int sp) {
        return Boolean.TRUE.equals(scannerLeds.get(sp));
    }

    /** The last flash set for an LED: {onTime, offTime}, or null. */
    public static synchronized int[] ledFlash(int ledId) {
        return ledFlashes.get(ledId);
    }

    /** Beeps sounded, each {frequency, duration ms}. */
    public static synchronized List<int[]> beeps() {
        return new ArrayList<int[]>(beeps);
    }

    /** Raw commands sent to the system processor (the printer's among them), in order. */
    public static synchronized List<byte[]> rawCommands() {
        return Collections.unmodifiableList(new ArrayList<byte[]>(rawCommands));
    }

    /** Makes the printer report it has no paper (status FD A7) to raw commands. */
    public static synchronized void setPaperOut(boolean out) {
        paperOut = out;
    }

    static synchronized void led(int ledId, boolean on) {
        leds.put(ledId, on);
        ledFlashes.remove(ledId);
    }

    static synchronized void scannerLed(int sp, boolean on) {
        scannerLeds.put(sp, on);
    }

    static synchronized void ledFlash(int ledId, int onTime, int offTime) {
        // A flash is kept as one steady on or off state, on while onTime is positive; nothing here
        // blinks the LED over time as a real one would.
        leds.put(ledId, onTime > 0);
        ledFlashes.put(ledId, new int[] {onTime, offTime});
    }

    static synchronized void beep(int freq, int durationMs) {
        beeps.add(new int[] {freq, durationMs});
    }

    static synchronized boolean rawCommand(byte[] cmd) {
        rawCommands.add(cmd == null ? new byte[0] : cmd.clone());
        // No raw command is carried out: each one, printer or not, gets back only the paper-out
        // flag.
        return paperOut;
    }

    /** Called between tests (TerminalReset). */
    static synchronized void reset() {
        cards.clear();
        leds.clear();
        scannerLeds.clear();
        ledFlashes.clear();
        beeps.clear();
        rawCommands.clear();
        paperOut = false;
        accessory.reset();
        security.reset();
    }

    public static byte[] hex(String hex) {
        if (hex == null) {
            return null;
        }
        hex = hex.replace(" ", "");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
