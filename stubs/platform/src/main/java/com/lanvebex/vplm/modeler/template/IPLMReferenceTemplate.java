package com.lanvebex.vplm.modeler.template;

/**
 * Stand-in for the host platform: the template of a reference to create.
 */
public interface IPLMReferenceTemplate extends IPLMEntityTemplate {
}
