/*
 * Contract for a server request: it names the service and action, how it runs and whether it needs
 * authentication, and builds its HTTP body. It then takes either the parsed JSON result or a
 * ResultCode error, as an async-task callback with no progress value and a JSONObject result.
 */
package br.com.brilaria.smobileresponder.network;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.resources.IAsyncTaskCallback;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public interface IRequest extends IAsyncTaskCallback<Void, JSONObject> {
  void setHandler(IRequestHandler handler);

  Date getRequestTimestamp();

  String getService();

  String getAction();

  RequestType getRequestType();

  boolean getRequireAuthentication();

  String getDescription();

  HttpEntity getRequestEntity() throws UnsupportedEncodingException;

  void processResult(JSONObject result);

  void processError(ResultCode resultCode);
}
