package hoststub.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.matrixone.servlet.Framework;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host's sign-in page: HTTP Basic against the stand-in persons; the session then
 * holds the connected Context. With the sign-in stand-in on (setting {@code hoststub.cas}), it
 * redirects to {@link CasLoginServlet} with the web application's root as {@code service} instead.
 */
public class LoginServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private final boolean cas;

    LoginServlet(boolean cas) {
        this.cas = cas;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (cas) {
            String server = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
            String service = server + request.getContextPath() + "/";
            response.sendRedirect(server + Launcher.CAS_PATH + "/login?service=" + URLEncoder.encode(service, StandardCharsets.UTF_8));
            return;
        }
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"plm\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication needed");
            return;
        }
        String credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.ISO_8859_1);
        int colon = credentials.indexOf(':');
        try {
            Context ctx = new Context("");
            ctx.setUser(credentials.substring(0, colon));
            ctx.setPassword(credentials.substring(colon + 1));
            ctx.connect();
            Framework.setContext(request.getSession(true), ctx);
            response.setContentType("text/plain");
            response.getWriter().write("signed in as " + ctx.getUser());
        } catch (MatrixException e) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        }
    }
}
