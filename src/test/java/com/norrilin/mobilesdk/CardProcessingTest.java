/*
 * Drives the card processing, subscription and location calls of
 * NorrilinAndroidMobileSDKController under Robolectric, with the test registered as every
 * listener. Each callback appends to events: cards and details as objects, everything else as a
 * line of text. The assertions read that list by position, so the order of callbacks matters.
 * Requests go to LicensedTestServer, started once for the class, or to a StandInService started
 * inside a test. Both keep request lines that the tests match by prefix, substring or pattern.
 * Most calls are followed by TestSdk.await on a condition before anything reads events or a log.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Base64;

import com.norrilin.mobilesdk.util.HttpPostBarcodeDataConnectRequest;
import com.norrilin.mobilesdk.util.HttpUploadImageConnectRequestTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Card processing, subscription processing and delete, and device location: what the
 * controller sends, the stand-in card service's refusals and, behind the licence check, the answers
 * of LicensedTestServer, which answers as the service answers a licensed key.
 */
@RunWith(RobolectricTestRunner.class)
public class CardProcessingTest implements WebServiceListener, NorrilinErrorListener, ConnectWebserviceListener {

	private static final String BASIC = "auth=Basic dXNlcjpzZWNyZXQ="; // user:secret
	/**
	 * Shared by every test in the class: it is launched before the first test and stopped after
	 * the last, and setUp calls clear on it before each test.
	 */
	private static LicensedTestServer server;

	private Activity activity;
	private NorrilinAndroidMobileSDKController controller;
	private LicenseDetails licence;
	/**
	 * Callbacks may arrive on other threads while the test thread iterates, calls toString or
	 * contains. A copy-on-write list lets those reads run without a
	 * ConcurrentModificationException.
	 */
	private final List<Object> events = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = LicensedTestServer.launch();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** A fresh controller holding a key and the licence details that follow a passed check. */
	@Before
	public void setUp() throws Exception {
		server.clear();
		// Each test gets a new activity, so cache files and permission requests from an earlier
		// test do not carry over through it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		TestSdk.freshController(activity);
		controller = NorrilinAndroidMobileSDKController.getInstance(activity, "127.0.0.1:" + server.port(), null);
		// The licence and the key KEY-1234 are written straight into the controller, and AssureID
		// is allowed so that location tracking can be enabled.
		licence = TestSdk.passedLicence();
		licence.setAssureIDAllowed(true);
		TestSdk.setLicence(controller, licence);
		TestSdk.setField(controller, NorrilinAndroidMobileSDKController.class, "licensekey", "KEY-1234");
		controller.setWebServiceListener(this);
		controller.setNorrilinErrorListener(this);
		controller.setConnectWebServiceListener(this);
	}

	// ---- card processing ----

