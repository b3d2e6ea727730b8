/*
 * Turns a subclass's JSON body into the UTF-8 entity that SendRequestTask posts; a null body
 * becomes an empty string, still sent as application/json.
 */
package br.com.brilaria.smobileresponder.network;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public abstract class JsonRequestBase extends RequestBase {
  @Override
  public HttpEntity getRequestEntity() throws UnsupportedEncodingException {
    JSONObject body = getBody();

    StringEntity entity = new StringEntity(body != null ? body.toString() : "", "UTF-8");

    entity.setContentType("application/json");

    return entity;
  }

  public abstract JSONObject getBody();
}
