/*
 * Turns a JSON response string into a driver's license card whose fields are bound to JSON keys
 * through Gson @SerializedName annotations, most of them strings whose getters hand back the
 * stored value unchanged. licenseCardWithJson is the entry point: it builds a Gson instance with
 * NullStringToEmptyAdapterFactory registered, parses the whole object, stamps the caller's region
 * onto it, then decodes each image byte array into a matching Bitmap. Callers should obtain
 * instances through that method, since region and the Bitmap fields are filled only there; the two
 * address flags are the only values that also have setters.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.NullStringToEmptyAdapterFactory;
import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DriversLicenseCard extends Card {

    /**
     * Log tag passed to Utils.appendLog; being static, Gson neither reads nor writes it.
     */
    private static final String TAG = DriversLicenseCard.class.getName();

    /**
     * Bound with literal keys that repeat the kAuthentication constants further down; Gson only
     * ever uses the annotation text, so editing a constant alone changes nothing here.
     */
    @SerializedName("AuthenticationObject")
    private String authenticationObject = "";
    @SerializedName("AuthenticationResult")
    private String authenticationResult = "";
    /**
     * Filled from a JSON array of strings; the getter hands out this same list object, so a caller
     * that edits it edits the card.
     */
    @SerializedName("AuthenticationResultSummary")
    private ArrayList<String> authenticationResultSummaryList = new ArrayList<>();

    /**
     * Reads the primitive field declared near the end of the class, which stays false when the
     * response has no IsAddressVerified key.
     */
    public boolean isAddressVerified() {
        return isAddressVerified;
    }

    /**
     * Besides parsing, this setter is the only way to change the flag; nothing in this class calls
     * it.
     */
    public void setAddressVerified(boolean addressVerified) {
        isAddressVerified = addressVerified;
    }

    public String getAuthenticationResult(){return authenticationResult;}
    public ArrayList<String> getAuthenticationResultSummaryList(){return authenticationResultSummaryList;}


    private static final String kDriversCardLicenceIDKey = "Id";
    private static final String kDriversCardAddressKey = "Address";
    private static final String kDriversCardCityKey = "City";
    private static final String kDriversCardZipKey = "Zip";
    private static final String kDriversCardStateKey = "State";
    private static final String kDriversCardIdCountryKey = "IdCountry";
    private static final String kDriversCardEyeColorKey = "Eyes";
    private static final String kDriversCardHairKey = "Hair";
    private static final String kDriversCardHeightKey = "Height";
    private static final String kDriversCardWeightKey = "Weight";
    private static final String kDriversCardLicenceClassKey = "Class";
    private static final String kDriversCardRestrictionKey = "Restriction";
    private static final String kDriversCardSexKey = "Sex";
    private static final String kDriversCardDateOfBirth4Key = "DateOfBirth4";
    private static final String kDriversCardIssueDate4Key = "IssueDate4";
    private static final String kDriversCardExpirationDate4Key = "ExpirationDate4";
    private static final String kDriversCardAddress2Key = "Address2";
    private static final String kDriversCardAddress3Key = "Address3";
    private static final String kDriversCardAddress4Key = "Address4";
    private static final String kDriversCardAddress5Key = "Address5";
    private static final String kDriversCardAddress6Key = "Address6";
    private static final String kDriversCardAuditKey = "Audit";
    private static final String kDriversCardCSCKey = "CSC";
    private static final String kDriversCardCountryShortKey = "CountryShort";
    private static final String kDriversCardCountyKey = "County";
    private static final String kDriversCardDateOfBirthKey = "DateOfBirth";
    private static final String kDriversCardDateOfBirthLocalKey = "DateOfBirthLocal";
    private static final String kDriversCardDocTypeKey = "DocType";
    private static final String kDriversCardEndorsementsKey = "Endorsements";
    private static final String kDriversCardExpirationDateKey = "ExpirationDate";
    private static final String kDriversCardFatherNameKey = "FatherName";
    private static final String kDriversCardFeeKey = "Fee";
    private static final String kDriversCardIssueDateKey = "IssueDate";
    private static final String kDriversCardIssueDateLocalKey = "IssueDateLocal";
    private static final String kDriversCardMotherNameKey = "MotherName";
    private static final String kDriversCardNameLastKey = "NameLast";
    private static final String kDriversCardNameLast1Key = "NameLast1";
    private static final String kDriversCardNameLast2Key = "NameLast2";
    private static final String kDriversCardNameMiddleKey = "NameMiddle";
    private static final String kDriversCardNameSuffixKey = "NameSuffix";
    private static final String kDriversCardNationalityKey = "Nationality";
    private static final String kDriversCardOriginalKey = "Original";
    private static final String kDriversCardPlaceOfBirthKey = "PlaceOfBirth";
    private static final String kDriversCardPlaceOfIssueKey = "PlaceOfIssue";
    private static final String kDriversCardResults2DKey = "Results2D";
    private static final String kDriversCardSigNumKey = "SigNum";
    private static final String kDriversCardSocialSecurityKey = "SocialSecurity";
    private static final String kDriversCardText1Key = "Text1";
    private static final String kDriversCardText2Key = "Text2";
    private static final String kDriversCardText3Key = "Text3";
    private static final String kDriversCardTypeKey = "Type";
    /**
     * Lower-case unlike the other keys; Gson matches names case-sensitively, so a response sending
     * License instead would leave this field at its empty default.
     */
    private static final String kDriversCardLicenseKey ="license";
    private static final String kDriversCardNameFirstKey ="NameFirst";
    private static final String kDriversCardNameFirst_NonMRZKey = "NameFirst_NonMRZ";
    private static final String kDriversCardNameLast_NonMRZKey = "NameLast_NonMRZ";
    private static final String kDriversCardNameMiddle_NonMRZKey = "NameMiddle_NonMRZ";
    private static final String kDriversCardNameSuffix_NonMRZKey ="NameSuffix_NonMRZ";
    private static final String kDriversCardIsBarcodeReadKey = "IsBarcodeRead";
    private static final String kDriversCardIsIDVerifiedKey = "IsIDVerified";
    private static final String kDriversCardTemplateTypeKey = "TemplateType";
    private static final String kDriversCardIsOcrReadKey = "IsOcrRead";
    private static final String kDriversCardFaceImageKey = "FaceImage";
    private static final String kDriversCardSignImageKey = "SignImage";
    private static final String kDriversCardReformtImageKey = "ReformattedImage";
    private static final String kDriversCardReformtImageTwoKey = "ReformattedImageTwo";
    private static final String kDriversCardDocumentVerificationConfidenceRatingKey = "DocumentVerificationConfidenceRating";
    private static final String kTransactionId = "TransactionId";
    private static final String kDriversCardDocumentDetectedNameKey = "DocumentDetectedName";
    private static final String kDriversCardDocumentDetectedNameShortKey = "DocumentDetectedNameShort";
    /**
     * Same text as the literal keys on the authentication fields at the top of the class.
     */
    private static final String kAuthenticationResult = "AuthenticationResult";
    private static final String kAuthenticationResultSummaryList = "AuthenticationResultSummary";
    private static final String kAuthenticationObject = "AuthenticationObject";
    private static final String kDriversCardIsAddressCorrected = "IsAddressCorrected";
    private static final String kDriversCardIsAddressVerified = "IsAddressVerified";


    /**
     * Not annotated, so Gson would map a JSON key named region onto it, but licenseCardWithJson
     * overwrites it with the caller's value right after parsing.
     */
    private int region;
    /**
     * Gson runs this class's no-argument constructor before binding, so each String field starts
     * as an empty string and a key absent from the response leaves its getter returning an empty
     * string rather than null.
     */
    @SerializedName(kDriversCardLicenceIDKey)
    private String licenceID = "";
    @SerializedName(kDriversCardAddressKey)
    private String address = "";
    @SerializedName(kDriversCardCityKey)
    private String city = "";
    @SerializedName(kDriversCardZipKey)
    private String zip = "";
    @SerializedName(kDriversCardStateKey)
    private String state = "";
    @SerializedName(kDriversCardIdCountryKey)
    private String idCountry = "";
    @SerializedName(kDriversCardEyeColorKey)
    private String eyeColor = "";
    @SerializedName(kDriversCardHairKey)
    private String hair = "";
    @SerializedName(kDriversCardHeightKey)
    private String height = "";
    @SerializedName(kDriversCardWeightKey)
    private String weight = "";
    @SerializedName(kDriversCardLicenceClassKey)
    private String licenceClass = "";
    @SerializedName(kDriversCardRestrictionKey)
    private String restriction = "";
    @SerializedName(kDriversCardSexKey)
    private String sex = "";
    @SerializedName(kDriversCardDateOfBirth4Key)
    private String dateOfBirth4 = "";
    @SerializedName(kDriversCardIssueDate4Key)
    private String issueDate4 = "";
    @SerializedName(kDriversCardExpirationDate4Key)
    private String expirationDate4 = "";
    @SerializedName(kDriversCardAddress2Key)
    private String address2 = "";
    @SerializedName(kDriversCardAddress3Key)
    private String address3 = "";
    @SerializedName(kDriversCardAddress4Key)
    private String address4 = "";
    @SerializedName(kDriversCardAddress5Key)
    private String address5 = "";
    @SerializedName(kDriversCardAddress6Key)
    private String address6 = "";
    @SerializedName(kDriversCardAuditKey)
    private String audit = "";
    @SerializedName(kDriversCardCSCKey)
    private String CSC = "";
    @SerializedName(kDriversCardCountryShortKey)
    private String countryShort = "";
    @SerializedName(kDriversCardCountyKey)
    private String county = "";
    @SerializedName(kDriversCardDateOfBirthKey)
    private String dateOfBirth = "";
    @SerializedName(kDriversCardDateOfBirthLocalKey)
    private String dateOfBirthLocal = "";
    @SerializedName(kDriversCardDocTypeKey)
    private String docType = "";
    @SerializedName(kDriversCardEndorsementsKey)
    private String endorsements = "";
    @SerializedName(kDriversCardExpirationDateKey)
    private String expirationDate = "";
    @SerializedName(kDriversCardFatherNameKey)
    private String fatherName = "";
    @SerializedName(kDriversCardFeeKey)
    private String fee = "";
    @SerializedName(kDriversCardIssueDateKey)
    private String issueDate = "";
    @SerializedName(kDriversCardIssueDateLocalKey)
    private String issueDateLocal = "";
    @SerializedName(kDriversCardMotherNameKey)
    private String motherName = "";
    @SerializedName(kDriversCardNameLastKey)
    private String nameLast = "";
    @SerializedName(kDriversCardNameLast1Key)
    private String nameLast1 = "";
    @SerializedName(kDriversCardNameLast2Key)
    private String nameLast2 = "";
    @SerializedName(kDriversCardNameMiddleKey)
    private String nameMiddle = "";
    @SerializedName(kDriversCardNameSuffixKey)
    private String nameSuffix = "";
    @SerializedName(kDriversCardNationalityKey)
    private String nationality = "";
    @SerializedName(kDriversCardOriginalKey)
    private String original = "";
    @SerializedName(kDriversCardPlaceOfBirthKey)
    private String placeOfBirth = "";
    @SerializedName(kDriversCardPlaceOfIssueKey)
    private String placeOfIssue = "";
    @SerializedName(kDriversCardResults2DKey)
    private String results2D = "";
    @SerializedName(kDriversCardSigNumKey)
    private String sigNum = "";
    @SerializedName(kDriversCardSocialSecurityKey)
    private String socialSecurity = "";
    @SerializedName(kDriversCardText1Key)
    private String text1 = "";
    @SerializedName(kDriversCardText2Key)
    private String text2 = "";
    @SerializedName(kDriversCardText3Key)
    private String text3 = "";
    @SerializedName(kDriversCardTypeKey)
    private String type = "";
    @SerializedName(kDriversCardLicenseKey)
    private String license = "";
    @SerializedName(kDriversCardNameFirstKey)
    private String nameFirst = "";
    @SerializedName(kDriversCardNameFirst_NonMRZKey)
    private String nameFirst_NonMRZ = "";
    @SerializedName(kDriversCardNameLast_NonMRZKey)
    private String nameLast_NonMRZ = "";
    @SerializedName(kDriversCardNameMiddle_NonMRZKey)
    private String nameMiddle_NonMRZ = "";
    @SerializedName(kDriversCardNameSuffix_NonMRZKey)
    private String nameSuffix_NonMRZ = "";
    @SerializedName(kDriversCardTemplateTypeKey)
    private String templateType = "";
    @SerializedName(kDriversCardDocumentDetectedNameKey)
    private String documentDetectedName = "";
    @SerializedName(kDriversCardDocumentDetectedNameShortKey)
    private String documentDetectedNameShort = "";
    @SerializedName(kTransactionId)
    private String transactionId = "";

    /**
     * Boxed and without an initializer, so each stays null when its key is missing; the boolean
     * getters further down unbox them.
     */
    @SerializedName(kDriversCardIsIDVerifiedKey)
    private Boolean isIDVerified;
    @SerializedName(kDriversCardIsBarcodeReadKey)
    private Boolean isBarcodeRead;
    @SerializedName(kDriversCardIsOcrReadKey)
    private Boolean isOcrRead;

    /**
     * Image payloads as Gson binds them from the response; each is null when its key is absent,
     * which licenseCardWithJson checks before decoding.
     */
    @SerializedName(kDriversCardFaceImageKey)
    private byte[] faceImageByteArray = null;
    @SerializedName(kDriversCardSignImageKey)
    private byte[] signImageByteArray = null;
    @SerializedName(kDriversCardReformtImageTwoKey)
    private byte[] reformatImageTwoByteArray = null;
    @SerializedName(kDriversCardReformtImageKey)
    private byte[] reformatImageByteArray = null;
    /**
     * Boxed so an absent rating stays null and can be told apart from a rating of zero.
     */
    @SerializedName(kDriversCardDocumentVerificationConfidenceRatingKey)
    private Integer documentVerificationConfidenceRating = null;

    private Bitmap faceImage = null;
    private Bitmap signImage = null;
    private Bitmap reformatImage = null;
    private Bitmap reformatImageTwo = null;


    /**
     * Returns the region given to licenseCardWithJson, or 0 for an instance that did not come from
     * it.
     */
    public int getRegion(){
        return region;
    }

    /**
     * Like the other String getters, returns the parsed value as is; no trimming, formatting or
     * validation happens in this class.
     */
    public String getLicenceID() {
        return licenceID;
    }

    public String getAddress() {
        return address;
    }

    public String getCity(){
        return city;
    }

    public String getZip(){
        return zip;
    }

    public String getState(){
        return state;
    }

    public String getIdCountry(){
        return idCountry;
    }

    public String getEyeColor(){
        return eyeColor;
    }

    public String getHair(){
        return hair;
    }

    public String getHeight(){
        return height;
    }

    public String getWeight(){
        return weight;
    }

    public String getLicenceClass(){
        return licenceClass;
    }

    public String getRestriction(){
        return restriction;
    }

    public String getSex(){
        return sex;
    }

    public String getDateOfBirth4(){
        return dateOfBirth4;
    }

    public String getIssueDate4(){
        return issueDate4;
    }

    public String getExpirationDate4(){
        return expirationDate4;
    }

    public String getAddress2(){
        return address2;
    }

    public String getAddress3(){
        return address3;
    }

    public String getAddress4(){
        return address4;
    }

    public String getAddress5(){
        return address5;
    }

    public String getAddress6(){
        return address6;
    }

    public String getAudit(){
        return audit;
    }

    public String getCSC(){
        return CSC;
    }

    public String getCountryShort(){
        return countryShort;
    }

    public String getCounty(){
        return county;
    }

    public String getDateOfBirth(){
        return dateOfBirth;
    }

    public String getDateOfBirthLocal(){
        return dateOfBirthLocal;
    }

    public String getDocType(){
        return docType;
    }

    public String getEndorsements(){
        return endorsements;
    }

    public String getExpirationDate(){
        return expirationDate;
    }

    public String getFatherName(){
        return fatherName;
    }

    public String getFee(){
        return fee;
    }

    public String getIssueDate(){
        return issueDate;
    }

    public String getIssueDateLocal(){
        return issueDateLocal;
    }

    public String getMotherName(){
        return motherName;
    }

    public String getNameLast(){
        return nameLast;
    }

    public String getNameLast1(){
        return nameLast1;
    }

    public String getNameLast2(){
        return nameLast2;
    }

    public String getNameMiddle(){
        return nameMiddle;
    }

    public String getNameSuffix(){
        return nameSuffix;
    }

    public String getNationality(){
        return nationality;
    }

    public String getOriginal(){
        return original;
    }

    public String getPlaceOfBirth(){
        return placeOfBirth;
    }

    public String getPlaceOfIssue(){
        return placeOfIssue;
    }

    public String getResults2D(){
        return results2D;
    }

    public String getSigNum(){
        return sigNum;
    }

    public String getSocialSecurity(){
        return socialSecurity;
    }

    public String getText1(){
        return text1;
    }

    public String getText2(){
        return text2;
    }

    public String getText3(){
        return text3;
    }

    public String getType(){
        return type;
    }

    public String getLicense(){
        return license;
    }

    public String getNameFirst(){
        return nameFirst;
    }

    public String getNameFirst_NonMRZ() {return nameFirst_NonMRZ;}

    public String getNameLast_NonMRZ() {return nameLast_NonMRZ;}

    public String getNameMiddle_NonMRZ() {return nameMiddle_NonMRZ;}

    public String getNameSuffix_NonMRZ() {return nameSuffix_NonMRZ;}

    public String getDocumentDetectedName() {
        return documentDetectedName;
    }

    public String getDocumentDetectedNameShort() {
        return documentDetectedNameShort;
    }

    public String getTemplateType() {
        return templateType;
    }

    /**
     * Unboxes isBarcodeRead, so the response must have carried IsBarcodeRead; while the field is
     * null this throws NullPointerException.
     */
    public boolean getIsBarcodeRead(){
        return isBarcodeRead;
    }

    /**
     * Same unboxing precondition as getIsBarcodeRead, here for the IsIDVerified key.
     */
    public boolean getIsIDVerified(){
        return isIDVerified;
    }

    /**
     * Same unboxing precondition, here for the IsOcrRead key.
     */
    public boolean getIsOcrRead(){
        return isOcrRead;
    }

    /**
     * Returns the Bitmap decoded once during parsing, not a fresh decode; the raw bytes are kept
     * alongside, so a caller may use either form.
     */
    public Bitmap getFaceImage(){
        return faceImage;
    }

    public Bitmap getSignImage(){
        return signImage;
    }

    public Bitmap getReformatImage(){
        return reformatImage;
    }

    /**
     * Hands out the stored array itself, so writing into it changes the card's bytes but not the
     * Bitmap already decoded from them.
     */
    public byte[] getFaceImageByteArray() {
        return faceImageByteArray;
    }

    public byte[] getReformatImageByteArray() {
        return reformatImageByteArray;
    }

    public byte[] getReformatImageTwoByteArray() {
        return reformatImageTwoByteArray;
    }

    public byte[] getSignImageByteArray() {
        return signImageByteArray;
    }

    public Bitmap getReformatImageTwo(){
        return reformatImageTwo;
    }

    public String getTransactionId(){
        return transactionId;
    }

    /**
     * Raw AuthenticationObject text from the response, empty when the key is absent.
     */
    public String getAuthenticationObject(){
        return authenticationObject;
    }

    /**
     * Parses a license response and attaches the region supplied by the caller. Every image field
     * present in the JSON is decoded into a Bitmap before the card is returned. A null or empty
     * sResult holds no card and gives null.
     */
    public static DriversLicenseCard licenseCardWithJson(String sResult, int regionCard) {
        // Logs entry and, on the next line, only the payload length, so the license contents
        // themselves stay out of the log.
        Utils.appendLog(TAG, "public static DRIVERS_LICENSE CSSNLicenseCardWithJson(String sResult)");
        Utils.appendLog(TAG, "sResult="+(sResult == null ? "null" : sResult.length() + " characters"));

        // A fresh Gson instance per call; the registered factory is offered each field type during
        // binding and may supply its own adapter for it.
        Gson g = new GsonBuilder()
                .registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory<>())
                .create();

        // fromJson yields null for null or empty input, handled just below; malformed JSON or a
        // value of the wrong shape throws JsonSyntaxException out of this method instead.
        DriversLicenseCard retVal = g.fromJson(sResult, DriversLicenseCard.class);
        if (retVal == null)
            return null;
        // Assigned after parsing so the caller's region wins over any region key in the JSON.
        retVal.region = regionCard;

        // Each image is decoded on its own and decodeByteArray returns null rather than throwing
        // on unreadable bytes, so one bad or missing image leaves only its own Bitmap null.
        // Example: a response with FaceImage and SignImage but neither reformatted image yields
        // two Bitmaps and two nulls.
        if (retVal.faceImageByteArray != null)
            retVal.faceImage = BitmapFactory.decodeByteArray(retVal.faceImageByteArray , 0, retVal.faceImageByteArray.length);

        if (retVal.signImageByteArray != null)
            retVal.signImage = BitmapFactory.decodeByteArray(retVal.signImageByteArray , 0, retVal.signImageByteArray.length);

        if (retVal.reformatImageByteArray != null)
            retVal.reformatImage = BitmapFactory.decodeByteArray(retVal.reformatImageByteArray , 0, retVal.reformatImageByteArray.length);

        if (retVal.reformatImageTwoByteArray != null)
            retVal.reformatImageTwo = BitmapFactory.decodeByteArray(retVal.reformatImageTwoByteArray , 0, retVal.reformatImageTwoByteArray.length);

        return retVal;
    }

    /**
     * A card from licenseCardWithJson counts as non-empty even when every field is blank; the
     * no-card case is signalled by that method returning null instead.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Reads a primitive field, so a missing IsAddressCorrected key gives false and this getter
     * cannot throw.
     */
    public boolean isAddressCorrected() {
        return isAddressCorrected;
    }

    public void setAddressCorrected(boolean addressCorrected) {
        isAddressCorrected = addressCorrected;
    }

    /**
     * Primitive, unlike the other Gson-bound flags, so absence reads as false rather than null.
     */
    @SerializedName(kDriversCardIsAddressCorrected)
    private boolean isAddressCorrected;

    @SerializedName(kDriversCardIsAddressVerified)
    private boolean isAddressVerified;


    /**
     * Returns null when the response carried no DocumentVerificationConfidenceRating.
     */
    public Integer getDocumentVerificationConfidenceRating() {
        return documentVerificationConfidenceRating;
    }
}
