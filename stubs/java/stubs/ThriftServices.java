/*
 * Stand-in (not part of the product): the Thrift services over HTTP (compact protocol) that the
 * clients call: the Named Query Service at /DatabaseService/nqs (named statements run with
 * parameters on an in-memory H2 database seeded from plant.json), the HMI data service at
 * /hmi_client_ws (tag servers, tag database, polled updates, sign-in, writes) and the iTrend data
 * service at /itrend_ws (sessions, pen groups, trend data as JSON or as a PNG plot).
 */
package stubs;

import com.misara.io.datafeed.thrift.stubs.ConnectionID;
import com.misara.io.datafeed.thrift.stubs.ErrorCode;
import com.misara.io.datafeed.thrift.stubs.GeneralException;
import com.misara.io.datafeed.thrift.stubs.HMIClientID;
import com.misara.io.datafeed.thrift.stubs.HMITagDBItem;
import com.misara.io.datafeed.thrift.stubs.HMITagDBItems;
import com.misara.io.datafeed.thrift.stubs.HMITagServers;
import com.misara.io.datafeed.thrift.stubs.HMITagUpdateItem;
import com.misara.io.datafeed.thrift.stubs.HMITagUpdates;
import com.misara.io.datafeed.thrift.stubs.HMIUserCredentials;
import com.misara.io.datafeed.thrift.stubs.HmiDataService;
import com.misara.io.datafeed.thrift.stubs.TagWriteItem;
import com.misara.io.datafeed.thrift.stubs.UserLevel;
import com.misara.io.itrend.thrift.Credentials;
import com.misara.io.itrend.thrift.Hints;
import com.misara.io.itrend.thrift.ImageBundle;
import com.misara.io.itrend.thrift.JSONBundle;
import com.misara.io.itrend.thrift.NoDataException;
import com.misara.io.itrend.thrift.Pen;
import com.misara.io.itrend.thrift.PenBundle;
import com.misara.io.itrend.thrift.PenGroup;
import com.misara.io.itrend.thrift.PlotHints;
import com.misara.io.itrend.thrift.SessionBundle;
import com.misara.io.itrend.thrift.SessionID;
import com.misara.io.itrend.thrift.TrendSpec;
import com.misara.io.itrend.thrift.iTrendDataService;
import com.misara.io.nqs.thrift.QueryService;
import com.misara.io.nqs.thrift.ResultSet;
import com.misara.io.nqs.thrift.SQLTypes;
import com.misara.io.nqs.thrift.SingleRow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.TServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ajax.JSON;

public class ThriftServices {