	@Test
	public void eachCardTypeReachesTheStandInWithItsPartsAndEndsInTheRefusal() throws Exception {
		StandInService standIn = StandInService.start(0);
		try {
			controller.setCloudUrl(standIn.cloudUrl());
			Bitmap i = image(320, 200);
			// Expected starts and ends of the request body as the StandInService logs them. The
			// number after "barcodeString.txt)=" is the part's size: 4 when no barcode is given,
			// and 12 for "@ANSI 636000", which has 12 characters.
			String dual = "parts=file(photo1.JPEG)=", na = ",file2(barcodeString.txt)=4 ";
			String sides = "parts=file(frontSideCardPhoto.JPEG)=", back = ",file2(backSideCardPhoto.JPEG)=";
			// card type, region, back image, barcode, endpoint, the body's start and end
			Object[][] calls = {
					{0, 0, null, null, "ProcessDriversLicense/0/", dual, na},
					{0, 0, i, null, "ProcessDLDuplex/0/", dual, na},
					{0, 0, null, "@ANSI 636000", "ProcessDLDuplexBS/0/", dual, ",file2(barcodeString.txt)=12 "},
					{0, 2, null, null, "ProcessDriversLicense/2/", "body=image/png:", " -> 200"},
					{0, 2, i, null, "ProcessDLDuplex/2/", sides, back},
					{1, 0, i, null, "ProcessMedInsuranceCard/", sides, back},
					{2, 0, null, null, "ProcessPassport/", "body=image/png:", " -> 200"},
					{3, 0, i, null, "FacialMatch/", sides, back},
			};
			// For each row, the call's result is matched with the one new log line it produced.
			for (Object[] call : calls) {
				events.clear();
				// The log size is taken before the call, so the line this call adds is read at
				// index logged and not an older one.
				int logged = standIn.log().size();
				controller.callProcessImageServices(i, (Bitmap) call[2], (String) call[3], activity, options((Integer) call[0], (Integer) call[1]));
				// Both conditions are awaited because the assertions below read the event and the
				// new log line.
				TestSdk.await(() -> !events.isEmpty() && standIn.log().size() > logged);
				String line = standIn.log().get(logged);
				assertTrue(line, line.startsWith("POST /CSSNService/CardProcessor/" + call[4]));
				assertTrue(line, line.contains(" auth=LicenseKey " + call[5]) && line.contains((String) call[6]));
				// Card type 3 expects a FacialData with facialMatch false. Every other type
				// expects the invalid-licence error with code 1.
				Object expected = call[0].equals(3) ? "FacialData false" : "error 1: Invalid license key. Authorization refused.";
				Object event = events.get(0);
				assertEquals(expected, event instanceof FacialData ? "FacialData " + ((FacialData) event).facialMatch : event);
			}
		} finally {
			standIn.stop();
		}
	}

	@Test
	public void licensedAnswerBecomesADriversLicenseCardWithItsImages() throws Exception {
		// Address is sent as JSON null, and the test expects the card to hold "" for it. The face
		// and reformatted images go out as PNG bytes in JSON arrays.
		server.answer("POST", "/ProcessDLDuplex/", 200, dlCodes().put("NameFirst", "JANE").put("Address", JSONObject.NULL)
				.put("FaceImage", jsonBytes(image(40, 30))).put("ReformattedImage", jsonBytes(image(320, 200))).toString());
		controller.callProcessImageServices(image(320, 200), image(320, 200), null, activity, options(0, 0));
		TestSdk.await(() -> !events.isEmpty());

		// The key appears in the auth part Base64-encoded. NO_WRAP keeps a trailing newline out of
		// the expected text.
		String key = Base64.encodeToString("KEY-1234".getBytes(), Base64.NO_WRAP);
		assertEquals(1, server.requests().size());
		String request = server.requests().get(0);
		// The whole path, option segments included, must match exactly, followed by the LicenseKey
		// auth part.
		assertTrue(request, request.startsWith("POST /CSSNService/CardProcessor/ProcessDLDuplex/0/true/-1/true/true/false/0/150/101/false/true/false auth=LicenseKey " + key + " |"));
		// the JPEG's JFIF density is set to 300 dots per inch; a missing barcode is sent as "NA"
		assertTrue(request, request.matches(".*\\| file photo1\\.JPEG size=\\d+ head=ffd8ffe0.{18}01012c012c \\| file2 barcodeString\\.txt size=4 head=224e4122"));
		DriversLicenseCard card = (DriversLicenseCard) events.get(0);
		assertEquals("JANE", card.getNameFirst());
		assertEquals("", card.getAddress());
		// The sizes come from the answer's images: the 40x30 face image gives width 40, and the
		// 320x200 reformatted image gives height 200.
		assertEquals(40, card.getFaceImage().getWidth());
		assertEquals(200, card.getReformatImage().getHeight());
		// The answer has no signature image field, so the card's sign image stays null.
		assertNull(card.getSignImage());
		assertEquals(TaskState.FINISHED, controller.getCardProcessingState());
		// No log line may contain the parsed first name, so personal data must stay out of the
		// log.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("JANE")));
	}

