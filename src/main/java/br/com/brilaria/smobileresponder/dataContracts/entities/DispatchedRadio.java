/*
 * Pairs a unit id with its operator radio. AgencyEvent builds one for each entry of its
 * DispatchedRadio array, and the values cannot change afterward.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

public class DispatchedRadio {

	private String UnitId;
	private String OperatorRadio;
	
	public DispatchedRadio(String UnitId, String OperatorRadio) {
		this.UnitId = UnitId;
		this.OperatorRadio = OperatorRadio;
	}

	/**
	 * @return the unitId
	 */
	public String getUnitId() {
		return UnitId;
	}

	/**
	 * @return the operatorRadio
	 */
	public String getOperatorRadio() {
		return OperatorRadio;
	}
	
	
}
