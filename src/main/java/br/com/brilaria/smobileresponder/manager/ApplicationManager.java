/*
 * Holds the session-wide sign-in state (token, MobileConfiguration and a signed-in flag), which
 * signIn sets together. It also starts and stops the feature managers as a group.
 * CredentialsManager.confirmLogon calls initializeManagers after opening the main screen, and
 * confirmLogoff calls stopManagers before returning to login.
 */
package br.com.brilaria.smobileresponder.manager;

import br.com.brilaria.smobileresponder.dataContracts.configuration.MobileConfiguration;

public class ApplicationManager {

	private static boolean isSignedIn;
	private static String token;
	private static MobileConfiguration configuration;
	
	// Construtor
	
	private ApplicationManager() { }
	
	// Properties
	
	public static boolean IsSignedIn() {
		return isSignedIn;
	}	
	
	public static MobileConfiguration getMobileConfiguration() {
        // When no configuration has been stored, a default one built from null is created and
        // kept, so this getter never returns null.
        if(configuration == null) configuration = new MobileConfiguration(null);

        return configuration;
    }

    public static String getToken() {
        return token;
    }

    // Methods
    
    public static void signIn(String token, MobileConfiguration configuration) {
        ApplicationManager.token = token;        
        ApplicationManager.configuration = configuration;        
        isSignedIn = true;
    }

    /**
     * Only the flag is cleared; the token and configuration keep their values until the next
     * signIn replaces them.
     */
    public static void signOff() {
        isSignedIn = false;
    }

    /**
     * The managers start in this fixed order, with tracking and event state first and active units
     * and medical forms last.
     */
    public static void initializeManagers() {
        TrackerManager.initialize();
        EventManager.initialize();
        EventsManager.initialize();
        UnitsManager.initialize();        
        UpdatesManager.initialize();
        MessagesManager.initialize();
        ActiveUnitsManager.initialize();
        MedicalFormManager.initialize();
    }

    /**
     * The stop order does not mirror the start order: MedicalFormManager stops before
     * MessagesManager, and ActiveUnitsManager stops last.
     */
    public static void stopManagers() {
        TrackerManager.stop();
        EventManager.stop();
        EventsManager.stop();
        UnitsManager.stop();
        UpdatesManager.stop();
        MedicalFormManager.stop();
        MessagesManager.stop();
        ActiveUnitsManager.stop();
    }
}
