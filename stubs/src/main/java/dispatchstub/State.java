// Stands in for the app's dispatch server, which can't be had here: the in-memory state, seeded from
// data.json and settings.properties, and every action of the protocol computed from it.
// Uses only the org.json API that both org.json:json and Android's org.json offer.
package dispatchstub;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State {
    static final long TICKS_AT_EPOCH = 621355968000000000L;
    static final int OK = 0, ACCESS_DENIED = 2, INVALID_TOKEN = 3, INVALID_REQUEST = 4, UNSUPPORTED_VERSION = 5,
            INVALID_UNIT = 6, INVALID_IMEI = 7, CUSTOM = 8, INTERNAL = 10, LOGON_REQUIRED = 11, BAD_LOGIN = 12,
            INVALID_USER = 13, USER_LOGGED_ON = 14;
    static final int AVAILABLE = 0, DISPATCHED = 7, OUT_OF_SERVICE = 12, PENDING_MOBILE = 19;
    static final Set<Integer> STATUSES = Set.of(-1, 0, 4, 7, 8, 9, 12, 13, 14, 15, 19, 54, 55, 56);
    /** The order of the statuses a unit passes through on one event; a step back is a late replay, except Redirecting → Transport. */
    static final List<Integer> EVENT_STEPS = List.of(7, 15, 8, 9, 13, 14, 55, 56);
    static final Set<String> ACTIONS = Set.of(
            "Credentials/Logon", "Credentials/Logoff", "Credentials/ChangeUser", "Credentials/ChangePassword",
            "Common/ValidateIMEI", "Common/getUnitByIMEI", "Common/GetDestinationList", "Common/SendMessage",
            "Common/UpdateTracker", "Common/Update",
            "Events/GetActiveEvents", "Events/GetDispatchedEvents", "Events/GetEventById", "Events/CloseEvent",
            "Events/ReturnEvent", "Events/AttachMedia", "Events/AddComments", "Events/GetEventTypes",
            "Events/CreateFieldEventBasic",
            "FormHandler/GetHospitals", "FormHandler/GetHospitalRegions", "FormHandler/GetRefuseReasons",
            "FormHandler/GetDispositions", "FormHandler/GetActionsTaken", "FormHandler/GetUpdatedForm",
            "FormHandler/SaveAndRetrieveForm",
            "Units/Available", "Units/Acknowledge", "Units/Enroute", "Units/Arrive", "Units/Transport",
            "Units/TransportArrive", "Units/TransArrive2", "Units/Redirect", "Units/IntoService",
            "Units/OutOfService", "Units/GetActiveUnits", "Units/GetUnit",
            "Inquiry/FindVehicle", "Inquiry/FindPerson", "Inquiry/FindArrested");
    static final Set<String> NO_LOGON = Set.of("Credentials/Logon", "Common/ValidateIMEI", "Common/getUnitByIMEI");

    /** One reply of the protocol: {"ResultCode":code,"Data":data,"Message":message}. */
    public static final class Reply {
        public final int code;
        public final Object data;
        public final String message;
        Reply(int code, Object data, String message) { this.code = code; this.data = data; this.message = message; }
        public JSONObject toJson() {
            return obj("ResultCode", code, "Data", data, "Message", message == null ? "" : message);
        }
    }

    /** A part of a multipart/form-data body. */
    public static final class Part {
        public final String name, fileName, contentType;
        public final byte[] data;
        public Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name; this.fileName = fileName; this.contentType = contentType; this.data = data;
        }
    }

    /** A media file attached to an event (Events/AttachMedia). */
    public static final class Media {
        public final long id;
        public final String eventId, unitId, user, mimeType, fileName, comment;
        public final byte[] data;
        Media(long id, String eventId, String unitId, String user, String mimeType, String fileName, String comment, byte[] data) {
            this.id = id; this.eventId = eventId; this.unitId = unitId; this.user = user; this.mimeType = mimeType;
            this.fileName = fileName; this.comment = comment; this.data = data;
        }
    }

    static final class Session {
        final String token, application, version;
        String user, unitId, phone, imei;
        final List<JSONObject> pending = new ArrayList<>();
        Session(String token, String application, String version) { this.token = token; this.application = application; this.version = version; }
    }

    static final class UnitRec {
        String id, agency, group, radio, eventId, phone, imei, oosCode = "", oosComments = "";
        boolean supervisor;
        int status, mileage;
        Double lat, lon, accuracy;
        final LinkedList<String> history = new LinkedList<>();
    }

    final String symmetricKey, application, unsupportedMessage;
    final Set<String> versions = new HashSet<>();
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, UnitRec> units = new LinkedHashMap<>();
    final Map<String, String> imeis = new HashMap<>();
    final Map<String, JSONObject> events = new LinkedHashMap<>();
    final Map<String, List<String>> eventLog = new HashMap<>();
    final Map<String, JSONObject> forms = new HashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, List<JSONObject>> mailboxes = new HashMap<>();
    final List<Media> media = new ArrayList<>();
    final List<JSONObject> messages = new ArrayList<>();
    final JSONObject operator, configuration, inquiry;
    final JSONArray eventTypes, hospitals, hospitalRegions, refuseReasons, dispositions, actionsTaken, destinations;
    long nextMessageId = 1, nextMediaId = 1, nextEventId = 1;

    public State(Path settingsFile, Path dataFile) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) { p.load(r); }
        symmetricKey = p.getProperty("symmetricKey", "");
        application = p.getProperty("application", "");
        unsupportedMessage = p.getProperty("unsupportedVersionMessage", "Versão não suportada.");
        for (String v : p.getProperty("versions", "").split(",")) if (!v.isBlank()) versions.add(v.trim());
        JSONObject d = parse(Files.readString(dataFile, StandardCharsets.UTF_8));
        operator = d.optJSONObject("Operator");
        configuration = d.optJSONObject("Configuration");
        inquiry = d.optJSONObject("Inquiry") == null ? new JSONObject() : d.optJSONObject("Inquiry");
        eventTypes = arr(d, "EventTypes"); hospitals = arr(d, "Hospitals"); hospitalRegions = arr(d, "HospitalRegions");
        refuseReasons = arr(d, "RefuseReasons"); dispositions = arr(d, "Dispositions");
        actionsTaken = arr(d, "ActionsTaken"); destinations = arr(d, "Destinations");
        for (JSONObject u : list(arr(d, "Users"))) users.put(u.optString("UserName"), u);
        for (JSONObject e : list(arr(d, "Events"))) {
            events.put(e.optString("EventId"), e);
            try { nextEventId = Math.max(nextEventId, Long.parseLong(e.optString("EventId")) + 1); } catch (NumberFormatException ignored) { }
        }
        for (JSONObject j : list(arr(d, "Units"))) {
            UnitRec u = new UnitRec();
            u.id = j.optString("UnitId"); u.agency = j.optString("Agency"); u.group = j.optString("DispatchGroup");
            u.radio = j.optString("Radio"); u.supervisor = Boolean.parseBoolean(j.optString("isSupervisor"));
            u.status = j.optInt("Status", AVAILABLE);
            u.eventId = j.optString("CurrentEventId", "").isEmpty() ? null : j.optString("CurrentEventId");
            JSONObject loc = j.optJSONObject("Location");
            if (loc != null) { u.lat = loc.optDouble("Latitude"); u.lon = loc.optDouble("Longitude"); }
            JSONArray h = j.optJSONArray("DispatchedEvents");
            for (int i = 0; h != null && i < h.length(); i++) u.history.addFirst(h.optString(i));
            units.put(u.id, u);
        }
        JSONObject im = d.optJSONObject("Imeis");
        if (im != null) for (Iterator<String> it = im.keys(); it.hasNext(); ) { String k = it.next(); imeis.put(k, im.optString(k)); }
        for (JSONObject f : list(arr(d, "MedicalForms"))) forms.put(f.optString("Num1"), f);
    }

    // ---------------------------------------------------------------- the protocol

    public synchronized Reply handle(String service, String action, String token, JSONObject b, Map<String, Part> parts) {
        String key = service + "/" + action;
        if (key.equals("Security/Authenticate")) return authenticate(b);
        if (!ACTIONS.contains(key)) return err(INVALID_REQUEST, "Ação desconhecida: " + key);
        Session s = token == null ? null : sessions.get(token);
        if (s == null) return err(INVALID_TOKEN, "Token inválido ou expirado.");
        if (!NO_LOGON.contains(key) && s.unitId == null) return err(LOGON_REQUIRED, "É necessário fazer logon.");
        UnitRec u = s.unitId == null ? null : units.get(s.unitId);
        switch (key) {
            case "Credentials/Logon": return logon(s, b, false);
            case "Credentials/ChangeUser": return logon(s, b, true);
            case "Credentials/Logoff": return logoff(s, u, b);
            case "Credentials/ChangePassword": return changePassword(s, b);
            case "Common/ValidateIMEI": case "Common/getUnitByIMEI": {
                String unit = imeis.get(b.optString("imei"));
                if (unit == null) return err(INVALID_IMEI, "IMEI não cadastrado.");
                return ok(key.endsWith("ValidateIMEI") ? null : unit);
            }
            case "Common/GetDestinationList": {
                String type = b.optString("destinationType");
                if (!Set.of("PERSON", "GROUP", "TERMINAL").contains(type)) return err(INVALID_REQUEST, "Tipo de destino inválido.");
                JSONArray out = new JSONArray();
                for (JSONObject dst : list(destinations)) if (type.equals(dst.optString("DestinationType"))) out.put(copy(dst));
                return ok(out);
            }
            case "Common/SendMessage": return sendMessageFrom(s, b);
            case "Common/UpdateTracker":
                if (!Double.isNaN(b.optDouble("latitude")) && !Double.isNaN(b.optDouble("longitude"))) {
                    u.lat = b.optDouble("latitude"); u.lon = b.optDouble("longitude");
                    u.accuracy = Double.isNaN(b.optDouble("accuracy")) ? null : b.optDouble("accuracy");
                }
                return ok(null);
            case "Common/Update": {
                JSONArray out = new JSONArray();
                for (JSONObject a : s.pending) out.put(a.optInt("Type") == 6 ? put(a, "Status", u.status) : a); // the status as held now
                s.pending.clear();
                return ok(out);
            }
            case "Events/GetActiveEvents": {
                JSONArray out = new JSONArray();
                for (JSONObject e : events.values()) if (e.optBoolean("IsOpen")) out.put(copy(e));
                return ok(out);
            }
            case "Events/GetDispatchedEvents": {
                JSONArray out = new JSONArray();
                for (String id : u.history) if (events.containsKey(id)) out.put(copy(events.get(id)));
                return ok(out);
            }
            case "Events/GetEventById": {
                String id = b.optString("agencyEventId").trim();
                if (id.isEmpty()) return err(INVALID_REQUEST, "Informe o número da ocorrência.");
                if (!events.containsKey(id)) return err(CUSTOM, "Ocorrência " + id + " não encontrada.");
                return ok(copy(events.get(id)));
            }
            case "Events/CloseEvent": return closeEvent(s, u, b);
            case "Events/ReturnEvent": return returnEvent(u, b);
            case "Events/AddComments": {
                String c = b.optString("comments");
                if (u.eventId == null) return err(CUSTOM, "Nenhuma ocorrência despachada para a unidade " + u.id + ".");
                if (c.isBlank()) return err(INVALID_REQUEST, "Comentário vazio.");
                JSONObject e = events.get(u.eventId);
                ensure(e, "Comments").put(c);
                log(e.optString("EventId"), u.id + " comentou: " + c);
                queueWhere(update(5, e), o -> !u.id.equals(o.unitId));
                return ok(null);
            }
            case "Events/AttachMedia": return attachMedia(s, u, parts);
            case "Events/GetEventTypes": return ok(copy(eventTypes));
            case "Events/CreateFieldEventBasic": return createEvent(s, u, b);
            case "FormHandler/GetHospitals": return ok(copy(hospitals));
            case "FormHandler/GetHospitalRegions": return ok(copy(hospitalRegions));
            case "FormHandler/GetRefuseReasons": return ok(copy(refuseReasons));
            case "FormHandler/GetDispositions": return ok(copy(dispositions));
            case "FormHandler/GetActionsTaken": return ok(copy(actionsTaken));
            case "FormHandler/GetUpdatedForm": {
                String id = b.optString("agencyEventId").trim();
                if (id.isEmpty()) return err(INVALID_REQUEST, "Informe o número da ocorrência.");
                if (!events.containsKey(id)) return err(CUSTOM, "Ocorrência " + id + " não encontrada.");
                if (!forms.containsKey(id)) forms.put(id, newForm(events.get(id), s.user));
                return ok(copy(forms.get(id)));
            }
            case "FormHandler/SaveAndRetrieveForm": return saveForm(s, b);
            case "Units/Available": case "Units/IntoService": return unitStatus(u, AVAILABLE, b, false);
            case "Units/Acknowledge": return unitStatus(u, 15, b, true);
            case "Units/Enroute": return unitStatus(u, 8, b, true);
            case "Units/Arrive": return unitStatus(u, 9, b, true);
            case "Units/Transport": return unitStatus(u, 13, b, true);
            case "Units/TransportArrive": return unitStatus(u, 14, b, true);
            case "Units/Redirect": return unitStatus(u, 55, b, true);
            case "Units/TransArrive2": return unitStatus(u, 56, b, true);
            case "Units/OutOfService":
                if (u.status != OUT_OF_SERVICE) { u.oosCode = b.optString("code"); u.oosComments = b.optString("comments"); }
                return unitStatus(u, OUT_OF_SERVICE, b, false);
            case "Units/GetUnit": return ok(unitJson(u));
            case "Units/GetActiveUnits": {
                JSONArray out = new JSONArray();
                for (UnitRec x : units.values()) if (isLogged(x.id)) out.put(unitJson(x));
                return ok(out);
            }
            case "Inquiry/FindVehicle": return inquiry("Vehicles", b, "plate", "Placa", true);
            case "Inquiry/FindPerson":
                return b.has("identification") ? inquiry("Persons", b, "identification", "CPF|RG", true)
                        : inquiry("Persons", b, "name", "Nome", false);
            case "Inquiry/FindArrested":
                return b.has("nickname") ? inquiry("Arrested", b, "nickname", "Alcunha", false)
                        : inquiry("Arrested", b, "name", "Nome", false);
            default: return err(INVALID_REQUEST, "Ação desconhecida: " + key);
        }
    }

    Reply authenticate(JSONObject b) {
        String app = b.optString("application"), version = b.optString("versionId"), nonce = b.optString("nonce"), hash = b.optString("hash");
        if (app.isEmpty() || version.isEmpty() || nonce.isEmpty() || hash.isEmpty()) return err(INVALID_REQUEST, "Requisição de autenticação incompleta.");
        if (!hash.equals(hash(symmetricKey, version, app, nonce))) return err(ACCESS_DENIED, "Falha na autenticação do aplicativo.");
        if (!app.equals(application) || !versions.contains(version)) return err(UNSUPPORTED_VERSION, unsupportedMessage);
        Session s = new Session(UUID.randomUUID().toString(), app, version);
        sessions.put(s.token, s);
        return ok(obj("Token", s.token, "Configuration", copy(configuration)));
    }

    /** Base64(MD5("=>" + key + "|" + version + "<>" + application + "|" + nonce + "<=")), as the app computes it. */
    public static String hash(String key, String version, String application, String nonce) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(("=>" + key + "|" + version + "<>" + application + "|" + nonce + "<=").getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(md5);
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    Reply logon(Session s, JSONObject b, boolean changeUser) {
        String name = b.optString("username").trim(), unitId = b.optString("unitId").trim(), imei = b.optString("imei").trim();
        JSONObject user = null;
        for (JSONObject x : users.values()) if (x.optString("UserName").equalsIgnoreCase(name)) user = x;
        if (user == null || !user.optString("Password").equals(b.optString("password"))) return err(BAD_LOGIN, "Usuário ou senha inválidos.");
        name = user.optString("UserName");
        if (!user.optBoolean("Active", true)) return err(INVALID_USER, "usuário " + name + " bloqueado");
        UnitRec u = null;
        for (UnitRec x : units.values()) if (x.id.equalsIgnoreCase(unitId)) u = x;
        if (u == null) return err(INVALID_UNIT, "Unidade " + unitId + " não cadastrada.");
        if (changeUser && !u.id.equals(s.unitId)) return err(INVALID_UNIT, "A troca de usuário deve manter a unidade " + s.unitId + ".");
        if (!imei.isEmpty() && imeis.containsKey(imei) && !imeis.get(imei).equals(u.id))
            return err(INVALID_IMEI, "Aparelho cadastrado para a unidade " + imeis.get(imei) + ".");
        for (Session o : sessions.values()) {
            if (o == s || o.unitId == null) continue;
            if (name.equals(o.user) && !u.id.equals(o.unitId)) return err(USER_LOGGED_ON, name + " conectado na unidade " + o.unitId);
            if (u.id.equals(o.unitId) && !name.equals(o.user)) return err(USER_LOGGED_ON, "unidade " + u.id + " em uso por " + o.user);
        }
        for (Session o : sessions.values()) if (o != s && u.id.equals(o.unitId)) unbind(o); // same user and unit: taken over
        s.user = name; s.unitId = u.id; s.phone = b.optString("phone"); s.imei = imei;
        u.phone = s.phone; u.imei = imei;
        if (!changeUser) {
            Set<Long> seen = new HashSet<>();
            for (String box : List.of("unit:" + u.id, "user:" + name)) {
                List<JSONObject> l = mailboxes.remove(box);
                if (l != null) for (JSONObject a : l) if (seen.add(a.optJSONObject("Message").optLong("Id"))) s.pending.add(a);
            }
        }
        logUnit(u, (changeUser ? "troca de usuário: " : "logon de ") + name + " (telefone " + s.phone + ")");
        return ok(unitJson(u));
    }

    Reply logoff(Session s, UnitRec u, JSONObject b) {
        u.mileage = b.optInt("mileage", u.mileage);
        if (u.eventId == null && (u.status == AVAILABLE || u.status == 4)) u.status = PENDING_MOBILE;
        logUnit(u, "logoff de " + s.user + " (km " + u.mileage + ")");
        unbind(s);
        return ok(null);
    }

    void unbind(Session s) { s.user = null; s.unitId = null; s.phone = null; s.imei = null; s.pending.clear(); }

    Reply changePassword(Session s, JSONObject b) {
        JSONObject user = users.get(s.user);
        if (!user.optString("Password").equals(b.optString("password"))) return err(BAD_LOGIN, "Senha atual incorreta.");
        String np = b.optString("newPassword");
        if (np.isBlank()) return err(CUSTOM, "A nova senha não pode ser vazia.");
        put(user, "Password", np);
        return ok(null);
    }

    Reply unitStatus(UnitRec u, int target, JSONObject b, boolean needsEvent) {
        if (needsEvent && u.eventId == null) return ok(null);   // late replay: the event is gone
        if (u.status == target) return ok(null);                // duplicate
        int from = EVENT_STEPS.indexOf(u.status), to = EVENT_STEPS.indexOf(target);
        if (needsEvent && from >= 0 && to <= from && !(u.status == 55 && target == 13)) return ok(null); // a late replay
        u.status = target;
        logUnit(u, statusName(target) + b.optString("comments"));
        return ok(null);
    }

    Reply closeEvent(Session s, UnitRec u, JSONObject b) {
        if (u.eventId == null) return ok(null);  // already closed or released (replay)
        JSONObject e = events.get(u.eventId);
        String code = b.optString("dispositionCode"), desc = "";
        for (JSONObject c : list(configuration.optJSONArray("CloseEventDispositionCodes")))
            if (c.optString("Code").equals(code)) desc = " - " + c.optString("Description");
        String text = "Encerrada por " + u.id + " (" + code + desc + ")." + (b.optString("comments").isBlank() ? "" : " " + b.optString("comments").trim());
        ensure(e, "Comments").put(text);
        put(e, "Status", 16); put(e, "IsOpen", false); put(e, "IsPending", false);
        put(e, "Disposition", code);
        log(e.optString("EventId"), text);
        for (UnitRec x : units.values()) {
            if (!e.optString("EventId").equals(x.eventId)) continue;
            x.eventId = null; x.status = AVAILABLE;
            if (x != u) { queueUnit(x.id, update(1, null)); queueUnit(x.id, status(AVAILABLE)); }
        }
        queueWhere(obj("Type", 4, "EventId", e.optString("EventId")), o -> true);
        return ok(null);
    }

    Reply returnEvent(UnitRec u, JSONObject b) {
        if (u.eventId == null) return ok(null);
        JSONObject e = release(u);
        u.status = AVAILABLE;
        log(e.optString("EventId"), "Devolvida por " + u.id + ": " + b.optString("comments"));
        queueWhere(update(5, e), o -> true);
        return ok(null);
    }

    /** Takes the unit off its event; the event goes back to pending when no unit is left on it. */
    JSONObject release(UnitRec u) {
        JSONObject e = events.get(u.eventId);
        u.eventId = null;
        JSONArray assigned = new JSONArray(), radios = new JSONArray();
        JSONArray a = e.optJSONArray("AssignedUnits"), r = e.optJSONArray("DispatchedRadio");
        for (int i = 0; a != null && i < a.length(); i++) if (!u.id.equals(a.optString(i))) assigned.put(a.optString(i));
        for (JSONObject x : list(r)) if (!u.id.equals(x.optString("UnitId"))) radios.put(x);
        put(e, "AssignedUnits", assigned); put(e, "DispatchedRadio", radios);
        if (assigned.length() == 0 && e.optBoolean("IsOpen")) { put(e, "Status", 7); put(e, "IsPending", true); }
        return e;
    }

    Reply attachMedia(Session s, UnitRec u, Map<String, Part> parts) {
        Part file = parts == null ? null : parts.get("mediaFile");
        if (file == null) return err(INVALID_REQUEST, "Arquivo de mídia ausente.");
        if (u.eventId == null) return err(CUSTOM, "Nenhuma ocorrência despachada para a unidade " + u.id + ".");
        Part c = parts.get("comment");
        String comment = c == null ? "" : text(c.data);
        String mime = file.contentType == null || file.contentType.isBlank() ? "application/octet-stream" : file.contentType;
        Media m = new Media(nextMediaId++, u.eventId, u.id, s.user, mime, file.fileName, comment, file.data);
        media.add(m);
        log(u.eventId, u.id + " anexou mídia " + m.id + " (" + mime + ", " + file.data.length + " bytes): " + comment);
        return ok(obj("MediaId", m.id, "Size", file.data.length));
    }

    static String text(byte[] data) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(data)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            return new String(data, StandardCharsets.ISO_8859_1); // httpmime's default text charset
        }
    }

    Reply createEvent(Session s, UnitRec u, JSONObject b) {
        double lat, lon;
        try { lat = Double.parseDouble(b.optString("latitude").replace(',', '.')); lon = Double.parseDouble(b.optString("longitude").replace(',', '.')); }
        catch (NumberFormatException ex) { return err(CUSTOM, "A localização é obrigatória para criar a ocorrência."); }
        JSONObject type = null, sub = null;
        for (JSONObject t : list(eventTypes)) if (t.optString("Code").equals(b.optString("eventType"))) type = t;
        if (type == null) return err(CUSTOM, "Tipo de ocorrência inválido.");
        for (JSONObject t : list(type.optJSONArray("SubTypes"))) if (t.optString("Code").equals(b.optString("eventSubType"))) sub = t;
        if (b.optString("comment").isBlank()) return err(CUSTOM, "O comentário é obrigatório.");
        int age = number(b.optString("age")), months = number(b.optString("months"));
        if (age < -1 || age > 120) return err(CUSTOM, "Idade inválida.");
        if (months < -1 || months > 11) return err(CUSTOM, "Meses inválidos.");
        JSONObject user = users.get(s.user);
        String id = String.valueOf(nextEventId++);
        JSONObject e = newEvent(id);
        for (Object[] kv : new Object[][]{{"Type", type.optString("Description")}, {"SubType", sub == null ? "" : sub.optString("Description")},
                {"Location", obj("Latitude", String.valueOf(lat), "Longitude", String.valueOf(lon))},
                {"Agency", u.agency}, {"DispatchGroup", u.group}, {"CallSource", b.optString("originEvent")},
                {"CallerName", user.optString("FirstName") + " " + user.optString("LastName") + " (" + u.id + ")"},
                {"CallerPhone", b.optString("callerPhone")}, {"VictimName", b.optString("patientName")},
                {"VictimSex", b.optString("sex")}, {"VictimAge", b.optString("age")}, {"VictimAgeMonth", b.optString("months")}})
            put(e, (String) kv[0], kv[1]);
        ensure(e, "Comments").put(b.optString("comment"));
        events.put(id, e);
        log(id, "Criada em campo por " + u.id + " (" + s.user + ")");
        queueWhere(update(3, e), o -> true);
        return ok(copy(e));
    }

    static int number(String s) {
        if (s == null || s.isBlank()) return -1;
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -2; }
    }

    JSONObject newEvent(String id) {
        JSONObject e = obj("EventId", id, "CreatedTime", ticks(System.currentTimeMillis()), "Priority", 0,
                "Comments", new JSONArray(), "IsOpen", true, "IsPending", true, "Status", 7,
                "DispatchedRadio", new JSONArray(), "AssignedUnits", new JSONArray());
        for (String k : List.of("Type", "SubType", "Address", "Agency", "DispatchGroup", "CallerName", "CallerPhone", "CallerStreetAddress",
                "CallSource", "VictimName", "VictimSex", "VictimAge", "VictimAgeMonth", "VictimComplaint", "VictimConduct",
                "RegulationMedic", "HospitalToken", "HospitalId", "Hospital", "Bairro", "Municipio", "Referencia", "LatLon"))
            put(e, k, "");
        return e;
    }

    JSONObject newForm(JSONObject e, String user) {
        String id = e.optString("EventId"), sex = e.optString("VictimSex").toUpperCase();
        JSONObject g = obj("Num1", id, "VictimName", e.optString("VictimName"), "VictimSex", sex.startsWith("F") ? "F" : sex.startsWith("M") ? "M" : "",
                "VictimAge", e.optString("VictimAge"), "VictimAgeMonth", e.optString("VictimAgeMonth"),
                "HospitalToken", e.optString("HospitalToken"), "IdOutcome", "", "DsOutcome", "",
                "Conduct", e.optString("VictimConduct"), "Complaint", e.optString("VictimComplaint"),
                "RegulationMedic", e.optString("RegulationMedic"), "CreationUser", user, "MobileCdts", "",
                "Cdts", format("dd/MM/yyyy HH:mm:ss"), "UpdateUser", user, "MobileUdts", "", "Udts", format("dd/MM/yyyy HH:mm:ss"));
        return obj("Num1", id, "Complete", "0", "Sent", "", "GeneralInfo", g,
                "Exams", new JSONArray(), "Removals", new JSONArray(), "Actions", new JSONArray());
    }

    Reply saveForm(Session s, JSONObject b) {
        JSONObject f = b.optJSONObject("form");
        if (f == null) return err(INVALID_REQUEST, "Formulário ausente.");
        String id = f.optString("Num1");
        if (!events.containsKey(id)) return err(CUSTOM, "Ocorrência " + id + " não encontrada.");
        f = copy(f);
        JSONObject g = f.optJSONObject("GeneralInfo");
        if (g == null) { g = newForm(events.get(id), s.user).optJSONObject("GeneralInfo"); put(f, "GeneralInfo", g); }
        put(g, "Num1", id); put(g, "UpdateUser", s.user); put(g, "Udts", format("dd/MM/yyyy HH:mm:ss"));
        String dts = format("yyyyMMddHHmmss") + "ES";
        for (String list : List.of("Exams", "Removals", "Actions")) {
            if (f.optJSONArray(list) == null) put(f, list, new JSONArray());
            for (JSONObject row : list(f.optJSONArray(list))) {
                put(row, "Num1", id);
                if (row.optString("Cdts").isEmpty()) { put(row, "Cdts", dts); put(row, "CreationUser", s.user); }
            }
        }
        put(f, "Sent", "1");
        forms.put(id, f);
        log(id, "Ficha médica recebida de " + s.unitId + " (" + s.user + ")");
        return ok(copy(f));
    }

    Reply sendMessageFrom(Session s, JSONObject b) {
        if (!b.has("messageContent") || b.optString("messageContent").isBlank()) return err(INVALID_REQUEST, "Mensagem vazia.");
        JSONArray dests = b.optJSONArray("destination") == null ? new JSONArray() : b.optJSONArray("destination");
        Set<String> toUnits = new LinkedHashSet<>(), toUsers = new LinkedHashSet<>();
        for (JSONObject dst : list(dests)) {
            String id = dst.optString("Id"), type = dst.optString("DestinationType");
            boolean known = false;
            for (JSONObject x : list(destinations)) known |= x.optString("Id").equals(id) && x.optString("DestinationType").equals(type);
            if (!known) return err(CUSTOM, "Destino inválido: " + id);
            if (type.equals("PERSON")) toUsers.add(id);
            else if (type.equals("TERMINAL")) toUnits.add(id);
            else for (UnitRec x : units.values()) if (id.equals("TODAS") || id.equals(x.group)) toUnits.add(x.id);
        }
        JSONObject m = message(users.get(s.user), b.optString("subject"), b.optString("messageContent"));
        put(m, "From", s.unitId); put(m, "Destination", copy(dests));
        deliver(m, toUnits, toUsers);
        return ok(obj("Id", m.optLong("Id")));
    }

    JSONObject message(JSONObject sender, String subject, String content) {
        JSONObject snd = obj("EmployeeId", sender.optInt("EmployeeId"), "FirstName", sender.optString("FirstName"), "LastName", sender.optString("LastName"),
                "Email", sender.optString("Email"), "UserName", sender.optString("UserName"), "Agency", sender.optString("Agency"));
        JSONObject m = obj("Id", nextMessageId++, "Subject", subject == null ? "" : subject, "Content", content == null ? "" : content,
                "Date", ticks(System.currentTimeMillis()), "Sender", snd);
        messages.add(m);
        return m;
    }

    /** Queues a Type-2 update for each live session of the units and users; keeps it for those not logged on. */
    void deliver(JSONObject m, Set<String> toUnits, Set<String> toUsers) {
        JSONObject wire = copy(m);
        wire.remove("From"); wire.remove("Destination");
        JSONObject a = obj("Type", 2, "Message", wire);
        Set<String> reached = new HashSet<>();
        for (Session o : sessions.values()) {
            if (o.unitId == null || !(toUnits.contains(o.unitId) || toUsers.contains(o.user))) continue;
            o.pending.add(copy(a)); reached.add("unit:" + o.unitId); reached.add("user:" + o.user);
        }
        for (String x : toUnits) if (!reached.contains("unit:" + x)) mailboxes.computeIfAbsent("unit:" + x, k -> new ArrayList<>()).add(copy(a));
        for (String x : toUsers) if (!reached.contains("user:" + x) && users.containsKey(x)) mailboxes.computeIfAbsent("user:" + x, k -> new ArrayList<>()).add(copy(a));
    }

    Reply inquiry(String kind, JSONObject b, String field, String names, boolean exact) {
        String q = norm(b.optString(field), exact);
        if (q.isEmpty()) return err(CUSTOM, "Informe um critério de pesquisa.");
        JSONArray results = new JSONArray();
        for (JSONObject rec : list(inquiry.optJSONArray(kind))) {
            boolean match = false;
            for (JSONObject item : list(rec.optJSONArray("Data"))) {
                if (!Arrays.asList(names.split("\\|")).contains(item.optString("Name"))) continue;
                String v = norm(item.optString("Value"), exact);
                match |= exact ? v.equals(q) : v.contains(q);
            }
            if (match) results.put(copy(rec));
        }
        return ok(obj("Results", results));
    }

    static String norm(String s, boolean exact) {
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase().trim();
        return exact ? n.replaceAll("[^A-Z0-9]", "") : n.replaceAll("\\s+", " ");
    }

    // ---------------------------------------------------------------- the operator's orders

    /** Dispatches the unit to the event: queues Type 6 (delivered with the status held then) and Type 1 (the event) for the unit's sessions. */
    public synchronized JSONObject dispatch(String unitId, String eventId) {
        UnitRec u = unit(unitId);
        JSONObject e = event(eventId);
        if (!e.optBoolean("IsOpen")) throw new IllegalArgumentException("Ocorrência " + eventId + " está encerrada.");
        if (u.eventId != null && !u.eventId.equals(eventId)) {
            JSONObject old = release(u);
            queueWhere(update(5, old), o -> !u.id.equals(o.unitId));
        }
        u.eventId = eventId; u.status = DISPATCHED;
        u.history.remove(eventId); u.history.addFirst(eventId);
        JSONArray assigned = ensure(e, "AssignedUnits");
        boolean has = false;
        for (int i = 0; i < assigned.length(); i++) has |= u.id.equals(assigned.optString(i));
        if (!has) {
            assigned.put(u.id);
            ensure(e, "DispatchedRadio").put(obj("UnitId", u.id, "OperatorRadio", operator.optString("FirstName") + " - " + u.radio));
        }
        put(e, "Status", 8); put(e, "IsPending", false);
        log(eventId, "Despachada para " + u.id);
        queueUnit(u.id, status(DISPATCHED));
        queueUnit(u.id, update(1, e));
        queueWhere(update(5, e), o -> !u.id.equals(o.unitId));
        return copy(e);
    }

    /** Takes the unit off its event: queues Type 1 without Event, then Type 6 (status 0). */
    public synchronized void cancelDispatch(String unitId) {
        UnitRec u = unit(unitId);
        if (u.eventId == null) throw new IllegalArgumentException("Unidade " + unitId + " sem ocorrência despachada.");
        String id = u.eventId;
        JSONObject e = release(u);
        u.status = AVAILABLE;
        log(id, "Despacho de " + u.id + " cancelado pela central");
        queueUnit(u.id, update(1, null));
        queueUnit(u.id, status(AVAILABLE));
        queueWhere(update(5, e), o -> !u.id.equals(o.unitId));
    }

    /** Sets the unit's status and queues Type 6 for its sessions. */
    public synchronized void setStatus(String unitId, int status) {
        UnitRec u = unit(unitId);
        if (!STATUSES.contains(status)) throw new IllegalArgumentException("Status inválido: " + status);
        u.status = status;
        logUnit(u, "central: " + statusName(status));
        queueUnit(u.id, status(status));
    }

    /** Sends a message from the central to the unit (Type 2); kept until the unit logs on if it isn't. Returns its id. */
    public synchronized long sendMessage(String unitId, String subject, String content) {
        UnitRec u = unit(unitId);
        JSONObject m = message(operator, subject, content);
        put(m, "From", "Operator"); put(m, "Destination", new JSONArray().put(obj("Id", u.id, "DestinationType", "TERMINAL")));
        deliver(m, Set.of(u.id), Set.of());
        return m.optLong("Id");
    }

    /**
     * Changes the event's fields (or creates the event when the id is new: Type 3 to every session).
     * A change queues Type 5 to every logged session; an event closed this way releases its units.
     */
    public synchronized JSONObject changeEvent(String eventId, JSONObject fields) {
        if (eventId == null || eventId.isBlank()) throw new IllegalArgumentException("EventId ausente.");
        boolean created = !events.containsKey(eventId);
        JSONObject e = created ? newEvent(eventId) : events.get(eventId);
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("EventId")) put(e, k, fields.opt(k));
        }
        if (fields.has("IsOpen") && !e.optBoolean("IsOpen") && !fields.has("Status")) put(e, "Status", 16);
        ensure(e, "Comments");
        events.put(eventId, e);
        if (created) {
            try { nextEventId = Math.max(nextEventId, Long.parseLong(eventId) + 1); } catch (NumberFormatException ignored) { }
            log(eventId, "Criada pela central");
            queueWhere(update(3, e), o -> true);
            return copy(e);
        }
        log(eventId, "Alterada pela central: " + fields);
        queueWhere(update(5, e), o -> true);
        if (!e.optBoolean("IsOpen"))
            for (UnitRec x : units.values())
                if (eventId.equals(x.eventId)) { x.eventId = null; x.status = AVAILABLE; queueUnit(x.id, update(1, null)); queueUnit(x.id, status(AVAILABLE)); }
        return copy(e);
    }

    /** Changes one key of the MobileConfiguration sent by the next Authenticate replies. */
    public synchronized void configure(String key, Object value) { put(configuration, key, value); }

    // ---------------------------------------------------------------- views for tests

    /** The unit as GetUnit returns it, plus LoggedUser, Phone, Imei, Mileage, OutOfServiceCode, OutOfServiceComments, Accuracy. */
    public synchronized JSONObject getUnit(String unitId) {
        UnitRec u = unit(unitId);
        JSONObject j = unitJson(u);
        for (Session s : sessions.values()) if (u.id.equals(s.unitId)) put(j, "LoggedUser", s.user);
        return put(put(put(put(put(put(j, "Phone", u.phone), "Imei", u.imei), "Mileage", u.mileage),
                "OutOfServiceCode", u.oosCode), "OutOfServiceComments", u.oosComments), "Accuracy", u.accuracy);
    }
    public synchronized int getUnitStatus(String unitId) { return unit(unitId).status; }
    public synchronized String getUnitEventId(String unitId) { return unit(unitId).eventId; }
    public synchronized JSONObject getEvent(String eventId) { return events.containsKey(eventId) ? copy(events.get(eventId)) : null; }
    public synchronized List<String> getEventLog(String eventId) { return new ArrayList<>(eventLog.getOrDefault(eventId, List.of())); }
    public synchronized String getPassword(String userName) { return users.containsKey(userName) ? users.get(userName).optString("Password") : null; }
    public synchronized List<Media> getMedia(String eventId) {
        List<Media> out = new ArrayList<>();
        for (Media m : media) if (eventId == null || eventId.equals(m.eventId)) out.add(m);
        return out;
    }
    /** Every message sent so far (by the app or the central), with From and Destination. */
    public synchronized List<JSONObject> getMessages() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : messages) out.add(copy(m));
        return out;
    }

    // ---------------------------------------------------------------- helpers

    UnitRec unit(String id) {
        UnitRec u = id == null ? null : units.get(id);
        if (u == null) throw new IllegalArgumentException("Unidade desconhecida: " + id);
        return u;
    }

    JSONObject event(String id) {
        JSONObject e = id == null ? null : events.get(id);
        if (e == null) throw new IllegalArgumentException("Ocorrência desconhecida: " + id);
        return e;
    }

    boolean isLogged(String unitId) {
        for (Session s : sessions.values()) if (unitId.equals(s.unitId)) return true;
        return false;
    }

    JSONObject unitJson(UnitRec u) {
        JSONObject j = obj("UnitId", u.id, "Agency", u.agency, "DispatchGroup", u.group, "Status", u.status,
                "isSupervisor", String.valueOf(u.supervisor));
        if (u.lat != null && u.lon != null) put(j, "Location", obj("Latitude", u.lat, "Longitude", u.lon));
        if (u.eventId != null && events.containsKey(u.eventId)) put(j, "AgencyEvent", copy(events.get(u.eventId)));
        return j;
    }

    static JSONArray ensure(JSONObject e, String key) {
        if (e.optJSONArray(key) == null) put(e, key, new JSONArray());
        return e.optJSONArray(key);
    }

    void queueUnit(String unitId, JSONObject a) { queueWhere(a, o -> unitId.equals(o.unitId)); }

    void queueWhere(JSONObject a, java.util.function.Predicate<Session> who) {
        for (Session o : sessions.values()) if (o.unitId != null && who.test(o)) o.pending.add(copy(a));
    }

    static JSONObject update(int type, JSONObject event) { return obj("Type", type, "Event", event == null ? null : copy(event)); }
    static JSONObject status(int status) { return obj("Type", 6, "Status", status); }

    void log(String eventId, String line) {
        eventLog.computeIfAbsent(eventId, k -> new ArrayList<>()).add(format("dd/MM/yyyy HH:mm:ss") + " " + line);
    }

    void logUnit(UnitRec u, String line) { if (u.eventId != null) log(u.eventId, u.id + ": " + line); }

    static String statusName(int code) {
        switch (code) {
            case 0: return "Disponível(0)"; case 4: return "DisponívelMDT(4)"; case 7: return "Despachada(7)";
            case 8: return "A caminho(8)"; case 9: return "No local(9)"; case 12: return "Fora de serviço(12)";
            case 13: return "Transportando(13)"; case 14: return "Chegada ao hospital(14)"; case 15: return "Ciente(15)";
            case 19: return "Pendente(19)"; case 54: return "Saída do hospital(54)"; case 55: return "Redirecionando(55)";
            case 56: return "Chegada ao hospital 2(56)"; default: return "Status(" + code + ")";
        }
    }

    static String format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("America/Recife"));
        return f.format(new Date());
    }

    static long ticks(long epochMs) { return epochMs * 10000L + TICKS_AT_EPOCH; }

    static Reply ok(Object data) { return new Reply(OK, data, ""); }
    static Reply err(int code, String message) { return new Reply(code, null, message); }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject put(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }

    public static JSONObject parse(String s) {
        try { return new JSONObject(s); } catch (JSONException e) { throw new IllegalArgumentException(e.getMessage(), e); }
    }

    static JSONObject copy(JSONObject o) { return o == null ? null : parse(o.toString()); }

    static JSONArray copy(JSONArray a) {
        try { return new JSONArray(a.toString()); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    static JSONArray arr(JSONObject o, String k) { return o.optJSONArray(k) == null ? new JSONArray() : o.optJSONArray(k); }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }
}
