/*
 * Reads an electronic travel document chip over NFC on an AsyncTask worker thread and reports the
 * outcome to the UI thread. doInBackground builds a BAC key from the document number, birth date
 * and expiry date, opens a PassportService on the tag's IsoDep link, and reads DG1, the DG2 face
 * image, the DG7 signature image and further data groups into a card details object. It then runs
 * chip, active and terminal authentication in that order, and only after that checks data group
 * hashes and the document signer. The order matters: terminal authentication receives the CA
 * result that chip authentication leaves in a static field, and the hash and signer checks use the
 * SOD, digest algorithm and hash map that active authentication stores. Each outcome is posted to
 * the SDK controller's listener through the activity's runOnUiThread.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.util.Log;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.NorrilinNFCCardDetails;
import com.norrilin.mobilesdk.NFCUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.BACKey;
import org.jmrtd.BACKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.cert.CVCPrincipal;
import org.jmrtd.cert.CardVerifiableCertificate;
import org.jmrtd.lds.CVCAFile;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG3File;
import org.jmrtd.lds.icao.DG4File;
import org.jmrtd.lds.icao.DG5File;
import org.jmrtd.lds.icao.DG6File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.protocol.AAResult;
import org.jmrtd.protocol.CAResult;
import org.jmrtd.protocol.TAResult;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * This is main Task which reads the data from NFC channel and processes it.
 * It dispatches success or failure back to the main thread via activity
 *
 */
public class NdefReaderTask extends AsyncTask<Tag, Void, String> {
	
	/**
	 * Class.toString() yields "class " followed by the fully qualified name, so log lines carry
	 * that whole string as their tag.
	 */
	private static final String TAG = NdefReaderTask.class.toString();
		
