/*
 * Tests reading an e-passport chip over NFC through the SDK controller, with a PassportChip from
 * stubs.chip supplying the tag. setUp builds an activity and a fresh controller with chips
 * allowed, registers a listener that records every success and failure, and calls listenNFC on an
 * enabled adapter. Each test builds a chip from an MRZ and a face JPEG, and may change or re-sign
 * its files. It then hands readNFCTag a discovered-tag intent together with the document number,
 * birth date and expiry. Because the reading task runs on the test's thread, the recorded card
 * details, images or failure messages are checked right after the call.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.sf.scuba.data.Gender;

import org.jmrtd.PassportService;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.chip.PassportChip;

/**
 * Reading a passport's chip through the controller (listenNFC, readNFCTag) and NdefReaderTask,
 * with the stand-in chip behind Robolectric's NFC adapter. The tests begin behind the licence
 * check: the controller is given a LicenseDetails that allows chips.
 */
@RunWith(RobolectricTestRunner.class)
public class PassportChipTest {

	/**
	 * Nine characters, the full width of the MRZ document-number field. The same value goes into
	 * the chip's MRZ and into the reading key, and that match is what lets the access check on the
	 * chip succeed.
	 */
	private static final String DOC_NUMBER = "L4K8M2P7Q";
	/**
	 * A YYMMDD birth date, used both in the chip's MRZ and as a key input. The card details give
	 * it back as month-day with a four-digit year.
	 */
	private static final String BIRTH = "850312";
	/**
	 * A YYMMDD expiry, used in the same two places as BIRTH.
	 */
	private static final String EXPIRY = "310921";

