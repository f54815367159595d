package hoststub.server;

import java.io.IOException;

import com.matrixone.servlet.Framework;

import hoststub.Kernel;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host's ticket check at the web application's root: a service ticket of
 * {@link CasLoginServlet}, accepted once, becomes a session holding the user's connected Context.
 */
public class TicketServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String user = CasLoginServlet.consume(request.getParameter("ticket"));
        if (user == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "invalid ticket");
            return;
        }
        try {
            Context ctx = new Context("");
            ctx.setUser(user);
            ctx.setPassword(Kernel.get().person(user).password);
            ctx.connect();
            Framework.setContext(request.getSession(true), ctx);
            response.setContentType("text/plain");
            response.getWriter().write("signed in as " + user);
        } catch (MatrixException e) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        }
    }
}
