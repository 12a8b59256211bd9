/*
 * A simulated ICAO passport chip for tests: transceive parses each APDU and routes it by the
 * secure messaging bits of CLA, so plain commands go through plain and secured ones go through
 * secureMessaging. The two paths share per-card state: the applet flag, the pending challenge, the
 * session keys, the send sequence counter and the selected file, which endSession and reset clear.
 * Commands must come in order: select the applet, then GET CHALLENGE, then MUTUAL AUTHENTICATE,
 * and only after that secured SELECT FILE and READ BINARY. BAC is the only access control this
 * chip offers; PACE, Active Authentication and EAC are absent. The static CHIPS map links a tag's
 * random ID to its chip, so forTag finds the chip behind a Tag made by newTag.
 */
package stubs.chip;

import android.graphics.BitmapFactory;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.tlv.TLVUtil;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.jmrtd.JMRTDSecurityProvider;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;

/**
 * A stand-in for a passport's NFC chip (a device we can't have). It holds DG1 (the MRZ it is
 * given), DG2 (the face JPEG it is given) and an EF.SOD with the SHA-256 hashes of both, signed by
 * a document signer key and self-signed certificate that the chip makes for itself; a test may put
 * other files in it and sign its EF.SOD anew over all its data groups with other algorithms. It
 * answers SELECT of the passport application, GET CHALLENGE and MUTUAL AUTHENTICATE (BAC, its keys
 * derived from the MRZ's document number and dates with jmrtd's key derivation helpers), then
 * secure messaged SELECT and READ BINARY for the files it holds; every other file is "not found"
 * (6A82). A wrong BAC key is refused with 6300. It is reached through {@link ShadowIsoDep}: an
 * IsoDep made from {@link #newTag()} passes each APDU to {@link #transceive(byte[])}.
 */
public class PassportChip {