    public static void register(ServletContextHandler root, Plant plant) {
        try {
            add(root, "/DatabaseService/nqs", new QueryService.Processor<>(new Nqs(plant)));
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        add(root, "/hmi_client_ws", new HmiDataService.Processor<>(new HmiData(plant)));
        add(root, "/itrend_ws", new iTrendDataService.Processor<>(new Trend(plant)));
    }

    private static void add(ServletContextHandler root, String path, TProcessor processor) {
        root.addServlet(new ServletHolder(new TServlet(processor,
                new TCompactProtocol.Factory(), new TCompactProtocol.Factory())), path);
    }

    /**
     * Named statements: the SQL of each name, with named placeholders (":NAME") bound from the
     * request's substitutions; a substitution left out binds NULL.
     */
    static final Map<String, String> STATEMENTS = Map.of(
            "GETTAG", "SELECT SOURCE_PATH, TAG_ID, ALIAS, DATA_TYPE, UNIT, TAG_VALUE FROM TAGS WHERE ALIAS = :NAME",
            "HMI_LOGIN_INTO_PLANT_LOGS_STMT", "INSERT INTO PLANT_LOGS (MESSAGE, SITE_NAME, LOGGED_AT) VALUES (:_STRING_, :_SITENAME_, CURRENT_TIMESTAMP)");

    private static final Pattern PLACEHOLDER = Pattern.compile(":(\\w+)");

    static class Nqs implements QueryService.Iface {

        private final Connection db;

        Nqs(Plant plant) throws SQLException {
            db = DriverManager.getConnection("jdbc:h2:mem:nqs;DB_CLOSE_DELAY=-1");
            db.createStatement().execute("CREATE TABLE TAGS (SOURCE_PATH VARCHAR(200), TAG_ID INT, ALIAS VARCHAR(200),"
                    + " DATA_TYPE VARCHAR(20), UNIT VARCHAR(20), TAG_VALUE VARCHAR(200))");
            db.createStatement().execute("CREATE TABLE PLANT_LOGS (ID BIGINT AUTO_INCREMENT PRIMARY KEY,"
                    + " MESSAGE VARCHAR(2000), SITE_NAME VARCHAR(200), LOGGED_AT TIMESTAMP)");
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO TAGS VALUES (?, ?, ?, ?, ?, ?)")) {
                for (Map<String, Object> source : plant.sources()) {
                    for (Map<String, Object> tag : plant.tags(source)) {
                        insert.setString(1, (String) source.get("path"));
                        insert.setInt(2, ((Number) tag.get("id")).intValue());
                        insert.setString(3, (String) tag.get("alias"));
                        insert.setString(4, (String) tag.get("type"));
                        insert.setString(5, (String) tag.get("unit"));
                        insert.setString(6, plant.value(tag));
                        insert.executeUpdate();
                    }
                }
            }
            plant.addChangeListener((source, tag) -> {
                synchronized (db) {
                    try (PreparedStatement update = db.prepareStatement(
                            "UPDATE TAGS SET TAG_VALUE = ? WHERE SOURCE_PATH = ? AND TAG_ID = ?")) {
                        update.setString(1, plant.value(tag));
                        update.setString(2, (String) source.get("path"));
                        update.setInt(3, ((Number) tag.get("id")).intValue());
                        update.executeUpdate();
                    } catch (SQLException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            });
        }

        @Override
        public ResultSet runQuery(String signature, String name, Map<String, String> substitutions, boolean signed) throws TException {
            return run(name, substitutions);
        }

        @Override
        public ResultSet runUpdate(String signature, String name, Map<String, String> substitutions, boolean signed) throws TException {
            return run(name, substitutions);
        }

        /**
         * A query answers its rows; an update answers one UPDATE_COUNT column.
         */
        private ResultSet run(String name, Map<String, String> substitutions) throws TException {
            String sql = STATEMENTS.get(name);
            if (sql == null) {
                throw new TApplicationException(TApplicationException.INTERNAL_ERROR, "unknown statement " + name);
            }
            List<String> names = new ArrayList<>();
            Matcher m = PLACEHOLDER.matcher(sql);
            while (m.find()) {
                names.add(m.group(1));
            }
            ResultSet result = new ResultSet(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            synchronized (db) {
                try (PreparedStatement statement = db.prepareStatement(m.replaceAll("?"))) {
                    for (int i = 0; i < names.size(); i++) {
                        statement.setString(i + 1, substitutions.get(names.get(i)));
                    }
                    if (!statement.execute()) {
                        result.addToColumns("UPDATE_COUNT");
                        result.addToColumn_types(SQLTypes.INT);
                        result.addToRows(new SingleRow(List.of(String.valueOf(statement.getUpdateCount()))));
                        return result;
                    }
                    java.sql.ResultSet rows = statement.getResultSet();
                    ResultSetMetaData meta = rows.getMetaData();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        result.addToColumns(meta.getColumnLabel(c));
                        result.addToColumn_types(sqlType(meta.getColumnType(c)));
                    }
                    while (rows.next()) {
                        List<String> data = new ArrayList<>();
                        for (int c = 1; c <= meta.getColumnCount(); c++) {
                            data.add(String.valueOf(rows.getString(c)));
                        }
                        result.addToRows(new SingleRow(data));
                    }
                    return result;
                } catch (SQLException ex) {
                    throw new TApplicationException(TApplicationException.INTERNAL_ERROR, ex.getMessage());
                }
            }
        }

        private static SQLTypes sqlType(int jdbcType) {
            switch (jdbcType) {
                case Types.VARCHAR:
                    return SQLTypes.STRING;
                case Types.DOUBLE:
                case Types.REAL:
                case Types.DECIMAL:
                    return SQLTypes.FLOAT;
                case Types.INTEGER:
                case Types.BIGINT:
                    return SQLTypes.INT;
                case Types.DATE:
                    return SQLTypes.DATE;
                case Types.TIMESTAMP:
                    return SQLTypes.TIMESTAMP;
                default:
                    return SQLTypes.OTHER;
            }
        }
    }

    static class HmiData implements HmiDataService.Iface {

        private final Plant plant;
        private final Set<String> clients = ConcurrentHashMap.newKeySet();
        private final Set<String> signedIn = ConcurrentHashMap.newKeySet();
        /* the servers each client last asked for, where its writes look up tag ids */
        private final Map<String, HMITagServers> servers = new ConcurrentHashMap<>();

        HmiData(Plant plant) {
            this.plant = plant;
        }

        private void known(HMIClientID client) throws GeneralException {
            if (!clients.contains(client.getInstance_id())) {
                throw new GeneralException(ErrorCode.UNKNOWN_CLIENT);
            }
        }

        /* the sources named by the asked servers, keyed by their ConnectionID */
        private Map<ConnectionID, Map<String, Object>> sources(HMIClientID client, HMITagServers asked) throws GeneralException {
            known(client);
            servers.put(client.getInstance_id(), asked);
            Map<ConnectionID, Map<String, Object>> found = new LinkedHashMap<>();
            for (ConnectionID id : asked.getServer_list()) {
                Map<String, Object> source = plant.sourceByPath(id.getClient() + ";" + id.getSite() + ";" + id.getServer());
                if (source != null) {
                    found.put(id, source);
                }
            }
            return found;
        }

        @Override
        public HMIClientID registerClient(HMIClientID client) {
            clients.add(client.getInstance_id());
            return client;
        }

        @Override
        public HMITagServers getAllTagServers(HMIClientID client) throws GeneralException {
            known(client);
            HMITagServers all = new HMITagServers(new ArrayList<>());
            for (Map<String, Object> source : plant.sources()) {
                String[] parts = ((String) source.get("path")).split(";");
                all.addToServer_list(new ConnectionID(parts[0], parts[1], parts[2]));
            }
            return all;
        }

        @Override
        public HMITagDBItems getTagDatabase(HMIClientID client, HMITagServers asked) throws GeneralException {
            HMITagDBItems items = new HMITagDBItems(new LinkedHashMap<>());
            for (Map.Entry<ConnectionID, Map<String, Object>> entry : sources(client, asked).entrySet()) {
                List<HMITagDBItem> tags = new ArrayList<>();
                for (Map<String, Object> tag : plant.tags(entry.getValue())) {
                    tags.add(new HMITagDBItem(((Number) tag.get("id")).intValue(), (String) tag.get("alias"),
                            (String) tag.get("type"), (String) tag.get("unit")));
                }
                items.putToTagdb(entry.getKey(), tags);
            }
            return items;
        }

        @Override
        public HMITagUpdates getTagUpdates(HMIClientID client, HMITagServers asked) throws GeneralException {
            HMITagUpdates updates = new HMITagUpdates(new ArrayList<>());
            for (Map<String, Object> source : sources(client, asked).values()) {
                for (Map<String, Object> tag : plant.tags(source)) {
                    updates.addToUpdates(new HMITagUpdateItem(((Number) tag.get("id")).intValue(), plant.value(tag), "GOOD"));
                }
            }
            return updates;
        }

        @Override
        public UserLevel authenticateClient(HMIClientID client, HMIUserCredentials cred) throws GeneralException {
            known(client);
            Map<String, Object> user = plant.user(cred.getUser(), cred.getPassword());
            UserLevel level = user == null ? UserLevel.NONE : UserLevel.valueOf((String) user.get("level"));
            if (level == UserLevel.NONE) {
                signedIn.remove(client.getInstance_id());
            } else {
                signedIn.add(client.getInstance_id());
            }
            return level;
        }

        @Override
        public void deauthenticateClient(HMIClientID client) {
            signedIn.remove(client.getInstance_id());
        }

        @Override
        public void writeTag(HMIClientID client, TagWriteItem item) throws GeneralException {
            if (!signedIn.contains(client.getInstance_id())) {
                throw new GeneralException(ErrorCode.UNKNOWN_CREDENTIALS);
            }
            HMITagServers asked = servers.get(client.getInstance_id());
            for (Map<String, Object> source : asked == null ? plant.sources() : sources(client, asked).values()) {
                Map<String, Object> tag = plant.tag(source, item.getTag_id());
                if (tag != null) {
                    plant.setValue(source, tag, item.getValue());
                    return;
                }
            }
            throw new GeneralException(ErrorCode.UNKNOWN_TAG);
        }
    }

    static class Trend implements iTrendDataService.Iface {

        private final Plant plant;
        private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();

        Trend(Plant plant) {
            this.plant = plant;
        }

        private static String now() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }

        private Map<String, Object> session(SessionID sid) throws TException {
            Map<String, Object> session = sid == null ? null : sessions.get(sid.getSessionid());
            if (session == null) {
                throw new TApplicationException(TApplicationException.INTERNAL_ERROR, "unknown session");
            }
            return session;
        }

        @Override
        public SessionBundle authenticate(Credentials creds) throws TException {
            Map<String, Object> user = plant.user(creds.getUsername(), creds.getPassword());
            if (user == null) {
                throw new TApplicationException(TApplicationException.INTERNAL_ERROR, "wrong user or password");
            }
            Map<String, Object> session = new LinkedHashMap<>();
            session.put("sessionid", UUID.randomUUID().toString());
            session.put("user", user.get("user"));
            session.put("name", user.get("name"));
            session.put("nickname", user.get("nickname"));
            session.put("issued", now());
            sessions.put((String) session.get("sessionid"), session);
            return bundle(session);
        }

        private static SessionBundle bundle(Map<String, Object> session) {
            return new SessionBundle(new SessionID((String) session.get("sessionid")), JSON.toString(session));
        }

        @Override
        public SessionBundle ping(SessionID sid) throws TException {
            Map<String, Object> session = session(sid);
            session.put("pinged", now());
            return bundle(session);
        }

        @Override
        public List<PenGroup> getAllPenGroups(SessionID sid) throws TException {
            session(sid);
            List<PenGroup> groups = new ArrayList<>();
            for (Map<String, Object> group : plant.penGroups()) {
                groups.add(new PenGroup((String) group.get("id"), (String) group.get("name")));
            }
            return groups;
        }

        @Override
        public PenBundle getPenBundle(SessionID sid, PenGroup asked) throws TException {
            session(sid);
            for (Map<String, Object> group : plant.penGroups()) {
                if (group.get("id").equals(asked.getGroup_id())) {
                    PenBundle bundle = new PenBundle(new PenGroup(asked.getGroup_id(), (String) group.get("name")), new ArrayList<>());
                    for (Map<String, Object> pen : plant.pens(group)) {
                        bundle.addToPens(new Pen((String) pen.get("id"), (String) pen.get("name"), (String) pen.get("unit")));
                    }
                    return bundle;
                }
            }
            throw new TApplicationException(TApplicationException.INTERNAL_ERROR, "unknown pen group " + asked.getGroup_id());
        }

        /**
         * The samples of the spec's pens within its range: timestamp -> value per pen in spec
         * order (null where a pen has no sample then).
         */
        @SuppressWarnings("unchecked")
        private Map<String, List<Double>> samples(SessionID sid, TrendSpec spec) throws TException {
            session(sid);
            Map<String, List<Double>> rows = new TreeMap<>();
            List<Pen> pens = spec.getPens() == null ? List.of() : spec.getPens();
            for (int p = 0; p < pens.size(); p++) {
                for (Map<String, Object> group : plant.penGroups()) {
                    for (Map<String, Object> pen : plant.pens(group)) {
                        if (!pen.get("id").equals(pens.get(p).getPen_id())) {
                            continue;
                        }
                        for (Map.Entry<String, Object> sample : ((Map<String, Object>) pen.get("samples")).entrySet()) {
                            String time = sample.getKey();
                            if ((empty(spec.getStart_time()) || time.compareTo(spec.getStart_time()) >= 0)
                                    && (empty(spec.getEnd_time()) || time.compareTo(spec.getEnd_time()) <= 0)) {
                                List<Double> row = rows.computeIfAbsent(time, t -> new ArrayList<>(Collections.nCopies(pens.size(), null)));
                                row.set(p, Double.valueOf((String) sample.getValue()));
                            }
                        }
                    }
                }
            }
            if (rows.isEmpty()) {
                throw new NoDataException("no samples for the asked pens and range");
            }
            return rows;
        }

        private static boolean empty(String text) {
            return text == null || text.isEmpty();
        }

        @Override
        public JSONBundle getJSONBundle(SessionID sid, TrendSpec spec, Hints hints) throws TException {
            String json = JSON.toString(Map.of("data", samples(sid, spec)));
            return new JSONBundle(spec, ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8)));
        }

