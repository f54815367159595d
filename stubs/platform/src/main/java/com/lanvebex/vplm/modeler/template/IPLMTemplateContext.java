package com.lanvebex.vplm.modeler.template;

import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/**
 * Stand-in for the host platform: the context templates are made in (policy, rule context).
 */
public interface IPLMTemplateContext {

    void close() throws PLMxModelerException;

    Object getExecuteRuleCtx() throws PLMxModelerException;

    void setPolicy(String policy) throws PLMxModelerException;
}
