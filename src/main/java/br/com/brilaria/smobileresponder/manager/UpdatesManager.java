/*
 * Polls the server on a fixed Handler interval and applies each update it returns. initialize
 * reads the interval from the mobile configuration and posts the task at once; the task sends an
 * UpdateRequest and reposts itself, and stop cancels it. processUpdates turns each JSON entry into
 * an action by its Type field and runs the actions in array order.
 */
package br.com.brilaria.smobileresponder.manager;

import android.os.Handler;

import br.com.brilaria.smobileresponder.dataContracts.actions.ActionBase;
import br.com.brilaria.smobileresponder.dataContracts.actions.ChangeStatusAction;
import br.com.brilaria.smobileresponder.dataContracts.actions.DispatchEventAction;
import br.com.brilaria.smobileresponder.dataContracts.actions.MessageAction;
import br.com.brilaria.smobileresponder.dataContracts.actions.NewEventAction;
import br.com.brilaria.smobileresponder.dataContracts.actions.RemoveEventAction;
import br.com.brilaria.smobileresponder.dataContracts.actions.UpdateEventAction;
import br.com.brilaria.smobileresponder.network.requests.UpdateRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdatesManager
{
	private static Boolean isInitialized = false;
	private static Handler updateHandler = new Handler();
	private static long updateFrequency;
	private static Runnable updateTask = new Runnable()
	{
		public void run()
		{
			// Returning here skips the repost, so polling stops once the user is logged out.
			if(!CredentialsManager.isLogged())
				return;

			NetworkManager.sendRequest(new UpdateRequest());

			// The task is rescheduled right after sending, not after the reply arrives, so polls
			// keep a fixed cadence in milliseconds.
			updateHandler.postDelayed(this, updateFrequency);
		}
	};

	public static void initialize()
	{
		if(isInitialized)
			return;

		isInitialized = true;

		updateFrequency = ApplicationManager.getMobileConfiguration().getRequestUpdatesInterval();

		updateHandler.post(updateTask);
	}

	public static void stop()
	{
		if(!isInitialized)
			return;
		
		updateHandler.removeCallbacks(updateTask);
		isInitialized = false;
	}

	public static void processUpdates(JSONArray json)
	{
		JSONObject jsonObject;
		ActionBase action;
		int count = json.length();
		for(int i = 0; i < count; i++)
		{
			jsonObject = json.optJSONObject(i);
			action = getUpdateAction(jsonObject);
			if(action != null)
				action.process();
		}
	}
	
	// Maps the numeric "Type" field of an update to its action
	private static ActionBase getUpdateAction(JSONObject json)
	{
		// A missing Type reads as -1 and, like any value outside 1 to 6, gives null, so
		// processUpdates skips that entry.
		switch(json.optInt("Type", -1))
		{
			case 1:
				return new DispatchEventAction(json);
			case 2:
				return new MessageAction(json);
			case 3:
				return  new NewEventAction(json);
			case 4:
				return new RemoveEventAction(json);
			case 5:
				return new UpdateEventAction(json);
			case 6:
				return new ChangeStatusAction(json);
			default:
				return null;
		}
	}
}
