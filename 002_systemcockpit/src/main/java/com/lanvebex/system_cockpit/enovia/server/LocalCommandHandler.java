/*
 * Runs an already parsed command in-process with the same context-building and evaluation steps as
 * JsonServlet, but reports the outcome only through the command's status and error fields instead
 * of HTTP codes. The caller always receives the same command object back.
 */
package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.AbstractCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.IEnoviaCommandHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;

public class LocalCommandHandler implements IEnoviaCommandHandler {
	/**
	 * The request passed at construction is reused by every execCommand call to build the user
	 * context.
	 */
	private HttpServletRequest request;

	private static final Logger logger = Logger.getLogger(LocalCommandHandler.class.getPackage().getName());
    
	public LocalCommandHandler(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public AbstractCmd execCommand(AbstractCmd commandObj) {
		try
		{
			// retrieve 3dspace core context
			Context vcontext = null;
			String authenticationError = null;
			final List<String> messages = new ArrayList<>();

			try {
				vcontext = EnoviaContextManager.contextFromRequest(request, logger);
				if (vcontext.getRole().isEmpty()) {
					EnoviaContextManager.assignCurrentSecurityContext(vcontext);
				}
			} catch (final MatrixException standardException) {
				// Authentication problem
				authenticationError = standardException.getLocalizedMessage();
			} catch (final Exception ex) {
				// unknown error
				commandObj.statusMessage = AbstractCmd.MESSAGE_ERROR;
				// getMessage can be null, in which case errorMessage is set to null while the
				// status still signals an error.
				commandObj.errorMessage = ex.getMessage();
				return commandObj;
			}

			if (vcontext != null)
				commandObj.eval(new CommandEvaluatorFactory().createCommandEvaluator(request, vcontext, messages, logger));

			if (!messages.isEmpty()) {
				commandObj.statusMessage = AbstractCmd.MESSAGE_ERROR;
				commandObj.errorMessage = messages.get(0);
			}

			// Error log appended to response without raising an exception
			if (authenticationError != null) {
				// Unlike the servlet, there is no return after the messages check, so an
				// authentication error overwrites any evaluator message set just above.
				commandObj.statusMessage = AbstractCmd.MESSAGE_ERROR;
				commandObj.errorMessage = authenticationError;
			}

		} catch (final Exception ex) {
			commandObj.statusMessage = AbstractCmd.MESSAGE_ERROR;
			commandObj.errorMessage = ex.getMessage();
		}
		return commandObj;
	}
}
