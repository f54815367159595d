package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.vplm.modeler.template.IPLMEntityTemplate;

import java.util.List;

/**
 * This class associates a template to a dictionary entity and a dictionary interface.
 * It also holds a full extension name and the list of interface attribute objects
 */
public class TemplateTypeAssociation {
	/**
	 * Associated template
	 */
	private IPLMEntityTemplate template = null;
	/**
	 * Associated iPLMDictionaryPublicInterface object 
	 */
	private IPLMDictionaryPublicInterfaceItf itf = null;
	/**
	 * Associated iPLMDictionaryPublicEntity object
	 */
	private IPLMDictionaryPublicEntityItf entity = null;
	/**
	 * Full extension name
	 */
	private String fullExtensionName = null;
	/**
	 * List of associated Interface attribute objects 
	 */
	private List<IPLMDictionaryPublicAttributeItf> interfaceAttributes = null;
	/**
	 * Empty constructor 
	 */
	public TemplateTypeAssociation() {
		super();
	}
	/**
	 * 
	 * @param template Template
	 * @param entity Dictionary entity
	 */
	public TemplateTypeAssociation(final IPLMEntityTemplate template, final IPLMDictionaryPublicEntityItf entity) {
		super();
		this.template = template;
		this.entity = entity;
	}
	/**
	 * Returns the associated interface
	 * @return the interface
	 */
	public IPLMDictionaryPublicInterfaceItf getInterface() {
		return itf;
	}
	/**
	 * Sets the associated interface
	 * @param itf the interface
	 */
	public void setInterface( final IPLMDictionaryPublicInterfaceItf itf) {
		this.itf = itf;
	}
	/**
	 * Sets the full extension name
	 * @param fullExtensionName full extension name
	 */
	public void setFullExtensionName(final String fullExtensionName) {
		this.fullExtensionName = fullExtensionName;
	}
	/**
	 * Returns the full extension name
	 * @return the full extension name
	 */
	public String getFullExtensionName() {
		return fullExtensionName;
	}
	/**
	 * Returns the template object
	 * @return the template
	 */
	public IPLMEntityTemplate getTemplate() {
		return template;
	}
	/**
	 * Sets the template
	 * @param template the template
	 */
	public void setTemplate(IPLMEntityTemplate template) {
		this.template = template;
	}
	/**
	 * Sets the dictionary entity
	 * @param entity the entity 
	 */
	public void setEntity(IPLMDictionaryPublicEntityItf entity) {
		this.entity = entity;
	}
	/**
	 * Returns the dictionary entity
	 * @return the entity 
	 */
	public IPLMDictionaryPublicEntityItf getEntity() {
		return entity;
	}
	/**
	 * Returns the list of interface attributes
	 * @return The list of attributes
	 */
	public List<IPLMDictionaryPublicAttributeItf> getInterfaceAttributes() {
		// Returns the stored list itself, so callers share it with this object, and it is null
		// until setInterfaceAttributes is called.
		return interfaceAttributes;
	}
	/**
	 * Sets the list of interface attributes
	 * @param interfaceAttributes The list of attributes
	 */
	public void setInterfaceAttributes(final List<IPLMDictionaryPublicAttributeItf> interfaceAttributes) {
		// The list is kept by reference, so later changes made by the caller show through here.
		this.interfaceAttributes = interfaceAttributes;
	}
}
