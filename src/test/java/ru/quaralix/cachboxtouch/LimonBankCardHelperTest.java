/*
 * Puts cards in the Terminal's MIFARE and PICC slots and drives LimonBankCardHelper through
 * detection, key authentication, block read and write, and removal. Each test opens the reader,
 * and @After closes it and empties both slots.
 */
package ru.quaralix.cachboxtouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static terminal.Terminal.hex;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import terminal.Card;
import terminal.Terminal;

/** The host's loyalty cards on the terminal's Mifare and contactless readers. */
@RunWith(RobolectricTestRunner.class)
public class LimonBankCardHelperTest {
    /**
     * Twelve hex digits, the six-byte key A of sector 1 on the inserted card.
     */
    private static final String KEY = "A0A1A2A3A4A5";

    @After
    public void close() {
        LimonBankCardHelper.closeReader();
        Terminal.removeCard(Terminal.MIFARE);
        Terminal.removeCard(Terminal.PICC);
    }

    @Test
    public void mifareCardIsDetectedAuthenticatedReadWrittenAndRemoved() {
        Terminal.insertCard(Terminal.MIFARE, new Card().serial("04A1B2C3").cardType(2)
                .sectorKey(1, Card.KEY_A, KEY).block(4, "00112233445566778899AABBCCDDEEFF"));
        assertTrue(LimonBankCardHelper.openReader(RuntimeEnvironment.getApplication()));

        byte[] serial = new byte[4];
        // detectCard returns the type given at insertion and copies the four-byte serial into the
        // array.
        assertEquals(2, LimonBankCardHelper.detectCard(serial));
        assertArrayEquals(hex("04A1B2C3"), serial);

        byte[] block = new byte[16];
        assertFalse(LimonBankCardHelper.auth(4, Card.KEY_A, hex("FFFFFFFFFFFF")));
        // A failed authentication leaves block 4 unreadable; only the right key A opens it.
        assertFalse(LimonBankCardHelper.read(4, block));
        assertTrue(LimonBankCardHelper.auth(4, Card.KEY_A, hex(KEY)));
        assertTrue(LimonBankCardHelper.read(4, block));
        assertArrayEquals(hex("00112233445566778899AABBCCDDEEFF"), block);
        // Block 5 shares the sector of block 4, so the same authentication covers this write.
        assertTrue(LimonBankCardHelper.write(5, hex("0102030405060708090A0B0C0D0E0F10")));
        assertTrue(LimonBankCardHelper.read(5, block));
        assertArrayEquals(hex("0102030405060708090A0B0C0D0E0F10"), block);
        assertFalse("sector 2 is not authenticated", LimonBankCardHelper.write(8, block));

        // removeCard is false while the card is still in the slot and true once it is gone, after
        // which detectCard returns 0.
        assertFalse(LimonBankCardHelper.removeCard());
        Terminal.removeCard(Terminal.MIFARE);
        assertTrue(LimonBankCardHelper.removeCard());
        assertEquals(0, LimonBankCardHelper.detectCard(serial));
    }

    @Test
    public void contactlessCpuCardIsFoundButNotAuthenticated() {
        Terminal.insertCard(Terminal.PICC, new Card().serial("08112233").cardType(8));
        assertTrue(LimonBankCardHelper.openReader(RuntimeEnvironment.getApplication()));
        byte[] serial = new byte[4];
        assertEquals(8, LimonBankCardHelper.detectCard(serial));
        assertArrayEquals(hex("08112233"), serial);
        // The type 8 card is detected with its serial, yet key authentication is refused for it.
        assertFalse(LimonBankCardHelper.auth(4, Card.KEY_A, hex(KEY)));
    }
}
