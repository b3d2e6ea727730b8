/*
 * Runs the logon and logoff cycle in two stages: the request methods only send network requests,
 * and the confirm methods change local state. confirmLogon records username, phone and unit, saves
 * two remember-me preferences, opens MainActivity and then starts every manager. On the way out,
 * showLogoutDialog checks the unit status before offering logoff, logoff sends the request, and
 * confirmLogoff clears the fields, stops the managers and returns to LoginActivity. All state is
 * static, so the whole process shares a single logged-in identity.
 */
package br.com.brilaria.smobileresponder.manager;

import android.content.DialogInterface;

import br.com.brilaria.smobileresponder.ConfigurationHelper;
import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.network.IRequestHandler;
import br.com.brilaria.smobileresponder.network.requests.ChangePasswordRequest;
import br.com.brilaria.smobileresponder.network.requests.LogoffRequest;
import br.com.brilaria.smobileresponder.network.requests.LogonChangeUserRequest;
import br.com.brilaria.smobileresponder.network.requests.LogonRequest;
import br.com.brilaria.smobileresponder.view.activities.LoginActivity;
import br.com.brilaria.smobileresponder.view.activities.MainActivity;

public class CredentialsManager {

	private static String loggedUsername;
	private static String loggedPhone;
	private static String loggedUnit;
	
	/**
	 * Boxed Boolean that starts as false; it only becomes true in confirmLogon and false again in
	 * confirmLogoff.
	 */
	private static Boolean isLogged = false;
	
	// Construtores
	
	private CredentialsManager() { }
	
	// Properties
	
	public static String getLoggedUsername() {
		return loggedUsername;
	}
	
	public static String getLoggedPhone() {
		return loggedPhone;
	}
	
	public static String getLoggedUnit() {
		return loggedUnit;
	}
	
	public static Boolean isLogged() {
		return isLogged;
	}
	
	// Preferências
			
	public static Boolean isRememberMeActive() {
		// With no saved value this reads as false, and the three string getters below read as
		// empty strings.
		return ConfigurationHelper.loadPreference(ConfigurationHelper.ConfigurationEntry.RememberMeActive, false);
	}
	
	public static String getRememberMeUsername() {
		return ConfigurationHelper.loadPreference(ConfigurationHelper.ConfigurationEntry.RememberMeUsername, "");
	}
	
	public static String getRememberMePhone() {
		return ConfigurationHelper.loadPreference(ConfigurationHelper.ConfigurationEntry.RememberMePhone, "");
	}
	
	public static String getRememberMeUnit() {
		return ConfigurationHelper.loadPreference(ConfigurationHelper.ConfigurationEntry.RememberMeUnit, "");
	}
	
	// Métodos
	
	public static void logon(String username, String password, String phone, String unit, Boolean rememberMe) {		
		// Nothing local changes here; the logged-in fields are set only when confirmLogon runs.
		NetworkManager.sendRequest(new LogonRequest(username, password, phone, unit, rememberMe));
	}
	
	public static void logonChangeUser(String username, String password, String phone, String unit, Boolean rememberMe) {
		NetworkManager.sendRequest(new LogonChangeUserRequest(username, password, phone, unit, rememberMe));
	}
	
	/**
	 * Parameter order differs from logon: unit comes before phone here.
	 */
	public static void confirmLogon(String username, String unit, String phone, Boolean rememberMe) {
		loggedUsername = username;
		loggedPhone = phone;
		loggedUnit = unit;
		
		// The fields and flag are set before the main screen opens and the managers start, so
		// anything started afterwards can already read the logged-in unit.
		isLogged = true;
		
		// save preference
		ConfigurationHelper.savePreference(ConfigurationHelper.ConfigurationEntry.RememberMeActive, rememberMe);
		// Only the remember-me flag and the unit are written here; the username and phone entries
		// read by the getters above are not saved in this class.
		ConfigurationHelper.savePreference(ConfigurationHelper.ConfigurationEntry.RememberMeUnit, unit);		
		
		// starts main activity
		NavigationHelper.startActivity(MainActivity.class);
		
		// initializes managers
		ApplicationManager.initializeManagers();		
	}
	
	// Methods
	
	public static void showLogoutDialog() {
		// Logout is offered only in the Available, AvailableOnMdt or OutOfService states. In any
		// other state an information alert with no listener is shown, and no request is sent.
		if(UnitsManager.getUnitStatus() != UnitStatus.Available &&
			UnitsManager.getUnitStatus() != UnitStatus.AvailableOnMdt &&
			UnitsManager.getUnitStatus() != UnitStatus.OutOfService) {
			NavigationHelper.showAlertDialog(
					R.string.alert_logout_title, 
					R.string.alert_logout_message_unitnotavailable, 
					null);
			
			return;
		}
		
		// The positive button sends the logoff, and the negative one only closes the dialog.
		NavigationHelper.showAskDialog(
				R.string.logout_title, 
				R.string.logout_message_confirm, 
				new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming sends the logoff with 1 as its mileage. Local state is
                        // cleared later, in confirmLogoff.
                        CredentialsManager.logoff(1);
                    }
                }, 
				new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
	}
	
	public static void logoff(int mileage) {
		// Only sends the request with the given mileage; login state and managers are left
		// untouched until confirmLogoff runs.
		NetworkManager.sendRequest(new LogoffRequest(mileage));		
	}
	
	public static void openLoginActivity() {
		// Unlike confirmLogoff, this opens the login screen without clearing credentials or
		// stopping managers.
		NavigationHelper.startActivity(LoginActivity.class);
	}
	
	public static void confirmLogoff() {
		// The fields are cleared before the managers stop, so isLogged already reports false while
		// they shut down.
		isLogged = false;
		loggedUsername = null;
		loggedPhone = null;
		loggedUnit = null;
		
		// stops managers
		ApplicationManager.stopManagers();
		
		// starts login activity
		NavigationHelper.startActivity(LoginActivity.class);
	}
	
	public static void changePassword(String oldPassword, String newPassword) {
		ChangePasswordRequest request = new ChangePasswordRequest(oldPassword, newPassword);
		// The handler is attached before sending, so success shows a confirmation alert.
		request.setHandler( new IRequestHandler()
		{
			@Override
			public void onSuccess() {
		    	NavigationHelper.showAlertDialog(
		    			R.string.alert_changepassword_title, 
		    			R.string.alert_changepassword_message_success, 
		    			null);
			}

			// Errors get no handling from this handler, so no alert is shown for a failed change.
			@Override
			public void onError() { }
		});
		
		NetworkManager.sendRequest(request);
	}	
}
