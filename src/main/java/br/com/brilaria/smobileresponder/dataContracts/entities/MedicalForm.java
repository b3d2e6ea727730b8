/*
 * Aggregates one form: three text header values, one MedicalFormGeneralInfo, and lists of exams,
 * removals and actions. Each child type also has its own Num1 field, and nothing here copies the
 * form's Num1 into the children, so callers keep them consistent.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

import java.util.ArrayList;
import java.util.List;

public class MedicalForm {

    private String Num1;

    /**
     * Complete and Sent are strings, not booleans, and no set of allowed values is enforced here.
     */
    private String Complete;

    private String Sent;

    /**
     * Child parts start non-null as an empty info object and empty lists, so a new form can be
     * filled through the getters alone. A setter swaps in the given reference, null included.
     */
    private MedicalFormGeneralInfo GeneralInfo = new MedicalFormGeneralInfo();

    /**
     * The getters return the live list, so adding to it changes this form directly.
     */
    private List<MedicalFormExam> Exams = new ArrayList<>();

    private List<MedicalFormRemoval> Removals = new ArrayList<>();

    private List<MedicalFormAction> Actions = new ArrayList<>();

    public String getNum1() {
        return this.Num1;
    }
    public void setNum1(final String value) {
        this.Num1 = value;
    }

    public String getComplete() {
        return this.Complete;
    }

    public void setComplete(final String value) {
        this.Complete = value;
    }

    public String getSent() {
        return this.Sent;
    }

    public void setSent(final String value) {
        this.Sent = value;
    }

    public MedicalFormGeneralInfo getGeneralInfo() {
        return GeneralInfo;
    }

    public void setGeneralInfo(final MedicalFormGeneralInfo value) {
        this.GeneralInfo = value;
    }

    public List<MedicalFormExam> getExams() {
        return Exams;
    }

    public void setExams(final List<MedicalFormExam> value) {
        this.Exams = value;
    }

    public List<MedicalFormRemoval> getRemovals() {
        return Removals;
    }

    public void setRemovals(final List<MedicalFormRemoval> value) {
        this.Removals = value;
    }


    public List<MedicalFormAction> getActions() {
        return Actions;
    }

    public void setActions(final List<MedicalFormAction> value) {
        this.Actions = value;
    }
}
