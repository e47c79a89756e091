/*
 * Stand-in (not part of the product): one program that plays, on this machine, every service
 * the clients call: sign-in, keystore, TagDB and report server (WebApis), NQS, the HMI data
 * service and iTrend over Thrift (ThriftServices), and the CometD tag event gateway
 * (TagEventGateway). Ports: 8080 and 8008 (HTTP), 443 (HTTPS with stubs/stubs.p12). All answers
 * come from stubs/plant.json.
 */
package stubs;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class StandIns {

    public static final int HTTP_PORT = 8080;
    public static final int TREND_PORT = 8008;
    public static final int HTTPS_PORT = 443;

    private static StandIns running;

    public final Plant plant;
    private final Server server;

    private StandIns(Path stubsDir) throws Exception {
        plant = Plant.load(stubsDir.resolve("plant.json"));
        server = new Server();

        ServerConnector http = new ServerConnector(server);
        http.setPort(HTTP_PORT);
        ServerConnector trend = new ServerConnector(server);
        trend.setPort(TREND_PORT);

        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(stubsDir.resolve("stubs.p12").toString());
        ssl.setKeyStorePassword("changeit");
        ssl.setKeyStoreType("PKCS12");
        HttpConfiguration httpsConfig = new HttpConfiguration();
        httpsConfig.addCustomizer(new SecureRequestCustomizer());
        ServerConnector https = new ServerConnector(server,
                new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(httpsConfig));
        https.setPort(HTTPS_PORT);
        server.addConnector(http);
        server.addConnector(trend);
        server.addConnector(https);

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        ServletContextHandler root = new ServletContextHandler(ServletContextHandler.SESSIONS);
        root.setContextPath("/");
        WebApis.register(root, plant);
        ThriftServices.register(root, plant);
        TagEventGateway.register(contexts, plant);
        contexts.addHandler(root);
        server.setHandler(contexts);
        server.start();
    }

    /**
     * Starts the stand-ins once per JVM (tests share them) with the files in stubs/.
     */
    public static synchronized StandIns start() throws Exception {
        if (running == null) {
            running = new StandIns(Paths.get("stubs"));
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        StandIns standIns = start();
        System.out.println("stand-ins up on ports " + HTTP_PORT + ", " + TREND_PORT + " and " + HTTPS_PORT);
        standIns.server.join();
    }
}
