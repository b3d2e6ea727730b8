/*
 * Pairs each outcome with a numeric code and a string resource for its description. getResultCode
 * turns a number back into an entry, and getJSONResult wraps an entry's number in a JSON object.
 */
package br.com.brilaria.smobileresponder.dataContracts;

import br.com.brilaria.smobileresponder.R;

import org.json.JSONException;
import org.json.JSONObject;

public enum ResultCode
{
	Success				(0, R.string.resultcode_success),
	GenericError		(1, R.string.resultcode_genericerror),
	AccessDenied		(2, R.string.resultcode_accessdenied),
	InvalidToken		(3, R.string.resultcode_invalidtoken),
	InvalidRequest		(4, R.string.resultcode_invalidrequest),
	UnsupportedVersion	(5, R.string.resultcode_unsupportedversion),
	InvalidUnit			(6, R.string.resultcode_invalidunit),
	InvalidImei			(7, R.string.resultcode_invalidimei),
    CustomError		    (8, R.string.resultcode_mdterror),
    InternalTimeout		(9, R.string.resultcode_internaltimeout),
    InternalError		(10, R.string.resultcode_internalerror),
    LogonRequired		(11, R.string.resultcode_logonrequired),
    InvalidUsernameOrPassword		(12, R.string.resultcode_invalidusernameorpassword),
    InvalidUser		    (13, R.string.resultcode_invaliduser),
    UserLoggedOn		(14, R.string.resultcode_userloggedon),
    
    
	/**
	 * From here on the codes are negative. getResultCode matches on the number alone, so every
	 * code must stay distinct from all the others.
	 */
	NetworkError		(-1, R.string.resultcode_networkerror),
	RequestTimeout		(-2, R.string.resultcode_requesttimeout),
	InvalidServerURL    (-3, R.string.resultcode_invalidserverurl),
	NotConnected		(-4, R.string.resultcode_notconnected);

	private ResultCode(int code, int descriptionResourceId)
	{
		m_DescriptionResourceId = descriptionResourceId;
		m_Code = code;
	}
	
	private int m_DescriptionResourceId;
	public int getDescriptionId() { return m_DescriptionResourceId; }

	private int m_Code;
	public int getCode() { return m_Code; }

	/**
	 * Builds an object whose only key is "ResultCode", holding the numeric code, for example
	 * {"ResultCode":4} for InvalidRequest. A JSONException is swallowed and the object is returned
	 * as it stands.
	 */
	public JSONObject getJSONResult()
	{
		JSONObject resultCodeJSON = new JSONObject();
		try
		{
			resultCodeJSON.put("ResultCode", getCode());
		}
		catch (JSONException e)
		{
		}
		return resultCodeJSON;
	}

	/**
	 * Scans values() in declaration order. An unmatched number such as 99 returns GenericError
	 * rather than null, so callers cannot tell it apart from a real code 1.
	 */
	public static ResultCode getResultCode(int code)
	{
		for (ResultCode rc: ResultCode.values())
		{
			if (rc.getCode() == code)
				return rc;
		}
		return ResultCode.GenericError;
	}
}
