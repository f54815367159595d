package hoststub.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import hoststub.Kernel;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host's sign-in service (CAS), in a context of its own outside the web
 * application: the login page carries a login ticket (LT-); its form post, checked against the
 * stand-in persons, redirects to the {@code service} URL with a service ticket (ST-), which
 * {@link TicketServlet} accepts once.
 */
public class CasLoginServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static final Set<String> LOGIN_TICKETS = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> SERVICE_TICKETS = new ConcurrentHashMap<>();

    /** Validates and consumes a service ticket: the user it was issued to, or null. */
    static String consume(String ticket) {
        return ticket == null ? null : SERVICE_TICKETS.remove(ticket);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        page(response, HttpServletResponse.SC_OK);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String service = request.getParameter("service");
        String user = request.getParameter("username");
        Kernel.Person p = user == null ? null : Kernel.get().person(user);
        if (!LOGIN_TICKETS.remove(String.valueOf(request.getParameter("lt"))) || service == null
                || p == null || !p.password.equals(request.getParameter("password"))) {
            page(response, HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        String ticket = "ST-" + UUID.randomUUID();
        SERVICE_TICKETS.put(ticket, user);
        response.sendRedirect(service + (service.contains("?") ? "&" : "?") + "ticket=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8));
    }

    private static void page(HttpServletResponse response, int status) throws IOException {
        String lt = "LT-" + UUID.randomUUID();
        LOGIN_TICKETS.add(lt);
        response.setStatus(status);
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<html><body><form method=\"post\">"
                + "<input type=\"hidden\" name=\"lt\" value=\"" + lt + "\"/>"
                + "<input name=\"username\"/><input type=\"password\" name=\"password\"/>"
                + "<input type=\"submit\" name=\"_eventId\" value=\"submit\"/></form></body></html>");
    }
}