	private static final byte[] PASSPORT_AID = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01 };
	private static final IvParameterSpec ZERO_IV = new IvParameterSpec(new byte[8]);

	private static final int SW_OK = 0x9000;
	private static final int SW_AUTHENTICATION_FAILED = 0x6300;
	private static final int SW_WRONG_LENGTH = 0x6700;
	private static final int SW_SECURITY_STATUS_NOT_SATISFIED = 0x6982;
	private static final int SW_NO_FILE_SELECTED = 0x6986;
	private static final int SW_SM_DATA_OBJECTS_INCORRECT = 0x6988;
	private static final int SW_FILE_NOT_FOUND = 0x6A82;
	private static final int SW_WRONG_OFFSET = 0x6B00;
	private static final int SW_INS_NOT_SUPPORTED = 0x6D00;

	private static final Map<String, PassportChip> CHIPS = Collections.synchronizedMap(new HashMap<String, PassportChip>());

	private final SecureRandom random = new SecureRandom();
	private final Map<Short, byte[]> files = new HashMap<Short, byte[]>();
	private final SecretKey kEnc;
	private final SecretKey kMac;
	private final KeyPair signer;
	private final X509Certificate certificate;

	private boolean appletSelected;
	private byte[] rndICC;
	private SecretKey ksEnc;
	private SecretKey ksMac;
	private long ssc;
	private byte[] selectedFile;

	/**
	 * Builds the chip's files from an MRZ and a face image in JPEG form.
	 */
	public PassportChip(MRZInfo mrz, byte[] faceJpeg) throws GeneralSecurityException, IOException {
		byte[] dg1 = new DG1File(mrz).getEncoded();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(faceJpeg, 0, faceJpeg.length, bounds);
		FaceImageInfo faceImage = new FaceImageInfo(mrz.getGender() == null ? Gender.UNSPECIFIED : mrz.getGender(),
				FaceImageInfo.EyeColor.UNSPECIFIED, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED,
				new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
				FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, null,
				Math.max(bounds.outWidth, 0), Math.max(bounds.outHeight, 0),
				new ByteArrayInputStream(faceJpeg), faceJpeg.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
		byte[] dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(faceImage)))).getEncoded();

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024, random);
		signer = generator.generateKeyPair();
		// The document signer certificate is self-signed here, whereas on a real passport it is
		// issued by the country's signing CA, so a chain check against a CSCA list fails for this
		// chip.
		certificate = selfSignedCertificate(signer, "CN=Document Signer " + mrz.getIssuingState());

		files.put(PassportService.EF_DG1, dg1);
		files.put(PassportService.EF_DG2, dg2);
		sign("SHA-256", "SHA256withRSA");

		byte[] keySeed = Util.computeKeySeed(padDocumentNumber(mrz.getDocumentNumber()), mrz.getDateOfBirth(),
				mrz.getDateOfExpiry(), "SHA-1", true);
		kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
		kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
	}

	/**
	 * Puts other content in one of the chip's files without signing the EF.SOD anew, as a
	 * tampered chip would.
	 */
	public void changeFile(short fid, byte[] content) {
		files.put(fid, content.clone());
	}

	/**
	 * Signs the EF.SOD anew over the data groups the chip holds, with the hash and signature
	 * algorithms given; the certificate stays the one signed with SHA256withRSA.
	 */
	public void sign(String digestAlgorithm, String signatureAlgorithm) throws GeneralSecurityException {
		MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
		Map<Integer, byte[]> hashes = new TreeMap<Integer, byte[]>();
		for (Map.Entry<Short, byte[]> file : files.entrySet()) {
			if (file.getKey() >= PassportService.EF_DG1 && file.getKey() <= PassportService.EF_DG16) {
				hashes.put(file.getKey() & 0xFF, digest.digest(file.getValue()));
			}
		}
		files.put(PassportService.EF_SOD, new SODFile(digestAlgorithm, signatureAlgorithm, hashes, signer.getPrivate(), certificate).getEncoded());
	}

	/**
	 * A tag as the NFC adapter would discover it over this chip: NfcA with IsoDep.
	 */
	public Tag newTag() {
		byte[] id = new byte[7];
		random.nextBytes(id);
		CHIPS.put(Arrays.toString(id), this);
		return Tag.createMockTag(id, new int[] { TagTechnology.NFC_A, TagTechnology.ISO_DEP },
				new Bundle[] { new Bundle(), new Bundle() }, 0);
	}

	static PassportChip forTag(Tag tag) {
		return tag == null ? null : CHIPS.get(Arrays.toString(tag.getId()));
	}

	/**
	 * The field is lost: the selected application and any BAC session end.
	 */
	synchronized void reset() {
		appletSelected = false;
		rndICC = null;
		endSession();
	}

	/**
	 * Answers one command APDU with its response APDU (data and status word).
	 */
	public synchronized byte[] transceive(byte[] apdu) {
		CommandAPDU command;
		try {
			command = new CommandAPDU(apdu);
		} catch (IllegalArgumentException e) {
			return status(SW_WRONG_LENGTH);
		}
		try {
			if ((command.getCLA() & 0x0C) == 0x0C) {
				return secureMessaging(command);
			}
			return plain(command);
		} catch (GeneralSecurityException e) {
			endSession();
			return status(SW_SM_DATA_OBJECTS_INCORRECT);
		} catch (IOException | IndexOutOfBoundsException e) {
			return status(SW_WRONG_LENGTH);
		}
	}

	private byte[] plain(CommandAPDU command) throws GeneralSecurityException {
		switch (command.getINS()) {
		case 0xA4:
			if (command.getP1() == 0x04) {
				return status(selectApplet(command.getData()));
			}
			return status(SW_SECURITY_STATUS_NOT_SATISFIED);
		case 0x84:
			if (!appletSelected) {
				return status(SW_FILE_NOT_FOUND);
			}
			rndICC = new byte[8];
			random.nextBytes(rndICC);
			return response(rndICC, SW_OK);
		case 0x82:
			return mutualAuthenticate(command.getData());
		case 0xB0:
		case 0xB1:
			return status(SW_SECURITY_STATUS_NOT_SATISFIED);
		default:
			return status(SW_INS_NOT_SUPPORTED);
		}
	}

	private int selectApplet(byte[] aid) {
		appletSelected = Arrays.equals(PASSPORT_AID, aid);
		endSession();
		return appletSelected ? SW_OK : SW_FILE_NOT_FOUND;
	}

	/**
	 * BAC: checks the terminal's cryptogram and MAC with the keys from the MRZ, then answers with
	 * its own and starts secure messaging with the session keys from both key halves.
	 */
	private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
		byte[] challenge = rndICC;
		rndICC = null;
		if (!appletSelected || challenge == null || data.length != 40) {
			return status(SW_AUTHENTICATION_FAILED);
		}
		byte[] eIfd = Arrays.copyOfRange(data, 0, 32);
		byte[] mIfd = Arrays.copyOfRange(data, 32, 40);
		if (!Arrays.equals(mIfd, mac(kMac, Util.padWithMRZ(eIfd)))) {
			return status(SW_AUTHENTICATION_FAILED);
		}
		byte[] s = crypt(Cipher.DECRYPT_MODE, kEnc, eIfd);
		byte[] rndIFD = Arrays.copyOfRange(s, 0, 8);
		byte[] kIfd = Arrays.copyOfRange(s, 16, 32);
		if (!Arrays.equals(challenge, Arrays.copyOfRange(s, 8, 16))) {
			return status(SW_AUTHENTICATION_FAILED);
		}
		byte[] kIcc = new byte[16];
		random.nextBytes(kIcc);
		byte[] r = new byte[32];
		System.arraycopy(challenge, 0, r, 0, 8);
		System.arraycopy(rndIFD, 0, r, 8, 8);
		System.arraycopy(kIcc, 0, r, 16, 16);
		byte[] eIcc = crypt(Cipher.ENCRYPT_MODE, kEnc, r);
		byte[] answer = new byte[40];
		System.arraycopy(eIcc, 0, answer, 0, 32);
		System.arraycopy(mac(kMac, Util.padWithMRZ(eIcc)), 0, answer, 32, 8);

		byte[] keySeed = new byte[16];
		for (int i = 0; i < 16; i++) {
			keySeed[i] = (byte) (kIfd[i] ^ kIcc[i]);
		}
		ksEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
		ksMac = Util.deriveKey(keySeed, Util.MAC_MODE);
		ssc = Util.computeSendSequenceCounter(challenge, rndIFD);
		return response(answer, SW_OK);
	}

	/**
	 * Unwraps a secure messaging command (DO'87 data, DO'97 Le, DO'8E MAC), runs it, and wraps
	 * the answer (DO'87, DO'99, DO'8E). Errors are answered with a plain status word.
	 */
	private byte[] secureMessaging(CommandAPDU command) throws GeneralSecurityException, IOException {
		if (ksEnc == null) {
			return status(SW_SECURITY_STATUS_NOT_SATISFIED);
		}
		ssc++;
		byte[] data = command.getData();
		byte[] do87 = new byte[0];
		byte[] do97 = new byte[0];
		byte[] cipherText = null;
		byte[] checksum = null;
		int le = 0;
		int i = 0;
		while (i < data.length) {
			int start = i;
			int tag = data[i++] & 0xFF;
			int length = data[i++] & 0xFF;
			if (length > 0x80) {
				int count = length & 0x7F;
				length = 0;
				for (int k = 0; k < count; k++) {
					length = (length << 8) | (data[i++] & 0xFF);
				}
			}
			if (i + length > data.length) {
				throw new IOException("Data object overruns the command");
			}
			byte[] value = Arrays.copyOfRange(data, i, i + length);
			i += length;
			if (tag == 0x87 && length > 1) {
				do87 = Arrays.copyOfRange(data, start, i);
				cipherText = Arrays.copyOfRange(value, 1, value.length);
			} else if (tag == 0x97 && length == 1) {
				do97 = Arrays.copyOfRange(data, start, i);
				le = value[0] & 0xFF;
			} else if (tag == 0x8E) {
				checksum = value;
			}
		}
		ByteArrayOutputStream macInput = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(macInput);
		out.writeLong(ssc);
		out.write(Util.padWithMRZ(new byte[] { (byte) command.getCLA(), (byte) command.getINS(), (byte) command.getP1(), (byte) command.getP2() }));
		out.write(do87);
		out.write(do97);
		if (checksum == null || !Arrays.equals(checksum, mac(ksMac, Util.padWithMRZ(macInput.toByteArray())))) {
			endSession();
			return status(SW_SM_DATA_OBJECTS_INCORRECT);
		}
		byte[] plainData = cipherText == null ? new byte[0] : Util.unpad(crypt(Cipher.DECRYPT_MODE, ksEnc, cipherText));

		byte[] answer;
		switch (command.getINS()) {
		case 0xA4:
			answer = command.getP1() == 0x04 ? status(selectApplet(plainData)) : selectFile(plainData);
			break;
		case 0xB0:
			// In ISO 7816-4, READ BINARY with bit 8 of P1 set reads by short file identifier: P1's
			// low five bits give the file and P2 alone gives the offset. This chip drops that bit
			// instead and reads P1's low seven bits with P2 as a 15-bit offset into the file
			// already selected.
			answer = readBinary(((command.getP1() & 0x7F) << 8) | command.getP2(), le == 0 ? 256 : le);
			break;
		default:
			answer = status(SW_INS_NOT_SUPPORTED);
		}
		if (answer.length == 2 && (answer[0] & 0xFF) != 0x90) {
			return answer;
		}
		return wrap(Arrays.copyOf(answer, answer.length - 2), answer[answer.length - 2], answer[answer.length - 1]);
	}

	private byte[] selectFile(byte[] fid) {
		if (fid.length != 2) {
			return status(SW_WRONG_LENGTH);
		}
		selectedFile = files.get((short) (((fid[0] & 0xFF) << 8) | (fid[1] & 0xFF)));
		return status(selectedFile == null ? SW_FILE_NOT_FOUND : SW_OK);
	}

	private byte[] readBinary(int offset, int le) {
		if (selectedFile == null) {
			return status(SW_NO_FILE_SELECTED);
		}
		if (offset >= selectedFile.length) {
			return status(SW_WRONG_OFFSET);
		}
		return response(Arrays.copyOfRange(selectedFile, offset, Math.min(selectedFile.length, offset + le)), SW_OK);
	}

	private byte[] wrap(byte[] data, byte sw1, byte sw2) throws GeneralSecurityException, IOException {
		ssc++;
		ByteArrayOutputStream objects = new ByteArrayOutputStream();
		if (data.length > 0) {
			byte[] cipherText = crypt(Cipher.ENCRYPT_MODE, ksEnc, Util.padWithMRZ(data));
			objects.write(0x87);
			objects.write(TLVUtil.getLengthAsBytes(cipherText.length + 1));
			objects.write(0x01);
			objects.write(cipherText);
		}
		objects.write(new byte[] { (byte) 0x99, 0x02, sw1, sw2 });
		ByteArrayOutputStream macInput = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(macInput);
		out.writeLong(ssc);
		out.write(objects.toByteArray());
		byte[] checksum = mac(ksMac, Util.padWithMRZ(macInput.toByteArray()));
		objects.write(0x8E);
		objects.write(0x08);
		objects.write(checksum, 0, 8);
		objects.write(sw1);
		objects.write(sw2);
		return objects.toByteArray();
	}

	private void endSession() {
		ksEnc = null;
		ksMac = null;
		selectedFile = null;
	}

	private static byte[] crypt(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(mode, key, ZERO_IV);
		return cipher.doFinal(data);
	}

	private static byte[] mac(SecretKey key, byte[] paddedData) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("ISO9797Alg3Mac", JMRTDSecurityProvider.getBouncyCastleProvider());
		mac.init(key);
		return Arrays.copyOf(mac.doFinal(paddedData), 8);
	}

	private static byte[] response(byte[] data, int sw) {
		byte[] answer = Arrays.copyOf(data, data.length + 2);
		answer[data.length] = (byte) (sw >> 8);
		answer[data.length + 1] = (byte) sw;
		return answer;
	}

	private static byte[] status(int sw) {
		return response(new byte[0], sw);
	}

	private static String padDocumentNumber(String documentNumber) {
		StringBuilder padded = new StringBuilder(documentNumber.replace('<', ' ').trim().replace(' ', '<'));
		while (padded.length() < 9) {
			padded.append('<');
		}
		return padded.toString();
	}

	private static X509Certificate selfSignedCertificate(KeyPair keyPair, String name) throws GeneralSecurityException, IOException {
		AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
		X500Name subject = new X500Name(name);
		long now = System.currentTimeMillis();
		V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
		tbsGenerator.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
		tbsGenerator.setSignature(algorithm);
		tbsGenerator.setIssuer(subject);
		tbsGenerator.setSubject(subject);
		tbsGenerator.setStartDate(new Time(new Date(now - 24L * 3600 * 1000)));
		tbsGenerator.setEndDate(new Time(new Date(now + 10L * 365 * 24 * 3600 * 1000)));
		tbsGenerator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
		TBSCertificate tbs = tbsGenerator.generateTBSCertificate();
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keyPair.getPrivate());
		signature.update(tbs.getEncoded(ASN1Encoding.DER));
		ASN1EncodableVector certificate = new ASN1EncodableVector();
		certificate.add(tbs);
		certificate.add(algorithm);
		certificate.add(new DERBitString(signature.sign()));
		byte[] encoded = new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
	}
}
