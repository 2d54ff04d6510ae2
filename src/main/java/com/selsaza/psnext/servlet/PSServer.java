package com.selsaza.psnext.servlet;

import com.selsaza.psnext.fileservlet.FileServlet;
import com.selsaza.psnext.light.server.TimesheetServiceImpl;
import com.selsaza.psnext.webservices.WebServicesServlet;
import com.selsaza.psnext.util.Enigma;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.mortbay.http.BasicAuthenticator;
import org.mortbay.http.HashUserRealm;
import org.mortbay.http.HttpContext;
import org.mortbay.http.SecurityConstraint;
import org.mortbay.http.SocketListener;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.http.handler.SecurityHandler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.ServletHandler;

/**
 * Runs the server on this machine as the offline client embeds it: Jetty 5 with PSServlet at
 * /psnext/PSServlet and the help files at /psnext/help/*; beside them the SOAP services at
 * /psnext/WebServices/* (their WSDL files at /psnext/WebServices/wsdlFiles/*) and the light
 * timesheet client's RPC service at /psnext/timesheet/timesheetService, the client itself (GWT output,
 * host page timesheet.html) at /psnext/timesheet/ from the folder timesheet beside the settings file.
 * The servlet reads the settings file
 * given on the command line (PSServer.properties); when that file does not exist, one is written
 * for a single domain on an embedded Derby database in the file's folder.
 * <p>
 * Usage: PSServer [-host name] [-port number] path/to/PSServer.properties
 */
public class PSServer {

    /** The server instance that the written domain belongs to. */
    static final String INSTANCE = "PSNextInstanceValue";

    public static void main(String[] args) throws Exception {
        // the servlet's handlers set their input filter after the request's header was read
        // (ProjectHash's resource profiles), which Java 17 allows only with this switch
        System.setProperty("jdk.serialSetFilterAfterRead", "true");
        String host = "localhost";
        int port = 8080;
        String configFile = null;
        for (int i = 0; i < args.length; i++) {
            if ("-host".equals(args[i]) && i + 1 < args.length) {
                host = args[++i];
            } else if ("-port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                configFile = args[i];
            }
        }
        if (configFile == null) {
            System.err.println("Usage: PSServer [-host name] [-port number] path/to/PSServer.properties");
            System.exit(2);
        }
        File config = new File(configFile).getAbsoluteFile();
        if (!config.exists()) {
            writeDerbyProperties(config, host, port);
        }
        System.setProperty("derby.stream.error.file", new File(config.getParentFile(), "derby.log").getPath());

        Server server = new Server();
        HttpContext context = new HttpContext();
        context.setContextPath("/psnext/");
        context.setInitParameter("config", config.getPath());
        context.setInitParameter("PSNextInstanceName", INSTANCE);
        // The web application folder: the help jars are looked for in its <lang>/SelsazaHelp_<lang>.jar.
        context.setResourceBase(config.getParentFile().getPath());
        ServletHandler servlets = new ServletHandler();
        servlets.addServlet("PSServlet", "/PSServlet", PSServlet.class.getName());
        servlets.addServlet("FileServlet", "/help/*", FileServlet.class.getName());
        servlets.addServlet("WSDLFiles", "/WebServices/wsdlFiles/*", FileServlet.class.getName());
        servlets.addServlet("WebServices", "/WebServices/*", WebServicesServlet.class.getName());
        servlets.addServlet("LightTimesheetService", "/timesheet/timesheetService", TimesheetServiceImpl.class.getName());
        // Users are checked by the application server: the server (StartupDataProcessor.sendAuthRequest)
        // and the domain tool GET <servlet URL>/Authenticate.auth (ConfigUtil.cuauth) with Basic
        // credentials; an answer 200 proves them. The realm's users are the lines "user: password, role"
        // of realm.properties beside the settings; without that file there is no such resource (404).
        File realmFile = new File(config.getParentFile(), "realm.properties");
        if (realmFile.exists()) {
            server.addRealm(new HashUserRealm("PSNext", realmFile.getPath()));
            context.setRealmName("PSNext");
            context.setAuthenticator(new BasicAuthenticator());
            context.addSecurityConstraint("*.auth", new SecurityConstraint("Authenticate", SecurityConstraint.ANY_ROLE));
            context.addSecurityConstraint("*.cuauth", new SecurityConstraint("ConfigUtil", SecurityConstraint.ANY_ROLE));
            context.addHandler(new SecurityHandler());
            // PSServlet answers a GET with 200 and nothing else: reached only past the realm's check.
            servlets.mapPathToServlet("*.auth", "PSServlet");
            servlets.mapPathToServlet("*.cuauth", "PSServlet");
        }
        context.addHandler(servlets);
        server.addContext(context);
        // The light timesheet client as the GWT compiler writes it into the folder timesheet of the
        // web application folder (host page timesheet.html); its RPC posts go on to the servlet above.
        HttpContext light = new HttpContext();
        light.setContextPath("/psnext/timesheet/");
        light.setResourceBase(new File(config.getParentFile(), "timesheet").getPath());
        light.addHandler(new ResourceHandler());
        server.addContext(light);
        SocketListener listener = new SocketListener();
        listener.setHost(host);
        listener.setPort(port);
        server.addListener(listener);
        server.start();
        System.out.println("Server at http://" + host + ":" + port + "/psnext/PSServlet, settings " + config);
    }

    /**
     * Writes the settings of one domain, host.port.psnext, on an embedded Derby database in the
     * folder of the file, with the pool settings the offline client uses.
     */
    static void writeDerbyProperties(File config, String host, int port) throws IOException {
        File dir = config.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Could not create the folder " + dir);
        }
        String domain = host + "." + port + ".psnext";
        String key = "." + domain;
        String instance = INSTANCE;
        Properties props = new Properties();
        props.put("FileInstance", instance);
        props.put("Domain" + key, domain);
        props.put("ServletURL" + key, host + ":" + port + "/psnext");
        props.put("Database" + key, "Other");
        props.put("JDBCDriver" + key, "org.apache.derby.jdbc.EmbeddedDriver");
        props.put("JDBCURL" + key, "jdbc:derby:" + new File(dir, "psnextdb").getPath() + ";create=true");
        props.put("DBSchema" + key, "psnext");
        props.put("DBUser" + key, "psnext");
        props.put("DBPassword" + key, Enigma.encryptString("psnext"));
        props.put("PoolInitialConnections" + key, "3");
        props.put("PoolMinConnections" + key, "3");
        props.put("PoolSizeIsThreshold" + key, "true");
        props.put("PoolMaxConnections" + key, "100");
        props.put("PoolConnectionLife" + key, "1200");
        props.put("PoolConnectionTimeout" + key, "300");
        props.put("PoolSkimmerFrequency" + key, "660");
        props.put("PoolShrinkBy" + key, "5");
        props.put("PoolVerboseLogging" + key, "false");
        props.put("Instance" + key, instance);
        props.put("EnableAlerts" + key, "false");
        props.put("QueryTimeout" + key, "120");
        props.put("UseNCharDataTypes" + key, "false");
        props.put("CreateForeignKeys" + key, "true");
        props.put("UseHTTPS" + key, "false");
        FileOutputStream out = new FileOutputStream(config);
        try {
            props.store(out, "Server settings, one domain on an embedded Derby database");
        } finally {
            out.close();
        }
    }
}
