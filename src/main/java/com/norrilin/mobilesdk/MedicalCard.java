/*
 * Models a scanned medical insurance card and builds one from a JSON result string.
 * NorrilinMedicalCardWithJson is the only way shown to fill the card from data: it copies scalar
 * fields straight from top-level keys and decodes two optional card images into bitmaps. It then
 * flattens five JSON arrays (addresses, phones, emails, web addresses, plan codes) into
 * comma-joined strings. Parse failures are logged through Utils.appendLog rather than thrown, so
 * callers always get a card object back. isEmpty then decides from the first name and member id
 * whether anything useful was read.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.ManageApp;
import com.norrilin.mobilesdk.util.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card holder, plan, pharmacy and address data read from one recognition result, plus up to two
 * reformatted card images; every text field is a plain string and is not validated or reformatted
 * here.
 */
public class MedicalCard extends Card {
    /**
     * Log tag passed to every Utils.appendLog call in this class, so log lines can be traced back
     * to card parsing.
     */
    private static final String TAG = MedicalCard.class.getName();

    /**
     * Name parts read as-is from top-level JSON keys; the email field, unlike these, is built from
     * the ListEmail array.
     */
    private String firstName;
    private String middlename;
    private String lastName;
    private String namePrefix;
    private String nameSuffix;
    private String email;

    private String dateOfBirth;

    /**
     * Plan and pharmacy fields; each is filled from the top-level key of the matching constant,
     * except phone number and web address, which are joined from arrays.
     */
    private String employer;
    private String issuerNumber;
    private String contractCode;
    private String memberName;
    private String memberId;
    private String groupNumber;
    private String groupName;
    private String copayEr;
    private String copayOv;
    private String copaySp;
    private String copayUc;
    private String deductible;
    private String coverage;
    private String planType;
    private String planProvider;
    private String planAdmin;
    private String webAddress;
    private String phoneNumber;
    private String rxBin;
    private String rxGroup;
    private String rxId;
    private String rxPcn;
    private String payerId;
    private String transactionId;

    /**
     * Free-form remainder the result reports under the Other key.
     */
    private String other;

    /**
     * Dates stay as the raw strings from the JSON and are not parsed into date types.
     */
    private String expirationDate;
    private String effectiveDate;

    /**
     * Address parts and plan code are built from arrays, so each may hold several values joined by
     * ", ", e.g. two address entries with City "A" and "B" give "A, B".
     */
    private String fullAddress;
    private String street;
    private String city;
    private String state;
    private String zip;
    private String planCode;

    /**
     * Decoded card images; either stays null when its key is absent or its bytes cannot be
     * decoded.
     */
    private Bitmap reformattedImage;
    private Bitmap reformattedImageTwo;

    /**
     * JSON keys read by NorrilinMedicalCardWithJson; renaming a value here changes which key in
     * the result is read.
     */
    private static final String kCardFirstNameKey = "FirstName";
    private static final String kCardMiddlenameKey = "MiddleName";
    private static final String kCardLastNameKey = "LastName";
    private static final String kCardNamePrefixKey = "NamePrefix";
    private static final String kCardNameSuffixKey = "NameSuffix";
    private static final String kCardListEmailkey = "ListEmail";

    private static final String kCardDateOfBirthKey = "DateOfBirth";

    private static final String kCardEmployerKey = "Employer";
    private static final String kCardIssuerNumberKey = "IssuerNumber";
    private static final String kCardContractCodeKey = "ContractCode";
    private static final String kCardMemberNameKey = "MemberName";
    private static final String kCardMemberIdKey = "MemberId";
    private static final String kCardGroupNumberKey = "GroupNumber";
    private static final String kCardGroupNameKey = "GroupName";
    private static final String kCardCopayErKey = "CopayEr";
    private static final String kCardCopayOvKey = "CopayOv";
    private static final String kCardCopaySpKey = "CopaySp";
    private static final String kCardCopayUcKey = "CopayUc";
    private static final String kCardDeductibleKey = "Deductible";
    private static final String kCardCoverageKey = "Coverage";
    private static final String kCardPlanTypeKey = "PlanType";
    private static final String kCardPlanProviderKey = "PlanProvider";
    private static final String kCardPlanAdminKey = "PlanAdmin";
    private static final String kCardListWebKey = "ListWeb";
    private static final String kCardListPhoneKey = "ListTelephone";
    private static final String kCardRxBinKey = "RxBin";
    private static final String kCardRxGroupKey = "RxGroup";
    private static final String kCardRxIdKey = "RxId";
    private static final String kCardRxPcnKey = "RxPcn";
    private static final String kCardPayerIdKey = "PayerId";
    private static final String kTransactionId = "TransactionId";

