package hoststub.server;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.glassfish.jersey.servlet.ServletContainer;

import jakarta.servlet.Servlet;
import jakarta.servlet.annotation.WebInitParam;
import jakarta.servlet.annotation.WebServlet;
import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

/**
 * The start: runs the web application in embedded Tomcat on the platform stand-in, as the host would.
 * It scans the build's classes as a servlet container would and deploys every {@code @WebServlet}
 * from its annotation, and every JAX-RS {@code Application} from its {@code @ApplicationPath} (with
 * Jersey); it adds the host's own pages {@code /servlet/login} and {@code /servlet/logout}.
 * <p>
 * Settings (system properties): {@code hoststub.port} (8080), {@code hoststub.contextPath} ("/plm"),
 * {@code hoststub.webapp} (the web application's folder; an empty one by default),
 * {@code hoststub.seed} (an MQL script the kernel runs at start), {@code hoststub.cas} (false; true
 * puts the sign-in stand-in at {@code /cas/login} and makes {@code /servlet/login} redirect to it).
 */
public class Launcher {

    /** The context path of the sign-in stand-in, outside the web application's. */
    static final String CAS_PATH = "/cas";

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(Integer.getInteger("hoststub.port", 8080), System.getProperty("hoststub.contextPath", "/plm"));
        tomcat.getServer().await();
    }

    /** Starts Tomcat on localhost; port 0 takes a free port. */
    public static Tomcat start(int port, String contextPath) throws Exception {
        Tomcat tomcat = new Tomcat();
        File base = Files.createTempDirectory("hoststub-tomcat").toFile();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setHostname("localhost");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "localhost");
        String webapp = System.getProperty("hoststub.webapp");
        File docBase = webapp != null ? new File(webapp) : Files.createTempDirectory("hoststub-webapp").toFile();
        Context ctx = tomcat.addContext(contextPath, docBase.getAbsolutePath());
        ctx.setParentClassLoader(Launcher.class.getClassLoader());
        ctx.setRequestCharacterEncoding("UTF-8");
        for (Class<?> c : scan(Launcher.class.getClassLoader(), "com/lanvebex/system_cockpit")) {
            WebServlet ws = c.getAnnotation(WebServlet.class);
            if (ws != null) {
                String name = ws.name().isEmpty() ? c.getName() : ws.name();
                Wrapper w = Tomcat.addServlet(ctx, name, c.asSubclass(Servlet.class).getName());
                w.setLoadOnStartup(ws.loadOnStartup());
                w.setAsyncSupported(ws.asyncSupported());
                for (WebInitParam p : ws.initParams()) w.addInitParameter(p.name(), p.value());
                for (String pattern : ws.urlPatterns().length > 0 ? ws.urlPatterns() : ws.value()) {
                    ctx.addServletMappingDecoded(pattern, name);
                }
            }
            ApplicationPath ap = c.getAnnotation(ApplicationPath.class);
            if (ap != null && Application.class.isAssignableFrom(c)) {
                // Jersey serves the JAX-RS application under its path; longer servlet prefixes still win
                Wrapper w = Tomcat.addServlet(ctx, c.getName(), ServletContainer.class.getName());
                w.addInitParameter("jakarta.ws.rs.Application", c.getName());
                w.setLoadOnStartup(1);
                String path = (ap.value().startsWith("/") ? "" : "/") + ap.value();
                ctx.addServletMappingDecoded((path.endsWith("/") ? path : path + "/") + "*", c.getName());
            }
        }
        boolean cas = Boolean.getBoolean("hoststub.cas");
        Tomcat.addServlet(ctx, "login", new LoginServlet(cas));
        ctx.addServletMappingDecoded("/servlet/login", "login");
        Tomcat.addServlet(ctx, "logout", new LogoutServlet());
        ctx.addServletMappingDecoded("/servlet/logout", "logout");
        if (cas) {
            Context casCtx = tomcat.addContext(CAS_PATH, Files.createTempDirectory("hoststub-cas").toFile().getAbsolutePath());
            Tomcat.addServlet(casCtx, "casLogin", new CasLoginServlet());
            casCtx.addServletMappingDecoded("/login", "casLogin");
            Tomcat.addServlet(ctx, "ticket", new TicketServlet());
            ctx.addServletMappingDecoded("", "ticket");
        }
        tomcat.start();
        return tomcat;
    }

    /** The classes under a package folder, in folders and jars of the class path. */
    static List<Class<?>> scan(ClassLoader loader, String folder) throws Exception {
        List<String> names = new ArrayList<>();
        for (Enumeration<URL> e = loader.getResources(folder); e.hasMoreElements();) {
            URL url = e.nextElement();
            if (url.getProtocol().equals("jar")) {
                JarURLConnection jar = (JarURLConnection) url.openConnection();
                jar.setUseCaches(false);
                for (Enumeration<JarEntry> entries = jar.getJarFile().entries(); entries.hasMoreElements();) {
                    String entry = entries.nextElement().getName();
                    if (entry.startsWith(folder) && entry.endsWith(".class")) names.add(entry);
                }
            } else {
                Path root = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> names.add(folder + "/" + root.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            }
        }
        List<Class<?>> res = new ArrayList<>();
        for (String n : names) {
            res.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, loader));
        }
        return res;
    }
}
