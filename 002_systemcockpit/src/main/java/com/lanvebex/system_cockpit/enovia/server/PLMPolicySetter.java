/*
 * Sets a default policy on a template context using the dictionary. Nothing happens when
 * hasCustoChecker is false or new typing is not activated. A null context, a null execute-rule
 * context or a dictionary failure throws PLMxModelerException. The policy comes from
 * computeNewPolicyToUse2, called through reflection. Reflection failures are only logged and leave
 * the policy unchanged.
 */
package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.template.IPLMTemplateContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMPolicySetter {

	public static void setDefautPolicy(	final IPLMDictionaryPublicClassItf classObj,
										final IPLMTemplateContext iBRContext, 
										boolean hasCustoChecker,
										BasicSwitchAdapter adapter) throws PLMxModelerException {

		if (hasCustoChecker == false)
			return;

		IPLMDictionaryPublicFactory iFactory = new IPLMDictionaryPublicFactory();
		IPLMDictionaryPublicItf dictionary = iFactory.getDictionary();

		if (iBRContext == null) {
			throw new  PLMxModelerException("PLMPolicySetter", "iBRContext null");
		}

		// The execute-rule context is cast to a matrix Context, because both the dictionary check
		// and the reflected call need one.
		Context ctx = (Context)iBRContext.getExecuteRuleCtx();
		if (ctx == null) {
			throw new  PLMxModelerException("PLMPolicySetter", "Context null");
		}

		//Checks NTD service is activated or not.
		try {
			if(!dictionary.isNewTypingActivated(ctx)) {
				return;
			}
		} catch (MatrixException e1) {
			adapter.printException(e1, "ERROR 6 setDefautPolicy");
			throw new  PLMxModelerException("PLMPolicySetter", "dictionary failed");
		}		

		try {
			String newDefaultPolicy = "";
			ArrayList<String> listChildren = new ArrayList<String>();

			// Looked up by reflection: the method may be missing from the dictionary interface
			Method computeNewPolicyToUse2Method = IPLMDictionaryPublicItf.class.getMethod("computeNewPolicyToUse2", Context.class, IPLMDictionaryPublicEntityItf.class, List.class);
			IPLMDictionaryPublicItf.class.getDeclaredMethods();

			// An exception thrown inside the invoked method arrives wrapped in
			// InvocationTargetException and is only logged.
			Object result = computeNewPolicyToUse2Method.invoke(dictionary, ctx, classObj, listChildren);

			// Any result that is not a String, including null, leaves the context's policy as it
			// was.
			if ((result instanceof String) == false) {
				return ;
			}
			
			newDefaultPolicy = (String) result;
			iBRContext.setPolicy(newDefaultPolicy);			
		} catch (NoSuchMethodException ex) {			
			adapter.printException(ex, "ERROR 1 setDefautPolicy");
		} catch (SecurityException ex) {
			adapter.printException(ex, "ERROR 2 setDefautPolicy");
		} catch (IllegalAccessException ex) {
			adapter.printException(ex, "ERROR 3 setDefautPolicy");
		} catch (IllegalArgumentException ex) {
			adapter.printException(ex, "ERROR 4 setDefautPolicy");
		} catch (InvocationTargetException ex) {
			adapter.printException(ex, "ERROR 5 setDefautPolicy");
		}
	}
}
