/*
 * Stores app settings in private SharedPreferences files: each ConfigurationEntry names the file
 * through its Catalog and the key inside it. The overloads for int and Boolean store values as
 * they are, while the String overloads pass values through Cryptography on the way in and out.
 * Every caller reaches the files through SMobileApplication.getInstance(), so that instance must
 * exist before any load or save. clearConfiguration asks the user first and then sends them back
 * to setup.
 */
package br.com.brilaria.smobileresponder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import br.com.brilaria.smobileresponder.resources.Cryptography;
import br.com.brilaria.smobileresponder.view.activities.ConfigurationActivity;

/**
 * Esta classe representa um helper para facilitar o armazenamento e
 * recuperação de dados de configuração.<br>
 * Para salvar os dados será usado um catálogo e uma chave conforme definidos no
 * enumerador ConfigurationEntry.
 * 
 */
public class ConfigurationHelper {

	/**
	 * Construtor privado para garantir o uso apenas da forma estática do
	 * helper.
	 */
	private ConfigurationHelper() {
	}

	/**
	 * Each name is used as the SharedPreferences file name, so renaming one starts from an empty
	 * file and leaves the old values behind.
	 */
	public static enum Catalog {
		Configuration("CONFIGURATION"),
		Credentials("CREDENTIALS");

		private String name;
		
		Catalog(String name) {
			this.name = name;
		}		

		public String getName() {
			return this.name;
		}	
	}

	/**
	 * Every entry listed here is kept in the CREDENTIALS file, and the key strings must stay the
	 * same so values saved earlier can still be read.
	 */
	public static enum ConfigurationEntry {
		RememberMeActive(Catalog.Credentials, "REMEMBERMEACTIVE"),
		RememberMeUsername(Catalog.Credentials, "REMEMBERME_USERNAME"),
		RememberMeDriver(Catalog.Credentials, "REMEMBERME_DRIVER"),
		RememberMeCrew(Catalog.Credentials, "REMEMBERME_CREW"),
		RememberMeArea(Catalog.Credentials, "REMEMBERME_AREA"),
		RememberMePhone(Catalog.Credentials, "REMEMBERME_PHONE"),
		RememberMeUnit(Catalog.Credentials, "REMEMBERME_UNIT"),
		RememberMeBegin(Catalog.Credentials, "REMEMBERME_BEGIN"),
		RememberMeEnd(Catalog.Credentials, "REMEMBERME_END"),
		IsConfigured(Catalog.Credentials, "ISCONFIGURED"),
		ServerAddress(Catalog.Credentials, "SERVERADDRESS");

		private Catalog catalog;
		private String name;

		/**
		 * Construtor da enumeração.
		 *
		 * @param catalog Nome do catálogo de configuração.
		 * @param name Nome da entrada.
		 */
		ConfigurationEntry(Catalog catalog, String name) {
			this.catalog = catalog;
			this.name = name;
		}

		/**
		 * Pega o nome do catálogo.
		 *
		 * @return Nome do catálogo.
		 */
		public String getCatalogName() {
			return this.catalog.getName();
		}

		/**
		 * Pega o nome da entrada do catálogo.
		 *
		 * @return Nome da entrada.
		 */
		public String getKeyName() {
			return this.name;
		}
	}
	
	/**
	 * Each value matches the constant's ordinal (Updated=0 … FormSent=5), so code that persists
	 * getValue() relies on this order.
	 */
	public static enum TypeMessage {
		/**
		 * Dados já foram atualizados.
		 */
		Updated(0),
		
		/**
		 * Dados foram alterados.
		 */
		Changed(1),
		
		/**
		 * Novo dado.
		 */
		New(2),
		
		/**
		 * Dado removido.
		 */
		Removed(3),
		
		None(4),
		
		FormSent(5);
		
		private int intValue;
		
		TypeMessage(int value) {
			this.intValue = value;
		}
		
		public int getValue() {
			return this.intValue;
		}
		
				
	}

	/**
	 * commit() writes to disk before it returns. An entry must always be read with the same
	 * overload it was saved with, because getInt on a key holding a boolean throws
	 * ClassCastException.
	 */
	public static void savePreference(ConfigurationEntry configEntry, int value) {
		SharedPreferences sharedPref = SMobileApplication.getInstance().getSharedPreferences(configEntry.getCatalogName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(configEntry.getKeyName(), value);
		editor.commit();
	}
	
	public static int loadPreference(ConfigurationEntry configEntry, int defaultValue) {
		SharedPreferences sharedPref = SMobileApplication.getInstance().getSharedPreferences(configEntry.getCatalogName(), Context.MODE_PRIVATE);
		return sharedPref.getInt(configEntry.getKeyName(), defaultValue);
	}
	
	/**
	 * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
	 */
	public static void savePreference(ConfigurationEntry configEntry, Boolean value) {
		SharedPreferences sharedPref = SMobileApplication.getInstance().getSharedPreferences(configEntry.getCatalogName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(configEntry.getKeyName(), value);
		editor.commit();
	}
	
	public static Boolean loadPreference(ConfigurationEntry configEntry, Boolean defaultValue) {
		SharedPreferences sharedPref = SMobileApplication.getInstance().getSharedPreferences(configEntry.getCatalogName(), Context.MODE_PRIVATE);
		return sharedPref.getBoolean(configEntry.getKeyName(), defaultValue);
	}
	
	/**
	 * Only the encrypted form is stored, so reading the raw preference without loadPreference
	 * returns ciphertext.
	 */
	public static void savePreference(ConfigurationEntry configEntry, String value) {
		String encryptedValue = Cryptography.encrypt(value);
		SharedPreferences sharedPref = SMobileApplication.getInstance().getSharedPreferences(configEntry.getCatalogName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(configEntry.getKeyName(), encryptedValue);
		editor.commit();
	}
	
	/**
	 * When the key is missing, defaultValue is returned by getString and then goes through
	 * Cryptography.decrypt like a stored value. The caller therefore gets whatever decrypt makes
	 * of the default, not the default itself.
	 */
	public static String loadPreference(ConfigurationEntry configEntry, String defaultValue) {
		SharedPreferences sharedPref = SMobileApplication.getInstance().getSharedPreferences(configEntry.getCatalogName(), Context.MODE_PRIVATE);
		String encryptedValue = sharedPref.getString(configEntry.getKeyName(), defaultValue);
		return Cryptography.decrypt(encryptedValue);
	}

	/**
	 * The negative listener is null, so cancelling changes nothing.
	 */
	public static void clearConfiguration() {
		NavigationHelper.showAskDialog(
				R.string.clearconfiguration_alert_title,
				R.string.clearconfiguration_alert_message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the IsConfigured flag is reset. The remembered credentials and the
						// server address stay stored, and ConfigurationActivity opens next.
						ConfigurationHelper.savePreference(ConfigurationEntry.IsConfigured, false);
						NavigationHelper.startActivity(ConfigurationActivity.class);
					}
				},
				null
		);
	}

}
