/*
 * Carries what was read from an electronic travel document chip: the MRZ fields from DG1, raw
 * encoded bytes of data groups 1 to 15 and the SOD, the parsed SODFile with its data group hashes
 * and algorithms, and flags for which access protocols (BAC, AA, CA, TA) are supported and which
 * succeeded. The only constructor fills the MRZ fields from a DG1File; everything else keeps its
 * default until a setter or a direct field write changes it. supportedMethodsString,
 * notSupportedMethodsString and CardDetailsString turn the flags and fields into display text.
 */
package com.norrilin.mobilesdk;

import java.io.Serializable;
import java.util.Map;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;

public class NorrilinNFCCardDetails implements Serializable {

    /**
     * Public fields, so callers can bypass the accessors; the constructor fills these eleven
     * strings plus DocumentType and Gender from the DG1 MRZ.
     */
    public String DateOfBirth;
    public String DateOfExpiry;
    public String DocumentCode;
    public String IssuingState;
    public String DocumentNumber;
    public String Nationality;
    public String OptionalData1;
    public String OptionalData2;
    public String PersonalNumber;
    public String PrimaryIdentifier;
    public String SecondaryIdentifier;
    public int DocumentType;
    public Gender Gender;
    /**
     * Not touched by the constructor; these stay null until the matching setter runs.
     */
    public String ldsVersion;
    public String docSignerValidity;
    public String digestAlgorithm;
    public String signatureAlgorithm;
    /**
     * Both start false and change only through their setters, so an object that was never checked
     * reports neither the hashes nor the signature as authentic.
     */
    public boolean authenticDataGroupHashes;
    public boolean authenticDocSignature;
    /**
     * Stored and returned as the same map object with no copy, so later changes the caller makes
     * to its map show through the getter.
     */
    public Map<Integer, byte[]> dataGroupHashes;
    public SODFile sodFile;
    /**
     * Raw encoded bytes for each data group and for the SOD; each is null until set and, like the
     * map, is kept and returned by reference.
     */
    public byte[] dg1Encoded, dg2Encoded,  dg3Encoded,  dg4Encoded,  dg5Encoded,
            dg6Encoded,  dg7Encoded,  dg8Encoded,  dg9Encoded,  dg10Encoded,
            dg11Encoded,  dg12Encoded,  dg13Encoded,  dg14Encoded,  dg15Encoded, SODEncoded;

    /**
     * BAC starts supported and authenticated while AA, CA and TA start false; with these defaults
     * supportedMethodsString gives "BAC" and notSupportedMethodsString gives "AA,CA,TA".
     */
    public boolean bacSupported = true;
    public boolean caSupported;
    public boolean aaSupported;
    public boolean taSupported;
    public boolean bacAunthenticated = true;
    public boolean caAunthenticated;
    public boolean aaAunthenticated;
    public boolean taAunthenticated;

    /**
     * The accessors below return the stored references directly; none of them copies or checks the
     * value.
     */
    public SODFile getSodFile() {
        return sodFile;
    }

    public byte[] getDg1Encoded() {
        return dg1Encoded;
    }

    public byte[] getDg2Encoded() {
        return dg2Encoded;
    }

    public byte[] getDg3Encoded() {
        return dg3Encoded;
    }

    public byte[] getDg4Encoded() {
        return dg4Encoded;
    }

    public byte[] getDg5Encoded() {
        return dg5Encoded;
    }

    public byte[] getDg6Encoded() {
        return dg6Encoded;
    }

    public byte[] getDg7Encoded() {
        return dg7Encoded;
    }

    public byte[] getDg8Encoded() {
        return dg8Encoded;
    }

    public byte[] getDg9Encoded() {
        return dg9Encoded;
    }

    public byte[] getDg10Encoded() {
        return dg10Encoded;
    }

    public byte[] getDg11Encoded() {
        return dg11Encoded;
    }

    public byte[] getDg12Encoded() {
        return dg12Encoded;
    }

    public byte[] getDg13Encoded() {
        return dg13Encoded;
    }

    public byte[] getDg14Encoded() {
        return dg14Encoded;
    }

    public byte[] getDg15Encoded() {
        return dg15Encoded;
    }

