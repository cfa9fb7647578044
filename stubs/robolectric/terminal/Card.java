/*
 * Stand-in for a card put into the terminal by a run (test or start): the data the card holds.
 * The card readers of the terminal stand-in (CardReaderService) answer from it: serial number,
 * ATR, magnetic tracks, APDU answers, Mifare blocks and sector keys, the offline PIN.
 * Nothing here is canned: every value comes from the run that builds the card.
 */
package terminal;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Card {
    /** Mifare auth key types, as PosMifareCardReader names them. */
    public static final int KEY_A = 0x41;
    public static final int KEY_B = 0x42;

    byte[] serial;
    byte[] atr;
    int cardType;
    final String[] tracks = new String[4];
    private final Map<String, byte[]> answers = new HashMap<String, byte[]>();
    private final Map<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> sectorKeys = new HashMap<Integer, byte[]>();
    private String pin;
    private int pinTries = 3;
    private BigInteger pinKeyModulus;
    private BigInteger pinKeyPrivateExponent;

    public Card serial(String hex) {
        serial = Terminal.hex(hex);
        return this;
    }

    public Card atr(String hex) {
        atr = Terminal.hex(hex);
        return this;
    }

    /** The card type the reader reports (PosCardReaderInfo.mCardType). */
    public Card cardType(int type) {
        cardType = type;
        return this;
    }

    /** Magnetic track 1..3 (0 too), as the characters on the stripe. */
    public Card track(int index, String data) {
        tracks[index] = data;
        return this;
    }

    /** The card's answer (data and status word) to one command APDU. */
    public Card apdu(String commandHex, String answerHex) {
        answers.put(key(Terminal.hex(commandHex)), Terminal.hex(answerHex));
        return this;
    }

    /** Contents of one Mifare block (16 bytes). */
    public Card block(int block, String hex) {
        blocks.put(block, Arrays.copyOf(Terminal.hex(hex), 16));
        return this;
    }

    /** Mifare key of a sector (6 bytes); KEY_A or KEY_B. A sector with no key set refuses auth. */
    public Card sectorKey(int sector, int keyType, String hex) {
        sectorKeys.put(sector * 2 + (keyType == KEY_B ? 1 : 0), Terminal.hex(hex));
        return this;
    }

    /** Offline PIN of the card, checked by VERIFY; three tries. */
    public Card pin(String pin) {
        this.pin = pin;
        return this;
    }

    /** RSA key pair the card deciphers an enciphered offline PIN with. */
    public Card pinKey(BigInteger modulus, BigInteger privateExponent) {
        pinKeyModulus = modulus;
        pinKeyPrivateExponent = privateExponent;
        return this;
    }

    /**
     * Reads a card from a text file, one item a line: "serial HEX", "atr HEX", "type N",
     * "track N CHARS", "apdu COMMAND ANSWER", "block N HEX", "key SECTOR A|B HEX", "pin DIGITS"
     * ('#' starts a comment).
     */
    public static Card load(String file) throws java.io.IOException {
        Card card = new Card();
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(file))) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "serial": card.serial(w[1]); break;
                case "atr": card.atr(w[1]); break;
                case "type": card.cardType(Integer.parseInt(w[1])); break;
                case "track": card.track(Integer.parseInt(w[1]), w[2]); break;
                case "apdu": card.apdu(w[1], w[2]); break;
                case "block": card.block(Integer.parseInt(w[1]), w[2]); break;
                case "key": card.sectorKey(Integer.parseInt(w[1]), w[2].equals("B") ? KEY_B : KEY_A, w[3]); break;
                case "pin": card.pin(w[1]); break;
                default:
                    if (!w[0].isEmpty() && !w[0].startsWith("#")) {
                        throw new IllegalArgumentException("card file " + file + ": " + line);
                    }
            }
        }
        return card;
    }

    /** Answer of the card to a command APDU: its VERIFY, else the answer the run gave, else 6D00. */
    byte[] transmit(byte[] command) {
        // Any command with INS 20 counts as VERIFY here, whatever its CLA and P1, and any P2 other
        // than 88 is read as a plaintext PIN. EMV defines only P2 80 (plaintext) and 88
        // (enciphered).
        if (command != null && command.length >= 5 && command[1] == 0x20 && pin != null) {
            return verify(command);
        }
        byte[] answer = command == null ? null : answers.get(key(command));
        return answer != null ? answer.clone() : new byte[] {0x6D, 0x00};
    }

    private byte[] verify(byte[] command) {
        if (pinTries == 0) {
            return new byte[] {0x69, (byte) 0x83};
        }
        byte[] block = Arrays.copyOfRange(command, 5, command.length);
        if ((command[3] & 0xFF) == 0x88) {
            if (pinKeyModulus == null) {
                return new byte[] {0x69, (byte) 0x85};
            }
            // Unlike an EMV card, this stub does not check the 7F header, nor that the random
            // number matches the card's last GET CHALLENGE.
            byte[] plain = new BigInteger(1, block).modPow(pinKeyPrivateExponent, pinKeyModulus).toByteArray();
            // 7F, PIN block (8), card random (8), padding
            block = Arrays.copyOfRange(plain, 1, 9);
        }
        String digits = Terminal.toHex(block).substring(2, 2 + (block[0] & 0x0F));
        if (digits.equals(pin)) {
            pinTries = 3;
            return new byte[] {(byte) 0x90, 0x00};
        }
        pinTries--;
        return new byte[] {0x63, (byte) (0xC0 | pinTries)};
    }

    byte[] block(int block) {
        byte[] data = blocks.get(block);
        return data != null ? data : new byte[16];
    }

    void writeBlock(int block, byte[] data) {
        blocks.put(block, Arrays.copyOf(data, 16));
    }

    byte[] sectorKey(int sector, int keyType) {
        return sectorKeys.get(sector * 2 + (keyType == KEY_B ? 1 : 0));
    }

    private static String key(byte[] data) {
        return Terminal.toHex(data).toUpperCase(Locale.ROOT);
    }
}