    private static final String kCardOtherKey = "Other";

    private static final String kCardExpirationDateKey = "ExpirationDate";
    private static final String kCardEffectiveDateKey = "EffectiveDate";

    private static final String kCardReformattedImageKey = "ReformattedImage";
    private static final String kCardReformattedImageTwoKey = "ReformattedImageTwo";

    private static final String kCardFullAddressKey = "FullAddress";
    private static final String kCardStreetKey = "Street";
    private static final String kCardCityKey = "City";
    private static final String kCardStateKey = "State";
    private static final String kCardZipKey = "Zip";
    /**
     * Keys of arrays rather than single values; each array element is an object whose entries are
     * merged into one string field.
     */
    private static final String kCardListAddressKey = "ListAddress";
    private static final String kCardListPlanCodeWebKey = "ListPlanCode";

    /**
     * Plain setters and getters follow; they store and return references with no checks, so null
     * is accepted and returned as given.
     */
    public void setCopayEr(String copayEr)
    {
        this.copayEr = copayEr;
    }

    public void setCopayOv(String copayOv)
    {
        this.copayOv = copayOv;
    }

    public void setCopaySp(String copaySp)
    {
        this.copaySp = copaySp;
    }

    public void setCopayUc(String copayUc)
    {
        this.copayUc = copayUc;
    }

    public void setCoverage(String coverage)
    {
        this.coverage = coverage;
    }

    public void setContractCode(String contractCode)
    {
        this.contractCode = contractCode;
    }

    public void setDateOfBirth(String dateOfBirth)
    {
        this.dateOfBirth = dateOfBirth;
    }

    public void setDeductible(String deductible)
    {
        this.deductible = deductible;
    }

    public void setEffectiveDate(String effectiveDate)
    {
        this.effectiveDate = effectiveDate;
    }

    public void setEmployer(String employer)
    {
        this.employer = employer;
    }

