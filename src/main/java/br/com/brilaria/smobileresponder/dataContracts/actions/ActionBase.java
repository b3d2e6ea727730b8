/*
 * Abstract base whose subclasses each apply one parsed JSON action through process().
 */
package br.com.brilaria.smobileresponder.dataContracts.actions;

public abstract class ActionBase
{
	public ActionBase()
	{
	}
	
	public abstract void process();
}
