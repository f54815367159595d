package com.lanvebex.vplm.modelerBaseAuthoring.interfaces;

import java.util.Hashtable;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.template.IPLMEntityTemplate;
import com.lanvebex.vplm.modeler.template.IPLMTemplateContext;

import hoststub.PlmAuthoring;

/**
 * Stand-in for the host platform: gives the template factory. A template names the dictionary class
 * to create and takes the attributes that class knows (see hoststub.PlmAuthoring); a connection
 * template also names its owner reference. The template context of an authoring modeler is its
 * session's context.
 */
public class VPLMTemplateFactoryProvider {

    public static IVPLMModelerBaseTemplateFactory getTemplateFactory() {
        return new IVPLMModelerBaseTemplateFactory() {
            @Override
            public IPLMEntityTemplate createVPLMReferenceTemplateFromType(IPLMDictionaryPublicClassItf clazz, IPLMTemplateContext context,
                    Hashtable attributes) throws PLMxModelerException {
                return new PlmAuthoring.Template(clazz.getName(), context, null, attributes);
            }

            @Override
            public IPLMEntityTemplate createVPLMRepresentationTemplateFromType(IPLMDictionaryPublicClassItf clazz, IPLMTemplateContext context,
                    Hashtable attributes, Object unused) throws PLMxModelerException {
                return new PlmAuthoring.Template(clazz.getName(), context, null, attributes);
            }

            @Override
            public IPLMEntityTemplate createVPLMConnectionTemplateFromType(IPLMDictionaryPublicClassItf clazz, PLMxReferenceEntity owner,
                    IPLMTemplateContext context, Hashtable attributes) throws PLMxModelerException {
                return new PlmAuthoring.Template(clazz.getName(), context, owner, attributes);
            }

            @Override
            public IPLMEntityTemplate createVPLMRefInstanceTemplateFromType(IPLMDictionaryPublicRelationClassItf clazz, PLMxReferenceEntity parent,
                    PLMxReferenceEntity child, IPLMTemplateContext context, Hashtable attributes) throws PLMxModelerException {
                return new PlmAuthoring.Template(clazz.getName(), context, null, attributes);
            }

            @Override
            public IPLMTemplateContext getTemplateContext(IPLMCoreAbstractModeler modeler) throws PLMxModelerException {
                if (!(modeler instanceof PlmAuthoring.Modeler)) throw new PLMxModelerException("No template context for " + modeler, "getTemplateContext");
                return new PlmAuthoring.TemplateContext(((PlmAuthoring.Modeler) modeler).getContext());
            }
        };
    }
}
