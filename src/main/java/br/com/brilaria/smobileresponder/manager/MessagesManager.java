/*
 * Keeps the unit's messages in memory, mirrored in SQLite through MessagesDataSource. initialize()
 * loads the stored messages. Receiving or sending adds a message to the list, stores it, copies
 * the database id back onto it, and refreshes the messages fragment if one exists. Sending also
 * sets the logged unit as sender and posts the message to the server.
 */
package br.com.brilaria.smobileresponder.manager;

import android.widget.Toast;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.dataContracts.MessageInfo;
import br.com.brilaria.smobileresponder.dataContracts.entities.Destination;
import br.com.brilaria.smobileresponder.dataContracts.entities.Employee;
import br.com.brilaria.smobileresponder.database.MessagesDataSource;
import br.com.brilaria.smobileresponder.database.SQLiteHelper;
import br.com.brilaria.smobileresponder.network.requests.DestinationRequest;
import br.com.brilaria.smobileresponder.network.requests.SendMessageRequest;
import br.com.brilaria.smobileresponder.view.FragmentTag;
import br.com.brilaria.smobileresponder.view.fragments.MessagesFragment;

import java.util.List;

public class MessagesManager {
	/**
	 * Null until initialize(); receiveMessage, sendMessage and deleteSelected expect it loaded.
	 */
	private static List<MessageInfo> messages;
	private static List<Destination> destinations;
	
	private static Boolean isInitialized = false;
	
	public static void initialize() {
		if (isInitialized)
			return;
		
		MessagesDataSource messageDataSource = SQLiteHelper.getInstance().getDataSource(MessagesDataSource.class);
		messages = messageDataSource.getMessages();
		
		isInitialized = true;
	}
	
	/**
	 * Only clears the flag; the loaded messages stay in memory until initialize() reloads them.
	 */
	public static void stop() {
		if (!isInitialized)
			return;
		
		isInitialized = false;
	}
	
	public static List<MessageInfo> getMessages() {
		return messages;
	}
	
	/**
	 * A null list is ignored and the previous destinations kept.
	 */
	public static void setDestinations(List<Destination> destinations) {
		if (destinations != null)
			MessagesManager.destinations = destinations;
	}
	
	/**
	 * Sends a search request for the term and returns nothing itself.
	 */
	public static void getDestinations(String term) {
		NetworkManager.sendRequest(new DestinationRequest(term));
	}
	
	public static void receiveMessage(MessageInfo message) {
		messages.add(message);
		
		MessagesDataSource messageDataSource = SQLiteHelper.getInstance().getDataSource(MessagesDataSource.class);
		// The id returned by the insert is copied back onto the in-memory message.
		long id = messageDataSource.addMessage(message);
		message.setId(id);
		
		Boolean viewUpdated = updateView();
		
		// When no messages fragment exists to show the message, a toast and a beep alert the user.
		if (!viewUpdated) {
			Toast.makeText(SMobileApplication.getInstance(), R.string.toast_messages_newmessage, Toast.LENGTH_LONG).show();
			SMobileApplication.playBeep();
		}
	}
	
	/**
	 * The message is stored and shown locally before the request is sent.
	 */
	public static void sendMessage(MessageInfo message, List<Destination> destination) {
		message.setSender(new Employee(CredentialsManager.getLoggedUnit()));
		message.setDestination(destination);
		messages.add(message);
		
		MessagesDataSource messageDataSource = SQLiteHelper.getInstance().getDataSource(MessagesDataSource.class);
		long id = messageDataSource.addMessage(message);
		message.setId(id);
		updateView();
		
		SendMessageRequest sendMessageRequest = new SendMessageRequest(message);
		NetworkManager.sendRequest(sendMessageRequest);
	}
	
	public static void deleteSelected() {
		MessagesDataSource messageDataSource = SQLiteHelper.getInstance().getDataSource(MessagesDataSource.class);
		
		// Walking backwards keeps the indices of unvisited items valid while checked items are
		// removed.
		for (int i = messages.size() - 1; i >= 0; i--) {
			MessageInfo m = messages.get(i);
			if (m.getChecked()) {
				messageDataSource.deleteMessage(m);
				messages.remove(m);
			}
		}
		
		updateView();
	}
	
	/**
	 * Returns true only when the messages fragment exists and was updated.
	 */
	private static boolean updateView() {
		MessagesFragment messagesFragment = (MessagesFragment)NavigationHelper.getFragment(FragmentTag.Messages);
		if (messagesFragment != null) { 
			messagesFragment.update();
			return true;
		}
		
		return false;
	}
}