	private Activity activity;
	private NorrilinAndroidMobileSDKController controller;
	private NfcAdapter adapter;
	/**
	 * One entry per successful read, so the tests use its size to tell a success from a failure.
	 */
	private final List<NorrilinNFCCardDetails> details = new ArrayList<NorrilinNFCCardDetails>();
	// The face and signature images of each read.
	private final List<Bitmap> faces = new ArrayList<Bitmap>();
	/**
	 * Failure messages in the order they arrive. Comparing this list with an empty one prints any
	 * unexpected message.
	 */
	private final List<String> failures = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// The reading task runs at once on the test's thread, so its result is in when readNFCTag returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// freshController drops the singletons, so no listener or licence from an earlier test
		// carries over.
		controller = TestSdk.freshController(activity);
		// Must follow freshController, because it writes the licence into the new controller's
		// field.
		setLicence(true);
		controller.setNorrilinTagReadingListener(new NorrilinTagReadingListener() {
			@Override
			public void tagReadSucceeded(NorrilinNFCCardDetails cardDetails, Bitmap faceImage, Bitmap signatureImage) {
				// Both images are added even when null, so for the n-th read the face sits at
				// index 2n and the signature image at 2n+1.
				details.add(cardDetails);
				faces.add(faceImage);
				faces.add(signatureImage);
			}

			@Override
			public void tagReadFailed(String message) {
				failures.add(message);
			}
		});
		// Hardware and the NFC feature are reported before the adapter is fetched, and the adapter
		// is enabled before listenNFC registers with it.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		adapter = NfcAdapter.getDefaultAdapter(activity);
		shadowOf(adapter).setEnabled(true);
		controller.listenNFC(activity, adapter);
	}

	@Test
	public void readsThePassportChip() throws Exception {
		// listenNFC is expected to enable dispatch for this activity, with a single tech list
		// holding only IsoDep.
		assertSame(activity, shadowOf(adapter).getEnabledActivity());
		assertArrayEquals(new String[][] { { IsoDep.class.getName() } }, shadowOf(adapter).getTechLists());

		PassportChip chip = new PassportChip(mrz("ANDERSEN"), faceJpeg());
		// The chip produces the tag, and techDiscovered wraps it under EXTRA_TAG.
		controller.readNFCTag(techDiscovered(chip.newTag()), DOC_NUMBER, BIRTH, EXPIRY);

		// Checked first, so a failed read shows its message rather than a bare size mismatch.
		assertEquals(new ArrayList<String>(), failures);
		assertEquals(1, details.size());
		NorrilinNFCCardDetails card = details.get(0);
		assertEquals(DOC_NUMBER, card.getDocumentNumber());
		assertEquals("ANDERSEN", card.getPrimaryIdentifier());
		assertEquals("UTO", card.getIssuingState());
		assertEquals(Gender.FEMALE, card.getGender());
		assertEquals("03-12-1985", card.getDateOfBirth());
		assertEquals("09-21-2031", card.getDateOfExpiry());
		assertEquals("SHA-256", card.getDigestAlgorithm());
		assertTrue(card.isAuthenticDataGroupHashes());
		assertTrue(card.isAuthenticDocSignature());
		assertNull(card.getDocSignerValidity());
		// The chip has no DG14, DG15 or CVCA: CA, AA and TA are reported as not supported.
		assertFalse(card.isCaSupported() || card.isAaSupported() || card.isTaSupported());
		// Index 0 is the face image from the only read, and index 1 is its signature image.
		Bitmap face = faces.get(0);
		assertNotNull(face);
		assertNull("no DG7, no signature image", faces.get(1));
		// The size matches faceJpeg's 40 by 50 frame, so the decoded face is the stored picture at
		// its own size.
		assertEquals(40, face.getWidth());
		assertEquals(50, face.getHeight());
	}

	@Test
	public void wrongDateOfBirthFailsBac() throws Exception {
		PassportChip chip = new PassportChip(mrz("ANDERSEN"), faceJpeg());
		// The birth date is one day off, so the key built from the three values no longer matches
		// the chip and no card details are delivered.
		controller.readNFCTag(techDiscovered(chip.newTag()), DOC_NUMBER, "850313", EXPIRY);

		assertTrue(details.isEmpty());
		assertEquals(1, failures.size());
		assertTrue(failures.get(0), failures.get(0).startsWith("Mutual authentication failed"));
	}

	@Test
	public void tagWithoutIsoDepIsNotSupported() {
		// A mock tag offering only NfcA, with one empty extras bundle for its single technology.
		Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.NFC_A }, new Bundle[] { new Bundle() }, 0);
		// Sent as an NDEF-discovered text/plain intent rather than a tech-discovered one. The
		// failure names the NfcA technology class.
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(controller.MIME_TEXT_PLAIN).putExtra(NfcAdapter.EXTRA_TAG, tag);
		controller.readNFCTag(intent, DOC_NUMBER, BIRTH, EXPIRY);

		assertEquals(1, failures.size());
		assertEquals("The e-Chip (android.nfc.tech.NfcA) is not supported", failures.get(0));
	}

	@Test
	public void refusesValuesInWrongFormatAndAnUnlicensedRead() throws Exception {
		PassportChip chip = new PassportChip(mrz("ANDERSEN"), faceJpeg());
		// A five-digit birth date fails the format check, and the message quotes all three values.
		controller.readNFCTag(techDiscovered(chip.newTag()), DOC_NUMBER, "85031", EXPIRY);
		assertEquals(1, failures.size());
		assertTrue(failures.get(0), failures.get(0).startsWith(
				"Either document number(" + DOC_NUMBER + "),date of birth(85031) or date of expiry(" + EXPIRY + ") is in wrong format."));

		// A second read with valid values, under a licence that no longer allows chips. failures
		// then holds the format error at index 0 and the refusal at index 1.
		setLicence(false);
		controller.readNFCTag(techDiscovered(chip.newTag()), DOC_NUMBER, BIRTH, EXPIRY);
		assertEquals("Not Authorized to read eChips", failures.get(1));
		assertTrue(details.isEmpty());
	}

	@Test
	public void changedDataGroupFailsTheHashCheck() throws Exception {
		PassportChip chip = new PassportChip(mrz("ANDERSEN"), faceJpeg());
		// DG1 is replaced with one encoding another surname. The test expects that name to be read
		// and the stored hash to mismatch, while the document signature still verifies.
		chip.changeFile(PassportService.EF_DG1, new DG1File(mrz("BERGSTROM")).getEncoded());
		controller.readNFCTag(techDiscovered(chip.newTag()), DOC_NUMBER, BIRTH, EXPIRY);

		assertEquals(new ArrayList<String>(), failures);
		NorrilinNFCCardDetails card = details.get(0);
		assertEquals("BERGSTROM", card.getPrimaryIdentifier());
		assertFalse(card.isAuthenticDataGroupHashes());
		assertTrue(card.isAuthenticDocSignature());
	}

	@Test
	public void changedDataGroup12FailsTheHashCheck() throws Exception {
		PassportChip chip = new PassportChip(mrz("ANDERSEN"), faceJpeg());
		// DG12 is written, sign then covers that content, and DG12 is changed again. The signed
		// hash therefore belongs to the first content while the chip serves the second.
		chip.changeFile(PassportService.EF_DG12, new DG12File("OSLO", null, null, null, null, null, null, null, null).getEncoded());
		chip.sign("SHA-256", "SHA256withRSA");
		chip.changeFile(PassportService.EF_DG12, new DG12File("BERGEN", null, null, null, null, null, null, null, null).getEncoded());
		controller.readNFCTag(techDiscovered(chip.newTag()), DOC_NUMBER, BIRTH, EXPIRY);

		assertEquals(new ArrayList<String>(), failures);
		assertFalse(details.get(0).isAuthenticDataGroupHashes());
	}

	@Test
	public void signatureIsCheckedWithTheSignersOwnAlgorithm() throws Exception {
		PassportChip chip = new PassportChip(mrz("ANDERSEN"), faceJpeg());
		// the EF.SOD is signed with SHA512withRSA, its certificate with SHA256withRSA
		chip.sign("SHA-512", "SHA512withRSA");
		// Both checks must pass, so the reader has to follow the security object's own digest and
		// signature algorithms instead of SHA-256.
		controller.readNFCTag(techDiscovered(chip.newTag()), DOC_NUMBER, BIRTH, EXPIRY);

		assertEquals(new ArrayList<String>(), failures);
		assertTrue(details.get(0).isAuthenticDataGroupHashes());
		assertTrue(details.get(0).isAuthenticDocSignature());
	}

	@Test
	public void chipAuthenticationKeepsTheSecureMessagingSession() throws Exception {
		PassportChip chip = new PassportChip(mrz("ANDERSEN"), faceJpeg());
		// A 1024-bit DH public key, wrapped as chip-authentication key info with key id 1, is
		// placed in DG14 so the chip advertises CA.
		KeyPairGenerator dh = KeyPairGenerator.getInstance("DH");
		dh.initialize(1024);
		chip.changeFile(PassportService.EF_DG14, new DG14File(Collections.<SecurityInfo>singletonList(
				new ChipAuthenticationPublicKeyInfo(dh.generateKeyPair().getPublic(), BigInteger.ONE))).getEncoded());
		controller.readNFCTag(techDiscovered(chip.newTag()), DOC_NUMBER, BIRTH, EXPIRY);

		assertEquals(new ArrayList<String>(), failures);
		NorrilinNFCCardDetails card = details.get(0);
		// the stand-in chip refuses CA, and the session goes on: the EF.SOD is read and checked
		assertFalse(card.isCaAunthenticated());
		assertTrue(card.isAuthenticDataGroupHashes() && card.isAuthenticDocSignature());
	}

	private void setLicence(boolean chipsAllowed) throws Exception {
		// Only the chips-allowed flag is set. TestSdk.setLicence then stores the details in the
		// controller's field by reflection.
		LicenseDetails licence = new LicenseDetails();
		licence.setAssureIDAllowed(chipsAllowed);
		TestSdk.setLicence(controller, licence);
	}

	private static MRZInfo mrz(String surname) {
		// A passport MRZ with document code "P<", issuer and nationality UTO, a fixed given name,
		// female and empty optional data. Only the surname varies between tests.
		return new MRZInfo("P<", "UTO", surname, "KARI", DOC_NUMBER, "UTO", BIRTH, Gender.FEMALE, EXPIRY, "");
	}

	private static Intent techDiscovered(Tag tag) {
		// A tech-discovered intent carrying no type, unlike the NDEF-discovered intent built for
		// the NfcA tag.
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	private static byte[] faceJpeg() throws Exception {
		// A 40 by 50 gradient: red grows by 6 per column (234 at x=39) and green by 5 per row (245
		// at y=49), so neither value spills into the next channel. Blue stays at 0x80, so for
		// example x=10, y=4 gives 0x3C1480.
		BufferedImage image = new BufferedImage(40, 50, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 50; y++) {
			for (int x = 0; x < 40; x++) {
				image.setRGB(x, y, (x * 6) << 16 | (y * 5) << 8 | 0x80);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
