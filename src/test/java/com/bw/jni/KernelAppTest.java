/*
 * Runs contactless payments end to end under Robolectric. Before each test, init brings up
 * ServiceManager, registers one AID and its amount limits with PiccParam, sets the card data in
 * the "bwkernel.card" system property and installs a listener. pay prepares KernelApp with an
 * amount, starts the transaction on its own thread and waits up to ten seconds for the listener's
 * first result. The tests then read the outcome and tag values back from the shared KernelApp, so
 * each check depends on the most recent pay.
 */
package com.bw.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bw.jni.entity.PiccAid;
import com.bw.jni.entity.StartKernel;
import com.payneteasy.tlv.HexUtil;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.services.ServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A contactless transaction as comService runs it: parameters into the kernel, then startTrans;
 * the kernel stand-in answers through BwKernel.CallbackProcessEntryPoint.
 */
@RunWith(RobolectricTestRunner.class)
public class KernelAppTest {

    /**
     * The same PAN is written into both track 2 and tag 5A, and the tests expect it back from both
     * the outcome and the kernel.
     */
    private static final String PAN = "5413330089010434";
    /** the card in the field: AID, track 2, PAN, expiry, sequence number, ATC */
    private static final String CARD = "4F07A0000000041010" + "5711" + PAN + "D2512201000000000F"
            + "5A08" + PAN + "5F2403251231" + "5F340101" + "9F36020017";

    /**
     * Filled by Listener and drained by pay: one array per outcome, [status, intent] from
     * onTransactionResult or [-1, intent] from onError.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

    @Before
    public void init() {
        ServiceManager.getInstence().init(RuntimeEnvironment.getApplication());
        PiccAid aid = new PiccAid();
        byte[] aidBytes = HexUtil.parseHex("A0000000041010");
        // The AID bytes go into the start of the AID buffer, with their length stored separately.
        System.arraycopy(aidBytes, 0, aid.AID, 0, aidBytes.length);
        aid.AidLen = (byte) aidBytes.length;
        aid.ContactlessTransMoneyLimit = 100000;
        // The second test's amounts, 800 and 1200, lie on either side of this 1000.
        aid.ContactlessOfflineTransMoneyLimit = 1000;
        aid.TermDoCvmMoneyLimit = 5000;
        PiccParam.getInstance().PiccAddAid(aid);
        // Set before each test and cleared in removeCard after it.
        System.setProperty("bwkernel.card", CARD);
        PbocCallbackHandler.getInstence().initCallBack(new Listener());
    }

    @After
    public void removeCard() {
        System.clearProperty("bwkernel.card");
    }

    private Object[] pay(String amount) throws Exception {
        KernelApp app = KernelApp.getKernelApp();
        app.initParams(new StartKernel(amount, "0"));
        new Thread(app::startTrans).start(); // blocks for good when no worker takes the request
        // poll returns null after ten seconds with no outcome, which assertNotNull turns into a
        // failure naming the amount.
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no outcome for " + amount, result);
        return result;
    }

    @Test
    public void transactionReachesOutcomeAndCardTagsCanBeRead() throws Exception {
        Object[] result = pay("2500");

        assertEquals(64257, result[0]);
        OutputQPBOCResult out = new OutputQPBOCResult((Intent) result[1]);
        assertEquals(PAN, out.getPAN());
        assertNotNull(out.getKernelData());
        KernelApp app = KernelApp.getKernelApp();
        assertEquals(PAN, app.getTlvData(0x5a));
        // The amount "2500" reads back as tag 9F02 padded to 12 digits.
        assertEquals("000000002500", app.getTlvData(0x9f02));
        // The value of tag 9F36 in CARD.
        assertEquals("0017", app.getTlvData(0x9f36));
    }

    @Test
    public void floorLimitDecidesBetweenOfflineApprovalAndOnline() throws Exception {
        // Both payments run in one test on the same KernelApp; each pay sets its own amount again
        // before starting.
        pay("800");
        assertEquals("40", KernelApp.getKernelApp().getTlvData(0x9f27)); // TC: approved offline

        pay("1200");
        assertEquals("80", KernelApp.getKernelApp().getTlvData(0x9f27)); // ARQC: online request
        // Only the last two bytes of the tag 95 value are checked.
        assertTrue(KernelApp.getKernelApp().getTlvData(0x95).endsWith("8000"));
    }

    /**
     * Only the two outcome callbacks record anything; requests such as PIN entry or application
     * selection get no answer from the test.
     */
    private class Listener implements OnPBOCListener {
        @Override
        public void onTransactionResult(int status, Intent intent) {
            results.add(new Object[]{status, intent});
        }

        @Override
        public void onError(Intent intent) {
            // -1 marks an error, so a failed transaction fails the status check instead of timing
            // out.
            results.add(new Object[]{-1, intent});
        }

        @Override public void onRequestInputPIN(boolean onlinePin, int nIndex) { }
        @Override public void onStartPBOC() { }
        @Override public void onRequestAmount() { }
        @Override public void onSelectApplication(List<String> appList) { }
        @Override public void onFindingCard(int cardType, Intent intent) { }
        @Override public void onConfirmCardInfo(Intent info) { }
        @Override public void onFindSelectAid(String aid) { }
        @Override public void onContactlessCardType(int cardType) { }
        @Override public void onAARequestOnlineProcess(Intent intent) { }
        @Override public void onRequestSinature() { }
        @Override public void onRupayContactlessSecondTapCard() { }
        @Override public void onReadCardOfflineRecord(Intent offLineData) { }
        @Override public void onReadECBalance(Intent balance) { }
        @Override public void onConfirmCertInfo(String certType, String certInfo) { }
    }
}
