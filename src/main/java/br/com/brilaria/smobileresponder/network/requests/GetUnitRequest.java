/*
 * Refreshes the current unit from the server. The request sends no body, and the response's "Data"
 * object replaces the unit through UnitsManager.updateUnit. If the unit is then Dispatched, the
 * dispatch is acknowledged automatically.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.Unit;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.manager.UnitsManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONObject;

public class GetUnitRequest extends JsonRequestBase {

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.GetUnit;
    }

    @Override
    public void processResult(JSONObject result){
        JSONObject jsonData = result.optJSONObject("Data");
        if (jsonData != null){
            UnitsManager.updateUnit(new Unit(jsonData));
            // The status is read after updateUnit, so it reflects whatever state updateUnit has
            // just set.
            if(UnitsManager.getUnitStatus() == UnitStatus.Dispatched)
                UnitsManager.acknowledge();
        }
    }

    @Override
    public JSONObject getBody() {
        return null;
    }

    @Override
    public void processError(ResultCode error) {}
}
