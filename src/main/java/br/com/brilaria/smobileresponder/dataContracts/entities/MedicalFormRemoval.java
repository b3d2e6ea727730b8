/*
 * Holds one removal row of a MedicalForm: the chosen hospital region, hospital and refuse reason,
 * each stored as an id and description pair, plus RowNum and audit fields. These pairs correspond
 * to what HospitalRegion, Hospital and RefuseReason read from JSON, but here they are plain
 * strings with no reference to those objects. Three getters turn each pair into display text.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

public class MedicalFormRemoval {

    private String Num1;

    private String RowNum;

    /**
     * Ids and descriptions are set separately, and nothing checks that they belong together, so
     * the formatted text shows whatever pair was stored.
     */
    private String IdHospitalRegion;

    private String DsHospitalRegion;

    /**
     * The hospital and the region are stored independently of each other.
     */
    private String IdHospital;

    private String DsHospital;

    private String IdRefuseReason;

    private String DsRefuseReason;

    /**
     * Audit fields change only through their setters and are never stamped automatically.
     */
    private String CreationUser;

    private String MobileCdts;

    private String Cdts;

    private String UpdateUser;

    private String MobileUdts;

    private String Udts;

    public String getNum1() {
        return this.Num1;
    }

    public void setNum1(final String value) {
        this.Num1 = value;
    }

    public String getRowNum() {
        return this.RowNum;
    }

    public void setRowNum(final String value) {
        this.RowNum = value;
    }

    public String getIdHospitalRegion() {
        return this.IdHospitalRegion;
    }

    public void setIdHospitalRegion(final String value) {
        this.IdHospitalRegion = value;
    }

    public String getDsHospitalRegion() {
        return this.DsHospitalRegion;
    }

    public void setDsHospitalRegion(final String value) {
        this.DsHospitalRegion = value;
    }

    /**
     * Joins region id and description with " - ": "4" and "ABC" give "4 - ABC". Null parts appear
     * as the word null.
     */
    public String getFormattedRegion() {
        return getIdHospitalRegion() + " - " + getDsHospitalRegion();
    }

    public String getIdHospital() {
        return this.IdHospital;
    }

    public void setIdHospital(final String value) {
        this.IdHospital = value;
    }

    public String getDsHospital() {
        return this.DsHospital;
    }

    public void setDsHospital(final String value) {
        this.DsHospital = value;
    }

    /**
     * Uses the same format for the hospital pair.
     */
    public String getFormattedHospital() {
        return getIdHospital() + " - " + getDsHospital();
    }

    public String getIdRefuseReason() {
        return this.IdRefuseReason;
    }

    public void setIdRefuseReason(final String value) {
        this.IdRefuseReason = value;
    }

    public String getDsRefuseReason() {
        return this.DsRefuseReason;
    }

    public void setDsRefuseReason(final String value) {
        this.DsRefuseReason = value;
    }

    /**
     * Uses the same format for the refuse reason. A removal without a reason still yields "null -
     * null" rather than null, so the id field, not this result, tells whether a reason is set.
     */
    public String getFormattedReason() {
        return getIdRefuseReason() + " - " + getDsRefuseReason();
    }

    public String getCreationUser() {
        return this.CreationUser;
    }

    public void setCreationUser(final String value) {
        this.CreationUser = value;
    }

    public String getMobileCdts() {
        return this.MobileCdts;
    }

    public void setMobileCdts(final String value) {
        this.MobileCdts = value;
    }

    public String getCdts() {
        return this.Cdts;
    }

    public void setCdts(final String value) {
        this.Cdts = value;
    }

    public String getUpdateUser() {
        return UpdateUser;
    }

    public void setUpdateUser(final String value) {
        this.UpdateUser = value;
    }

    public String getMobileUdts() {
        return this.MobileUdts;
    }

    public void setMobileUdts(final String value) {
        this.MobileUdts = value;
    }

    public String getUdts() {
        return this.Udts;
    }

    public void setUdts(final String value) {
        this.Udts = value;
    }
}
