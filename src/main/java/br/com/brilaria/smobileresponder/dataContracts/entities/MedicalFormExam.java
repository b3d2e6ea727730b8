/*
 * Holds one row of readings for a MedicalForm: the measurement fields PA, FC, FR, HGT, Spo2,
 * Glasgow and Temp, a free-text Observation, a RowNum, and the same creation and update audit
 * fields as the other form children. Every value is kept as a String exactly as given. Nothing is
 * parsed, converted or range-checked, so format rules belong to the code that fills or reads the
 * row.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

public class MedicalFormExam {

    /**
     * Num1 links the row to its form only if the caller copies the form's Num1 here.
     */
    private String Num1;

    /**
     * Readings are text, so a blank or non-numeric entry is stored unchanged, and any numeric
     * conversion must handle that at the point of use.
     */
    private String PA;

    private String FC;

    private String FR;

    private String HGT;

    private String Spo2;

    private String Glasgow;

    private String Observation;

    private String Temp;

    /**
     * RowNum is neither assigned nor checked for uniqueness here, so two rows with the same value
     * are both accepted.
     */
    private String RowNum;

    /**
     * Audit fields are never stamped automatically; each one must be set explicitly through its
     * setter.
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

    public String getPA() {
        return this.PA;
    }

    public void setPA(final String value) {
        this.PA = value;
    }

    public String getFC() {
        return this.FC;
    }

    public void setFC(final String value) {
        this.FC = value;
    }

    public String getTemp() {
        return this.Temp;
    }

    public void setTemp(final String value) {
        this.Temp = value;
    }

    public String getFR() {
        return this.FR;
    }

    public void setFR(final String value) {
        this.FR = value;
    }

    public String getHGT() {
        return this.HGT;
    }

    public void setHGT(final String value) {
        this.HGT = value;
    }

    public String getSpo2() {
        return this.Spo2;
    }

    public void setSpo2(final String value) {
        this.Spo2 = value;
    }

    public String getGlasgow() {
        return this.Glasgow;
    }

    public void setGlasgow(final String value) {
        this.Glasgow = value;
    }

    public String getObservation() {
        return this.Observation;
    }

    public void setObservation(final String value) {
        this.Observation = value;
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
