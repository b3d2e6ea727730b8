/*
 * Callbacks RequestBase fires after classifying a response as success or error.
 */
package br.com.brilaria.smobileresponder.network;

public interface IRequestHandler {
  void onSuccess();

  void onError();
}
