/*
 * Reads a unit status from an action's JSON. When processed, it stores the status in UnitsManager,
 * pushes it with updateUnitStatus, and then sets or resets TrackerManager's redirect start
 * location depending on whether the status is Redirecting.
 */
package br.com.brilaria.smobileresponder.dataContracts.actions;

import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.manager.TrackerManager;
import br.com.brilaria.smobileresponder.manager.UnitsManager;

import org.json.JSONObject;

public class ChangeStatusAction extends ActionBase
{
	public ChangeStatusAction(JSONObject actionJSON)
	{
		// A missing Status key defaults to UnitStatus.Unknown's code.
		m_Status = UnitStatus.getUnitStatus(actionJSON.optInt("Status", UnitStatus.Unknown.getCode()));
	}

	private UnitStatus m_Status;

	@Override
	public void process()
	{
		UnitsManager.setUnitStatus(m_Status);
		UnitsManager.updateUnitStatus();

		if (m_Status == UnitStatus.Redirecting)
			TrackerManager.setRedirectStartLocation();
		else
			TrackerManager.resetRedirectStartLocation();
	}
}