	@Test
	public void licensedAnswersBecomeMedicalPassportAndFacialCards() throws Exception {
		server.answer("POST", "/ProcessMedInsuranceCard/", 200, medicalAnswer());
		server.answer("POST", "/ProcessPassport/", 200, new JSONObject().put("ResponseCodeAuthorization", "0")
				.put("ResponseCodeProcPassport", "1").put("WebResponseCode", "1").put("PassportNumber", "X1234567")
				.put("FaceImage", jsonBytes(image(48, 60))).toString());
		server.answer("POST", "/FacialMatch/", 200, "{\"FacialMatch\":true,\"TransactionId\":\"T-9\",\"FacialMatchConfidenceRating\":\"87\"}");
		// The flag is set before processing because the facial result below must report liveness
		// as detected.
		AppContext.getInstance().setLiveFaceDetected(true);
		// processEach waits for each result in turn, so events 0, 1 and 2 are the medical,
		// passport and facial results.
		processEach(image(320, 200), 1, 2, 3);

		MedicalCard medical = (MedicalCard) events.get(0);
		assertEquals("M-77", medical.getMemberId());
		assertEquals("SPRINGFIELD", medical.getCity());
		assertEquals("555-0100", medical.getPhoneNumber());
		// 190 is the height of the 300x190 reformatted image in medicalAnswer.
		assertEquals(190, medical.getReformattedImage().getHeight());
		PassportCard passport = (PassportCard) events.get(1);
		assertEquals("X1234567", passport.getPassportNumber());
		assertEquals(60, passport.getFaceImage().getHeight());
		FacialData facial = (FacialData) events.get(2);
		assertTrue(facial.getFacialMatch() && facial.getFaceLivelinessDetection());
		assertEquals("87", facial.getFacialMatchConfidenceRating());
		// Neither the member id nor the passport number may show up in any log line.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("M-77") || log.msg.contains("X1234567")));
	}

	@Test
	public void medicalAnswerWithoutAFieldAndAListKeepsTheRest() throws Exception {
		JSONObject answer = new JSONObject(medicalAnswer());
		// Dropping MiddleName and ListAddress must not stop parsing. The city falls back to "",
		// while the telephone and image are still read.
		answer.remove("MiddleName");
		answer.remove("ListAddress");
		server.answer("POST", "/ProcessMedInsuranceCard/", 200, answer.toString());
		processEach(image(320, 200), 1);

		MedicalCard medical = (MedicalCard) events.get(0);
		assertEquals("", medical.getCity());
		assertEquals("555-0100", medical.getPhoneNumber());
		assertEquals(190, medical.getReformattedImage().getHeight());
	}

	@Test
	public void missingImagesAreHandledBeforeTheRequest() throws Exception {
		AppContext.getInstance().setLiveFaceDetected(true);
		// With card type 3 and no back image, no request is sent. The result is read without
		// waiting, so the FacialData must be delivered during the call.
		controller.callProcessImageServices(image(320, 200), null, null, activity, options(3, 0));
		FacialData facial = (FacialData) events.get(0);
		assertTrue(!facial.getFacialMatch() && facial.getFaceLivelinessDetection());
		assertTrue(server.requests().isEmpty());

		events.clear();
		// A null front image must give error 2 at once, since events.get(0) is read without
		// waiting. The test then still expects a second event and a passport request.
		controller.callProcessImageServices(null, null, null, activity, options(2, 0));
		assertEquals("error 2: Failed to process card because a front image was not provided.", events.get(0));
		TestSdk.await(() -> events.size() == 2);
		assertTrue(server.requests().get(0).startsWith("POST /CSSNService/CardProcessor/ProcessPassport/"));
	}

