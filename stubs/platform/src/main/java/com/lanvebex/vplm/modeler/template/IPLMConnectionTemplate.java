package com.lanvebex.vplm.modeler.template;

/**
 * Stand-in for the host platform: the template of a connection to create.
 */
public interface IPLMConnectionTemplate extends IPLMEntityTemplate {
}
