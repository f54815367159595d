package com.lanvebex.iPLMDictionaryPublicItf;

/**
 * Stand-in for the host platform: a class of the dictionary.
 */
public interface IPLMDictionaryPublicClassItf extends IPLMDictionaryPublicEntityItf {
}
