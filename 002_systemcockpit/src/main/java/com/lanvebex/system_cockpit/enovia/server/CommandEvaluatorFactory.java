/*
 * Creates a ModelerCommandEvaluator for a request after checking the product license. A failed
 * license check does not stop creation: its message is appended to the caller's list obj and the
 * evaluator is still returned.
 */
package com.lanvebex.system_cockpit.enovia.server;

import java.util.List;
import java.util.logging.Logger;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.LicenseUtil;
import matrix.util.MatrixException;

public class CommandEvaluatorFactory {

	public AbstractCommandEvaluator<?> createCommandEvaluator(HttpServletRequest req, Context ctx, List<String> obj, Logger m_logger) throws Exception, ClassNotFoundException, InstantiationException, IllegalAccessException 
    {
		  try
	      {
		      checkLicense(ctx);
	      }
	      catch(MatrixException e)
	      {
	    	  obj.add(e.getLocalizedMessage() +  "\nPlease contact your administrator.");
	      }

		  ModelerCommandEvaluator ret =new ModelerCommandEvaluator(ctx, req);
		  // Runs before setLogger, so if the dictionary lookup fails here, the error is printed to
		  // standard error instead of being logged.
		  ret.isPrefixNeeded();
		  ret.setLogger(m_logger);
		  return ret;
    }
	private void checkLicense(Context context) throws MatrixException {
	    String productName = "CSV";
	    String[] licStatus = LicenseUtil.validateProducts(context, new String[] { productName });
	    // Any status other than "false", in any letter case, counts as authorized.
	    boolean isAuthorized = !"false".equalsIgnoreCase(licStatus[0]);
	    if (!isAuthorized) {
	      throw new MatrixException("You can not reserve the license for this product " + productName);
	    }
	  }
}
