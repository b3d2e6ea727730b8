/*
 * Plain holder for one action entry of a MedicalForm: an id and description pair, a Medical text,
 * creation and update audit fields, and a UniqueId. Every field is a String that only its setter
 * changes, and getFormattedAction is the one derived value.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

public class MedicalFormAction {

    /**
     * Num1 is not filled in from the parent form; the caller must set it.
     */
    private String Num1;

    private String  IdAction;

    private String  DsAction;

    private String  Medical;

    private String  CreationUser;

    /**
     * MobileCdts and Cdts, like MobileUdts and Udts, are independent fields, and setting one never
     * touches the other.
     */
    private String  MobileCdts;

    private String  Cdts;

    private String  UpdateUser;

    private String  MobileUdts;

    private String  Udts;

    /**
     * Unlike exams and removals, which carry RowNum, actions carry this UniqueId; nothing here
     * generates it or checks it for uniqueness.
     */
    private String  UniqueId;

    public String getNum1() {
        return this.Num1;
    }

    public void setNum1(final String value) {
        this.Num1 = value;
    }

    public String getIdAction() {
        return this.IdAction;
    }

    public void setIdAction(final String value) {
        this.IdAction = value;
    }

    public String getDsAction() {
        return this.DsAction;
    }

    /**
     * Joins id and description with " - ": "12" and "ABC" give "12 - ABC". A null field prints as
     * the word null, so an action with nothing set gives "null - null" and never null.
     */
    public String getFormattedAction() {
        return getIdAction() + " - " + getDsAction();
    }

    public void setDsAction(final String value) {
        this.DsAction = value;
    }

    public String getMedical() {
        return this.Medical;
    }

    public void setMedical(final String value) {
        this.Medical = value;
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
        return Udts;
    }

    public void setUdts(final String value) {
        this.Udts = value;
    }

    public String getUniqueId() {
        return this.UniqueId;
    }

    public void setUniqueId(final String value) {
        this.UniqueId = value;
    }
}
