/*
 * Base class for command evaluators that keep a database Context, the HTTP request and an optional
 * Logger. getContext returns the stored context, but first sets its application to "VPLM" whenever
 * the context has a non-empty user, so every caller reads it that way. isPrefixNeeded asks the
 * dictionary once whether "RFLPLMFunctionalInstance" is known under that exact name and caches the
 * answer. Subclasses supply the translator, and printException sends errors to the logger once
 * setLogger has been called, or to standard error before that.
 */
package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.ISwitch;

import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class AbstractCommandEvaluator<R> implements ISwitch<R>
{
  public AbstractCommandEvaluator()
  {
  }
	
  /**
   * Stays null after the no-argument constructor until setContext is called; getContext then
   * returns null without touching it.
   */
  private Context context = null;
  private HttpServletRequest req = null;
  /**
   * Three states: null means not yet computed or the last lookup threw; TRUE or FALSE is the
   * cached answer.
   */
  private Boolean isNeedPrefix = null;
  private Logger logger = null;
  public AbstractCommandEvaluator(Context context, HttpServletRequest req)
  {
    super();
    this.context = context;
    this.req = req;
  }
  public Context getContext() 
  {
	  if (context !=null && !"".equals(context.getUser())) // Ensure a logged-in context runs under the VPLM application
	  {
	       try {
			// If setApplication throws, the error is only reported and the same context is still
			// returned.
			if (!"VPLM".equals(context.getApplication()))
			{      
		        context.setApplication("VPLM");
			}
		} catch (MatrixException e) {
		    printException(e,"ERROR GetContext");
		}
	  }
    return this.context;
  }
  
  
  public void setContext(Context context) 
  {
    this.context = context;
  }
  public HttpServletRequest getReq()
  {
    return req;
  }
  
  public void setReq(HttpServletRequest req) 
  {
    this.req = req;
  }
  public void setLogger(Logger logger)
  {
	  this.logger=logger;
  }
  
  
  abstract public IEnoviaTranslator getTranslator();
  
  public boolean isPrefixNeeded()
  {
	  if (isNeedPrefix == null)
	  {
		  // Set to FALSE before the lookup so that a class found under the plain name leaves the
		  // answer at FALSE.
		  isNeedPrefix = Boolean.FALSE ;
		  String relationToTest ="RFLPLMFunctionalInstance";
		  IPLMDictionaryPublicFactory lFactory = new IPLMDictionaryPublicFactory();
	      IPLMDictionaryPublicItf lDico = lFactory.getDictionary();
	      try {
			// Going through getContext here also applies the "VPLM" application switch before the
			// dictionary query.
			if (lDico.getRelationClass(getContext(), relationToTest ) == null )
			{
				// The relation is not known under its unprefixed name
				isNeedPrefix = Boolean.TRUE ;
			}
	      } catch (MatrixException e)
	         	{
	    	  			// No prefix for this call; the lookup is tried again on the next call
	    	  			printException(e, "ERROR isPrefixNeeded");
	    	  			isNeedPrefix = null;
	    	  			return false;
	         	}
	  }
	  return isNeedPrefix;
  }


/**
 * With no logger set, the stack trace goes to standard error and the message text is dropped.
 */
public void printException(Throwable t, String message) 
{
	  if (logger != null)
	  {
		  logger.log(Level.SEVERE,message,t) ;
	  }
	  else
	  {
		  t.printStackTrace();
	  }
	
}
}
