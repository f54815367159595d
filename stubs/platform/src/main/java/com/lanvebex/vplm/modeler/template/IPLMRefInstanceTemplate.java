package com.lanvebex.vplm.modeler.template;

/**
 * Stand-in for the host platform: the template of an instance to create.
 */
public interface IPLMRefInstanceTemplate extends IPLMEntityTemplate {
}
