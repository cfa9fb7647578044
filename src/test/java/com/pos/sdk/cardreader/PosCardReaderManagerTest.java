/*
 * Drives the card-reader manager against the simulated terminal. Each test takes a reader from the
 * default manager, opens it and scripts a card with Terminal.insertCard, then detects the card and
 * talks to it. The reader is closed in a finally block, so a failed assertion still releases it.
 * Zero means success for these reader calls, and a nonzero return means failure, as the detect on
 * an empty slot shows.
 */
package com.pos.sdk.cardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.pos.sdk.utils.PosByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import terminal.Card;
import terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class PosCardReaderManagerTest {

    /**
     * Looks the manager up anew in each test from the Robolectric application context.
     */
    private static PosCardReaderManager readers() {
        return PosCardReaderManager.getDefault(RuntimeEnvironment.getApplication());
    }

    @Test
    public void iccReaderReadsTheCardPutInAndNoneWhenEmpty() {
        PosIccCardReader icc = readers().getIccCardReader();
        assertEquals(0, icc.open());
        try {
            // No card is inserted yet, so detection must fail with a nonzero code.
            assertNotEquals(0, icc.detect());

            byte[] select = Terminal.hex("00A404000E315041592E5359532E444446303100");
            // The scripted card answers only the bytes in select, with a reply whose last two
            // bytes are the status word.
            Terminal.insertCard(PosCardReaderManager.CARDREADER_TYPE_ICC,
                    new Card().serial("01020304").atr("3B6500002063CB6600").apdu(Terminal.toHex(select), "6F0A840E315041599000"));
            assertEquals(0, icc.detect());
            assertArrayEquals(Terminal.hex("3B6500002063CB6600"), icc.getCardReaderInfo().mAttribute);
            PosByteArray rsp = new PosByteArray();
            PosByteArray sw = new PosByteArray();
            // The reader splits the card's ten-byte reply: the first eight bytes land in rsp and
            // the trailing 9000 in sw.
            assertEquals(0, icc.transmitApdu(select, rsp, sw));
            assertArrayEquals(Terminal.hex("6F0A840E31504159"), rsp.buffer);
            assertArrayEquals(Terminal.hex("9000"), sw.buffer);
        } finally {
            icc.close();
        }
    }

    @Test
    public void mifareBlocksNeedTheSectorKeyOfTheCard() {
        PosMifareCardReader mifare = readers().getMifareCardReader();
        assertEquals(0, mifare.open());
        try {
            Terminal.insertCard(PosCardReaderManager.CARDREADER_TYPE_MIFARE, new Card().serial("A1B2C3D4")
                    .sectorKey(1, Card.KEY_A, "A0A1A2A3A4A5").block(5, "00112233445566778899AABBCCDDEEFF"));
            assertEquals(0, mifare.detect());
            assertArrayEquals(Terminal.hex("A1B2C3D4"), mifare.getCardReaderInfo().mSerialNum);

            PosByteArray data = new PosByteArray();
            // Authenticating block 5 with the wrong key fails, and a read without a successful
            // auth fails too.
            assertNotEquals(0, mifare.auth(5, PosMifareCardReader.AUTH_KEY_TYPE_CLASSIC_A, Terminal.hex("FFFFFFFFFFFF")));
            assertNotEquals(0, mifare.read(5, data));
            assertEquals(0, mifare.auth(5, PosMifareCardReader.AUTH_KEY_TYPE_CLASSIC_A, Terminal.hex("A0A1A2A3A4A5")));
            assertEquals(0, mifare.read(5, data));
            assertArrayEquals(Terminal.hex("00112233445566778899AABBCCDDEEFF"), data.buffer);
            // Block 8 was neither given data nor authenticated, so the read fails even after block
            // 5's auth succeeded.
            assertNotEquals(0, mifare.read(8, data));
        } finally {
            mifare.close();
        }
    }
}