        /**
         * A line per pen over the samples' time order, each scaled to its own range of values.
         */
        @Override
        public ImageBundle getImageBundle(SessionID sid, TrendSpec spec, PlotHints hints) throws TException {
            Map<String, List<Double>> rows = samples(sid, spec);
            int width = hints != null && hints.getWidth() > 0 ? hints.getWidth() : 640;
            int height = hints != null && hints.getHeight() > 0 ? hints.getHeight() : 480;
            List<List<Double>> values = new ArrayList<>(rows.values());
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setStroke(new BasicStroke(2));
            Color[] colors = {Color.BLUE, Color.RED, Color.GREEN.darker(), Color.MAGENTA, Color.ORANGE};
            for (int p = 0; p < spec.getPensSize(); p++) {
                g.setColor(colors[p % colors.length]);
                double min = Double.MAX_VALUE;
                double max = -Double.MAX_VALUE;
                for (List<Double> row : values) {
                    if (row.get(p) != null) {
                        min = Math.min(min, row.get(p));
                        max = Math.max(max, row.get(p));
                    }
                }
                double span = max > min ? max - min : 1;
                int lastX = -1;
                int lastY = -1;
                for (int i = 0; i < values.size(); i++) {
                    Double value = values.get(i).get(p);
                    if (value == null) {
                        continue;
                    }
                    int x = values.size() == 1 ? width / 2 : i * (width - 1) / (values.size() - 1);
                    int y = (int) ((height - 1) * (1 - (value - min) / span));
                    if (lastX >= 0) {
                        g.drawLine(lastX, lastY, x, y);
                    }
                    lastX = x;
                    lastY = y;
                }
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException ex) {
                throw new TApplicationException(TApplicationException.INTERNAL_ERROR, ex.getMessage());
            }
            return new ImageBundle(spec, ByteBuffer.wrap(png.toByteArray()));
        }
    }
}