	@Test
	public void serviceCodesAndFailedAnswersBecomeErrors() throws Exception {
		// card type, answer status, answer body, the error it gives
		Object[][] cases = {
				{0, 500, "{}", "error 4: Unexpected code"},
				{0, 200, "{\"ResponseCodeAuthorization\":", "error 4: "},
				{0, 200, dlCodes().put("ResponseCodeAutoDetectState", "-1").put("ResponseCodeAutoDetectStateDesc", "no state")
						.put("ResponseCodeAuthorization", "-1"), "error 6: no state"},
				{0, 200, dlCodes().put("ResponseCodeProcState", "-2").put("ResponseCodeProcStateDesc", "state failed"), "error 2: state failed"},
				{0, 200, dlCodes().put("ResponseCodeProcBarcode", "-3"), "error 2: -3"},
				{0, 200, dlCodes().put("WebResponseCode", "0").put("WebResponseDescription", "no result"), "error 7: no result"},
				{1, 200, "{\"ResponseCodeAuthorization\":\"\",\"ResponseCodeProcMedicalCard\":\"-1\",\"ResponseCodeProcMedicalCardDesc\":\"unreadable\",\"WebResponseCode\":\"1\"}", "error 2: unreadable"},
				{2, 200, "{\"ResponseCodeAuthorization\":\"-1\",\"ResponseMessageAuthorization\":\"expired\",\"ResponseCodeProcPassport\":\"\",\"WebResponseCode\":\"1\"}", "error 1: expired"},
		};
		for (Object[] c : cases) {
			// The server and events are cleared for each row so that only this row's answer and
			// event count.
			server.clear();
			events.clear();
			// c[2] is either a JSONObject or a String; toString gives the JSON text in both cases.
			server.answer("POST", "/CardProcessor/", (Integer) c[1], c[2].toString());
			controller.callProcessImageServices(image(320, 200), null, null, activity, options((Integer) c[0], 0));
			TestSdk.await(() -> !events.isEmpty());
			// Exactly one event is required, so a failure must not be reported twice or also
			// produce a card.
			assertTrue(events.toString(), events.size() == 1 && events.get(0).toString().startsWith((String) c[3]));
		}

		// once a barcode was read in region 0 the state codes are not checked
		controller.setCardCroppingListener((CardCroppingListener) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {CardCroppingListener.class}, (proxy, method, args) -> null));
		// Reporting the barcode read comes before the call, so the -1 auto-detect state below must
		// no longer produce error 6.
		controller.getCardCroppingListener().onPDF417Finish("@ANSI 636000");
		events.clear();
		server.clear();
		server.answer("POST", "/CardProcessor/", 200, dlCodes().put("ResponseCodeAutoDetectState", "-1").toString());
		controller.callProcessImageServices(image(320, 200), null, "@ANSI 636000", activity, options(0, 0));
		TestSdk.await(() -> !events.isEmpty());
		assertTrue(events.get(0) instanceof DriversLicenseCard);
	}

	@Test
	public void unansweredConnectionIsReportedAsTimeout() throws Exception {
		// a listening socket with a full accept queue lets no further connection through
		ServerSocket full = new ServerSocket();
		// A backlog of 1 on a socket that never accepts lets the queue fill after very few
		// connections.
		full.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 1);
		List<Socket> queued = new ArrayList<>();
		try {
			// Connections go in with a 500 ms timeout until one times out or 8 are queued. The
			// first timeout means later connections get no answer either.
			while (queued.size() < 8) {
				queued.add(new Socket());
				queued.get(queued.size() - 1).connect(full.getLocalSocketAddress(), 500);
			}
		} catch (SocketTimeoutException queueFull) {
			// full
		}
		try {
			// The controller now points at the full socket, so its request connects to nothing and
			// is expected to end as error 5.
			controller.setCloudUrl("127.0.0.1:" + full.getLocalPort());
			controller.callProcessImageServices(image(320, 200), null, null, activity, options(2, 0));
			TestSdk.await(() -> !events.isEmpty());
			assertEquals("error 5: NorrilinErrorTimedOut", events.get(0));
		} finally {
			// The queued sockets are closed before the listening socket so that no connection
			// outlives the test.
			for (Socket socket : queued) {
				socket.close();
			}
			full.close();
		}
	}

	// ---- subscription processing and delete ----

	@Test
	public void subscriptionChainRunsThroughToTheResult() throws Exception {
		String result = "{\"Result\":1,\"Fields\":[{\"Name\":\"Surname\",\"Value\":\"DOE\"}]}";
		server.answer("GET", "/subscriptions", 200, "[{\"Id\":\"SUB-1\",\"IsActive\":true}]");
		// The instance id comes back as a JSON string, and its value INST-1 forms the paths of the
		// later calls.
		server.answer("POST", "/Document/Instance", 201, "\"INST-1\"");
		server.answer("POST", "/Document/INST-1/Image", 201, null);
		server.answer("POST", "/Document/INST-1/Data", 200, null);
		server.answer("GET", "/Document/INST-1", 200, result);
		subscribe("https://127.0.0.1:" + server.port());
		// The subscription login's own event is cleared, so events holds only the chain's result.
		events.clear();

		controller.callProcessImageConnectServices(image(320, 200), image(320, 200), "@ANSI 636000", activity, options(0, 0));
		TestSdk.await(() -> !events.isEmpty());
		assertEquals("[connect result: " + result + "]", events.toString());
		List<String> requests = server.requests();
		// The six requests are the subscription lookup from subscribe, the instance, three uploads
		// and the final GET.
		assertEquals(requests.toString(), 6, requests.size());
		assertTrue(requests.get(1).startsWith("POST /Document/Instance " + BASIC + " | body size="));
		// The two image uploads and the barcode post may arrive in any order. They are checked as
		// a group within requests 2 to 4, and the barcode body size is 12, the length of "@ANSI
		// 636000".
		String uploads = requests.subList(2, 5).toString();
		assertTrue(uploads, uploads.contains("POST /Document/INST-1/Image?side=0&light=0 " + BASIC)
				&& uploads.contains("POST /Document/INST-1/Image?side=1&light=0 " + BASIC)
				&& uploads.contains("POST /Document/INST-1/Data?type=0 " + BASIC + " | body size=12 "));
		assertTrue(requests.get(5).startsWith("GET /Document/INST-1 " + BASIC));
	}

	@Test
	public void deleteReportsTheInstanceOrTheFailure() throws Exception {
		server.answer("GET", "/subscriptions", 200, "[{\"Id\":\"SUB-1\",\"IsActive\":true}]");
		server.answer("DELETE", "/Document/INST-1", 200, null);
		subscribe("https://127.0.0.1:" + server.port());
		controller.deleteInstanceConnectServices(activity, "INST-1");
		TestSdk.await(() -> events.contains("deleted INST-1"));
		// A delete carries an empty body, so the logged size is 0 and the head is empty.
		assertTrue(server.requests().contains("DELETE /Document/INST-1 " + BASIC + " | body size=0 head="));

		int closedPort;
		// The port is bound and then released by try-with-resources. Nothing is left listening on
		// it, and the delete is expected to fail to connect with code 4.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		events.clear();
		controller.setCloudUrl("https://127.0.0.1:" + closedPort);
		controller.deleteInstanceConnectServices(activity, "INST-2");
		TestSdk.await(() -> !events.isEmpty());
		assertTrue(events.toString(), events.get(0).toString().startsWith("delete failed 4: Failed to connect"));
	}

	@Test
	public void againstTheStandInTheChainStopsAtTheInstanceAndDeleteIsRefused() throws Exception {
		StandInService standIn = StandInService.start(0);
		try {
			subscribe("https://" + standIn.cloudUrl());
			// Against the StandInService the login is refused with error 1, and that event stays
			// in events for the counts below.
			assertEquals("[error 1: Unable to authentication subscription]", events.toString());

			controller.callProcessImageConnectServices(image(320, 200), image(320, 200), "@ANSI 636000", activity, options(0, 0));
			TestSdk.await(() -> standIn.log().toString().contains("POST /Document/Instance auth=Basic body=application/json"));
			// Together with the next line this waits about 1.5 s, so requests sent late would
			// still reach the log before it is counted.
			long settled = System.currentTimeMillis() + 1500;
			TestSdk.await(() -> System.currentTimeMillis() > settled);
			// Only the login and the instance post may reach the StandInService. The one event is
			// still the login error, so the chain ends with no further report.
			assertEquals(2, standIn.log().size());
			assertEquals(1, events.size());

			controller.deleteInstanceConnectServices(activity, "INST-1");
			TestSdk.await(() -> events.size() == 2);
			// The refused delete is reported through deleteImageConnectServiceFailed with code 4,
			// and the message carries the 401 response.
			assertTrue(events.toString(), events.get(1).toString().startsWith("delete failed 4: Unexpected code Response{protocol=http/1.1, code=401"));
			assertTrue(standIn.log().get(2).startsWith("DELETE /Document/INST-1 auth=Basic body=none -> 401"));
		} finally {
			standIn.stop();
		}
	}

	@Test
	public void barcodePostAnsweredWithAnErrorStatusIsReportedAsFailure() throws Exception {
		server.answer("POST", "/Document/INST-1/Data", 400, "{\"Message\":\"Invalid barcode\"}");
		HttpPostBarcodeDataConnectRequest post = new HttpPostBarcodeDataConnectRequest(activity, "@ANSI 636000", "user", "secret", "INST-1");
		post.setCloudUrl("https://127.0.0.1:" + server.port());
		// The listener records code and body as one line, so the assertion checks both.
		post.setListener((result, code) -> events.add(code + ": " + result));
		post.execute();
		TestSdk.await(() -> !events.isEmpty());
		assertTrue(events.toString(), events.get(0).toString().startsWith("4: Unexpected code Response{protocol=http/1.1, code=400"));
	}

	@Test
	public void eachUploadedSideIsWrittenToItsOwnCacheFile() throws Exception {
		server.answer("POST", "/Document/INST-1/Image", 201, null);
		for (int side = 0; side < 2; side++) {
			// Side 0 and side 1 are uploaded by separate tasks running at the same time, and each
			// must get its own cache file.
			HttpUploadImageConnectRequestTask upload = new HttpUploadImageConnectRequestTask(activity, image(320, 200), side, 0, "INST-1", "user", "secret");
			upload.setCloudUrl("https://127.0.0.1:" + server.port());
			upload.setListener((result, code) -> events.add(code));
			upload.execute();
		}
		TestSdk.await(() -> events.size() == 2);
		assertEquals("[200, 200]", events.toString());
		// File listing order is not defined, so the names are sorted before they are compared.
		String[] files = activity.getCacheDir().list((dir, name) -> name.startsWith("CardPhoto"));
		Arrays.sort(files);
		assertArrayEquals(new String[] {"CardPhoto0.jpeg", "CardPhoto1.jpeg"}, files);
	}

	// ---- device location ----

	@Test
	public void trackingAsksForThePermissionWhenTheLicenceAllowsIt() throws Exception {
		// With AssureID not allowed, enabling location must not request any permission.
		licence.setAssureIDAllowed(false);
		controller.enableLocationAuthentication(activity);
		assertNull(shadowOf(activity).getLastRequestedPermission());

		licence.setAssureIDAllowed(true);
		controller.enableLocationAuthentication(activity);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request must use request code 200 and ask for fine location only. No country is
		// known yet, because no location has arrived.
		assertEquals(200, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
		assertNull(controller.getDeviceCountryCode());
	}

	@Test
	public void fixAndAddressGiveTheDeviceGettersAndTheCardsLocationTestResults() throws Exception {
		locate(springfield());
		assertEquals("United States", controller.getDeviceCountryName());
		assertEquals("US", controller.getDeviceCountryCode());
		// a US state comes from the address lines, not from the admin area
		assertEquals("IL", controller.getDeviceState());
		assertEquals("Downtown", controller.getDeviceArea());
		assertEquals("Springfield", controller.getDeviceCity());
		assertEquals("62701", controller.getDeviceZipCode());
		assertEquals("10 Main St", controller.getDeviceAddress());

		// The licence answer is traced as {1,0,1,0}: zip 62701 matches, Chicago differs from
		// Springfield, "il" matches IL despite case, and Canada differs from US.
		server.answer("POST", "/ProcessDLDuplex/", 200, dlCodes().put("Zip", "62701").put("City", "Chicago")
				.put("State", "il").put("IdCountry", "Canada").toString());
		server.answer("POST", "/ProcessMedInsuranceCard/", 200, medicalAnswer());
		// The passport carries only Nationality "us". It is expected to match the country despite
		// case, and every other result is 2.
		server.answer("POST", "/ProcessPassport/", 200, "{\"ResponseCodeAuthorization\":\"0\",\"ResponseCodeProcPassport\":\"1\",\"WebResponseCode\":\"1\",\"Nationality\":\"us\"}");
		processEach(image(320, 200), 0, 1, 2);

		// zip, city, state, country: 1 where they match, 0 where they differ, 2 where a side is missing
		int[][] expected = {{1, 0, 1, 0}, {1, 1, 0, 2}, {2, 2, 2, 1}};
		for (int i = 0; i < 3; i++) {
			// The medical answer gives {1,1,0,2}: its zip matches, and SPRINGFIELD matches
			// Springfield despite case.
			Card card = (Card) events.get(i);
			assertArrayEquals(events.toString(), expected[i], new int[] {card.idLocationZipcodeTestResult,
					card.idLocationCityTestResult, card.idLocationStateTestResult, card.idLocationCountryTestResult});
		}
	}

	/** Grants the permission, enables tracking with a last known fix, then moves the device to the address. */
	private void locate(Address address) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Only the network provider is enabled, and it has a last known location, so tracking
		// starts from that provider.
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(41.88, -87.63));

		controller.enableLocationAuthentication(activity);
		// The controller itself must be registered as the network provider's listener.
		assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(controller));
		// The city is still null right after enabling, before the simulated location is delivered.
		assertNull(controller.getDeviceCity());

		// The geocoder is a private field, reached through reflection so its shadow can be given
		// the address to return.
		Field geocoder = NorrilinAndroidMobileSDKController.class.getDeclaredField("geocoder");
		geocoder.setAccessible(true);
		shadowOf((Geocoder) geocoder.get(controller)).setFromLocation(Collections.singletonList(address));
		// The new location is what must trigger the reverse geocoding. The wait ends once a city
		// is known.
		locations.simulateLocation(fix(39.78, -89.65));
		TestSdk.await(() -> controller.getDeviceCity() != null);
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Both the wall-clock time and the elapsed-realtime stamps are set from now, so the
		// location's age is near zero on either clock.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private static Address springfield() {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "10 Main St");
		address.setAddressLine(1, "Springfield IL 62701 USA");
		address.setCountryCode("US");
		address.setCountryName("United States");
		address.setAdminArea("Illinois");
		address.setLocality("Springfield");
		address.setSubLocality("Downtown");
		address.setPostalCode("62701");
		return address;
	}

	// ---- helpers ----

	/** Logs in to the subscription service at the URL and waits for its answer. */
	private void subscribe(String url) throws Exception {
		// The five-argument getInstance starts the subscription login with user, secret and SUB-1.
		// Its answer is left in events for the caller.
		NorrilinAndroidMobileSDKController.getInstance(activity, "user", "secret", "SUB-1", url);
		TestSdk.await(() -> !events.isEmpty());
	}

	/** Processes the front image once per card type, one after the other. */
	private void processEach(Bitmap front, int... cardTypes) throws Exception {
		for (int type : cardTypes) {
			int before = events.size();
			// Passports (type 2) are sent without a back image; every other type gets the front
			// image again as its back.
			controller.callProcessImageServices(front, type == 2 ? null : front, null, activity, options(type, 0));
			// The next type starts only after the previous result has arrived, which keeps events
			// in the same order as cardTypes.
			TestSdk.await(() -> events.size() > before);
		}
	}

	private static ProcessImageRequestOptions options(int cardType, int region) {
		// Only the card type and region are set on the object that getInstance returns; its other
		// fields are left as they are.
		ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
		options.norrilinCardType = cardType;
		options.iRegion = region;
		return options;
	}

	private static Bitmap image(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff336699);
		return bitmap;
	}

	/** An image as the service sends it: a PNG's bytes as a JSON array of numbers. */
	private static JSONArray jsonBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		JSONArray array = new JSONArray();
		// Java bytes are signed, so values above 127 go into the array as negatives; for example,
		// 200 becomes -56.
		for (byte b : out.toByteArray()) {
			array.put(b);
		}
		return array;
	}

	/** The result codes of a passed driver's licence answer. */
	private static JSONObject dlCodes() throws Exception {
		// Every code marks a passing answer. Tests change single codes with put, which replaces
		// the existing value.
		return new JSONObject().put("ResponseCodeAuthorization", "0").put("ResponseMessageAuthorization", "")
				.put("WebResponseCode", "1").put("WebResponseDescription", "").put("ResponseCodeProcBarcode", "1")
				.put("ResponseCodeAutoDetectState", "1").put("ResponseCodeProcState", "1");
	}

	/** A passed medical card answer: every field the parser reads, an image, an address and a telephone. */
	private static String medicalAnswer() throws Exception {
		JSONObject medical = new JSONObject().put("ResponseCodeAuthorization", "0").put("ResponseCodeProcMedicalCard", "1")
				.put("WebResponseCode", "1").put("ReformattedImage", jsonBytes(image(300, 190)))
				.put("ListAddress", new JSONArray().put(new JSONObject().put("City", "SPRINGFIELD").put("Zip", "62701")))
				.put("ListTelephone", new JSONArray().put(new JSONObject().put("Value", "555-0100")))
				.put("ListEmail", new JSONArray()).put("ListWeb", new JSONArray()).put("ListPlanCode", new JSONArray());
		// Each scalar field is set to "", so parsing finds every key. MemberId is then set last to
		// the one value the tests check.
		for (String field : ("CopayEr CopayOv CopaySp CopayUc Coverage ContractCode DateOfBirth Deductible EffectiveDate Employer "
				+ "ExpirationDate FirstName GroupName GroupNumber IssuerNumber LastName MemberName MiddleName NamePrefix NameSuffix "
				+ "Other PayerId PlanAdmin PlanProvider PlanType RxBin RxGroup RxId RxPcn TransactionId").split(" ")) {
			medical.put(field, "");
		}
		return medical.put("MemberId", "M-77").toString();
	}

	// ---- the SDK's listeners: cards as they are, everything else as a line ----

	@Override
	public void processImageServiceCompleted(Card card) {
		events.add(card);
	}

	@Override
	public void activateLicenseKeyCompleted(LicenseActivationDetails details) {
		events.add(details);
	}

	@Override
	public void validateLicenseKeyCompleted(LicenseDetails details) {
		events.add(details);
	}

	@Override
	public void didFailWithError(int code, String message) {
		// Errors become text of the form "error <code>: <message>", which the assertions compare
		// by prefix.
		events.add("error " + code + ": " + message);
	}

	@Override
	public void processImageConnectServiceCompleted(String result) {
		events.add("connect result: " + result);
	}

	@Override
	public void deleteImageConnectServiceCompleted(String instanceID) {
		events.add("deleted " + instanceID);
	}

	@Override
	public void deleteImageConnectServiceFailed(int code, String result) {
		events.add("delete failed " + code + ": " + result);
	}
}