	static {
	    // Install the BouncyCastle provider
	    Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Public, non-final MIME type labels; the image decoding in this class takes each image's MIME
	 * type from its own record rather than from these fields.
	 */
	public static String JPEG_MIME_TYPE = "image/jpeg";
	public static String JPEG2000_MIME_TYPE = "image/jp2";
	public static String JPEG2000_ALT_MIME_TYPE = "image/jpeg2000";
	public static String WSQ_MIME_TYPE = "image/x-wsq";
	
	/**
	 * Static, so these results are shared by every task instance; doInBackground clears caResult
	 * and aaResult at its start but leaves taResult as the last run set it.
	 */
	private static CAResult caResult = null;
	private static AAResult aaResult = null;
	private static TAResult taResult = null;

	/**
	 * The three key strings are fixed at construction and are only used to build the BAC key in
	 * doInBackground.
	 */
	private String documentNumber = null;
	private String dateOfBirth = null;
	private String dateOfExpiry = null;
	private Activity contextActivity = null;
	
	
	/**
	 * The activity may be null; the read still runs, but neither callback posts anything.
	 */
	public NdefReaderTask(Activity activity,String doc_number,String dob,
			String doe) {
		
    	documentNumber = doc_number;
    	dateOfBirth = dob;
    	dateOfExpiry = doe;
		contextActivity = activity;
    	Log.d(TAG, "Initialized");
	}
	
	/**
	 * Run a call back on the activity to update the main
	 * thread that the read was successfull.
	 * 
	 * @param cardDetails
	 */
	public void callListenerAfterSuccess(final NorrilinNFCCardDetails cardDetails,final Bitmap image,final Bitmap sign_image){
		// With no activity there is no UI thread to post to, so the success result is dropped.
		if(contextActivity!=null){
			contextActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The controller and its listener are looked up when the Runnable runs on the
					// UI thread, not when it was posted, so a listener removed in between receives
					// nothing.
					if(NorrilinAndroidMobileSDKController.getInstance()!=null && NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener()!=null){
						NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener().tagReadSucceeded(cardDetails,image,
								sign_image);
					}
				}
			});
			
		}
	}
	
	/**
	 * The call back sent back to the main thread
	 * that the read was unsuccessfull or is not supported.
	 * 
	 * @param message
	 */
	public void callListenerAfterFailure(final String message){
		if(contextActivity!=null){
			contextActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Same run-time lookup as the success path; a null message from an exception
					// is passed through unchanged.
					if(NorrilinAndroidMobileSDKController.getInstance()!=null && NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener()!=null){
						NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener().tagReadFailed(message);
					}
				}
			});
			
		}
	}
	
	
	@Override
	protected String doInBackground(Tag... params) {
		Log.d(TAG, "Reading NFC");
		// Raises the priority of the worker thread running this task so chip I/O is less likely to
		// be starved while the card is held to the reader.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// Clearing the static results keeps a CA result from an earlier task from reaching
		// terminal authentication when this run's chip authentication fails.
		aaResult = null;
		caResult = null;
		PassportService ps = null;
		// Each flag pairs with its stream so the finally block closes only what this method
		// opened.
		boolean isStreamOpen = false;
		InputStream dataStream = null;
		boolean is14Open = false;
		InputStream is14 = null;
		boolean psOpen = false;
		try{
			// The key is built before the tag is inspected; any exception from it goes to the
			// catch-all and is reported as a failure.
			BACKeySpec bacKey = new BACKey(documentNumber, dateOfBirth, dateOfExpiry);
			Tag tag = params[0];
			IsoDep nfc = IsoDep.get(tag);
			// IsoDep.get returns null when the tag does not offer ISO-DEP, which the chip
			// protocols below require.
			if(nfc==null){
				// The chip is not supported.
				String[] techList = tag.getTechList();
				// Example: a tech list of NfcA and MifareClassic class names becomes
				// "android.nfc.tech.NfcA android.nfc.tech.MifareClassic" after the trailing space
				// is trimmed; techs is never null, so the check below only tells an empty list
				// apart.
				String techs = "";
				if(techList!=null&&techList.length>0){
					for(int i=0;i<techList.length;i++){
						techs = techs+techList[i]+" ";
					}
					techs = techs.trim();
				}
				if(techs == null || techs.length()==0){
					callListenerAfterFailure("The e-Chip is not supported");
				}else{
					callListenerAfterFailure("The e-Chip ("+techs+") is not supported");
				}
 			}else{
 				// Timeout in milliseconds for each exchange with the chip.
 				nfc.setTimeout(5000);
 				CardService cs = CardService.getInstance(nfc);
 				ps = new PassportService(cs);
 				// The flag is set before open() so the finally block still closes the service if
 				// open or a later step throws.
 				psOpen = true;
 				ps.open();
 				ps.sendSelectApplet(false);
 				// Data groups are only readable after BAC sets up secure messaging, so every
 				// getInputStream call must follow this line.
 				ps.doBAC(bacKey);
 				// DG1 is mandatory here: unlike the optional groups read later, a failure on it
 				// aborts the whole read and is reported as a failure.
 				dataStream = ps.getInputStream(PassportService.EF_DG1);
 				isStreamOpen = true;
 				DG1File dg1 = (DG1File) LDSFileUtil.getLDSFile(PassportService.EF_DG1,dataStream);
 				NorrilinNFCCardDetails cardDetails = new NorrilinNFCCardDetails(dg1);
 				cardDetails.setDg1Encoded(dg1.getEncoded());
 				// Support flags start true; each authentication method sets its flag false when it
 				// catches a failure.
 				cardDetails.setCaSupported(true);
 				cardDetails.setTaSupported(true);
 				cardDetails.setAaSupported(true);
 				// Both helpers return null instead of throwing on I/O or card errors, so the
 				// listener can receive null bitmaps with otherwise valid details.
 				Bitmap bmp = faceImage(ps, cardDetails);
 				Bitmap sign_bmp = signatureImage(ps);
 				// Perform all the data reads.
 				readFiles(ps, cardDetails);
 				// Authenticate the chip data.
 				boolean chipAuthenticated = chipAuthenthication(ps, cardDetails);
 				cardDetails.setCaAunthenticated(chipAuthenticated);
 				boolean activeAuthentication = activeAuthenthication(ps,cardDetails);
 				cardDetails.setAaAunthenticated(activeAuthentication);
 				// Passes the static CA result, which is still null if chip authentication failed
 				// in this run.
 				boolean terminalAuthentication = terminalAuthenthication(ps,caResult,documentNumber,cardDetails);
 				cardDetails.setTaAunthenticated(terminalAuthentication);
 				// Uses the hash map and digest algorithm that activeAuthenthication stored, so it
 				// must run after that call.
 				boolean authenticHashes = checkHashes(cardDetails);
 				cardDetails.setAuthenticDataGroupHashes(authenticHashes);
 				// Null means the document signer certificate is valid at the current time.
 				String docSignerValidityMessage = checkValidDocumentSigner(cardDetails);
 				cardDetails.setDocSignerValidity(docSignerValidityMessage);
 				boolean docSigner = checkDocumentSigner(cardDetails);
 				cardDetails.setAuthenticDocSignature(docSigner);
 				// Hand the result to the listener.
 				callListenerAfterSuccess(cardDetails,bmp,sign_bmp);
 			}
		}catch(IOException e){
			callListenerAfterFailure(e.getMessage());
		}catch(CardServiceException e){
			callListenerAfterFailure(e.getMessage());
		}catch(Exception e){
			callListenerAfterFailure(e.getMessage());
		}finally{
    		// A close error is reported as a failure even when a success callback was already
    		// posted, so a listener can receive both calls from one task.
    		try {
    			if(isStreamOpen && dataStream!=null){
    				dataStream.close();
    				dataStream = null;
    			}
    			if(is14Open&&is14!=null){
    				is14.close();
    				is14 = null;
    			}
    			if(psOpen&&ps!=null){
    				ps.close();
    				ps = null;
    			}
            } catch (Exception e2) {
            	callListenerAfterFailure(e2.getMessage());
			}
		}
		// The result is always null; all reporting goes through the runOnUiThread callbacks.
		return null;
	}
	
	/**
	 * Method where certificates are checked.
	 * 
	 * @param cardDetails
	 * 
	 * @return
	 * <br>
	 * Valid values:
	 * <ul>
	 * <li>Null if valid.</li>
	 * <li>An Exception Message if it is invalid</li>
	 * </ul>
	 */
	private String checkValidDocumentSigner(NorrilinNFCCardDetails cardDetails){
		String retValue = null;
		try{
			SODFile sod = cardDetails.getSodFile();
            X509Certificate docSignerCertificate = sod.getDocSigningCertificate();
            // checkValidity compares against the current date and throws an expired or
            // not-yet-valid CertificateException, whose message becomes the return value.
            docSignerCertificate.checkValidity();
		}catch(CertificateException e){
			retValue = e.getMessage();
		}
		return retValue;
	}
	
	/**
	 * Method which checks on the document signature.
	 * 
	 * @param cardDetails
	 * 
	 * @return
	 * <br>
	 * Valid values:
	 * <ul>
	 * <li>true</li>
	 * <li>false</li>
	 * </ul>
	 * 
	 */
	private boolean checkDocumentSigner(NorrilinNFCCardDetails cardDetails){
		boolean retValue = false;
		try{
			SODFile sod = cardDetails.getSodFile();
	        X509Certificate docSignerCertificate = sod.getDocSigningCertificate();
	        if(docSignerCertificate!=null){
	        	byte[] docSignature = sod.getEncryptedDigest();
	        	// The signer's own algorithms (CMS SignerInfo), not those the certificate was signed
	        	// with; rsaEncryption and RSASSA-PSS take the signer's digest algorithm.
	        	String digestAlgorithm = sod.getSignerInfoDigestAlgorithm();
	        	String signatureAlgorithm = sod.getDigestEncryptionAlgorithm();
	        	// Example: digest "SHA-256" with signature "RSA" becomes "SHA256withRSA", and with
	        	// "SSAwithRSA/PSS" becomes "SHA256withRSA/PSS"; any other signature name is passed
	        	// unchanged to Signature.getInstance.
	        	if(digestAlgorithm!=null&&("RSA".equals(signatureAlgorithm)||"SSAwithRSA/PSS".equals(signatureAlgorithm))){
	        		signatureAlgorithm = digestAlgorithm.replace("-", "")+("RSA".equals(signatureAlgorithm)?"withRSA":"withRSA/PSS");
	        	}
	        	// Verification runs only when the certificate encoding, algorithm and signature
	        	// bytes are all present; otherwise the result stays false.
	        	if(docSignerCertificate.getEncoded()!=null
	        			&&signatureAlgorithm!=null
	        			&&docSignature!=null){
	        		Signature signature = Signature.getInstance(signatureAlgorithm);
	        		signature.initVerify(docSignerCertificate);
	        		// The signature is checked over the SOD's encapsulated content bytes as
	        		// returned by getEContent.
	        		signature.update(sod.getEContent());
	        		retValue =  signature.verify(docSignature);
	        	}
	        }
		}catch(CertificateException e){
		}catch(NoSuchAlgorithmException e){
		}catch(SignatureException e){
		}catch(InvalidKeyException e){
		}
		return retValue;
	}
	
    /* Method to verify Hashes of datagroups stored in SOD with calculated hash*/   
    private boolean checkHashes(NorrilinNFCCardDetails cardDetails){
        // Starts true and only turns false by an early return, so a group whose encoded bytes were
        // never stored is skipped and counts as a match.
        boolean retValue = true;
        Map<Integer,byte[]> dataGroupHashes = cardDetails.getDataGroupHashes();
        Set<Integer> keys = dataGroupHashes.keySet();
        Iterator<Integer> it = keys.iterator();
        while(it.hasNext()){
              Integer key = it.next();
              byte[] value = dataGroupHashes.get(key);
              try {
            	  // Without a digest algorithm no group can be checked, so the whole check fails
            	  // on the first key.
            	  if(cardDetails.getDigestAlgorithm()==null) {
            		  Log.d("NORRILIN_NFC_TAG","Digest algorithm is null.Please make sure compile (\'com.madgag.spongycastle:prov:1.54.0.0\') is added in the build script");
            		  return false;
            	  }
                   MessageDigest md = MessageDigest.getInstance(cardDetails.getDigestAlgorithm());
                   byte[] dgDigest = null;
                   // Each SOD key is matched to the stored encoding of the same group number; keys
                   // outside 1 to 15 leave dgDigest null and are skipped.
                   if( key == 1 && cardDetails.getDg1Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg1Encoded());
                   } else if( key == 2 && cardDetails.getDg2Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg2Encoded());
                   } else if( key == 3 && cardDetails.getDg3Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg3Encoded());
                   } else if( key == 4 && cardDetails.getDg4Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg4Encoded());
                   } else if( key == 5 && cardDetails.getDg5Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg5Encoded());
                   } else if( key == 6 && cardDetails.getDg6Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg6Encoded());
                   } else if( key == 7 && cardDetails.getDg7Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg7Encoded());
                   } else if( key == 8 && cardDetails.getDg8Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg8Encoded());
                   } else if( key == 9 && cardDetails.getDg9Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg9Encoded());
                   } else if( key == 10 && cardDetails.getDg10Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg10Encoded());
                   } else if( key == 11 && cardDetails.getDg11Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg11Encoded());
                   } else if( key == 12 && cardDetails.getDg12Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg12Encoded());
                   } else if( key == 13 && cardDetails.getDg13Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg13Encoded());
                   } else if( key == 14 && cardDetails.getDg14Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg14Encoded());
                   } else if( key == 15 && cardDetails.getDg15Encoded() != null){
                         dgDigest = md.digest(cardDetails.getDg15Encoded());
                   }
                   if(dgDigest!=null&&dgDigest.length>0){
                         // Example: a SHA-256 digest is 32 bytes, so a 20-byte stored hash fails
                         // here before any byte is compared.
                         if(dgDigest.length != value.length){
                               Log.d("NORRILIN_NFC_TAG","Hash did not match for key " + key+ "    value :"+ value+"    length="+value.length);
                               return false;
                         } else {
                                for(int i=0;i<dgDigest.length;i++){
                                      if( dgDigest[i] != value[i]){
                                         Log.d("NORRILIN_NFC_TAG","i="+i+"    dgDigest="+dgDigest[i]+"        value="+value[i]+"   Hash did not match for key " + key+ "    value :"+ value+"    length="+value.length+"   dgDigest="+dgDigest);
                                           return false;
                                      }
                                }
                         }
                   }
              } catch (NoSuchAlgorithmException e) {
                   return false;
              }
           Log.d("NORRILIN_NFC_TAG","Hash matched for key " + key);
        }
        return retValue;
    }

	/**
	 * Empty because results are posted to the UI thread from inside doInBackground.
	 */
	@Override
	protected void onPostExecute(String result) {
	}
	
	/**
	 * Each reader catches its own errors, so a missing group leaves its encoding unset and the
	 * next read still runs; DG1, DG2, DG14, DG15 and the SOD are read elsewhere.
	 */
	private static void readFiles(PassportService ps,NorrilinNFCCardDetails cardDetails){
		readDg3Files(ps,cardDetails);
		readDg4Files(ps,cardDetails);
		readDg5Files(ps,cardDetails);
		readDg6Files(ps,cardDetails);
		readDg7Files(ps,cardDetails);
		readDg11Files(ps,cardDetails);
		readDg12Files(ps,cardDetails);
	}
	
	
    /**
     * Attempts to read datagroup 3 file and stores its encoded
     * bytes when present.
     */
    private static void readDg3Files(PassportService ps,NorrilinNFCCardDetails cardDetails) {
    	InputStream fileIS = null;
    	try {
    		fileIS = ps.getInputStream(PassportService.EF_DG3);
    		DG3File dg3 = (DG3File)LDSFileUtil.getLDSFile(PassportService.EF_DG3, fileIS);
    		byte[] encoded = dg3.getEncoded();
    		// Only a non-empty encoding is stored, so checkHashes skips DG3 when it was absent or
    		// empty.
    		if(encoded!=null&&encoded.length>0){
    			cardDetails.setDg3Encoded(encoded);
    		}
    	} catch (CardServiceException cse) {
    	} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally{
			try {
				if(fileIS!=null){
					fileIS.close();
	    			fileIS = null;
				}
			} catch (IOException e) {
			}
		}
    }
    
    /**
     * Attempts to read datagroup 4 file and stores its encoded
     * bytes when present.
     */
    private static void readDg4Files(PassportService ps,NorrilinNFCCardDetails cardDetails) {
    	InputStream fileIS = null;
    	try {
    		// Same pattern as DG3: any card or I/O error leaves DG4 unset without affecting the
    		// overall read.
    		fileIS = ps.getInputStream(PassportService.EF_DG4);
    		DG4File dg4 = (DG4File)LDSFileUtil.getLDSFile(PassportService.EF_DG4, fileIS);
    		byte[] encoded = dg4.getEncoded();
    		if(encoded!=null&&encoded.length>0){
    			cardDetails.setDg4Encoded(encoded);
    		}
    	} catch (CardServiceException cse) {
    	} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally{
			try {
				if(fileIS!=null){
					fileIS.close();
	    			fileIS = null;
				}
			} catch (IOException e) {
			}
		}
    }
    
    /**
     * Attempts to read datagroup 5 file and stores its encoded
     * bytes when present.
     */
    private static void readDg5Files(PassportService ps,NorrilinNFCCardDetails cardDetails) {
    	InputStream fileIS = null;
    	try {
    		fileIS = ps.getInputStream(PassportService.EF_DG5);
    		DG5File dg5 = (DG5File)LDSFileUtil.getLDSFile(PassportService.EF_DG5, fileIS);
    		byte[] encoded = dg5.getEncoded();
    		if(encoded!=null&&encoded.length>0){
    			cardDetails.setDg5Encoded(encoded);
    		}
    	} catch (CardServiceException cse) {
    	} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally{
			try {
				if(fileIS!=null){
					fileIS.close();
	    			fileIS = null;
				}
			} catch (IOException e) {
			}
		}
    }
    
    /**
     * Attempts to read datagroup 6 file and stores its encoded
     * bytes when present.
     */
    private static void readDg6Files(PassportService ps,NorrilinNFCCardDetails cardDetails) {
    	InputStream fileIS = null;
    	try {
    		fileIS = ps.getInputStream(PassportService.EF_DG6);
    		DG6File dg6 = (DG6File)LDSFileUtil.getLDSFile(PassportService.EF_DG6, fileIS);
    		byte[] encoded = dg6.getEncoded();
    		if(encoded!=null&&encoded.length>0){
    			cardDetails.setDg6Encoded(encoded);
    		}
    	} catch (CardServiceException cse) {
    	} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally{
			try {
				if(fileIS!=null){
					fileIS.close();
	    			fileIS = null;
				}
			} catch (IOException e) {
			}
		}
    }
    
    /**
     * Attempts to read datagroup 7 file and stores its encoded
     * bytes when present.
     */
    private static void readDg7Files(PassportService ps,NorrilinNFCCardDetails cardDetails) {
    	InputStream fileIS = null;
    	try {
    		// DG7 is read again here after signatureImage has already parsed it; this pass keeps
    		// only the encoded bytes for the hash check.
    		fileIS = ps.getInputStream(PassportService.EF_DG7);
    		DG7File dg7 = (DG7File)LDSFileUtil.getLDSFile(PassportService.EF_DG7, fileIS);
    		byte[] encoded = dg7.getEncoded();
    		if(encoded!=null&&encoded.length>0){
    			cardDetails.setDg7Encoded(encoded);
    		}
    	} catch (CardServiceException cse) {
    	} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally{
			try {
				if(fileIS!=null){
					fileIS.close();
	    			fileIS = null;
				}
			} catch (IOException e) {
			}
		}
    }
    
    /**
     * Attempts to read datagroup 11 file and stores its encoded
     * bytes when present.
     */
    private static void readDg11Files(PassportService ps,NorrilinNFCCardDetails cardDetails) {
    	InputStream fileIS = null;
    	try {
    		fileIS = ps.getInputStream(PassportService.EF_DG11);
    		// DG11 bytes are kept only for the hash check; none of its fields are copied into the
    		// card details here.
    		DG11File dg11 = (DG11File)LDSFileUtil.getLDSFile(PassportService.EF_DG11, fileIS);
    		byte[] encoded = dg11.getEncoded();
    		if(encoded!=null&&encoded.length>0){
    			cardDetails.setDg11Encoded(encoded);
    		}
    	} catch (CardServiceException cse) {
    	} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally{
			try {
				if(fileIS!=null){
					fileIS.close();
	    			fileIS = null;
				}
			} catch (IOException e) {
			}
		}
    }
    
    /**
     * Attempts to read datagroup 12 file and stores its encoded
     * bytes when present.
     */
    private static void readDg12Files(PassportService ps,NorrilinNFCCardDetails cardDetails) {
    	InputStream fileIS = null;
    	try {
    		fileIS = ps.getInputStream(PassportService.EF_DG12);
    		DG12File dg12 = (DG12File)LDSFileUtil.getLDSFile(PassportService.EF_DG12, fileIS);
    		byte[] encoded = dg12.getEncoded();
    		if(encoded!=null&&encoded.length>0){
    			cardDetails.setDg12Encoded(encoded);
    		}
    	} catch (CardServiceException cse) {
    	} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally{
			try {
				if(fileIS!=null){
					fileIS.close();
	    			fileIS = null;
				}
			} catch (IOException e) {
			}
		}
    }
    
	/**
	 * Reads the passport face image from DG2 and returns it as a bitmap.
	 * 
	 * @param ps
	 * @return
	 */
	private static Bitmap faceImage(PassportService ps,NorrilinNFCCardDetails cardDetails){
		// The DG2 encoding is stored before any image is decoded, so the hash check still sees DG2
		// if decoding later fails and this method returns null.
		InputStream photoIs = null;
		Bitmap bmp = null;
		try{
			photoIs = ps.getInputStream(PassportService.EF_DG2);
			DG2File dg2 = (DG2File)LDSFileUtil.getLDSFile(PassportService.EF_DG2, photoIs);
			cardDetails.setDg2Encoded(dg2.getEncoded());
			// Every face image is decoded; the last one read is returned.
			List<FaceInfo> faceInfos = dg2.getFaceInfos();
			for(FaceInfo faceInfo : faceInfos){
				List<FaceImageInfo> faceImageInfos = faceInfo.getFaceImageInfos();
				for(FaceImageInfo faceImageInfo : faceImageInfos){
					// The declared image length limits how many bytes readImageBytes takes from
					// the image stream.
					int imageLength = faceImageInfo.getImageLength();
					String mimeType = faceImageInfo.getMimeType();
					InputStream imageInputStream = faceImageInfo.getImageInputStream();
					DataInputStream dataInputStream = new DataInputStream(imageInputStream);
					byte[] imageBytes = readImageBytes(dataInputStream, imageLength);
					bmp = NFCUtils.read(imageBytes,imageLength,mimeType);
				}
			}
		}catch (CardServiceException cse) {
			return null;
		}catch(IOException e){
			return null;
		} finally{
			try {
				if(photoIs!=null){
					photoIs.close();
					photoIs = null;
				}
			} catch (IOException e) {
			}
		}
		return bmp;
	}
	
	/**
	 * Method which reads DG7 file and gets the signature image
	 * 
	 * @param ps
	 * @return
	 */
	private static Bitmap signatureImage(PassportService ps){
		InputStream signatureIs = null;
		Bitmap sign_bmp = null;
		try{
			// Documents without a DG7 raise FileNotFoundException, an IOException, so this returns
			// null.
			signatureIs = ps.getInputStream(PassportService.EF_DG7);
			DG7File dg7 = (DG7File)LDSFileUtil.getLDSFile(PassportService.EF_DG7, signatureIs);
			List<DisplayedImageInfo> signInfos = dg7.getImages();
			for(DisplayedImageInfo signInfo : signInfos){
				int imageLength = signInfo.getImageLength();
				String mimeType = signInfo.getMimeType();
				InputStream imageInputStream = signInfo.getImageInputStream();
				DataInputStream dataInputStream = new DataInputStream(imageInputStream);
				byte[] imageBytes = readImageBytes(dataInputStream, imageLength);
				sign_bmp = NFCUtils.read(imageBytes,imageLength,mimeType);
			}
		}catch (CardServiceException cse) {
			return null;
		}catch(IOException e){
			return null;
		} finally{
			try {
				if(signatureIs!=null){
					signatureIs.close();
					signatureIs = null;
				}
			} catch (IOException e) {
			}
		}
		return sign_bmp;
	}
	
	private static byte[] readImageBytes(InputStream in, int length) throws IOException {
		// A negative declared length is rejected before any allocation.
		if(length < 0){
			throw new IOException("Invalid image length: " + length);
		}
		byte[] buffer = new byte[8192];
		// The initial capacity is capped at the buffer size; a length of 0 skips the loop and
		// returns an empty array.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
		int remaining = length;
		while(remaining > 0){
			// read may return fewer bytes than asked, so the loop runs until the count is met;
			// example: length 20000 can be read as 8192, 8192 and 3616.
			int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
			// A stream that ends before the declared length is reached ends the read with
			// EOFException.
			if(n < 0){
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	private static boolean chipAuthenthication(PassportService ps,NorrilinNFCCardDetails cardDetails){
		InputStream is14 = null;
		try{
			is14 = ps.getInputStream(PassportService.EF_DG14);
			DG14File dg14 = (DG14File)LDSFileUtil.getLDSFile(PassportService.EF_DG14, is14);
			// DG14 bytes are stored before chip authentication so the hash check has them even if
			// doCA fails.
			cardDetails.setDg14Encoded(dg14.getEncoded());
			Map<BigInteger,PublicKey> keyInfo = dg14.getChipAuthenticationPublicKeyInfos();
	        // Only the first key entry is used; an empty map makes next() throw
	        // NoSuchElementException, which is not caught here and ends the whole read through
	        // doInBackground's catch-all.
	        Map.Entry<BigInteger,PublicKey> entry = keyInfo.entrySet().iterator().next();
	        Log.i("EMRTD", "Chip Authentication starting");
	        // Stored in the static field that doInBackground later passes to terminal
	        // authentication.
	        caResult = ps.doCA(entry.getKey(), entry.getValue());
	        Log.i("EMRTD", "Chip authentnication succeeded");
	        cardDetails.setCaSupported(true);
		}catch(FileNotFoundException e){
			cardDetails.setCaSupported(false);
			Log.e(TAG, e.getLocalizedMessage());
			return false;
		}catch(IOException e){
			cardDetails.setCaSupported(false);
			Log.e(TAG, e.getLocalizedMessage());
			return false;
		}catch(CardServiceException e){
			cardDetails.setCaSupported(false);
			Log.e(TAG, e.getLocalizedMessage());
			return false;
		}finally{
			try {
				if(is14!=null){
					is14.close();
					is14 = null;
				}
			} catch (IOException e) {
			}
		}
		return true;
	}
	
	
	/**
	 * This method gets the SOD file and DG15 file from the Chip to get the public key and
	 * authenticates the chip with AA protocol
	 * 
	 * @param ps
	 * 
	 * @return
	 */
	private static boolean activeAuthenthication(PassportService ps,NorrilinNFCCardDetails cardDetails){
		InputStream sodIS = null;
        InputStream pkIos = null;
        try{
        	sodIS = ps.getInputStream(PassportService.EF_SOD);
            SODFile sod = (SODFile)LDSFileUtil.getLDSFile(PassportService.EF_SOD, sodIS);
            // The SOD, digest algorithm and hash map are stored before DG15 is opened, so the hash
            // and signer checks have their inputs even on chips without DG15.
            cardDetails.setSodFile(sod);
            cardDetails.setSODEncoded(sod.getEncoded());
            cardDetails.setLdsVersion(sod.getLDSVersion());
            String digestAlgorithm = sod.getDigestAlgorithm();
            cardDetails.setDigestAlgorithm(digestAlgorithm);
            // The value stored as the signature algorithm is the SignerInfo digest algorithm name,
            // and it is also what doAA receives as its signature algorithm argument.
            String signatureAlgorithm = sod.getSignerInfoDigestAlgorithm();
            cardDetails.setSignatureAlgorithm(signatureAlgorithm);
            Map<Integer,byte[]> hashes = sod.getDataGroupHashes();
            cardDetails.setDataGroupHashes(hashes);
            pkIos = ps.getInputStream(PassportService.EF_DG15);
            DG15File dg15 = (DG15File)LDSFileUtil.getLDSFile(PassportService.EF_DG15,pkIos);
            cardDetails.setDg15Encoded(dg15.getEncoded());
            PublicKey pKey = dg15.getPublicKey();
            byte[] challenge = new byte[0];
            int counter = 0;
            // Request challenges at least three times until an 8-byte challenge is received.
            while(challenge.length != 8 || counter < 3){
            	challenge = ps.sendGetChallenge();
            	counter++;
            }
            // True is returned once doAA completes without an exception; the contents of aaResult
            // are not examined here.
            aaResult = ps.doAA(pKey, digestAlgorithm, signatureAlgorithm, challenge);
            cardDetails.setAaSupported(true);
            return true;
        }catch(FileNotFoundException e){
        	cardDetails.setAaSupported(false);
        	Log.e(TAG, e.getLocalizedMessage());
        }catch(IOException e){
        	cardDetails.setAaSupported(false);
        	Log.e(TAG, e.getLocalizedMessage());
        }catch(CardServiceException e){
        	cardDetails.setAaSupported(false);
        	Log.e(TAG, e.getLocalizedMessage());
        }finally{
			try {
				if(sodIS!=null){
					sodIS.close();
					sodIS = null;
				}
				if(pkIos!=null){
					pkIos.close();
					pkIos = null;
				}
			} catch (IOException e) {
			}
        }
		return false;
	}
	
	
	/*Method which reads the CVCA AND DG14 file and verifies the chip with the TA protocol.*/
	private static boolean terminalAuthenthication(PassportService ps,CAResult caResult,String docNum,NorrilinNFCCardDetails cardDetails){
        InputStream is14 = null;
        InputStream isCvca = null;
        try {
        	// The CA reference from the CVCA file names the authority that the terminal
        	// authentication call is made against.
        	isCvca = ps.getInputStream(PassportService.EF_CVCA);
            CVCAFile cvca = (CVCAFile)LDSFileUtil.getLDSFile(PassportService.EF_CVCA, isCvca);
            is14 = ps.getInputStream(PassportService.EF_DG14);
            DG14File ldsFile = (DG14File)LDSFileUtil.getLDSFile(PassportService.EF_DG14, is14);
            
            CVCPrincipal caRef = cvca.getCAReference();

            // No terminal certificates, key or algorithm are supplied.
            List<CardVerifiableCertificate> certs = null;
            PrivateKey terminalKey = null;
            String taAlg = null;
            
            // The chip authentication result argument is null when chip authentication failed;
            // true is returned only if doTA completes without an exception.
            taResult = ps.doTA(caRef, certs, terminalKey, taAlg, caResult, docNum);
            cardDetails.setTaSupported(true);
            return true;
        } catch (FileNotFoundException e) {
        	cardDetails.setTaSupported(false);
        	Log.e(TAG, e.getLocalizedMessage());
        } catch (IOException e) {
        	cardDetails.setTaSupported(false);
        	Log.e(TAG, e.getLocalizedMessage());
        } catch (CardServiceException e) {
        	Log.e(TAG, e.getLocalizedMessage());
			cardDetails.setTaSupported(false);
		} finally {
			try {
				if(is14!=null){
					is14.close();
					is14 = null;
				}
				if(isCvca!=null){
					isCvca.close();
					isCvca = null;
				}
			} catch (IOException e) {
			}
		} 
        return false;
	}
	
}
