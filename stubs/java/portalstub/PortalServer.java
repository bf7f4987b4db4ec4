package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the language portal's server, which can't be had here. A small HTTP server (the
 * JDK's com.sun.net.httpserver, JSON through org.json) on a free port of this machine, seeded from
 * portal.json. It serves the course structure and each courselet's file, answers the host look-up
 * and the JSON API the app calls (login, tokens, sessions, groups, profile, mails, files), and keeps
 * sessions, tokens, users, mails and uploaded files in memory.
 */
public class PortalServer {

    private final HttpServer server;
    private final String url;
    private final JSONObject structure;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> groups = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, List<JSONObject>> mails = new HashMap<>();
    private final Map<String, JSONObject> files = new HashMap<>();
    private final Map<String, byte[]> fileContents = new HashMap<>();
    private final JSONArray results;
    private int nextId = 1;

    public PortalServer() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(readAll(PortalServer.class.getResourceAsStream("/portal.json")), StandardCharsets.UTF_8));
        structure = data.getJSONObject("structure");
        results = data.getJSONArray("courseletResults");
        JSONArray userArray = data.getJSONArray("users");
        for (int i = 0; i < userArray.length(); i++) {
            JSONObject user = userArray.getJSONObject(i);
            users.put(user.getString("login"), user);
            mails.put(user.getString("login"), new ArrayList<JSONObject>());
        }
        JSONObject groupObject = data.getJSONObject("groups");
        for (Iterator<String> it = groupObject.keys(); it.hasNext(); ) {
            String group = it.next();
            groups.put(group, groupObject.getString(group));
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", this::handle);

        JSONArray seedMails = data.getJSONArray("mails");
        for (int i = 0; i < seedMails.length(); i++) {
            JSONObject mail = seedMails.getJSONObject(i);
            List<String> attachmentIds = new ArrayList<>();
            JSONArray attachments = mail.getJSONArray("attachments");
            for (int j = 0; j < attachments.length(); j++) {
                String id = newFile(mail.getString("from"), attachments.getJSONObject(j).getString("name"));
                fileContents.put(id, attachments.getJSONObject(j).getString("content").getBytes(StandardCharsets.UTF_8));
                attachmentIds.add(id);
            }
            deliver(mail.getString("from"), mail.getString("to"), "inbox", mail.getString("subject"), mail.getString("body"),
                    mail.getString("date"), mail.getBoolean("unread"), attachmentIds);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The base address, such as http://localhost:41234.
     */
    public String getUrl() {
        return url;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/structure.json")) {
                send(exchange, 200, structure.toString());
            } else if (path.startsWith("/courselets/")) {
                String id = path.substring("/courselets/".length()).replace(".json", "");
                JSONObject courselet = findCourselet(structure, id);
                send(exchange, courselet == null ? 404 : 200, courselet == null ? "" : courselet.toString());
            } else if (path.equals("/host")) {
                String login = URLDecoder.decode(new String(body, StandardCharsets.UTF_8).replaceFirst("^login=", ""), "UTF-8");
                send(exchange, users.containsKey(login) ? 200 : 404, users.containsKey(login) ? url : "unknown login");
            } else if (path.equals("/json")) {
                String query = exchange.getRequestURI().getRawQuery();
                String sessionId = query == null ? "" : URLDecoder.decode(query.replaceFirst("^sid=", ""), "UTF-8");
                JSONArray calls = new JSONArray(new String(body, StandardCharsets.UTF_8));
                JSONArray answers = new JSONArray();
                for (int i = 0; i < calls.length(); i++) {
                    answers.put(call(sessionId, calls.getJSONObject(i)));
                }
                send(exchange, 200, answers.toString());
            } else if (path.startsWith("/files/")) {
                String id = path.substring("/files/".length());
                if (!files.containsKey(id)) {
                    send(exchange, 404, "");
                } else if ("PUT".equals(exchange.getRequestMethod())) {
                    fileContents.put(id, body);
                    send(exchange, 200, "");
                } else {
                    byte[] content = fileContents.get(id);
                    exchange.sendResponseHeaders(content == null ? 404 : 200, content == null ? -1 : content.length);
                    if (content != null) {
                        exchange.getResponseBody().write(content);
                    }
                    exchange.close();
                }
            } else {
                send(exchange, 404, "");
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, String.valueOf(e));
        }
    }

    private synchronized JSONObject call(String sessionId, JSONObject call) throws JSONException {
        String method = call.getString("method");
        JSONObject params = call.optJSONObject("params");
        String login = sessions.get(sessionId);
        JSONObject user = login == null ? null : users.get(login);
        try {
            if (method.equals("login")) {
                JSONObject found = users.get(params.getString("login"));
                if (found == null || !found.getString("password").equals(params.getString("password"))) {
                    return error(100, "wrong login or password");
                }
                return result(newSession(found, params.getBoolean("keepLogin") ? UUID.randomUUID().toString() : null));
            } else if (method.equals("loginToken")) {
                String owner = tokens.get(params.getString("token"));
                if (owner == null || !owner.equals(params.getString("login"))) {
                    return error(101, "token refused");
                }
                return result(newSession(users.get(owner), params.getString("token")));
            } else if (user == null) {
                return error(401, "no valid session");
            }
            return result(api(method, params, login, user));
        } catch (ApiFailure e) {
            return error(e.code, e.getMessage());
        }
    }

    /**
     * The methods that need a session. A failure throws ApiFailure with the error code the app gets.
     */
    private JSONObject api(String method, JSONObject params, String login, JSONObject user) throws JSONException {
        switch (method) {
            case "verifySession":
                return new JSONObject();
            case "logout":
                sessions.values().removeIf(login::equals);
                tokens.values().removeIf(login::equals);
                return new JSONObject();
            case "getAutologinUrl":
                return new JSONObject().put("url", url + "/autologin/" + UUID.randomUUID() + "?target=" + params.getString("target"));
            case "joinGroup":
                String group = params.getString("group");
                if (group.startsWith("0000@")) {
                    user.put("tutor", JSONObject.NULL);
                } else if (groups.containsKey(group)) {
                    user.put("tutor", groups.get(group));
                } else {
                    throw new ApiFailure(110, "group not found");
                }
                return new JSONObject();
            case "reload":
                return userAnswer(user);
            case "changePassword":
                if (!user.getString("password").equals(params.getString("oldPassword"))) {
                    throw new ApiFailure(120, "old password wrong");
                }
                user.put("password", params.getString("newPassword"));
                return new JSONObject();
            case "getMyProfile":
                return profile(login);
            case "setMyProfile":
                user.put("name", params.getString("name"));
                return profile(login);
            case "deleteAccount":
                users.remove(login);
                sessions.values().removeIf(login::equals);
                tokens.values().removeIf(login::equals);
                return new JSONObject();
            case "getProfile":
                return profile(params.getString("login"));
            case "getCourseletResults":
                JSONArray rows = new JSONArray();
                for (int i = 0; i < results.length(); i++) {
                    JSONObject row = new JSONObject(results.getJSONObject(i).toString());
                    if (login.equals(row.remove("user"))) {
                        rows.put(row);
                    }
                }
                return new JSONObject().put("results", rows);
            default:
                return mailApi(method, params, login);
        }
    }

    private JSONObject mailApi(String method, JSONObject params, String login) throws JSONException {
        List<JSONObject> own = mails.get(login);
        switch (method) {
            case "getEmailState":
                int unread = 0;
                for (JSONObject mail : own) {
                    unread += mail.getString("folderId").equals("inbox") && mail.getBoolean("unread") ? 1 : 0;
                }
                return new JSONObject().put("unread", unread);
            case "getFolders":
                // A user seeded with "folders" has just those; the others have an inbox and sent mail.
                return new JSONObject().put("folders", users.get(login).has("folders") ? users.get(login).getJSONArray("folders") : new JSONArray()
                        .put(new JSONObject().put("folderId", "inbox").put("name", "email_folder_inbox").put("inbox", true))
                        .put(new JSONObject().put("folderId", "sent").put("name", "email_folder_sent").put("inbox", false)));
            case "getEmails":
                JSONArray list = new JSONArray();
                for (JSONObject mail : own) {
                    if (mail.getString("folderId").equals(params.getString("folderId"))) {
                        JSONObject row = new JSONObject(mail.toString());
                        row.remove("folderId");
                        row.remove("body");
                        row.remove("attachments");
                        list.put(row);
                    }
                }
                return new JSONObject().put("emails", list);
            case "readEmail":
                JSONObject mail = findMail(own, params.getString("messageId"));
                mail.put("unread", false);
                JSONArray attachments = new JSONArray();
                JSONArray ids = mail.getJSONArray("attachments");
                for (int i = 0; i < ids.length(); i++) {
                    attachments.put(new JSONObject().put("name", files.get(ids.getString(i)).getString("name")).put("serverId", ids.getString(i)));
                }
                return new JSONObject().put("body", mail.getString("body")).put("attachments", attachments);
            case "sendEmail":
                if (!users.containsKey(params.getString("to"))) {
                    throw new ApiFailure(130, "unknown recipient");
                }
                List<String> attachmentIds = new ArrayList<>();
                for (int i = 0; i < params.getJSONArray("attachments").length(); i++) {
                    String id = params.getJSONArray("attachments").getString(i);
                    if (!files.containsKey(id) || !fileContents.containsKey(id) || !files.get(id).getString("owner").equals(login)) {
                        throw new ApiFailure(131, "unknown attachment " + id);
                    }
                    attachmentIds.add(id);
                }
                String date = String.format("%tF %<tR", System.currentTimeMillis());
                deliver(login, params.getString("to"), "inbox", params.getString("subject"), params.getString("body"), date, true, attachmentIds);
                deliver(login, login, "sent", params.getString("subject"), params.getString("body"), date, false, attachmentIds);
                return new JSONObject();
            case "exportSessionFile":
                String serverId = params.getString("serverId");
                JSONArray mailAttachments = findMail(own, params.getString("messageId")).getJSONArray("attachments");
                for (int i = 0; i < mailAttachments.length(); i++) {
                    if (mailAttachments.getString(i).equals(serverId)) {
                        return new JSONObject().put("name", files.get(serverId).getString("name")).put("url", url + "/files/" + serverId);
                    }
                }
                throw new ApiFailure(132, "no such attachment");
            case "getFileUploadUrl":
                String fileId = newFile(login, params.getString("name"));
                return new JSONObject().put("fileId", fileId).put("url", url + "/files/" + fileId);
            default:
                throw new ApiFailure(404, "unknown method " + method);
        }
    }

    /**
     * A new session; a token (null for none) lets the login in again without its password.
     */
    private JSONObject newSession(JSONObject user, String token) throws JSONException {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user.getString("login"));
        JSONObject answer = userAnswer(user).put("sessionId", sessionId);
        if (token != null) {
            tokens.put(token, user.getString("login"));
            answer.put("token", token);
        }
        return answer;
    }

    /**
     * Login, name and the moderator, who is a tutor when the user is in a tutor's group.
     */
    private JSONObject userAnswer(JSONObject user) throws JSONException {
        JSONObject answer = profile(user.getString("login"));
        if (!user.isNull("tutor")) {
            answer.put("moderator", profile(user.getString("tutor")).put("isTutor", true));
        }
        return answer;
    }

    private JSONObject profile(String login) throws JSONException {
        JSONObject user = users.get(login);
        if (user == null) {
            throw new ApiFailure(140, "unknown user");
        }
        return new JSONObject().put("login", login).put("name", user.getString("name"));
    }

    private String newFile(String owner, String name) throws JSONException {
        String id = "f" + nextId++;
        files.put(id, new JSONObject().put("owner", owner).put("name", name));
        return id;
    }

    private void deliver(String from, String to, String folderId, String subject, String body, String date, boolean unread,
                         List<String> attachmentIds) throws JSONException {
        String id = String.valueOf(nextId++);
        mails.get(to).add(new JSONObject().put("id", id).put("messageId", "m" + id).put("folderId", folderId)
                .put("subject", subject).put("body", body).put("date", date).put("unread", unread)
                .put("fromName", users.get(from).getString("name")).put("fromAddress", from)
                .put("hasAttachment", !attachmentIds.isEmpty()).put("attachments", new JSONArray(attachmentIds)));
    }

    private static JSONObject findMail(List<JSONObject> mails, String messageId) throws JSONException {
        for (JSONObject mail : mails) {
            if (mail.getString("messageId").equals(messageId)) {
                return mail;
            }
        }
        throw new ApiFailure(133, "no such mail");
    }

    private static JSONObject findCourselet(Object node, String id) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (id.equals(object.optString("id")) && object.has("title")) {
                return object;
            }
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                JSONObject found = findCourselet(object.get(it.next()), id);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                JSONObject found = findCourselet(((JSONArray) node).get(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static class ApiFailure extends RuntimeException {
        final int code;

        ApiFailure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static JSONObject result(JSONObject result) throws JSONException {
        return new JSONObject().put("result", result);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[0x1000];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
