/*
 * Holds three destination type names as string constants.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

public class DestinationType{
	public static final String PERSON = "PERSON";
	public static final String GROUP = "GROUP";
	public static final String TERMINAL = "TERMINAL";
}
