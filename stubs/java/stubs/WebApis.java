/*
 * Stand-in (not part of the product): the plain web APIs the clients call, answered from
 * stubs/plant.json: the sign-in service (OAuth password grant, POST /oauth/token), the keystore
 * (GET /wsapis/keystore/a/b/c), the TagDB (GET /tagdb/api/v1/tagmaps?source_ids=) and the report
 * server (GET/HEAD /jasperserver/GetEncryptionKey for a session, GET
 * /jasperserver/rest_v2/reports/... for input control values and CSV exports).
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ajax.JSON;

public class WebApis {

    private static final String REPORT_COOKIE_PATH = "/jasperserver";

    public static void register(ServletContextHandler root, Plant plant) {
        Set<String> reportSessions = ConcurrentHashMap.newKeySet();

        root.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                if (!"password".equals(req.getParameter("grant_type"))) {
                    json(resp, 400, error("unsupported_grant_type"));
                    return;
                }
                Map<String, Object> user = plant.user(req.getParameter("username"), req.getParameter("password"));
                if (user == null) {
                    // Wrong credentials get status 401 here, while the OAuth 2.0 password grant
                    // answers invalid_grant with status 400.
                    json(resp, 401, error("invalid_grant"));
                    return;
                }
                // The answer holds only id_token and token_type. An OAuth 2.0 token response must
                // also carry access_token, so a client that reads that field gets nothing from
                // this stub.
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("id_token", plant.issueToken(user));
                answer.put("token_type", "Bearer");
                json(resp, 200, answer);
            }
        }), "/oauth/token");

        root.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                if (!plant.validBearer(req.getHeader("Authorization"))) {
                    json(resp, 401, error("unauthorized"));
                    return;
                }
                // "/a/b/c" names the source "a;b;c"
                String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1).replace('/', ';');
                Map<String, Object> source = plant.sourceByPath(path);
                if (source == null) {
                    json(resp, 404, error("no such source: " + path));
                    return;
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("unique_id", source.get("uuid"));
                json(resp, 200, answer);
            }
        }), "/wsapis/keystore/*");

        root.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                long start = System.nanoTime();
                if (!plant.validBearer(req.getHeader("Authorization"))) {
                    json(resp, 401, error("unauthorized"));
                    return;
                }
                String ids = req.getParameter("source_ids");
                if (ids == null || ids.isEmpty()) {
                    json(resp, 400, error("source_ids missing"));
                    return;
                }
                // a source the plant lacks is answered with no tags
                List<Object> data = new ArrayList<>();
                for (String id : ids.split(",")) {
                    Map<String, Object> source = plant.sourceByPath(id);
                    List<Object> rows = new ArrayList<>();
                    if (source != null) {
                        for (Map<String, Object> tag : plant.tags(source)) {
                            Map<String, Object> row = new LinkedHashMap<>();
                            row.put("tag_id", tag.get("id"));
                            row.put("tag_alias", tag.get("alias"));
                            row.put("tag_type", tag.get("type"));
                            row.put("eng_unit", tag.get("unit"));
                            rows.add(row);
                        }
                    }
                    Map<String, Object> one = new LinkedHashMap<>();
                    one.put("source_id", id);
                    one.put("data", rows);
                    data.add(one);
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                // a double (always written with a fraction): the client reads it as Double
                answer.put("ms", Math.round((System.nanoTime() - start) / 1000.0) / 1000.0);
                answer.put("data", data);
                json(resp, 200, answer);
            }
        }), "/tagdb/api/v1/tagmaps");

        root.addServlet(new ServletHolder(new HttpServlet() {
            // HEAD is answered by HttpServlet through doGet, without a body
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                if (basicUser(plant, req.getHeader("Authorization")) == null) {
                    resp.setHeader("WWW-Authenticate", "Basic realm=\"reports\"");
                    resp.setStatus(401);
                    return;
                }
                byte[] id = new byte[16];
                new SecureRandom().nextBytes(id);
                String session = HexFormat.of().withUpperCase().formatHex(id);
                reportSessions.add(session);
                resp.addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=" + REPORT_COOKIE_PATH + "; HttpOnly");
                resp.setStatus(200);
            }
        }), REPORT_COOKIE_PATH + "/GetEncryptionKey");

        root.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                if (!reportSessions.contains(String.valueOf(sessionCookie(req.getHeader("Cookie"))))) {
                    json(resp, 401, error("no valid session"));
                    return;
                }
                // the client joins PATH and NAME with "/", which may double a slash
                String resource = String.valueOf(req.getPathInfo()).replaceAll("/+", "/");
                for (Map<String, Object> report : plant.reports()) {
                    String path = (String) report.get("path");
                    if (!resource.startsWith(path)) {
                        continue;
                    }
                    String rest = resource.substring(path.length());
                    if (rest.replaceAll("/+$", "").equals("/inputControls/values")) {
                        List<Object> controls = new ArrayList<>();
                        for (Object item : (List<?>) report.get("input_controls")) {
                            Map<?, ?> control = (Map<?, ?>) item;
                            Map<String, Object> state = new LinkedHashMap<>();
                            state.put("id", control.get("id"));
                            state.put("label", control.get("label"));
                            state.put("options", control.get("options"));
                            controls.add(state);
                        }
                        Map<String, Object> answer = new LinkedHashMap<>();
                        answer.put("inputControlState", controls);
                        json(resp, 200, answer);
                        return;
                    }
                    // "{report}.csv" or "{report}/{name}.csv"
                    if (rest.matches("(/[^/]+)?\\.csv")) {
                        csv(resp, plant, report);
                        return;
                    }
                }
                json(resp, 404, error("no such report resource: " + resource));
            }
        }), REPORT_COOKIE_PATH + "/rest_v2/reports/*");
    }

    /* The plant user the Basic credentials name, or null */
    private static Map<String, Object> basicUser(Plant plant, String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : plant.user(pair.substring(0, colon), pair.substring(colon + 1));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /* JSESSIONID from a Cookie header, read here since it may carry "$Version" / "$Path" parts */
    private static String sessionCookie(String header) {
        if (header != null) {
            for (String part : header.split("[;,]")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("JSESSIONID")) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    private static void csv(HttpServletResponse resp, Plant plant, Map<String, Object> report) throws IOException {
        Map<String, Object> source = plant.sourceByPath((String) report.get("source"));
        StringBuilder out = new StringBuilder("source,tag_id,alias,value,unit\r\n");
        for (Map<String, Object> tag : source == null ? List.<Map<String, Object>>of() : plant.tags(source)) {
            out.append(csvField(source.get("path"))).append(',').append(tag.get("id")).append(',')
                    .append(csvField(tag.get("alias"))).append(',').append(csvField(plant.value(tag))).append(',')
                    .append(csvField(tag.get("unit"))).append("\r\n");
        }
        resp.setStatus(200);
        resp.setContentType("text/csv; charset=UTF-8");
        resp.getOutputStream().write(out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String csvField(Object value) {
        String text = String.valueOf(value);
        return text.contains(",") || text.contains("\"") || text.contains("\n") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error", message);
        return error;
    }

    private static void json(HttpServletResponse resp, int status, Object body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json; charset=UTF-8");
        resp.getOutputStream().write(JSON.toString(body).getBytes(StandardCharsets.UTF_8));
    }
}
