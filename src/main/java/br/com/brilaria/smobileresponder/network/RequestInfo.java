/*
 * Static catalogue of every server call: each entry pairs a service and action path with how
 * RequestBase treats it (RequestType), a string resource for the progress message and whether the
 * call needs authentication. Request subclasses return one entry from getRequestInfo, and the task
 * runners build the URL from service and action.
 */
package br.com.brilaria.smobileresponder.network;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.SMobileApplication;

public enum RequestInfo {
  /**
   * The only entry built with requireAuthentication false; every other entry goes through the
   * four-argument constructor, which passes true.
   */
  Authenticate("Security", "Authenticate", RequestType.OnLine, R.string.requestaction_security_authenticate, false),
  Logon("Credentials", "Logon", RequestType.OnLine, R.string.requestaction_credentials_logon),
  Logoff("Credentials", "Logoff", RequestType.OnLine, R.string.requestaction_credentials_logoff),
  /**
   * Shares the logon description, so its progress dialog reads the same as Logon.
   */
  ChangeUser("Credentials", "ChangeUser", RequestType.OnLine, R.string.requestaction_credentials_logon),
  ChangePassword("Credentials", "ChangePassword", RequestType.OnLine, R.string.requestaction_credentials_changepassword),

  ValidateIMEI("Common", "ValidateIMEI", RequestType.OnLine, R.string.requestaction_common_validateimei),
  /**
   * Action strings are sent exactly as written, so their casing (here a lower-case "get") must
   * match the server.
   */
  GetUnitByIMEI("Common", "getUnitByIMEI", RequestType.OnLine, R.string.requestaction_common_getunitbyimei),
  GetDestinations("Common", "GetDestinationList", RequestType.OnLine, R.string.requestaction_common_getdestinations),
  SendMessage("Common", "SendMessage", RequestType.OnLine, R.string.requestaction_common_sendmessage),
  /**
   * Backgroud requests show no progress dialog and raise no alerts, but processError still runs on
   * failure.
   */
  UpdateTracker("Common", "UpdateTracker", RequestType.Backgroud, R.string.requestaction_common_updatetracker),
  Update("Common", "Update", RequestType.Backgroud, R.string.requestaction_common_update),

  GetActiveEvents("Events", "GetActiveEvents", RequestType.OnLine, R.string.requestaction_events_getactiveevents),
  GetHospitals("FormHandler", "GetHospitals", RequestType.OnLine, R.string.medical_text_get_hospitals),
  GetHospitalRegions("FormHandler", "GetHospitalRegions", RequestType.OnLine, R.string.medical_text_get_hospital_regions),
  GetRefuseReasons("FormHandler", "GetRefuseReasons", RequestType.OnLine, R.string.medical_text_get_refusal),
  GetDispositions("FormHandler", "GetDispositions", RequestType.OnLine, R.string.medical_text_get_disposition),
  GetActionsTaken("FormHandler", "GetActionsTaken", RequestType.OnLine, R.string.medical_text_get_actions_taken),
  GetUpdatedForm("FormHandler", "GetUpdatedForm", RequestType.OnLine, R.string.medical_text_get_updated_form),
  SaveAndRetrieveForm("FormHandler", "SaveAndRetrieveForm", RequestType.Backgroud, R.string.medical_text_save_retrieve_form),
  GetDispatchedEvents("Events", "GetDispatchedEvents", RequestType.OnLine, R.string.requestaction_events_getdispatchedevents),
  GetEventById("Events", "GetEventById", RequestType.OnLine, R.string.requestaction_events_geteventbyid),
  /**
   * OffLine entries are saved by NetworkManager when the network is unavailable, instead of
   * failing outright.
   */
  CloseEvent("Events", "CloseEvent", RequestType.OffLine, R.string.requestaction_events_closeevent),
  ReturnEvent("Events", "ReturnEvent", RequestType.OffLine, R.string.requestaction_events_returnevent),
  AttachMedia("Events", "AttachMedia", RequestType.OnLine, R.string.requestaction_events_attachmedia),
  AddEventComments("Events", "AddComments", RequestType.OnLine, R.string.requestaction_events_addcomments),
  GetEventTypes("Events", "GetEventTypes", RequestType.OnLine, R.string.requestaction_events_geteventtypes),
  CreateEvent("Events", "CreateFieldEventBasic", RequestType.OnLine, R.string.requestaction_events_createevent),

  /**
   * Shares the IntoService description, so both actions show the same progress text.
   */
  UnitAvailable("Units", "Available", RequestType.OffLine, R.string.requestaction_units_intoservice),
  UnitAcknowledge("Units", "Acknowledge", RequestType.OffLine, R.string.requestaction_units_acknowledge),
  UnitEnroute("Units", "Enroute", RequestType.OffLine, R.string.requestaction_units_enroute),
  UnitArrive("Units", "Arrive", RequestType.OffLine, R.string.requestaction_units_arrive),
  UnitTransport("Units", "Transport", RequestType.OffLine, R.string.requestaction_units_transport),
  UnitTransportArrive("Units", "TransportArrive", RequestType.OffLine, R.string.requestaction_units_transportarrive),
  /**
   * Differs from UnitTransportArrive only in its action, while using the same description.
   */
  UnitTransportArrive2("Units", "TransArrive2", RequestType.OffLine, R.string.requestaction_units_transportarrive),
  UnitRedirect("Units", "Redirect", RequestType.OffLine, R.string.requestaction_units_redirect),
  UnitIntoService("Units", "IntoService", RequestType.OffLine, R.string.requestaction_units_intoservice),
  OutOfService("Units", "OutOfService", RequestType.OffLine, R.string.requestaction_units_outofservice),
  GetActiveUnits("Units", "GetActiveUnits", RequestType.OnLine, R.string.requestaction_units_getactiveunits),
  GetUnit("Units", "GetUnit", RequestType.OnLine, R.string.requestaction_units_getunit),

  FindVehicle("Inquiry", "FindVehicle", RequestType.OnLine, R.string.requestaction_inquiry_findvehicle),
  FindPerson("Inquiry", "FindPerson", RequestType.OnLine, R.string.requestaction_inquiry_findperson),
  FindArrested("Inquiry", "FindArrested", RequestType.OnLine, R.string.requestaction_inquiry_findarrested),

  /**
   * Its action is a file name: RequestUpdateApkTask appends the action to the URL and saves the
   * download under that name.
   */
  SearchApk("Apks", "smobile.apk", RequestType.OnLine, R.string.requestaction_search_apk);

  private String service;
  private String action;
  /**
   * A string resource id, turned into text only when getDescription is called.
   */
  private int descriptionResourceId;
  private RequestType requestType;
  private boolean requireAuthentication;

  /**
   * Defaults requireAuthentication to true.
   */
  RequestInfo(String service, String action, RequestType requestType, int descriptionResourceId) {
    this(service, action, requestType, descriptionResourceId, true);
  }

  RequestInfo(String service, String action, RequestType requestType, int descriptionResourceId, boolean requireAuthentication) {
    this.service = service;
    this.action = action;
    this.descriptionResourceId = descriptionResourceId;
    this.requestType = requestType;
    this.requireAuthentication = requireAuthentication;
  }

  public String getService() {
    return this.service;
  }

  public String getAction() {
    return this.action;
  }

  public RequestType getRequestType() {
    return this.requestType;
  }

  /**
   * Resolved on each call through the application's resources, so it follows the current locale.
   */
  public String getDescription() {
    return SMobileApplication.getStringResource(this.descriptionResourceId);
  }

  public boolean getRequireAuthentication() {
    return this.requireAuthentication;
  }
}
