/*
 * Runs the Commu singleton, which sends a request and reports progress to a CommuListener, against
 * hosts on the loopback interface. These are a plain socket host at the address in commu.xml, a
 * refused port, a TLS host whose certificate keytool generates during the test, and an HTTP server
 * for form posts. Recorder collects the status and error codes Commu reports, and its await
 * returns once status 4 with data, or any error, arrives. tearDown clears CommuParams after every
 * test, because the socket test relies on none being set.
 */
package com.tormerix.commu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;
import com.tormerix.commu.define.CommuListener;
import com.tormerix.commu.define.CommuParams;
import com.tormerix.commu.define.paramsBean;
import com.tormerix.commu.tools.XMLmanager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Commu against small hosts on loopback: socket (address from commu.xml), SSL, HTTP POST. */
@RunWith(RobolectricTestRunner.class)
public class CommuTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Records what Commu reports; done when data (4) or an error arrives. */
	static class Recorder implements CommuListener {
		/**
		 * Commu calls back from its own thread, so the callbacks are synchronized and the lists
		 * are read only after await.
		 */
		final List<Integer> status = new ArrayList<>();
		final List<Integer> errors = new ArrayList<>();
		byte[] data;
		final CountDownLatch done = new CountDownLatch(1);

		public synchronized void OnStatus(int s, byte[] d) {
			status.add(s);
			// Status 4 carries the reply and ends the exchange; statuses 0 to 3 are only recorded.
			if (s == 4) {
				data = d;
				done.countDown();
			}
		}

		public synchronized void OnError(int code, String msg) {
			errors.add(code);
			// Any error also releases the latch, so a failed run stops await instead of taking the
			// full 20 seconds.
			done.countDown();
		}

		Recorder await() throws InterruptedException {
			assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
			Thread.sleep(100); // let the disconnect finish
			return this;
		}
	}

	private ServerSocket server;

	@After
	public void tearDown() throws Exception {
		// Clearing the params makes each test start with none set.
		Commu.getInstence().setCommuParams(null);
		if (server != null) server.close();
	}

	/** Host: reads the request, answers with 3000 bytes in three writes, then closes. */
	private Thread serve(ServerSocket ss, byte[] reply, ByteArrayOutputStream got, int requestLength) {
		// The host takes one connection. It loops on read until exactly requestLength bytes
		// arrive, since one read may return fewer. It then writes the 3000-byte reply in three
		// 1000-byte chunks 50 ms apart, so Commu must assemble a reply split over several reads.
		Thread t = new Thread(() -> {
			try (Socket s = ss.accept()) {
				InputStream in = s.getInputStream();
				byte[] buf = new byte[requestLength];
				int n = 0;
				while (n < requestLength) n += in.read(buf, n, requestLength - n);
				got.write(buf);
				OutputStream out = s.getOutputStream();
				for (int i = 0; i < 3; i++) {
					out.write(reply, i * 1000, 1000);
					out.flush();
					Thread.sleep(50);
				}
			} catch (Exception e) {
				// Host failures are only printed; the test then fails through the recorder's wait
				// or the data compare.
				e.printStackTrace();
			}
		});
		t.start();
		return t;
	}

	private static byte[] reply() {
		byte[] r = new byte[3000];
		// Index cast to byte repeats 0..255 (e.g. index 256 gives 0), so a dropped or reordered
		// chunk changes the content.
		for (int i = 0; i < r.length; i++) r[i] = (byte) i;
		return r;
	}

	@Test
	public void socketFromCommuXmlGetsWholeReply() throws Exception {
		XMLmanager xml = new XMLmanager();
		// The host binds the port and ip named in commu.xml with a backlog of 1, enough for the
		// single connection.
		server = new ServerSocket(xml.getNodeInt(ctx, "commu.xml", "port"), 1,
				InetAddress.getByName(xml.getNodeString(ctx, "commu.xml", "ip")));
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] request = "0200 request".getBytes(StandardCharsets.US_ASCII);
		// The request length is passed so the host knows how many bytes to wait for before
		// replying.
		serve(server, reply(), got, request.length);

		Recorder r = new Recorder();
		Commu.getInstence().dataCommu(ctx, request, r);
		r.await();
		assertEquals(List.of(), r.errors);
		// A full exchange reports statuses 0 to 4 in order and no error.
		assertEquals(List.of(0, 1, 2, 3, 4), r.status);
		assertArrayEquals(request, got.toByteArray());
		assertArrayEquals(reply(), r.data);
	}

	@Test
	public void unreachableHostReportsConnectError() throws Exception {
		// Binding port 0 and closing it again gives a port that was just free, so the connection
		// to it is refused.
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = probe.getLocalPort();
		probe.close();
		CommuParams p = new CommuParams();
		p.setIp("127.0.0.1");
		p.setPort(port);
		p.setTimeout(5);
		Commu.getInstence().setCommuParams(p);

		Recorder r = new Recorder();
		Commu.getInstence().dataCommu(ctx, new byte[] { 1 }, r);
		r.await();
		assertEquals(List.of(Connection.ERR_CONNECT), r.errors);
		// Only statuses 0 and 1 come before the connect error.
		assertEquals(List.of(0, 1), r.status);
	}

	@Test
	public void sslWithCertificateMadeAtRunTime() throws Exception {
		// Only the temp file's unique path is wanted; the empty file is deleted so keytool creates
		// the keystore itself.
		File ks = File.createTempFile("host", ".p12");
		ks.delete();
		// Uses the running JDK's keytool to make a 2048-bit RSA key with a self-signed certificate
		// for CN=localhost, valid one day; exit status 0 is required.
		Process keytool = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "host",
				"-dname", "CN=localhost", "-validity", "1", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, "secret".toCharArray());
		}
		ks.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		SSLContext sc = SSLContext.getInstance("TLS");
		// Null trust managers and random source: the server presents its key and does not ask for
		// client certificates.
		sc.init(kmf.getKeyManagers(), null, null);
		server = sc.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// The host waits for 3 bytes, the length of the request sent below.
		serve(server, reply(), got, 3);

		CommuParams p = new CommuParams();
		p.setIp("127.0.0.1");
		p.setPort(server.getLocalPort());
		p.setTimeout(10);
		p.setIfSSL(true);
		// The certificate goes to Commu as PEM text: its DER bytes in line-wrapped MIME Base64
		// between the BEGIN and END lines.
		p.setCer("-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(store.getCertificate("host").getEncoded())
				+ "\n-----END CERTIFICATE-----\n");
		Commu.getInstence().setCommuParams(p);

		Recorder r = new Recorder();
		Commu.getInstence().dataCommu(ctx, new byte[] { 7, 8, 9 }, r);
		r.await();
		assertEquals(List.of(), r.errors);
		assertEquals(List.of(0, 1, 2, 3, 4), r.status);
		assertArrayEquals(new byte[] { 7, 8, 9 }, got.toByteArray());
		assertArrayEquals(reply(), r.data);
	}

	@Test
	public void sortParamsPutsAKeyBeforeTheLongerKeysItStarts() {
		CommuParams p = new CommuParams();
		p.addHttpParams("amountFee", "1");
		p.addHttpParams("b", "2");
		p.addHttpParams("amount", "3");
		// sortParams puts a key before longer keys it prefixes, so amount comes before amountFee,
		// and both come before b.
		p.sortParams();
		List<String> pairs = new ArrayList<>();
		for (paramsBean bean : p.getHttpParams()) {
			pairs.add(bean.GetKey() + "=" + bean.GetValue());
		}
		assertEquals(List.of("amount=3", "amountFee=1", "b=2"), pairs);
	}

	@Test
	public void httpPostSendsFormAndReportsStatus() throws Exception {
		// Port 0 picks a free port, and backlog 0 takes the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler echoes the posted body after "got ", so the reply shows exactly what was
		// sent.
		http.createContext("/pay", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			byte[] answer = ("got " + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		http.start();
		try {
			String base = "http://127.0.0.1:" + http.getAddress().getPort();
			CommuParams p = new CommuParams();
			p.setType(1);
			p.setURL(base + "/pay");
			p.addHttpParams("b", "2");
			p.addHttpParams("a", "x y");
			// The echo shows the pairs are sent in insertion order and form-encoded, the space in
			// "x y" becoming "+".
			p.initHttpParams();
			Commu.getInstence().setCommuParams(p);
			Recorder r = new Recorder();
			// The request bytes are null because the HTTP body comes from the params.
			Commu.getInstence().dataCommu(ctx, null, r);
			r.await();
			assertEquals(List.of(), r.errors);
			assertEquals("got b=2&a=x+y", new String(r.data, StandardCharsets.UTF_8));

			// The params object already set is changed in place, and the next call uses the new
			// URL; the server's 404 arrives as the error code.
			p.setURL(base + "/missing");
			Recorder missing = new Recorder();
			Commu.getInstence().dataCommu(ctx, null, missing);
			missing.await();
			assertEquals(List.of(404), missing.errors);
		} finally {
			http.stop(0);
		}
	}
}
