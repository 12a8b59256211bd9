/*
 * Holds the text fields and images of a passport read from a JSON result.
 * NorrilinPassportCardWithJson lets Gson fill each annotated field from its JSON key, then decodes
 * every non-null image byte array into the matching Bitmap field. The byte arrays and Bitmaps are
 * kept side by side: image setters change only the Bitmaps, and nothing keeps the two in step
 * afterwards. Plain getters and setters expose the other fields, and isEmpty judges the card by
 * first name and passport number alone.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PassportCard extends Card {

    /**
     * Full class name, passed as the tag to Utils.appendLog.
     */
    private static final String TAG = PassportCard.class.getName();

    /**
     Result JSON Keys
     */
    private static final String kCardAddress2Key = "Address2";
    private static final String kCardAddress3Key = "Address3";
    private static final String kCardCountryKey = "Country";
    private static final String kCardCountryLongKey = "CountryLong";
    private static final String kCardDateOfBirthKey = "DateOfBirth";
    private static final String kCardDateOfBirth4Key = "DateOfBirth4";
    private static final String kCardEnd_POBKey = "End_POB";
    private static final String kCardExpirationDateKey = "ExpirationDate";
    private static final String kCardExpirationDate4Key = "ExpirationDate4";
    private static final String kCardFaceImageKey = "FaceImage";
    private static final String kCardIssueDateKey = "IssueDate";
    private static final String kCardIssueDate4Key = "IssueDate4";
    private static final String kCardNameFirstKey = "NameFirst";
    private static final String kCardNameFirst_NonMRZKey = "NameFirst_NonMRZ";
    private static final String kCardNameLastKey = "NameLast";
    private static final String kCardNameLast_NonMRZKey = "NameLast_NonMRZ";
    private static final String kCardNameMiddleKey = "NameMiddle";
    private static final String kCardNationalityKey = "Nationality";
    private static final String kCardNationalityLongKey = "NationalityLong";
    private static final String kCardPassportNumberKey = "PassportNumber";
    private static final String kCardPersonalNumberKey = "PersonalNumber";
    private static final String kCardReformattedImageKey = "ReformattedImage";
    private static final String kCardSexKey = "Sex";
    private static final String kCardSignImageKey = "SignImage";
    private static final String kTransactionId = "TransactionId";
    private static final String kAuthenticationObject = "AuthenticationObject";
    private static final String kAuthenticationResult = "AuthenticationResult";
    /**
     * The JSON key is AuthenticationResultSummary, and its value is read as an array of strings.
     */
    private static final String kAuthenticationResultSummaryList = "AuthenticationResultSummary";

    /**
     * Gson sets each annotated field from the JSON key in its constant. A key missing from the
     * JSON leaves that field at its starting value, which is null for every String field without
     * an initializer.
     */
    @SerializedName(kCardAddress2Key) private String address2;
    @SerializedName(kCardAddress3Key) private String address3;
    @SerializedName(kCardCountryKey) private String country;
    @SerializedName(kCardCountryLongKey) private String countryLong;
    @SerializedName(kCardDateOfBirthKey) private String dateOfBirth;
    @SerializedName(kCardDateOfBirth4Key) private String dateOfBirth4;
    @SerializedName(kCardEnd_POBKey) private String end_POB;
    @SerializedName(kCardExpirationDateKey) private String expirationDate;
    @SerializedName(kCardExpirationDate4Key) private String expirationDate4;

    /**
     * Gson reads this from a JSON array of numbers, not from a base64 string. The Bitmap form is
     * built from it only by NorrilinPassportCardWithJson.
     */
    @SerializedName(kCardFaceImageKey) private byte[] faceImageByteArray;

    @SerializedName(kCardIssueDateKey) private String issueDate;
    @SerializedName(kCardIssueDate4Key) private String issueDate4;
    @SerializedName(kCardNameFirstKey) private String nameFirst;
    @SerializedName(kCardNameFirst_NonMRZKey) private String nameFirst_NonMRZ;
    @SerializedName(kCardNameLastKey) private String nameLast;
    @SerializedName(kCardNameLast_NonMRZKey) private String nameLast_NonMRZ;
    @SerializedName(kCardNameMiddleKey) private String nameMiddle;
    @SerializedName(kCardNationalityKey) private String nationality;
    @SerializedName(kCardNationalityLongKey) private String nationalityLong;
    @SerializedName(kCardPassportNumberKey) private String passportNumber;
    @SerializedName(kCardPersonalNumberKey) private String personalNumber;

    /**
     * Read from a JSON number array like faceImageByteArray and decoded into reformattedImage by
     * NorrilinPassportCardWithJson. signImageByteArray below is handled the same way for
     * signImage.
     */
    @SerializedName(kCardReformattedImageKey) private byte[] reformattedImageByteArray;

    @SerializedName(kCardSexKey) private String sex;

    @SerializedName(kCardSignImageKey) private byte[] signImageByteArray;

    /**
     * There is no setter for transactionId, so only Gson fills it, from the TransactionId key.
     */
    @SerializedName(kTransactionId) private String transactionId;

    /**
     * authenticationObject also has no setter and comes only from JSON. When a constructor runs,
     * these three start as an empty string and an empty list, so their getters return null only if
     * a JSON null or a null passed to a setter replaces them.
     */
    @SerializedName(kAuthenticationObject) private String authenticationObject = "";
    @SerializedName(kAuthenticationResult) private String authenticationResult = "";
    @SerializedName(kAuthenticationResultSummaryList) private ArrayList<String> authenticationResultSummaryList = new ArrayList<String>();

    /**
     * Decoded forms of the three byte arrays, with no SerializedName. They are set by
     * NorrilinPassportCardWithJson or the image setters, and stay null when the bytes are absent
     * or BitmapFactory cannot decode them.
     */
    private Bitmap faceImage, reformattedImage, signImage;

    public void setAddress2(String address2)
    {
        this.address2 = address2;
    }

    public void setAddress3(String address3)
    {
        this.address3 = address3;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public void setCountryLong(String countryLong)
    {
        this.countryLong = countryLong;
    }

    public void setDateOfBirth(String dateOfBirth)
    {
        this.dateOfBirth = dateOfBirth;
    }

    public void setDateOfBirth4(String dateOfBirth4)
    {
        this.dateOfBirth4 = dateOfBirth4;
    }

    public void setEnd_POB(String end_POB) {
        this.end_POB = end_POB;
    }

    public void setExpirationDate(String expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public void setExpirationDate4(String expirationDate4)
    {
        this.expirationDate4 = expirationDate4;
    }

    /**
     * Replaces only the Bitmap. getFaceImageByteArray keeps returning the bytes from JSON, so the
     * two can then show different images.
     */
    public void setFaceImage(Bitmap faceImage)
    {
        this.faceImage = faceImage;
    }

    public void setIssueDate(String issueDate)
    {
        this.issueDate = issueDate;
    }

    public void setIssueDate4(String issueDate4)
    {
        this.issueDate4 = issueDate4;
    }

    public void setNameFirst(String nameFirst)
    {
        this.nameFirst = nameFirst;
    }

    public void setNameFirst_NonMRZ(String nameFirst_NonMRZ)
    {
        this.nameFirst_NonMRZ = nameFirst_NonMRZ;
    }

    public void setNameLast(String nameLast)
    {
        this.nameLast = nameLast;
    }

    public void setNameLast_NonMRZ(String nameLast_NonMRZ)
    {
        this.nameLast_NonMRZ = nameLast_NonMRZ;
    }

    public void setNameMiddle(String nameMiddle)
    {
        this.nameMiddle = nameMiddle;
    }

    public void setNationality(String nationality)
    {
        this.nationality = nationality;
    }

    public void setNationalityLong(String nationalityLong)
    {
        this.nationalityLong = nationalityLong;
    }

    public void setPassportNumber(String passportNumber)
    {
        this.passportNumber = passportNumber;
    }

    public void setPersonalNumber(String personalNumber)
    {
        this.personalNumber = personalNumber;
    }

    /**
     * As with setFaceImage, reformattedImageByteArray is left unchanged.
     */
    public void setReformattedImage(Bitmap reformattedImage)
    {
        this.reformattedImage = reformattedImage;
    }

    public void setSex(String sex)
    {
        this.sex = sex;
    }

    /**
     * Leaves signImageByteArray unchanged, so it may no longer match signImage.
     */
    public void setSignImage(Bitmap signImage)
    {
        this.signImage = signImage;
    }

    /**
     * No check is made on authResult, so passing null makes getAuthenticationResult return null
     * instead of the empty default.
     */
    public void setAuthenticationResult(String authResult)
    {
        authenticationResult = authResult;
    }

    /**
     * Keeps the caller's list object, not a copy, so later changes to that list show through
     * getAuthenticationResultSummaryList.
     */
    public void setAuthenticationResultSummaryList(ArrayList<String> summaryList)
    {
        authenticationResultSummaryList = summaryList;
    }

    public String getAuthenticationResult()
    {
        return authenticationResult;
    }

    /**
     * Returns the stored list itself, so adding or removing items changes this card.
     */
    public ArrayList<String> getAuthenticationResultSummaryList()
    {
        return authenticationResultSummaryList;
    }

    public String getAddress2()
    {
        return address2;
    }

    public String getAddress3()
    {
        return address3;
    }

    public String getCountry()
    {
        return country;
    }

    public String getCountryLong()
    {
        return countryLong;
    }

    public String getDateOfBirth()
    {
        return dateOfBirth;
    }

    public String getDateOfBirth4()
    {
        return dateOfBirth4;
    }

    public String getEnd_POB()
    {
        return end_POB;
    }

    public String getExpirationDate()
    {
        return expirationDate;
    }

    public String getExpirationDate4() {
        return expirationDate4;
    }

    public Bitmap getFaceImage()
    {
        return faceImage;
    }

    public String getIssueDate()
    {
        return issueDate;
    }

    public String getIssueDate4() {
        return issueDate4;
    }

    public String getNameFirst()
    {
        return nameFirst;
    }

    public String getNameFirst_NonMRZ()
    {
        return nameFirst_NonMRZ;
    }

    public String getNameLast()
    {
        return nameLast;
    }

    public String getNameLast_NonMRZ()
    {
        return nameLast_NonMRZ;
    }

    public String getNameMiddle()
    {
        return nameMiddle;
    }

    public String getNationality()
    {
        return nationality;
    }

    public String getNationalityLong()
    {
        return nationalityLong;
    }

    public String getPassportNumber()
    {
        return passportNumber;
    }

    public String getPersonalNumber()
    {
        return personalNumber;
    }

    public Bitmap getReformattedImage()
    {
        return reformattedImage;
    }

    public String getSex()
    {
        return sex;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public Bitmap getSignImage()
    {
        return signImage;
    }

    /**
     * Returns the stored array, not a copy. Writing into it changes the bytes held by the card but
     * not the Bitmap already decoded from them.
     */
    public byte[] getFaceImageByteArray() {
        return faceImageByteArray;
    }

    public byte[] getReformattedImageByteArray() {
        return reformattedImageByteArray;
    }

    public byte[] getSignImageByteArray() {
        return signImageByteArray;
    }

    /**
     * Returns the AuthenticationObject value exactly as the JSON string held it, and nothing in
     * this class parses it further.
     */
    public String getAuthenticationObject()
    {
        return authenticationObject;
    }

    /**
     * Builds a card from a JSON result and decodes any image bytes into Bitmaps. Only the length
     * of the raw result is written to the log.
     */
    public static PassportCard NorrilinPassportCardWithJson(String sResult)
    {
        Utils.appendLog(TAG, "public static PASSPORT AcuanPassportCardWithJson(String sResult)");
        Utils.appendLog(TAG, "sResult=" + (sResult == null ? "null" : sResult.length() + " characters"));
        // A Gson with default settings: annotated fields map through their SerializedName keys,
        // and JSON keys that match no field are ignored.
        Gson gson = new Gson();
        // Gson returns null for a null or empty input string, which holds no card: null is
        // returned. Malformed JSON throws JsonSyntaxException.
        PassportCard retVal = gson.fromJson(sResult, PassportCard.class);
        if(retVal == null)
            return null;

        // Each image is decoded on its own. BitmapFactory.decodeByteArray returns null rather than
        // throwing when the bytes are not an image it can read, so a present array can still leave
        // its Bitmap null while the others decode.
        if(retVal.faceImageByteArray != null)
            retVal.faceImage = BitmapFactory.decodeByteArray(retVal.faceImageByteArray, 0, retVal.faceImageByteArray.length);
        if(retVal.reformattedImageByteArray != null)
            retVal.reformattedImage = BitmapFactory.decodeByteArray(retVal.reformattedImageByteArray, 0, retVal.reformattedImageByteArray.length);
        if(retVal.signImageByteArray != null)
            retVal.signImage = BitmapFactory.decodeByteArray(retVal.signImageByteArray, 0, retVal.signImageByteArray.length);

        // The byte arrays stay on the card beside the Bitmaps, so both forms remain available
        // through the getters.
        return retVal;
    }

    /**
     * A card is empty only when both nameFirst and passportNumber are null or empty. For example,
     * nameFirst null with passportNumber "" gives true, while nameFirst "" with passportNumber
     * "X123" gives false, since one filled value suffices. Other fields, images included, are
     * ignored.
     */
    @Override
    public boolean isEmpty(){
        return (nameFirst == null || nameFirst.isEmpty()) && (passportNumber == null || passportNumber.isEmpty());
    }
}
