/*
 * Each payment hands the kernel its card data through the bwkernel.card system property and waits
 * for the host's sendPay answer through HostLog. @After clears the property and the PICC slot so
 * no card carries over.
 */
package ru.quaralix.cachboxtouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Map;

import ru.quaralix.HostLog;
import terminal.Terminal;

/** The host's payment: init, then startReadCard on a contactless card the test puts in. */
@RunWith(RobolectricTestRunner.class)
public class LemonBankHelperTest {
    private static final String PAN = "2200123456789010";
    private static final String AID = "A0000006581010";

    @After
    public void takeCardAway() {
        System.clearProperty("bwkernel.card");
        Terminal.removeCard(Terminal.PICC);
    }

    /** Puts a contactless card with this AID on the reader and pays sum; returns the host's answer. */
    private static String pay(HostLog host, String aid, String sum) throws Exception {
        Terminal.insertCard(Terminal.PICC, "08A1B2C3", null);
        // Each length matches its value: 07 for the 14-digit AID, 08 for the 16-digit PAN, and 13,
        // that is 19 bytes, for PAN, separator and 22 more hex digits.
        System.setProperty("bwkernel.card", "4F07" + aid + "5A08" + PAN + "5713" + PAN + "D27122010000000000000F"
                + "5F2403271231" + "5F340101" + "9F36020012");
        assertTrue(LemonBankHelper.startReadCard(sum));
        // At most 500 rounds of idling the main looper and sleeping 20 ms, about ten seconds; the
        // prefix catches both sendPayFinished and sendPayError.
        for (int i = 0; i < 500; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (String line : host.lines()) {
                if (line.startsWith("sendPay")) {
                    return line;
                }
            }
            Thread.sleep(20);
        }
        fail("the host heard nothing: " + host.lines());
        // Never reached, since fail throws, but the method needs a return.
        return null;
    }

    @Test
    public void approvedSaleSendsTheCardsTagsToTheHost() throws Exception {
        HostLog host = new HostLog();
        LemonBankHelper.init(RuntimeEnvironment.getApplication());
        assertTrue(host.lines().contains("initFinished()"));
        // init leaves the lock free for the host's other threads
        Thread other = new Thread(LemonBankHelper::instance);
        other.start();
        // If init kept the lock, instance() would block and the thread would still be alive after
        // the two-second join.
        other.join(2000);
        assertFalse("instance() blocked after init", other.isAlive());

        String line = pay(host, AID, "1961.00");
        assertTrue(line, line.startsWith("sendPayFinished({"));
        // Splitting at the last ", " leaves commas inside the JSON alone; only the timestamp must
        // contain none.
        int cut = line.lastIndexOf(", ");
        @SuppressWarnings("unchecked")
        Map<String, String> tags = new Gson().fromJson(line.substring("sendPayFinished(".length(), cut), Map.class);
        assertEquals(PAN, tags.get("5A"));
        assertEquals(AID, tags.get("4F"));
        // 1961.00 roubles is 196100 in minor units, padded to twelve digits.
        assertEquals("000000196100", tags.get("9F02"));
        assertTrue(line, line.substring(cut + 2).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}\\)"));
    }

    @Test
    public void saleOnACardOfNoConfiguredApplicationReachesPayError() throws Exception {
        HostLog host = new HostLog();
        LemonBankHelper.init(RuntimeEnvironment.getApplication());
        String line = pay(host, "A0000009990001", "12.50");
        assertEquals("sendPayError(ОШИБКА БАНКОВСКОЙ ТРАНЗАКЦИИ: КОД РЕЗУЛЬТАТА 516)", line);
    }

    @Test
    public void sumsAreRoublesWithTwoDecimals() {
        // formatAmount scales to minor units (12.50 to 1250); changeAmount drops surplus leading
        // zeros but keeps one before the point.
        assertEquals(Integer.valueOf(1250), LemonBankHelper.formatAmount("12.50"));
        assertEquals(Integer.valueOf(196100), LemonBankHelper.formatAmount("1961.00"));
        assertEquals("0.05", LemonBankHelper.changeAmount("000.05"));
    }
}
