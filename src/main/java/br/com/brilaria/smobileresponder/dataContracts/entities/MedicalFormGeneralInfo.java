/*
 * Holds the single general-information block of a MedicalForm: victim name, sex and age, a
 * hospital token, an outcome id and description pair, conduct, complaint, regulation medic, and
 * the shared audit fields. All values are Strings that setters store unchanged. The only logic is
 * in the two formatting getters, which rebuild their text from the stored fields on every call, so
 * they always show the latest setter values.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

public class MedicalFormGeneralInfo {

    private String Num1;

    private String VictimName;

    private String VictimSex;

    private String VictimAge;

    /**
     * VictimAge and VictimAgeMonth are separate fields, and nothing here combines or validates
     * them.
     */
    private String VictimAgeMonth;

    private String HospitalToken;

    private String IdOutcome;

    private String DsOutcome;

    private String Conduct;

    private String Complaint;

    private String RegulationMedic;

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

    public String getVictimName() {
        return this.VictimName;
    }

    public void setVictimName(final String value) {
        this.VictimName = value;
    }

    public String getVictimSex() {
        return this.VictimSex;
    }

    public void setVictimSex(final String value) {
        this.VictimSex = value;
    }

    /**
     * Maps the stored sex to a labelled code. Null stays null, and an empty string is returned as
     * is. Exactly "F" gives "1 - F", and every other non-empty value gives "2 - M". The test is
     * case-sensitive, so both "f" and "X" yield "2 - M".
     */
    public String getFormattedVictimSex() {
        return getVictimSex() != null && getVictimSex().length() > 0 ? getVictimSex().equals("F") ? "1 - F" : "2 - M" : getVictimSex();
    }

    public String getVictimAge() {
        return this.VictimAge;
    }

    public void setVictimAge(final String value) {
        this.VictimAge = value;
    }

    public String getVictimAgeMonth() {
        return this.VictimAgeMonth;
    }

    public void setVictimAgeMonth(final String value) {
        this.VictimAgeMonth = value;
    }

    public String getHospitalToken() {
        return this.HospitalToken;
    }

    public void setHospitalToken(final String value) {
        this.HospitalToken = value;
    }

    public String getIdOutcome() {
        return this.IdOutcome;
    }

    public void setIdOutcome(final String value) {
        this.IdOutcome = value;
    }

    public String getDsOutcome() {
        return this.DsOutcome;
    }

    public void setDsOutcome(final String value) {
        this.DsOutcome = value;
    }

    /**
     * Uses the same " - " join as the other form children: id "3" and description "ABC" give "3 -
     * ABC". An unset part prints as the word null.
     */
    public String getFormattedOutcome() {
        return getIdOutcome() + " - " + getDsOutcome();
    }

    public String getConduct() {
        return this.Conduct;
    }

    public void setConduct(final String value) {
        this.Conduct = value;
    }

    public String getComplaint() {
        return this.Complaint;
    }

    public void setComplaint(final String value) {
        this.Complaint = value;
    }

    public String getRegulationMedic() {
        return this.RegulationMedic;
    }

    public void setRegulationMedic(final String value) {
        this.RegulationMedic = value;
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
