/*
 * Runs PBOC card flows end to end through the PBOCBinder that ServiceManager builds. A test
 * inserts a scripted card into Terminal, together with the APDU answers it gives, then starts a
 * transaction and reads the listener callbacks in order. Before each test, setUp resets the
 * terminal parameters and reloads one AID and one CA key; after it, tearDown stops any transfer
 * and removes every card so no card state crosses tests. Callbacks land in the Events queue, whose
 * poll idles the main looper while waiting, and an unexpected onError fails the test. The helpers
 * build APDU commands and answers as hex strings out of tlv.
 */
package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;
import com.tormerix.aidl.OnCheckCardListener;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputECBalance;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputOfflineRecord;
import com.tormerix.define.OutputPBOCResult;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.define.Property;
import com.tormerix.pboc.PaymentApplication;
import com.tormerix.utils.LoadParamManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import terminal.Card;
import terminal.Terminal;

/**
 * Card transactions through PBOCBinder as ServiceManager builds it, against a card put into the
 * terminal stand-in; the EMV kernel stand-in sends the card the commands the flow asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class PBOCBinderTest {
	private static final String AID = "A000000333010101";
	private static final String PAN = "6228480000000012";
	private static final String TRACK2 = PAN + "D30122011234567F";
	// floor limit 100.00; TAC online: exceeds floor limit; TAC denial: expired
	private static final String TERM_AID = "9F0608" + AID + "DF010100" + "9F09020020" + "DF11050000000000"
			+ "DF12050000008000" + "DF13050040000000" + "9F1B0400002710" + "DF180101";
	private static final String CAPK = "9F0605A000000333" + "9F220101" + "DF060101" + "DF070101"
			+ "DF0210C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF" + "DF040103" + "DF050420301231"
			+ "DF031400112233445566778899AABBCCDDEEFF00112233";
	/**
	 * SELECT by name: Lc 08 matches the 16 hex digits of AID, and the trailing 00 is Le.
	 */
	private static final String SELECT = "00A4040008" + AID + "00";
	private static final String OK = "9000";

	private PBOCBinder pboc;
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		// getInstence returns the shared ServiceManager; init runs before every test, and getPboc
		// hands back the binder the tests drive.
		ServiceManager.getInstence().init(RuntimeEnvironment.getApplication());
		pboc = ServiceManager.getInstence().getPboc();
		// Oversea cards are off by default; only the bw-kernel test switches them on.
		Property.getInstance().setIfSupportOverseaCards(false);
		PosEmvParam para = pboc.getPosTermPara();
		// Country and currency are both 0643, the value the GENERATE AC commands and the 9F51
		// answer carry, so the card scripts match the terminal's data.
		para.CountryCode = hex("0643");
		para.TransCurrCode = hex("0643");
		pboc.setPosTermPara(para);
		PosTermInfo info = pboc.getPosTermInfo();
		// Forced online is off, so the amount against the floor limit decides whether a contact
		// sale goes online.
		info.bForcedOnline = 0;
		pboc.setPosTermInfo(info);
		pboc.setMerchantName("SHOP");
		// After deleting all AIDs and CA keys, the single AID and key loaded below are the only
		// ones present.
		pboc.DelAid();
		pboc.DelCapk();
		// These four bytes are the first field of the qPBOC card's PDOL, and qpbocCard answers a
		// GPO that carries them.
		PosEmvCoreManager.getDefault().QPbocSetTerminalTransAttr(hex("26000080"));
		assertTrue(pboc.updateAID(0, TERM_AID));
		assertTrue(pboc.updateRID(0, CAPK));
	}

	@After
	public void tearDown() throws Exception {
		pboc.stopTransfer();
		// Every reader is emptied, so a card left by a failing test cannot answer the next one.
		for (int reader : new int[] {Terminal.ICC, Terminal.PICC, Terminal.MAG}) {
			Terminal.removeCard(reader);
		}
		// Clears the card data that the oversea test places in this property.
		System.clearProperty("bwkernel.card");
	}

	@Test
	public void checkCardFindsMagneticIcAndContactlessCards() throws Exception {
		// Each find is queued as {type, intent}. onError is queued with type -1, so a failed
		// search also ends the wait.
		final LinkedBlockingQueue<Object[]> found = new LinkedBlockingQueue<>();
		OnCheckCardListener cb = new OnCheckCardListener() {
			public void onFindingCard(int type, Intent intent) { found.add(new Object[] {type, intent}); }
			public void onError(Intent intent) { found.add(new Object[] {-1, intent}); }
		};
		// The swiped track is TRACK2 with '=' as the separator and no F padding.
		Terminal.swipeCard(null, PAN + "=30122011234567", null);
		pboc.checkCards(true, true, true, false, 10, cb);
		Object[] mag = found.poll(5, TimeUnit.SECONDS);
		// The swipe must be reported with type 258; the IC and contactless searches below expect
		// 259 and 260.
		assertEquals(258, mag[0]);
		OutputMagCardInfo magInfo = new OutputMagCardInfo((Intent) mag[1]);
		assertEquals(PAN, magInfo.getPAN());
		// Each search is stopped and its card removed before the next, so only one reader holds a
		// card at a time.
		pboc.StopCheckCards();
		Terminal.removeCard(Terminal.MAG);

		Terminal.insertCard(Terminal.ICC, "01020304", "3B6800000073C84013009000");
		pboc.checkCards(true, true, true, false, 10, cb);
		assertEquals(259, found.poll(5, TimeUnit.SECONDS)[0]);
		pboc.StopCheckCards();
		Terminal.removeCard(Terminal.ICC);

		Terminal.insertCard(Terminal.PICC, "A1B2C3D4", null);
		pboc.checkCards(true, true, true, false, 10, cb);
		assertEquals(260, found.poll(5, TimeUnit.SECONDS)[0]);
		pboc.StopCheckCards();
	}

	@Test
	public void contactSaleApprovedOfflineBelowTheFloorLimit() throws Exception {
		Card card = icCard("301231");
		// The card is scripted for a first GENERATE AC with p1 40, amount 100 and an all-zero TVR,
		// and it answers with cryptogram type 40.
		card.apdu(gac("40", 100, "0000000000"), acAnswer("40"));
		start(258, 100);
		// The IC card is found first, with the same type 259 as in the check-card test.
		assertEquals(259, events.next("onFindingCard")[0]);
		OutputCardInfoData info = new OutputCardInfoData((Intent) events.next("onConfirmCardInfo")[0]);
		assertEquals(PAN, info.getPAN());
		List<PaymentApplication> apps = pboc.getPaymentApplication();
		assertEquals(AID, apps.get(0).AID);
		assertEquals("PBOC DEBIT", apps.get(0).label);
		// The flow only goes on to onTransactionResult after the card information is confirmed.
		pboc.confirmCardInfo();
		Object[] result = events.next("onTransactionResult");
		assertEquals(513, result[0]);
		assertEquals("1122334455667788", new OutputPBOCResult((Intent) result[1]).getTCData());
		// the CA key loaded by updateRID was found: offline data authentication left no TVR bit
		assertArrayEquals(hex("0000000000"), pboc.getEmvTlvData(0x95));
	}

	@Test
	public void contactSaleOverTheFloorLimitGoesOnlineAndTakesTheHostsAnswer() throws Exception {
		Card card = icCard("301231");
		// Over the floor limit, the card is scripted for the TVR 0000008000 and p1 80, and it
		// answers with type 80.
		card.apdu(gac("80", 20000, "0000008000"), acAnswer("80"));
		// These are the second GENERATE AC answers, one for each host answer given below: respCode
		// 00 meets type 40 and respCode 05 meets type 00.
		card.apdu("80AE400007" + "3030" + "0000008000" + "00", acAnswer("40"));
		card.apdu("80AE000007" + "3035" + "0000008000" + "00", acAnswer("00"));
		start(258, 20000);
		events.next("onConfirmCardInfo");
		pboc.confirmCardInfo();
		Intent online = (Intent) events.next("onAARequestOnlineProcess")[0];
		// icData carries the card's cryptogram as tag 9F26 with length 08.
		assertTrue(online.getStringExtra("icData").contains("9F26081122334455667788"));
		// the masked PAN is made from the card's PAN (5A)
		String masked = online.getStringExtra("PAN");
		assertTrue(masked, masked.startsWith("622848") && masked.endsWith("0012") && !masked.equals(PAN));
		// an issuer script after the final GENERATE AC; the card refuses its command
		pboc.inputOnlineProcessResult(new Intent().putExtra("respCode", "00")
				.putExtra("icData", "720E9F1804000000018605" + "8418000000"));
		Object[] approved = events.next("onTransactionResult");
		assertEquals(513, approved[0]);
		assertEquals("DF31051000000001", new OutputPBOCResult((Intent) approved[1]).getScriptData());

		// the same sale declined by the host
		start(258, 20000);
		events.next("onConfirmCardInfo");
		pboc.confirmCardInfo();
		events.next("onAARequestOnlineProcess");
		// Response code 05 with no icData must end as 514.
		pboc.inputOnlineProcessResult(new Intent().putExtra("respCode", "05"));
		assertEquals(514, events.next("onTransactionResult")[0]);
	}

	@Test
	public void expiredCardIsDeclinedAndARemovedCardEndsTheSale() throws Exception {
		// Expiry 200101 is past, so the card is scripted for the TVR 0040000000 and p1 00; per
		// TERM_AID the denial TAC covers expiry, and the result is 514.
		Card card = icCard("200101");
		card.apdu(gac("00", 100, "0040000000"), acAnswer("00"));
		start(258, 100);
		events.next("onConfirmCardInfo");
		pboc.confirmCardInfo();
		assertEquals(514, events.next("onTransactionResult")[0]);

		// A valid card is inserted again, then removed between onConfirmCardInfo and
		// confirmCardInfo, which must end as 516.
		icCard("301231");
		start(258, 100);
		events.next("onConfirmCardInfo");
		Terminal.removeCard(Terminal.ICC);
		pboc.confirmCardInfo();
		assertEquals(516, events.next("onTransactionResult")[0]);
	}

	@Test
	public void clearedAidsLeaveNoApplicationOnTheCard() throws Exception {
		icCard("301231");
		// Deleting every terminal parameter file takes away the AID loaded in setUp. The card is
		// still found, but onError must then carry code -70001.
		assertEquals(0, LoadParamManage.getInstance().DeleteAllTerParamFile());
		start(258, 100);
		events.next("onFindingCard");
		assertEquals(-70001, ((Intent) events.next("onError")[0]).getIntExtra("code", 0));
	}

	@Test
	public void readsTheElectronicCashBalanceAndTheCardLog() throws Exception {
		Card card = icCard("301231");
		// GET DATA 9F79 returns the six-byte value 000000001234, which the balance reports as
		// 1234.
		card.apdu("80CA9F7900", "9F7906000000001234" + OK);
		// 9F51 through CardReader's GET DATA on the IC reader
		card.apdu("80CA9F51", "9F51020643" + OK);
		// READ RECORD P2 5C is (11 << 3) | 4, which is SFI 11. That matches the log entry 9F4D
		// 0B02 in icCard's SELECT answer, and it is also where the two records read here come
		// from.
		card.apdu("00B2015C00", "0123456789" + OK);
		card.apdu("00B2025C00", "9876543210" + OK);
		// Type 280 starts the balance read and 281 the card-log read, each with amount 0.
		start(280, 0);
		OutputECBalance balance = new OutputECBalance((Intent) events.next("onReadECBalance")[0]);
		assertEquals(1234, balance.getECBalance());
		assertEquals("0643", balance.getCurrencyType());

		start(281, 0);
		OutputOfflineRecord log = new OutputOfflineRecord((Intent) events.next("onReadCardOfflineRecord")[0]);
		assertEquals(2, log.getRecordSize());
		assertEquals("0123456789", log.getRecord(0));
		assertEquals("9876543210", log.getRecord(1));
	}

	@Test
	public void contactlessQpbocSaleGivesCardDataAndTheOnlineRequestWithKernelData() throws Exception {
		qpbocCard("80");

		// the simple flow hands on the card's data
		start(260, 500);
		assertEquals(260, events.next("onFindingCard")[0]);
		assertEquals(PAN, new OutputCardInfoData((Intent) events.next("onConfirmCardInfo")[0]).getPAN());

		// a sale: the reader asks for an online cryptogram, the card's data go with the result
		start(258, 500);
		Object[] result = events.next("onTransactionResult");
		// Cryptogram type 80 in the GPO answer must end the sale with result 64257.
		assertEquals(64257, result[0]);
		OutputQPBOCResult out = new OutputQPBOCResult((Intent) result[1]);
		assertEquals(PAN, out.getPAN());
		// The kernel data, as hex, include the 9F26 cryptogram from the GPO answer.
		assertTrue(hexOf(out.getKernelData()).contains("9F26081122334455667788"));
	}

	@Test
	public void contactlessCardAnsweringWithAnAacIsRejected() throws Exception {
		// Cryptogram type 00, the AAC named by the test, must end the sale with 514.
		qpbocCard("00");
		start(258, 500);
		assertEquals(514, events.next("onTransactionResult")[0]);
	}

	@Test
	public void overseaContactlessSaleRunsThroughTheBwKernel() throws Exception {
		Property.getInstance().setIfSupportOverseaCards(true);
		// The AID is loaded again after the switch, while oversea support is on.
		assertTrue(pboc.updateAID(0, TERM_AID));
		// The property holds the card's data as concatenated TLV: AID, track 2, PAN, expiry, PAN
		// sequence number and 9F36.
		System.setProperty("bwkernel.card", tlv("4F", AID) + tlv("57", TRACK2) + tlv("5A", PAN) + tlv("5F24", "301231")
				+ tlv("5F34", "01") + tlv("9F36", "0003"));
		Terminal.insertCard(Terminal.PICC, "A1B2C3D4", null);
		start(258, 500);
		Object[] result = events.next("onTransactionResult");
		assertEquals(64257, result[0]);
		OutputQPBOCResult out = new OutputQPBOCResult((Intent) result[1]);
		assertNotNull(out.getKernelData());
		assertEquals(PAN, out.getPAN());
	}

	@Test
	public void stopTransferEndsTheCardSearch() throws Exception {
		start(258, 100);
		pboc.stopTransfer();
		icCard("301231");
		// The card is inserted only after stopTransfer, so any callback within 500 ms would mean
		// the search was still running.
		assertNull(events.poll(500));
	}

	// ------------------------------------------------------------------ helpers

	private void start(int type, int amount) throws Exception {
		// Clearing first drops callbacks left from an earlier start, so next sees only this
		// transaction's events.
		events.clear();
		// The amount, the forced-online flag and use_device travel as Intent extras under these
		// exact keys, including the space in the forced-online key.
		pboc.startTransfer(type, new Intent().putExtra("amount", amount).putExtra("is PBOC force online", false)
				.putExtra("use_device", 7), events);
	}

	/** An IC card answering the contact flow's SELECT, GPO and READ RECORD; GENERATE AC answers are added per test. */
	private static Card icCard(String expiry) {
		Card card = Terminal.insertCard(Terminal.ICC, "01020304", "3B6800000073C84013009000");
		// The FCI holds the AID, the label PBOC DEBIT as ASCII hex, priority 01 and the log entry
		// 9F4D 0B02.
		card.apdu(SELECT, tlv("6F", tlv("84", AID) + tlv("A5", tlv("50", ascii("PBOC DEBIT")) + tlv("87", "01")
				+ tlv("BF0C", tlv("9F4D", "0B02")))) + OK);
		// This GPO has an empty PDOL (83 00). The AFL 08010100 in its answer points READ RECORD at
		// SFI 1, record 1.
		card.apdu("80A8000002830000", "80065C0008010100" + OK);
		// P2 0C is (1 << 3) | 4 for SFI 1. The record carries the CDOL1 (8C) that gac follows,
		// CDOL2 (8D), a CVM list (8E), CA key index 01 (8F) matching CAPK, and all-zero issuer
		// action codes.
		card.apdu("00B2010C00", tlv("70", tlv("5A", PAN) + tlv("5F24", expiry) + tlv("5F34", "01") + tlv("57", TRACK2)
				+ tlv("8C", "9F02069F03069F1A0295055F2A029C01") + tlv("8D", "8A029505")
				+ tlv("8E", "00000000000000001F00") + tlv("8F", "01") + tlv("9F0D", "0000000000")
				+ tlv("9F0E", "0000000000") + tlv("9F0F", "0000000000")) + OK);
		return card;
	}

	/** A qPBOC card whose GPO answer carries a cryptogram of that type (9F27). */
	private static void qpbocCard(String cid) {
		Card card = Terminal.insertCard(Terminal.PICC, "A1B2C3D4", null);
		// The PDOL 9F38 asks for 9F66 in 4 bytes and 9F02 in 6 bytes.
		card.apdu(SELECT, tlv("6F", tlv("84", AID) + tlv("A5", tlv("50", ascii("PBOC DEBIT")) + tlv("9F38", "9F66049F0206"))) + OK);
		String gpo = tlv("77", tlv("82", "0040") + tlv("94", "08010100") + tlv("57", TRACK2) + tlv("5F34", "01")
				+ tlv("9F26", "1122334455667788") + tlv("9F27", cid) + tlv("9F36", "0002") + tlv("9F10", "07010103A00000")) + OK;
		// The GPO data 83 0A hold 10 bytes, 4 for 9F66 and 6 for the amount, and Lc 0C adds the
		// tag and length bytes. The first form has setUp's 9F66 value and a zero amount; the
		// second has another 9F66 value and amount 500. Both get the same answer.
		card.apdu("80A800000C830A" + "26000080" + "000000000000" + "00", gpo);
		card.apdu("80A800000C830A" + "36800080" + "000000000500" + "00", gpo);
		// The single record holds only the PAN and the expiry.
		card.apdu("00B2010C00", tlv("70", tlv("5A", PAN) + tlv("5F24", "301231")) + OK);
	}

	/** GENERATE AC for CDOL1 9F02 9F03 9F1A 95 5F2A 9C. */
	private static String gac(String p1, long amount, String tvr) {
		// For example, gac("40", 100, "0000000000") gives 80AE400016, then 000000000100,
		// 000000000000, 0643, 0000000000, 0643, 00, and Le 00. The data come to 6+6+2+5+2+1 = 22
		// bytes, which is Lc 16.
		return "80AE" + p1 + "0016" + String.format("%012d", amount) + "000000000000" + "0643" + tvr + "0643" + "00" + "00";
	}

	private static String acAnswer(String cid) {
		// This is a template 77 answer: cryptogram type, ATC 0001, the cryptogram 1122334455667788
		// the tests look for, and 9F10.
		return tlv("77", tlv("9F27", cid) + tlv("9F36", "0001") + tlv("9F26", "1122334455667788")
				+ tlv("9F10", "07010103A00000")) + OK;
	}

	private static String tlv(String tag, String value) {
		// The length byte is the value's byte count as two hex digits, value.length() / 2, so
		// tlv("9F27", "80") gives 9F270180.
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	private static String ascii(String s) {
		// Turns the string's bytes in the default charset into hex; the tests use it for the card
		// label.
		return hexOf(s.getBytes());
	}

	private static byte[] hex(String s) {
		return Terminal.hex(s);
	}

	private static String hexOf(byte[] b) {
		return Terminal.toHex(b);
	}

	/** The OnPBOCListener of the test: records each callback with its arguments. */
	private static class Events implements OnPBOCListener {
		/**
		 * Entries are {callback name, arguments...}. A blocking queue lets callbacks arriving on
		 * other threads be taken by the test thread.
		 */
		private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

		void clear() {
			queue.clear();
		}

		private void add(String name, Object... args) {
			Object[] e = new Object[args.length + 1];
			e[0] = name;
			System.arraycopy(args, 0, e, 1, args.length);
			queue.add(e);
		}

		/** The next callback, running the main looper meanwhile; null when none comes within ms. */
		Object[] poll(long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			while (System.currentTimeMillis() < end) {
				// Each round idles the main looper for 50 ms of simulated time so posted callbacks
				// run, then waits up to 20 ms of real time on the queue. The deadline is in real
				// time.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Object[] e = queue.poll(20, TimeUnit.MILLISECONDS);
				if (e != null) {
					return e;
				}
			}
			return null;
		}

		/** Arguments of the next callback of that name, skipping others. */
		Object[] next(String name) throws InterruptedException {
			// Each poll waits up to 10 s afresh, so skipping several callbacks can stretch the
			// total wait past 10 s.
			for (Object[] e = poll(10000); e != null; e = poll(10000)) {
				if (name.equals(e[0])) {
					Object[] args = new Object[e.length - 1];
					System.arraycopy(e, 1, args, 0, args.length);
					return args;
				}
				// Callbacks of other names are skipped, but an onError fails at once unless
				// onError is the one asked for; its extras go into the message.
				assertFalse("unexpected " + e[0] + " " + (e.length > 1 && e[1] instanceof Intent
						? ((Intent) e[1]).getExtras() : ""), "onError".equals(e[0]) && !"onError".equals(name));
			}
			// Reached when a poll gets no callback within its 10 s.
			throw new AssertionError("no " + name);
		}

		public void onRequestInputPIN(boolean online, int n) { add("onRequestInputPIN", online, n); }
		public void onStartPBOC() { add("onStartPBOC"); }
		public void onRequestAmount() { add("onRequestAmount"); }
		public void onSelectApplication(List<String> list) { add("onSelectApplication", list); }
		public void onFindingCard(int type, Intent intent) { add("onFindingCard", type, intent); }
		public void onConfirmCardInfo(Intent info) { add("onConfirmCardInfo", info); }
		public void onTransactionResult(int status, Intent intent) { add("onTransactionResult", status, intent); }
		public void onError(Intent intent) { add("onError", intent); }
		public void onFindSelectAid(String aid) { add("onFindSelectAid", aid); }
		public void onContactlessCardType(int type) { add("onContactlessCardType", type); }
		public void onAARequestOnlineProcess(Intent intent) { add("onAARequestOnlineProcess", intent); }
		public void onRequestSinature() { add("onRequestSinature"); }
		public void onRupayContactlessSecondTapCard() { add("onRupayContactlessSecondTapCard"); }
		public void onReadCardOfflineRecord(Intent data) { add("onReadCardOfflineRecord", data); }
		public void onReadECBalance(Intent balance) { add("onReadECBalance", balance); }
		public void onConfirmCertInfo(String type, String info) { add("onConfirmCertInfo", type, info); }
	}
}