    public void setExpirationDate(String expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public void setGroupNumber(String groupNumber)
    {
        this.groupNumber = groupNumber;
    }

    public void setIssuerNumber(String issuerNumber)
    {
        this.issuerNumber = issuerNumber;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public void setMemberId(String memberId)
    {
        this.memberId = memberId;
    }

    public void setMemberName(String memberName)
    {
        this.memberName = memberName;
    }

    public void setMiddlename(String middlename)
    {
        this.middlename = middlename;
    }

    public void setNamePrefix(String namePrefix)
    {
        this.namePrefix = namePrefix;
    }

    public void setNameSuffix(String nameSuffix)
    {
        this.nameSuffix = nameSuffix;
    }

    public void setOther(String other)
    {
        this.other = other;
    }

    public void setPayerId(String payerId)
    {
        this.payerId = payerId;
    }

    public void setPlanAdmin(String planAdmin)
    {
        this.planAdmin = planAdmin;
    }

    public void setPlanProvider(String planProvider)
    {
        this.planProvider = planProvider;
    }

    public void setPlanType(String planType)
    {
        this.planType = planType;
    }

    public void setReformattedImage(Bitmap reformattedImage)
    {
        this.reformattedImage = reformattedImage;
    }

    public void setRxBin(String rxBin)
    {
        this.rxBin = rxBin;
    }

    public void setRxGroup(String rxGroup)
    {
        this.rxGroup = rxGroup;
    }

    public void setRxId(String rxId)
    {
        this.rxId = rxId;
    }

    public void setRxPcn(String rxPcn)
    {
        this.rxPcn = rxPcn;
    }

    public void setReformattedImageTwo(Bitmap reformattedImageTwo)
    {
        this.reformattedImageTwo = reformattedImageTwo;
    }

    public void setFullAddress(String fullAddress)
    {
        this.fullAddress = fullAddress;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public void setStreet(String street)
    {
        this.street = street;
    }

    public void setZip(String zip)
    {
        this.zip = zip;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public void setPlanCode(String planCode)
    {
        this.planCode = planCode;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setWebAddress(String webAddress)
    {
        this.webAddress = webAddress;
    }

    public String getCopayEr()
    {
        return copayEr;
    }

    public String getCopayOv()
    {
        return copayOv;
    }

    public String getCopaySp()
    {
        return copaySp;
    }

    public String getCopayUc()
    {
        return copayUc;
    }

    public String getCoverage()
    {
        return coverage;
    }

    public String getContractCode()
    {
        return contractCode;
    }

    public String getDateOfBirth()
    {
        return dateOfBirth;
    }

    public String getDeductible()
    {
        return deductible;
    }

    public String getEffectiveDate()
    {
        return effectiveDate;
    }

    public String getEmployer()
    {
        return employer;
    }

    public String getExpirationDate()
    {
        return expirationDate;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public String getGroupNumber()
    {
        return groupNumber;
    }

    public String getIssuerNumber()
    {
        return issuerNumber;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getMemberId()
    {
        return memberId;
    }

    public String getMemberName()
    {
        return memberName;
    }

    public String getMiddlename()
    {
        return middlename;
    }

    public String getNamePrefix()
    {
        return namePrefix;
    }

    public String getNameSuffix()
    {
        return nameSuffix;
    }

    public String getOther()
    {
        return other;
    }

    public String getPayerId()
    {
        return payerId;
    }

    public String getPlanAdmin()
    {
        return planAdmin;
    }

    public String getPlanProvider()
    {
        return planProvider;
    }

    public String getPlanType()
    {
        return planType;
    }

    public Bitmap getReformattedImage()
    {
        return reformattedImage;
    }

    public String getRxBin()
    {
        return rxBin;
    }

    public String getRxGroup()
    {
        return rxGroup;
    }

    public String getRxId()
    {
        return rxId;
    }

    public String getRxPcn()
    {
        return rxPcn;
    }

    public Bitmap getReformattedImageTwo()
    {
        return reformattedImageTwo;
    }

    public String getFullAddress()
    {
        return fullAddress;
    }

    public String getState()
    {
        return state;
    }

    public String getStreet()
    {
        return street;
    }

    public String getZip()
    {
        return zip;
    }

    public String getCity()
    {
        return city;
    }

    public String getPlanCode()
    {
        return planCode;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public String getEmail()
    {
        return email;
    }

    public String getWebAddress()
    {
        return webAddress;
    }

    /**
     * Has no setter; it is set only by NorrilinMedicalCardWithJson.
     */
    public String getTransactionId()
    {
        return transactionId;
    }

    /**
     * Builds a card from a JSON result string. Scalar fields come first, then images, then the
     * array-backed fields, which are reset to empty strings before their loops append to them. If
     * the string is not a valid JSON object, the constructor throws, the message is logged, and
     * the returned card has every field null, which isEmpty reports as empty.
     */
    public static MedicalCard NorrilinMedicalCardWithJson(String sResult)
    {
        Utils.appendLog(TAG, "public static MedicalCard NorrilinMedicalCardWithJson(String sResult)");
        // Logs only the length of the input, not its contents, so card data does not reach the
        // log.
        Utils.appendLog(TAG, "sResult=" + (sResult == null ? "null" : sResult.length() + " characters"));
        MedicalCard retVal = new MedicalCard();

        try {
            org.json.JSONObject response = new org.json.JSONObject(sResult);
            // optString yields an empty string for a missing key, so these fields end up non-null
            // after a successful parse.
            retVal.copayEr = response.optString(kCardCopayErKey);

            retVal.copayOv = response.optString(kCardCopayOvKey);

            retVal.copaySp = response.optString(kCardCopaySpKey);

            retVal.copayUc = response.optString(kCardCopayUcKey);

            retVal.coverage = response.optString(kCardCoverageKey);

            retVal.contractCode = response.optString(kCardContractCodeKey);

            retVal.dateOfBirth = response.optString(kCardDateOfBirthKey);

            retVal.deductible = response.optString(kCardDeductibleKey);

            retVal.effectiveDate = response.optString(kCardEffectiveDateKey);

            retVal.employer = response.optString(kCardEmployerKey);

            retVal.expirationDate = response.optString(kCardExpirationDateKey);

            retVal.firstName = response.optString(kCardFirstNameKey);

            retVal.groupName = response.optString(kCardGroupNameKey);

            retVal.groupNumber = response.optString(kCardGroupNumberKey);

            retVal.issuerNumber = response.optString(kCardIssuerNumberKey);

            retVal.lastName = response.optString(kCardLastNameKey);

            retVal.memberId = response.optString(kCardMemberIdKey);

            retVal.memberName = response.optString(kCardMemberNameKey);

            retVal.middlename = response.optString(kCardMiddlenameKey);

            retVal.namePrefix = response.optString(kCardNamePrefixKey);

            retVal.nameSuffix = response.optString(kCardNameSuffixKey);

            retVal.other = response.optString(kCardOtherKey);

            retVal.payerId = response.optString(kCardPayerIdKey);

            retVal.planAdmin = response.optString(kCardPlanAdminKey);

            retVal.planProvider = response.optString(kCardPlanProviderKey);

            retVal.planType = response.optString(kCardPlanTypeKey);

            retVal.rxBin = response.optString(kCardRxBinKey);

            retVal.rxGroup = response.optString(kCardRxGroupKey);

            retVal.rxId = response.optString(kCardRxIdKey);

            retVal.rxPcn = response.optString(kCardRxPcnKey);

            retVal.transactionId = response.optString(kTransactionId);

            // The first image is requested unconditionally, while the second is requested only
            // when its key is present and not JSON null, since isNull is true in both cases.
            byte[] cardReformattedByteArray = ManageApp.getInstance().jsonarrayTobyte(response,kCardReformattedImageKey);
            byte[] cardReformattedTwoByteArray = null;
            if (!response.isNull(kCardReformattedImageTwoKey)) {
                cardReformattedTwoByteArray = ManageApp.getInstance().jsonarrayTobyte(response,kCardReformattedImageTwoKey);
            }
            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so a non-null
            // array can still leave the image null.
            if (cardReformattedByteArray != null) {
                retVal.reformattedImage = BitmapFactory.decodeByteArray(cardReformattedByteArray, 0, cardReformattedByteArray.length);
            }
            else retVal.reformattedImage = null;
            if (cardReformattedTwoByteArray != null) {
                retVal.reformattedImageTwo = BitmapFactory.decodeByteArray(cardReformattedTwoByteArray, 0, cardReformattedTwoByteArray.length);
            }
            else retVal.reformattedImageTwo = null;
            // These fields must start as empty strings because the loops below test length() to
            // decide between assigning and appending; a null here would fail on the first value.
            retVal.city = "";
            retVal.fullAddress = "";
            retVal.state = "";
            retVal.street = "";
            retVal.zip = "";
            retVal.planCode = "";
            retVal.phoneNumber = "";
            retVal.email = "";
            retVal.webAddress = "";

            // A missing or non-array key yields an empty array from the helper, so the loop body
            // never runs and the address fields stay empty.
            JSONArray ListAddressArray = getArrayValueFromJson(response, kCardListAddressKey);
            // Each element is converted back to text and re-parsed as an object before its keys
            // are scanned.
            for (int i = 0; i < ListAddressArray.length(); i++) {
                org.json.JSONObject dictionary = null;
                try {
                    dictionary = new org.json.JSONObject(ListAddressArray.get(i).toString());
                } catch (JSONException e) {
                    Utils.appendLog(TAG, e.getMessage());
                }

                // Every key of the entry is checked against the five address keys; keys that match
                // none are ignored.
                Iterator<String> iter = dictionary.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = null;
                    try {
                        value =dictionary.getString(key);
                    } catch (JSONException e) {
                        Utils.appendLog(TAG, e.getMessage());
                    }
                    // First value assigns, later ones append after ", ", so fields from several
                    // address entries line up by position, e.g. street "1 Main", then "2 Oak"
                    // gives "1 Main, 2 Oak".
                    if (key.equals(kCardCityKey)) {
                        if (retVal.city.length() == 0)
                            retVal.city = value;
                        else retVal.city = retVal.city + ", " + value;
                    }
                    if (key.equals(kCardFullAddressKey)) {
                        if (retVal.fullAddress.length() == 0)
                            retVal.fullAddress = value;
                        else retVal.fullAddress = retVal.fullAddress + ", " + value;
                    }
                    if (key.equals(kCardStateKey)) {
                        if (retVal.state.length() == 0)
                            retVal.state = value;
                        else retVal.state = retVal.state + ", " + value;
                    }
                    if (key.equals(kCardStreetKey)) {
                        if (retVal.street.length() == 0)
                            retVal.street = value;
                        else retVal.street = retVal.street + ", " + value;
                    }
                    if (key.equals(kCardZipKey)) {
                        if (retVal.zip.length() == 0)
                            retVal.zip = value;
                        else retVal.zip = retVal.zip + ", " + value;
                    }
                }
            }

            // Phone entries keep only their Value key; other keys in each entry, such as a label,
            // are read but dropped.
            JSONArray ListTelephoneArray = getArrayValueFromJson(response, kCardListPhoneKey);

            for(int i=0; i < ListTelephoneArray.length(); i++) {
                org.json.JSONObject dictionary =null;
                try {
                    dictionary = new org.json.JSONObject(ListTelephoneArray.get(i).toString());
                } catch (JSONException e) {
                    Utils.appendLog(TAG, e.getMessage());
                }

                Iterator<String> iter = dictionary.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = null;
                    try {
                        value = dictionary.getString(key);
                    } catch (JSONException e) {
                        Utils.appendLog(TAG, e.getMessage());
                    }
                    // Same assign-then-append rule as the address fields: three phone entries give
                    // "p1, p2, p3".
                    if (key.equals("Value")) {
                        if (retVal.phoneNumber.length() == 0)
                        retVal.phoneNumber = value;
                        else retVal.phoneNumber = retVal.phoneNumber + ", " + value;
                    }
                }
            }

            // Emails are gathered from the ListEmail array's Value entries into the single email
            // field.
            JSONArray ListEmailArray = getArrayValueFromJson(response, kCardListEmailkey);

            for(int i=0; i < ListEmailArray.length(); i++) {
                org.json.JSONObject dictionary = null;
                try {
                    dictionary = new org.json.JSONObject(ListEmailArray.get(i).toString());
                } catch (JSONException e) {
                    Utils.appendLog(TAG, e.getMessage());
                }

                Iterator<String> iter = dictionary.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = null;
                    try {
                        value = dictionary.getString(key);
                    } catch (JSONException e) {
                        Utils.appendLog(TAG, e.getMessage());
                    }
                    if (key.equals("Value")) {
                        if (retVal.email.length() == 0)
                            retVal.email = value;
                        else retVal.email = retVal.email + ", " + value;
                    }
                }
            }

            // Web addresses use the same Value-key joining as phones and emails.
            JSONArray ListWebArray = getArrayValueFromJson(response, kCardListWebKey);

            for(int i=0; i < ListWebArray.length(); i++) {
                org.json.JSONObject dictionary = null;
                try {
                    dictionary = new org.json.JSONObject(ListWebArray.get(i).toString());
                } catch (JSONException e) {
                    Utils.appendLog(TAG, e.getMessage());
                }
                Iterator<String> iter = dictionary.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = null;
                    try {
                        value = dictionary.getString(key);
                    } catch (JSONException e) {
                        Utils.appendLog(TAG, e.getMessage());
                    }
                    if (key.equals("Value")) {
                        if (retVal.webAddress.length() == 0)
                            retVal.webAddress = value;
                        else retVal.webAddress = retVal.webAddress + ", " + value;
                    }
                }
            }

            // Plan codes come only from this array; there is no top-level PlanCode key read.
            JSONArray ListPlanCodeWebArray = getArrayValueFromJson(response, kCardListPlanCodeWebKey);
            for(int i=0; i < ListPlanCodeWebArray.length(); i++) {
                org.json.JSONObject dictionary = null;
                try {
                    dictionary = new org.json.JSONObject(ListPlanCodeWebArray.get(i).toString());
                } catch (JSONException e) {
                    Utils.appendLog(TAG, e.getMessage());
                }
                Iterator<String> iter = dictionary.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = null;
                    try {
                        value = dictionary.getString(key);
                    } catch (JSONException e) {
                        Utils.appendLog(TAG, e.getMessage());
                    }
                    if (key.equals("Value")) {
                        if (retVal.planCode.length() == 0)
                            retVal.planCode = value;
                        else retVal.planCode = retVal.planCode + ", " + value;
                    }
                }
            }

        } catch (JSONException e) {
            // Catches JSON errors from the initial parse or image reads; fields assigned before
            // the failure keep their values and later ones stay as they were.
            Utils.appendLog(TAG, e.getMessage());
        }

        // Always returns a card, never null, even when parsing failed.
        return retVal;
    }

    /**
     * Returns the array under skey, or an empty array when the key is missing or not an array, so
     * callers can loop without null checks.
     */
    private static JSONArray getArrayValueFromJson(org.json.JSONObject jsonObject, String skey)
    {
        // Preset to an empty array so the failure path still returns something iterable.
        JSONArray result = new JSONArray();
        try {
            result = jsonObject.getJSONArray(skey);
        } catch (JSONException e) {
            Utils.appendLog(TAG, e.getMessage());
        }
        return result;
    }

    @Override
    public boolean isEmpty() {
        // A card counts as empty when the first name is null, or when it is blank and the member
        // id is also null or blank. For example, a parsed result lacking both FirstName and
        // MemberId gives two empty strings and returns true, while a blank first name with member
        // id "123" returns false.
        return firstName == null || (firstName.isEmpty() && (memberId == null || memberId.isEmpty()));

    }
}
