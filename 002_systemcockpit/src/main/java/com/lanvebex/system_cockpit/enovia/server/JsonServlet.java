package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonException;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonObjectSerializer;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonSerializer;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.AbstractCmd;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import matrix.db.Context;
import matrix.util.MatrixException;

@WebServlet(urlPatterns = "/irpc/json/*")

public class JsonServlet extends HttpServlet {

    public static final String PRODUCT_NAME = "CSV";
    private static final long serialVersionUID = 1L;
    /**
     * The logger is named after the package, so it is the same java.util.logging logger that
     * LocalCommandHandler obtains.
     */
    private static final Logger logger = Logger.getLogger(JsonServlet.class.getPackage().getName());

    /**
     * @see HttpServlet#HttpServlet()
     */
    public JsonServlet() {
        super();
    }

    @Override
    public void init(final ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        try
        {
            // retrieve 3dspace core context
            Context vcontext = null;
            String authenticationError = null;
            final List<String> messages = new ArrayList<>();

            try {
                // If no role is set on the context, a current security context is assigned before
                // any command runs. If the context came back null, getRole would throw and be
                // reported as 401 by the generic catch below.
                vcontext = EnoviaContextManager.contextFromRequest(request, logger);
                if (vcontext.getRole().isEmpty()) {
                    EnoviaContextManager.assignCurrentSecurityContext(vcontext);
                }
            } catch (final MatrixException standardException) {
                // Authentication problem
                authenticationError = standardException.getLocalizedMessage();
            } catch (final Exception ex) {
                // unknown error
                generateExceptionLog(response, ex, HttpServletResponse.SC_UNAUTHORIZED);
                // Returns without reading the request body or writing any JSON.
                return;
            }

            // The body is always decoded as UTF-8, whatever charset the request declares.
            final InputStreamReader in = new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8);
            final JsonSerializer jsonSerializer = new JsonSerializer(in);
            AbstractCmd cmd = (AbstractCmd) new JsonObjectSerializer().read(AbstractCmd.class, jsonSerializer);

            // No read statements are allowed before this line (it consumes the input stream!)
            if (vcontext != null)
                cmd.eval(new CommandEvaluatorFactory().createCommandEvaluator(request, vcontext, messages, logger));

            // The content type must be set before generateMessage obtains and writes to the output
            // stream.
            response.setContentType("application/json;charset=UTF-8");

            // Only the first collected message is reported. These messages take precedence over an
            // authentication error, which can coexist with them only when the context was created
            // but assigning its security context failed.
            if (!messages.isEmpty()) {
                cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
                cmd.errorMessage = messages.get(0);
                generateMessage(response, cmd);
                return;
            }

            // Error log appended to response without raising an exception
            if (authenticationError != null) {
                cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
                cmd.errorMessage = authenticationError;
                generateMessage(response, cmd);
                return;
            }

            // Case valid request
            generateMessage(response, cmd);

        } catch (final Exception ex) {
            // Exceptions from parsing, evaluation or serialization all end here with status 500.
            generateExceptionLog(response, ex, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Writes the raw exception message as UTF-8 bytes with no content type and no JSON wrapping.
     * If the message is null, the body is empty and only the status is sent.
     */
    private void generateExceptionLog(final HttpServletResponse response, final Exception ex, final int httpError) throws IOException,
            UnsupportedEncodingException
    {
        final OutputStream output = response.getOutputStream();
        logger.log(Level.WARNING, "error", ex);
        response.setStatus(httpError);
        if (ex.getMessage() != null) {
            output.write(ex.getMessage().getBytes("UTF-8"));
        }
        output.close();
    }

    private void generateMessage(final HttpServletResponse response, final AbstractCmd cmd) throws IOException, JsonException {
        final ServletOutputStream output = response.getOutputStream();
        // The encoding comes from the serializer's own charset constant rather than the UTF-8
        // declared in the content type, so the two must stay consistent.
        final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(output, JsonSerializer.JSON_ENCODING_CHARSET));
        final JsonSerializer jsonSerializer = new JsonSerializer(out);
        new JsonObjectSerializer().write(cmd, AbstractCmd.class, jsonSerializer);

        // Closing the buffered writer flushes it; without this the JSON could stay in the buffer
        // and never reach the client.
        out.close();
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // No command is read or run and no body is written; the caller only receives 200.
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
