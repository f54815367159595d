package com.lanvebex.vplm.modelerBaseAuthoring.interfaces;

import java.util.Hashtable;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.template.IPLMEntityTemplate;
import com.lanvebex.vplm.modeler.template.IPLMTemplateContext;

/**
 * Stand-in for the host platform: makes the templates of entities to create.
 */
public interface IVPLMModelerBaseTemplateFactory {

    IPLMEntityTemplate createVPLMReferenceTemplateFromType(IPLMDictionaryPublicClassItf clazz, IPLMTemplateContext context, Hashtable attributes)
            throws PLMxModelerException;

    IPLMEntityTemplate createVPLMRepresentationTemplateFromType(IPLMDictionaryPublicClassItf clazz, IPLMTemplateContext context,
            Hashtable attributes, Object unused) throws PLMxModelerException;

    IPLMEntityTemplate createVPLMConnectionTemplateFromType(IPLMDictionaryPublicClassItf clazz, PLMxReferenceEntity owner,
            IPLMTemplateContext context, Hashtable attributes) throws PLMxModelerException;

    IPLMEntityTemplate createVPLMRefInstanceTemplateFromType(IPLMDictionaryPublicRelationClassItf clazz, PLMxReferenceEntity parent,
            PLMxReferenceEntity child, IPLMTemplateContext context, Hashtable attributes) throws PLMxModelerException;

    IPLMTemplateContext getTemplateContext(IPLMCoreAbstractModeler modeler) throws PLMxModelerException;
}