    public byte[] getSODEncoded() {
        return SODEncoded;
    }

    public boolean isAuthenticDocSignature() {
        return authenticDocSignature;
    }

    public String getDateOfBirth() {
        return DateOfBirth;
    }

    public String getDateOfExpiry() {
        return DateOfExpiry;
    }

    public String getDocumentCode() {
        return DocumentCode;
    }

    public String getIssuingState() {
        return IssuingState;
    }

    public String getDocumentNumber() {
        return DocumentNumber;
    }

    public String getNationality() {
        return Nationality;
    }

    public String getOptionalData1() {
        return OptionalData1;
    }

    public String getOptionalData2() {
        return OptionalData2;
    }

    public String getPersonalNumber() {
        return PersonalNumber;
    }

    public String getPrimaryIdentifier() {
        return PrimaryIdentifier;
    }

    public String getSecondaryIdentifier() {
        return SecondaryIdentifier;
    }

    public int getDocumentType() {
        return DocumentType;
    }

    public net.sf.scuba.data.Gender getGender() {
        return Gender;
    }

    public String getLdsVersion() {
        return ldsVersion;
    }

    public String getDocSignerValidity() {
        return docSignerValidity;
    }

    public Map<Integer, byte[]> getDataGroupHashes()
    {
        return this.dataGroupHashes;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public boolean isAuthenticDataGroupHashes() {
        return authenticDataGroupHashes;
    }

    public boolean isBacSupported() {
        return bacSupported;
    }
    public boolean isCaSupported() {
        return caSupported;
    }
    public boolean isAaSupported() {
        return aaSupported;
    }
    public boolean isTaSupported() {
        return taSupported;
    }
    public boolean isBacAunthenticated() {
        return bacAunthenticated;
    }

    public boolean isCaAunthenticated() {
        return caAunthenticated;
    }

    public boolean isAaAunthenticated() {
        return aaAunthenticated;
    }

    public boolean isTaAunthenticated() {
        return taAunthenticated;
    }

    /**
     * Setters assign without checks, so null or any string is accepted and later shows up as is in
     * CardDetailsString.
     */
    public void setDateOfBirth(String dateOfBirth) {
        DateOfBirth = dateOfBirth;
    }

    public void setDateOfExpiry(String dateOfExpiry) {
        DateOfExpiry = dateOfExpiry;
    }

    public void setDocumentCode(String documentCode) {
        DocumentCode = documentCode;
    }

    public void setIssuingState(String issuingState) {
        IssuingState = issuingState;
    }

    public void setDocumentNumber(String documentNumber) {
        DocumentNumber = documentNumber;
    }

    public void setNationality(String nationality) {
        Nationality = nationality;
    }

    public void setOptionalData1(String optionalData1) {
        OptionalData1 = optionalData1;
    }

    public void setOptionalData2(String optionalData2) {
        OptionalData2 = optionalData2;
    }

    public void setPersonalNumber(String personalNumber) {
        PersonalNumber = personalNumber;
    }

    public void setDocSignerValidity(String docSignerValidity) {
        this.docSignerValidity = docSignerValidity;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public void setAuthenticDataGroupHashes(boolean authenticDataGroupHashes) {
        this.authenticDataGroupHashes = authenticDataGroupHashes;
    }

    public void setSodFile(SODFile sodFile) {
        this.sodFile = sodFile;
    }

    public void setDg1Encoded(byte[] dg1Encoded) {
        this.dg1Encoded = dg1Encoded;
    }

    public void setDg2Encoded(byte[] dg2Encoded) {
        this.dg2Encoded = dg2Encoded;
    }

    public void setDg3Encoded(byte[] dg3Encoded) {
        this.dg3Encoded = dg3Encoded;
    }

    public void setDg4Encoded(byte[] dg4Encoded) {
        this.dg4Encoded = dg4Encoded;
    }

    public void setDg5Encoded(byte[] dg5Encoded) {
        this.dg5Encoded = dg5Encoded;
    }

    public void setDg6Encoded(byte[] dg6Encoded) {
        this.dg6Encoded = dg6Encoded;
    }

    public void setDg7Encoded(byte[] dg7Encoded) {
        this.dg7Encoded = dg7Encoded;
    }

    public void setDg8Encoded(byte[] dg8Encoded) {
        this.dg8Encoded = dg8Encoded;
    }

    public void setDg9Encoded(byte[] dg9Encoded) {
        this.dg9Encoded = dg9Encoded;
    }

    public void setDg10Encoded(byte[] dg10Encoded) {
        this.dg10Encoded = dg10Encoded;
    }

    public void setDg11Encoded(byte[] dg11Encoded) {
        this.dg11Encoded = dg11Encoded;
    }

    public void setAuthenticDocSignature(boolean authenticDocSignature) {
        this.authenticDocSignature = authenticDocSignature;
    }

    public void setDg12Encoded(byte[] dg12Encoded) {
        this.dg12Encoded = dg12Encoded;
    }

    public void setDg13Encoded(byte[] dg13Encoded) {
        this.dg13Encoded = dg13Encoded;
    }

    public void setDg14Encoded(byte[] dg14Encoded) {
        this.dg14Encoded = dg14Encoded;
    }

    public void setDg15Encoded(byte[] dg15Encoded) {
        this.dg15Encoded = dg15Encoded;
    }

    public void setSODEncoded(byte[] SODEncoded) {
        this.SODEncoded = SODEncoded;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void setLdsVersion(String ldsVersion) {
        this.ldsVersion = ldsVersion;
    }

    public void setDataGroupHashes(Map<Integer, byte[]> dataGroupHashes) {
        this.dataGroupHashes = dataGroupHashes;
    }

    public void setPrimaryIdentifier(String primaryIdentifier) {
        PrimaryIdentifier = primaryIdentifier;
    }

    public void setSecondaryIdentifier(String secondaryIdentifier) {
        SecondaryIdentifier = secondaryIdentifier;
    }

    public void setDocumentType(int documentType) {
        DocumentType = documentType;
    }

    public void setGender(net.sf.scuba.data.Gender gender) {
        Gender = gender;
    }

    /**
     * These flags feed supportedMethodsString, notSupportedMethodsString and the authentication
     * lines of CardDetailsString.
     */
    public void setBacSupported(boolean bacSupported) {
        this.bacSupported = bacSupported;
    }

    public void setCaSupported(boolean caSupported) {
        this.caSupported = caSupported;
    }

    public void setAaSupported(boolean aaSupported) {
        this.aaSupported = aaSupported;
    }

    public void setTaSupported(boolean taSupported) {
        this.taSupported = taSupported;
    }

    public void setBacAunthenticated(boolean bacAunthenticated) {
        this.bacAunthenticated = bacAunthenticated;
    }

    public void setCaAunthenticated(boolean caAunthenticated) {
        this.caAunthenticated = caAunthenticated;
    }

    public void setAaAunthenticated(boolean aaAunthenticated) {
        this.aaAunthenticated = aaAunthenticated;
    }

    public void setTaAunthenticated(boolean taAunthenticated) {
        this.taAunthenticated = taAunthenticated;
    }

    /**
     * Lists supported protocols only when BAC is supported; otherwise the result is "None" even if
     * AA, CA or TA are flagged. Example: BAC and CA true with AA and TA false gives "BAC,CA".
     */
    public String supportedMethodsString(){
        String retStr = "None";
        if(isBacSupported()) {
            retStr = "BAC";
            // AA, CA and TA are appended in that fixed order, each with a leading comma, since
            // "BAC" is already in place before them.
            if(isAaSupported()) {
                retStr = retStr + ",AA";
            }
            if(isCaSupported()) {
                retStr = retStr + ",CA";
            }
            if(isTaSupported()) {
                retStr = retStr + ",TA";
            }
        }

        return retStr;
    }

    /**
     * Builds a comma-separated list of the protocols flagged unsupported, in the order BAC, AA,
     * CA, TA, and returns an empty string when all four are supported. Example: BAC false, AA
     * true, CA false, TA true gives "BAC,CA".
     */
    public String notSupportedMethodsString(){
        String retStr = "";
        if(!isBacSupported()) {
            // Checking for the empty string decides whether a comma is needed, so the list never
            // starts with one.
            if(retStr.equals("")) {
                retStr = "BAC";
            }else{
                retStr = retStr + ",BAC";
            }
        }
        if(!isAaSupported()) {
            if(retStr.equals("")) {
                retStr = "AA";
            }else{
                retStr = retStr + ",AA";
            }
        }
        if(!isCaSupported()) {
            if(retStr.equals("")) {
                retStr = "CA";
            }else{
                retStr = retStr + ",CA";
            }
        }
        if(!isTaSupported()) {
            if(retStr.equals("")) {
                retStr = "TA";
            }else{
                retStr = retStr + ",TA";
            }
        }

        return retStr;
    }

    /**
     * Every instance starts from a DG1File; getMRZInfo is called again for each field, and all
     * values come from that MRZ info.
     */
    public NorrilinNFCCardDetails(DG1File dg1)
    {
        // Only the two dates go through NFCUtils.changeMrZDateFormat; the other MRZ values are
        // copied as returned.
        this.DateOfBirth = NFCUtils.changeMrZDateFormat(dg1.getMRZInfo().getDateOfBirth());
        this.DateOfExpiry = NFCUtils.changeMrZDateFormat(dg1.getMRZInfo().getDateOfExpiry());
        this.DocumentCode = dg1.getMRZInfo().getDocumentCode();
        this.IssuingState = dg1.getMRZInfo().getIssuingState();
        this.DocumentNumber = dg1.getMRZInfo().getDocumentNumber();
        this.Nationality = dg1.getMRZInfo().getNationality();
        this.OptionalData1 = dg1.getMRZInfo().getOptionalData1();
        this.OptionalData2 = dg1.getMRZInfo().getOptionalData2();
        this.PersonalNumber = dg1.getMRZInfo().getPersonalNumber();
        this.PrimaryIdentifier = dg1.getMRZInfo().getPrimaryIdentifier();
        this.SecondaryIdentifier = dg1.getMRZInfo().getSecondaryIdentifier();
        this.DocumentType = dg1.getMRZInfo().getDocumentType();
        // Gender is kept as the scuba Gender value, and CardDetailsString prints it through its
        // toString.
        this.Gender = dg1.getMRZInfo().getGender();


    }


    /**
     * Builds a multi-line report with one "Name :value" line per MRZ field, then one line per
     * protocol; string concatenation prints any null field as "null".
     */
    public String CardDetailsString()
    {
        String resultString = "DateOfBirth :" + getDateOfBirth();
        resultString += "\nDateOfExpiry :" + getDateOfExpiry();
        resultString += "\nDocumentCode :" + getDocumentCode();
        resultString += "\nIssuingState :" + getIssuingState();
        resultString += "\nDocumentNumber :" + getDocumentNumber();
        resultString += "\nNationality :" + getNationality();
        resultString += "\nOptionalData1 :" + getOptionalData1();
        resultString += "\nOptionalData2 :" + getOptionalData2();
        resultString += "\nPersonalNumber :" + getPersonalNumber();
        resultString += "\nPrimaryIdentifier :" + getPrimaryIdentifier();
        resultString += "\nSecondaryIdentifier :" + getSecondaryIdentifier();
        // DocumentType is an int, so it prints as its number.
        resultString += "\nDocumentType :" + getDocumentType();
        resultString += "\nGender :" + getGender();

        // Each protocol line depends only on its Aunthenticated flag and not on the matching
        // supported flag, so a protocol left false reads as failed. With the defaults the report
        // ends with BAC succeeded and the other three failed.
        if(bacAunthenticated)
            resultString += "\nBAC Authentication succeeded.";
        else
            resultString += "\nBAC Authentication failed.";

        if(caAunthenticated)
            resultString += "\nChip Authentication succeeded.";
        else
            resultString += "\nChip Authentication failed.";

        if(aaAunthenticated)
            resultString += "\nActive Authentication succeeded.";
        else
            resultString += "\nActive Authentication failed.";

        if(taAunthenticated)
            resultString += "\nTerminal Authentication succeeded.";
        else
            resultString += "\nTerminal Authentication failed.";

        return resultString;
    }
}
