/*
 * Keeps the reference lists a medical form needs (hospitals, hospital regions, refusal reasons,
 * dispositions, actions taken) and wraps the SQLite storage of forms. initialize() starts each
 * list empty and sends one request per list, and the setters replace the lists wholesale. The form
 * storage calls go straight to a MedicalFormDataSource fetched from SQLiteHelper on each call. A
 * Runnable tied to a Handler looks up the form for the dispatched event, sends it while it is
 * unsent, and then reschedules itself.
 */
package br.com.brilaria.smobileresponder.manager;

import android.os.Handler;

import br.com.brilaria.smobileresponder.dataContracts.entities.ActionTaken;
import br.com.brilaria.smobileresponder.dataContracts.entities.Disposition;
import br.com.brilaria.smobileresponder.dataContracts.entities.Hospital;
import br.com.brilaria.smobileresponder.dataContracts.entities.HospitalRegion;
import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalForm;
import br.com.brilaria.smobileresponder.dataContracts.entities.RefuseReason;
import br.com.brilaria.smobileresponder.database.MedicalFormDataSource;
import br.com.brilaria.smobileresponder.database.SQLiteHelper;
import br.com.brilaria.smobileresponder.network.requests.GetActionsTakenRequest;
import br.com.brilaria.smobileresponder.network.requests.GetDispositionRequest;
import br.com.brilaria.smobileresponder.network.requests.GetHospitalRegionRequest;
import br.com.brilaria.smobileresponder.network.requests.GetHospitalsRequest;
import br.com.brilaria.smobileresponder.network.requests.GetRefuseReasonRequest;
import br.com.brilaria.smobileresponder.network.requests.SaveAndRetrieveFormRequest;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class MedicalFormManager {
	private static List<Hospital> hospitals;
	private static List<HospitalRegion> hospitalRegions;
	private static List<RefuseReason> refuseReasons;
	private static List<Disposition> dispositions;
	private static List<ActionTaken> actionsTaken;
	/**
	 * Delay in milliseconds between runs of saveAndRetrieveFormTask, as passed to postDelayed.
	 */
	private static long updateFrequency;
	private static List<MedicalForm> medicalFormList;
	
	private static Boolean isInitialized = false;
	
	public static List<Hospital> getHospitals() {
		return hospitals;
	}
	
	public static List<HospitalRegion> getHospitalRegions() {
		return hospitalRegions;
	}
	
	public static List<RefuseReason> getRefuseReasons() {
		return refuseReasons;
	}
	
	public static List<Disposition> getDispositions() {
		return dispositions;
	}
	
	public static List<ActionTaken> getActionsTaken() {
		return actionsTaken;
	}
	
	/**
	 * Null is ignored here and in the next three setters, keeping the previous list.
	 */
	public static void setHospitals(List<Hospital> hospitals) {
		if (hospitals == null)
			return;
		
		MedicalFormManager.hospitals = hospitals;
	}
	
	public static void setHospitalRegions(List<HospitalRegion> hospitalRegions) {
		if (hospitalRegions == null)
			return;
		
		MedicalFormManager.hospitalRegions = hospitalRegions;
	}
	
	public static void setRefuseReasons(List<RefuseReason> refuseReasons) {
		if (refuseReasons == null)
			return;
		
		MedicalFormManager.refuseReasons = refuseReasons;
	}
	
	public static void setDispositions(List<Disposition> dispositions) {
		if (dispositions == null)
			return;
		
		MedicalFormManager.dispositions = dispositions;
	}
	
	/**
	 * Unlike the other setters, this one stores a null argument as it is.
	 */
	public static void setActionsTaken(List<ActionTaken> actionsTaken) {
		
		MedicalFormManager.actionsTaken = actionsTaken;
	}
	
	/**
	 * Repeat calls before stop() do nothing. Each list starts empty, so the getters return empty
	 * lists until the matching setter replaces them.
	 */
	public static void initialize() {
		if (isInitialized)
			return;
		
		MedicalFormDataSource medicalFormDataSource = SQLiteHelper.getInstance().getDataSource(MedicalFormDataSource.class);
		medicalFormList = new ArrayList<MedicalForm>();
		
		hospitals = new ArrayList<Hospital>();
		GetHospitalsRequest getHospitals = new GetHospitalsRequest();
		NetworkManager.sendRequest(getHospitals);
		
		hospitalRegions = new ArrayList<HospitalRegion>();
		GetHospitalRegionRequest getHospitalRegions = new GetHospitalRegionRequest();
		NetworkManager.sendRequest(getHospitalRegions);
		
		refuseReasons = new ArrayList<RefuseReason>();
		GetRefuseReasonRequest getRefuseReasons = new GetRefuseReasonRequest();
		NetworkManager.sendRequest(getRefuseReasons);
		
		dispositions = new ArrayList<Disposition>();
		GetDispositionRequest getDispositions = new GetDispositionRequest();
		NetworkManager.sendRequest(getDispositions);
		
		actionsTaken  = new ArrayList<ActionTaken>();
		GetActionsTakenRequest getActionsTaken = new GetActionsTakenRequest();
		NetworkManager.sendRequest(getActionsTaken);
		
		isInitialized = true;
	}
	
	/**
	 * Only resets the flag, so a later initialize() requests every list again; the lists
	 * themselves are kept meanwhile.
	 */
	public static void stop() {
		if (!isInitialized)
			return;

		
		isInitialized = false;
	}
	
	/**
	 * Each call fetches the data source from the SQLiteHelper singleton and returns the data
	 * source's result unchanged.
	 */
	public static long addMedicalForm(MedicalForm medicalForm){
		MedicalFormDataSource medicalFormDataSource = SQLiteHelper.getInstance().getDataSource(MedicalFormDataSource.class);
		return medicalFormDataSource.addMedicalForm(medicalForm);
	}
	public static long deleteMedicalForm(MedicalForm medicalForm){
		MedicalFormDataSource medicalFormDataSource = SQLiteHelper.getInstance().getDataSource(MedicalFormDataSource.class);
		return medicalFormDataSource.deleteMedicalForm(medicalForm);
	}
	
	/**
	 * EventsManager calls this when an event is closed with a comment or returned.
	 */
	public static long cleanMedicalForm(){
		MedicalFormDataSource medicalFormDataSource = SQLiteHelper.getInstance().getDataSource(MedicalFormDataSource.class);
		return medicalFormDataSource.cleanMedicalForm();
		
	}
	
	public static List<MedicalForm> getAllMedicalForms() {
		MedicalFormDataSource medicalFormDataSource = SQLiteHelper.getInstance().getDataSource(MedicalFormDataSource.class);
		return medicalFormDataSource.getAllMedicalForms();
	}
	
	/**
	 * Forms are looked up by event id.
	 */
	public static MedicalForm getMedicalFormById(String eventId){
		MedicalFormDataSource medicalFormDataSource = SQLiteHelper.getInstance().getDataSource(MedicalFormDataSource.class);
		return medicalFormDataSource.getMedicalFormById(eventId);
	}

	/**
	 * Stops for good once no one is logged in, because it returns before rescheduling itself.
	 */
	private static Runnable saveAndRetrieveFormTask = new Runnable() {
		
		@Override
		public void run() {
			
			if(!CredentialsManager.isLogged())
				return;
			try {
				// Any exception here, including from a null dispatched event, falls into the empty
				// catch, so the task still reschedules.
				MedicalForm medicalForm = MedicalFormManager.getMedicalFormById(EventsManager.getDispatchedEvent().getEventId());
				if (medicalForm != null) {
					// A form is sent while its sent flag is null or "F"; any other value skips it.
					if(medicalForm.getSent() == null || medicalForm.getSent().equals("F") ){
						// The whole form is serialized to JSON with Gson and sent as one request.
						String medicalFormData = new Gson().toJson(medicalForm);
						SaveAndRetrieveFormRequest saveMedicalFormRequest = new SaveAndRetrieveFormRequest(medicalFormData);
						NetworkManager.sendRequest(saveMedicalFormRequest);
					} 
				} 
			} catch (Exception e) {
			}
			saveAndRetrieveFormHandler.postDelayed(this, updateFrequency);
		}
	};
	/**
	 * The no-argument Handler binds to the Looper of the thread that initializes this class, so
	 * the task's runs are posted to that thread.
	 */
	private static Handler saveAndRetrieveFormHandler = new Handler();
}
