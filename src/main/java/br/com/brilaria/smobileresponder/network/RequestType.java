/*
 * OnLine shows dialogs, OffLine queues on network failure, Backgroud does neither.
 */
package br.com.brilaria.smobileresponder.network;

public enum RequestType {
  OnLine,
  Backgroud,
  OffLine
}
