// Stand-in for the external DMS that IDMSService talks to: in memory, REST + JSON under /api, HTTP Basic auth of a seed user.
// Types, users, folders, documents, comments, workflows and tasks; it starts with the users, workflows, types and folders of the seed.
// Run: java -cp "$CP" stubs/dms/DmsServer.java [port=9102] [seed=stubs/dms/seed.json]
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DmsServer {

    static final ObjectMapper JSON = new ObjectMapper();
    static final Map<String, ObjectNode> users = new LinkedHashMap<>(), types = new LinkedHashMap<>(), workflows = new LinkedHashMap<>(),
            items = new LinkedHashMap<>(), comments = new LinkedHashMap<>(), tasks = new LinkedHashMap<>();
    static final Map<String, byte[]> contents = new LinkedHashMap<>();
    static final AtomicInteger ids = new AtomicInteger(1);

    record Answer(int status, Object body) { }

    static final Answer NOT_FOUND = new Answer(404, null), FORBIDDEN = new Answer(403, null);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9102;
        JsonNode seed = JSON.readTree(new File(args.length > 1 ? args[1] : "stubs/dms/seed.json"));
        seed.path("users").forEach(u -> users.put(u.get("id").asText(), (ObjectNode) u));
        seed.path("workflows").forEach(w -> workflows.put(w.get("id").asText(), (ObjectNode) w));
        seed.path("types").forEach(t -> types.put(t.get("idType").asText(), (ObjectNode) t));
        items.put("root", folder("root", "/", null));
        seed.path("folders").forEach(f -> items.put(f.get("id").asText(), folder(f.get("id").asText(), f.get("name").asText(), "root")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", DmsServer::handle);
        server.start();
        System.out.println("DMS stand-in listening on 127.0.0.1:" + port);
    }

    static ObjectNode folder(String id, String name, String parent) {
        return JSON.createObjectNode().put("@type", "DMSFolder").put("idDMS", id).put("name", name).put("idParent", parent);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            answer = authorized(ex) ? route(ex) : new Answer(401, null);
        } catch (RuntimeException e) {
            answer = new Answer(400, null);
        }
        byte[] bytes = answer.body() == null ? new byte[0] : answer.body() instanceof byte[] b ? b : JSON.writeValueAsBytes(answer.body());
        ex.getResponseHeaders().set("Content-Type", answer.body() instanceof byte[] ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String[] pair = header == null || !header.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 && users.values().stream()
                .anyMatch(u -> u.path("login").asText().equals(pair[0]) && u.path("password").asText().equals(pair[1]));
    }

    static String newId(String prefix) {
        return prefix + ids.getAndIncrement();
    }

    static Answer route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] p = ex.getRequestURI().getPath().substring("/api".length()).replaceAll("^/|/$", "").split("/");
        JsonNode body = method.equals("POST") || method.equals("PUT") ? JSON.readTree(ex.getRequestBody().readAllBytes()) : null;
        ObjectNode item = p.length > 1 ? items.get(p[1]) : null, c = p.length > 1 ? comments.get(p[1]) : null;
        switch (method + " " + p[0] + (p.length > 1 ? "/*" : "") + (p.length > 2 ? "/" + p[2] : "")) {
            case "GET ping":
                return new Answer(200, null);
            case "GET users": {
                ArrayNode list = JSON.createArrayNode();
                users.values().forEach(u -> list.addObject().put("id", u.get("id").asText()).put("login", u.get("login").asText())
                        .put("fullName", u.path("fullName").asText()));
                return new Answer(200, list);
            }
            case "GET types":
                return new Answer(200, types.values());
            case "GET types/*":
                return types.containsKey(p[1]) ? new Answer(200, types.get(p[1])) : NOT_FOUND;
            case "POST types":
                return createType(body);
            case "GET workflows":
                return new Answer(200, workflows.values());
            case "GET folders/*/items":
                return item == null || !item.get("@type").asText().equals("DMSFolder") ? NOT_FOUND
                        : new Answer(200, items.values().stream().filter(i -> p[1].equals(i.path("idParent").asText(null))).toList());
            case "POST folders": {
                String parent = body.path("idParent").asText("root");
                if (!items.containsKey(parent) || body.path("name").asText("").isEmpty()) {
                    return NOT_FOUND;
                }
                ObjectNode f = folder(newId("f"), body.get("name").asText(), parent);
                items.put(f.get("idDMS").asText(), f);
                return new Answer(201, f);
            }
            case "PUT items/*":
                return item == null || p[1].equals("root") ? NOT_FOUND : new Answer(200, item.put("name", body.path("name").asText(item.get("name").asText())));
            case "DELETE items/*":
                contents.remove(p[1]);
                return items.remove(p[1]) == null ? NOT_FOUND : new Answer(204, null);
            case "POST documents":
                return createDocument(body);
            case "GET documents/*/content":
                return contents.containsKey(p[1]) ? new Answer(200, contents.get(p[1])) : NOT_FOUND;
            case "GET documents/*/comments":
                return item == null ? NOT_FOUND : new Answer(200, comments.values().stream().filter(x -> x.get("idDocument").asText().equals(p[1])).toList());
            case "POST documents/*/comments": {
                ObjectNode author = users.get(body.path("idAuthor").asText());
                return item == null ? NOT_FOUND : author == null ? FORBIDDEN
                        : new Answer(201, comment(p[1], body.path("text").asText(), author, body.path("idTask").asText(null)));
            }
            case "PUT comments/*":
                return c == null ? NOT_FOUND : !c.get("idAuthor").asText().equals(body.path("idAuthor").asText()) ? FORBIDDEN
                        : new Answer(200, c.put("text", body.path("text").asText()));
            case "DELETE comments/*":
                if (c == null) {
                    return NOT_FOUND;
                }
                if (!("idAuthor=" + c.get("idAuthor").asText()).equals(ex.getRequestURI().getQuery())) {
                    return FORBIDDEN;
                }
                comments.remove(p[1]);
                return new Answer(204, null);
            case "POST tasks/*/complete":
                return completeTask(p[1], body);
            default:
                return NOT_FOUND;
        }
    }

    static ObjectNode comment(String idDocument, String text, ObjectNode author, String idTask) {
        int id = ids.getAndIncrement();
        ObjectNode c = JSON.createObjectNode().put("id", id).put("idDocument", idDocument).put("text", text).put("idAuthor", author.get("id").asText())
                .put("author", author.path("fullName").asText()).put("idTask", idTask).put("date", System.currentTimeMillis());
        comments.put(String.valueOf(id), c);
        return c;
    }

    static Answer createType(JsonNode body) {
        String name = body.path("nameType").asText("");
        if (name.isEmpty() || types.values().stream().anyMatch(t -> t.get("nameType").asText().equals(name))) {
            return new Answer(409, null);
        }
        ObjectNode type = JSON.createObjectNode().put("idType", newId("t")).put("nameType", name);
        for (String list : new String[] {"metadatas", "variables"}) {
            ArrayNode out = type.putArray(list);
            body.path(list).forEach(m -> out.addObject().put("id", newId("m")).put("name", m.path("name").asText())
                    .put("type", m.path("type").asText("string")));
        }
        types.put(type.get("idType").asText(), type);
        return new Answer(201, type);
    }

    static Answer createDocument(JsonNode body) {
        ObjectNode type = types.get(body.path("idType").asText());
        String parent = body.path("idParent").asText("root"), id = newId("d"), workflow = type == null ? null : type.path("idWorkflow").asText(null);
        if (type == null || !items.containsKey(parent)) {
            return NOT_FOUND;
        }
        ObjectNode doc = JSON.createObjectNode().put("@type", "DMSDocument").put("idDMS", id).put("name", body.path("name").asText(id))
                .put("idParent", parent).put("idType", type.get("idType").asText());
        doc.set("values", body.path("values").isArray() ? body.get("values") : JSON.createArrayNode());
        if (workflows.containsKey(workflow)) {
            String idTask = newId("k");
            tasks.put(idTask, JSON.createObjectNode().put("idTask", idTask).put("idDocument", id).put("idWorkflow", workflow).put("stepIndex", 0).put("status", "OPEN"));
            doc.put("idTask", idTask);
        }
        items.put(id, doc);
        contents.put(id, Base64.getDecoder().decode(body.path("content").asText("")));
        return new Answer(201, doc);
    }

    static Answer completeTask(String idTask, JsonNode body) {
        ObjectNode task = tasks.get(idTask), user = users.get(body.path("idUser").asText());
        if (task == null || user == null || !task.get("status").asText().equals("OPEN")) {
            return task == null ? NOT_FOUND : user == null ? FORBIDDEN : new Answer(409, null);
        }
        JsonNode steps = workflows.get(task.get("idWorkflow").asText()).path("steps");
        int step = task.get("stepIndex").asInt();
        boolean rejected = "reject".equalsIgnoreCase(body.path("outcome").asText());
        if (rejected || step + 1 >= steps.size()) {
            task.put("status", rejected ? "REJECTED" : "DONE");
            ObjectNode doc = items.get(task.get("idDocument").asText());
            if (doc != null) {
                doc.remove("idTask");
            }
        } else {
            task.put("stepIndex", ++step);
        }
        if (!body.path("comment").asText("").isEmpty()) {
            comment(task.get("idDocument").asText(), body.get("comment").asText(), user, idTask);
        }
        ObjectNode answer = JSON.createObjectNode().put("idTask", idTask).put("idDocument", task.get("idDocument").asText())
                .put("outcome", body.path("outcome").asText(null)).put("comment", body.path("comment").asText(null))
                .put("status", task.get("status").asText()).put("step", steps.path(step).asText());
        answer.set("values", body.path("values").isArray() ? body.get("values") : JSON.createArrayNode());
        return new Answer(200, answer);
    }
}
