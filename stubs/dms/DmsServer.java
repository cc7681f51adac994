// Stand-in for the external DMS (document management system) that IDMSService talks to.
// In memory: types with metadata and workflow variables, users, folders and documents, comments, workflows and tasks,
// started from a seed JSON file. Plain REST + JSON under /api, HTTP Basic auth with a seed user's login and password.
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DmsServer {

    static final ObjectMapper JSON = new ObjectMapper();
    static final Map<String, ObjectNode> users = new LinkedHashMap<>();
    static final Map<String, ObjectNode> types = new LinkedHashMap<>();
    static final Map<String, ObjectNode> workflows = new LinkedHashMap<>();
    static final Map<String, ObjectNode> items = new LinkedHashMap<>();
    static final Map<String, byte[]> contents = new LinkedHashMap<>();
    static final Map<String, ObjectNode> comments = new LinkedHashMap<>();
    static final Map<String, ObjectNode> tasks = new LinkedHashMap<>();
    static final AtomicInteger ids = new AtomicInteger(1);

    record Answer(int status, Object body) { }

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
        ObjectNode f = JSON.createObjectNode().put("@type", "DMSFolder").put("idDMS", id).put("name", name);
        return f.put("idParent", parent);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            answer = authorized(ex) ? route(ex) : new Answer(401, error("bad credentials"));
        } catch (RuntimeException e) {
            answer = new Answer(400, error(String.valueOf(e.getMessage())));
        }
        byte[] bytes = answer.body() == null ? new byte[0]
                : answer.body() instanceof byte[] b ? b : JSON.writeValueAsBytes(answer.body());
        ex.getResponseHeaders().set("Content-Type", answer.body() instanceof byte[] ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 && users.values().stream()
                .anyMatch(u -> u.path("login").asText().equals(pair[0]) && u.path("password").asText().equals(pair[1]));
    }

    static ObjectNode error(String message) {
        return JSON.createObjectNode().put("error", message);
    }

    static Answer notFound() {
        return new Answer(404, error("not found"));
    }

    static String newId(String prefix) {
        return prefix + ids.getAndIncrement();
    }

    static Answer route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] p = ex.getRequestURI().getPath().substring("/api".length()).replaceAll("^/|/$", "").split("/");
        for (int i = 0; i < p.length; i++) {
            p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
        }
        JsonNode body = method.equals("POST") || method.equals("PUT") ? JSON.readTree(ex.getRequestBody().readAllBytes()) : null;
        String route = method + " " + p[0] + (p.length > 1 ? "/*" : "") + (p.length > 2 ? "/" + p[2] : "");
        switch (route) {
            case "GET ping":
                return new Answer(200, JSON.createObjectNode().put("ok", true));
            case "GET users": {
                ArrayNode list = JSON.createArrayNode();
                users.values().forEach(u -> list.addObject().put("id", u.get("id").asText()).put("login", u.get("login").asText())
                        .put("fullName", u.path("fullName").asText()));
                return new Answer(200, list);
            }
            case "GET types":
                return new Answer(200, types.values());
            case "GET types/*":
                return types.containsKey(p[1]) ? new Answer(200, types.get(p[1])) : notFound();
            case "POST types":
                return createType(body);
            case "GET workflows":
                return new Answer(200, workflows.values());
            case "GET folders/*/items": {
                if (!items.containsKey(p[1]) || !items.get(p[1]).get("@type").asText().equals("DMSFolder")) {
                    return notFound();
                }
                return new Answer(200, items.values().stream().filter(i -> p[1].equals(i.path("idParent").asText(null))).toList());
            }
            case "POST folders": {
                String parent = body.path("idParent").asText("root");
                if (!items.containsKey(parent) || body.path("name").asText("").isEmpty()) {
                    return notFound();
                }
                ObjectNode f = folder(newId("f"), body.get("name").asText(), parent);
                items.put(f.get("idDMS").asText(), f);
                return new Answer(201, f);
            }
            case "PUT items/*": {
                ObjectNode item = items.get(p[1]);
                if (item == null || p[1].equals("root")) {
                    return notFound();
                }
                item.put("name", body.path("name").asText(item.get("name").asText()));
                return new Answer(200, item);
            }
            case "DELETE items/*": {
                if (items.remove(p[1]) == null) {
                    return notFound();
                }
                contents.remove(p[1]);
                return new Answer(204, null);
            }
            case "POST documents":
                return createDocument(body);
            case "GET documents/*/content":
                return contents.containsKey(p[1]) ? new Answer(200, contents.get(p[1])) : notFound();
            case "GET documents/*/comments":
                return items.containsKey(p[1]) ? new Answer(200, comments.values().stream()
                        .filter(c -> c.get("idDocument").asText().equals(p[1])).toList()) : notFound();
            case "POST documents/*/comments": {
                if (!items.containsKey(p[1])) {
                    return notFound();
                }
                ObjectNode author = users.get(body.path("idAuthor").asText());
                if (author == null) {
                    return new Answer(403, error("unknown author"));
                }
                int id = ids.getAndIncrement();
                ObjectNode c = JSON.createObjectNode().put("id", id).put("idDocument", p[1]).put("text", body.path("text").asText())
                        .put("idAuthor", author.get("id").asText()).put("author", author.path("fullName").asText())
                        .put("idTask", body.path("idTask").asText(null)).put("date", body.path("date").asLong(System.currentTimeMillis()));
                comments.put(String.valueOf(id), c);
                return new Answer(201, c);
            }
            case "PUT comments/*": {
                ObjectNode c = comments.get(p[1]);
                if (c == null) {
                    return notFound();
                }
                if (!c.get("idAuthor").asText().equals(body.path("idAuthor").asText())) {
                    return new Answer(403, error("not the author"));
                }
                c.put("text", body.path("text").asText());
                return new Answer(200, c);
            }
            case "DELETE comments/*": {
                ObjectNode c = comments.get(p[1]);
                if (c == null) {
                    return notFound();
                }
                if (!c.get("idAuthor").asText().equals(query(ex, "idAuthor"))) {
                    return new Answer(403, error("not the author"));
                }
                comments.remove(p[1]);
                return new Answer(204, null);
            }
            case "POST tasks/*/complete":
                return completeTask(p[1], body);
            default:
                return notFound();
        }
    }

    static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    static Answer createType(JsonNode body) {
        String name = body.path("nameType").asText("");
        if (name.isEmpty() || types.values().stream().anyMatch(t -> t.get("nameType").asText().equals(name))) {
            return new Answer(409, error("type name missing or taken"));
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
        String parent = body.path("idParent").asText("root");
        if (type == null || !items.containsKey(parent)) {
            return notFound();
        }
        String id = newId("d");
        ObjectNode doc = JSON.createObjectNode().put("@type", "DMSDocument").put("idDMS", id).put("name", body.path("name").asText(id))
                .put("idParent", parent).put("idType", type.get("idType").asText());
        doc.set("values", body.path("values").isArray() ? body.get("values") : JSON.createArrayNode());
        String workflow = type.path("idWorkflow").asText(null);
        if (workflow != null && workflows.containsKey(workflow)) {
            String idTask = newId("k");
            tasks.put(idTask, JSON.createObjectNode().put("idTask", idTask).put("idDocument", id).put("idWorkflow", workflow)
                    .put("stepIndex", 0).put("status", "OPEN"));
            doc.put("idTask", idTask);
        }
        items.put(id, doc);
        contents.put(id, Base64.getDecoder().decode(body.path("content").asText("")));
        return new Answer(201, doc);
    }

    static Answer completeTask(String idTask, JsonNode body) {
        ObjectNode task = tasks.get(idTask);
        if (task == null) {
            return notFound();
        }
        ObjectNode user = users.get(body.path("idUser").asText());
        if (user == null) {
            return new Answer(403, error("unknown user"));
        }
        if (!task.get("status").asText().equals("OPEN")) {
            return new Answer(409, error("task already done"));
        }
        JsonNode steps = workflows.get(task.get("idWorkflow").asText()).path("steps");
        String done = steps.path(task.get("stepIndex").asInt()).asText();
        int next = task.get("stepIndex").asInt() + 1;
        boolean rejected = "reject".equalsIgnoreCase(body.path("outcome").asText());
        ObjectNode doc = items.get(task.get("idDocument").asText());
        if (rejected || next >= steps.size()) {
            task.put("status", rejected ? "REJECTED" : "DONE");
            if (doc != null) {
                doc.remove("idTask");
            }
        } else {
            task.put("stepIndex", next);
        }
        if (!body.path("comment").asText("").isEmpty()) {
            int id = ids.getAndIncrement();
            comments.put(String.valueOf(id), JSON.createObjectNode().put("id", id).put("idDocument", task.get("idDocument").asText())
                    .put("text", body.get("comment").asText()).put("idAuthor", user.get("id").asText())
                    .put("author", user.path("fullName").asText()).put("idTask", idTask).put("date", System.currentTimeMillis()));
        }
        ObjectNode answer = JSON.createObjectNode().put("idTask", idTask).put("idDocument", task.get("idDocument").asText())
                .put("outcome", body.path("outcome").asText(null)).put("comment", body.path("comment").asText(null))
                .put("status", task.get("status").asText())
                .put("step", task.get("status").asText().equals("OPEN") ? steps.path(next).asText() : done);
        answer.set("values", body.path("values").isArray() ? body.get("values") : JSON.createArrayNode());
        return new Answer(200, answer);
    }
}
