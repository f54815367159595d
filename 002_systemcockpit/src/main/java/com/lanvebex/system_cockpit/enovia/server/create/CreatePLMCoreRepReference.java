/*
 * Creates a representation reference that carries text content under an existing parent reference.
 * createReference looks up the parent's class in the dictionary and passes the work to one of
 * three builders: logical, service or functional. Each builder runs the same steps. It fetches the
 * parent entity, builds an attribute table, gets a representation template for a fixed dictionary
 * class, fills in its attributes, attaches the UTF-8 bytes of the stream, and then asks the
 * matching authoring service to create the coupled representation. The new physical ID is written
 * into the passed reference, which is also the return value; instances and connections are not
 * created here.
 */
package com.lanvebex.system_cockpit.enovia.server.create;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaRepReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.IPLMCreate;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.data.stream.PLMxByteData;
import com.lanvebex.vplm.functionalAuthoring.interfaces.IVPLMFunctionalAuthoring;
import com.lanvebex.vplm.functionalAuthoring.interfaces.VPLMFunctionalAuthoringProvider;
import com.lanvebex.vplm.logicalAuthoring.interfaces.IVPLMLogicalAuthoring;
import com.lanvebex.vplm.logicalAuthoring.interfaces.VPLMLogicalAuthoringProvider;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.template.IPLMRepresentationTemplate;
import com.lanvebex.vplm.modeler.template.IPLMTemplateContext;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.UUID;

import matrix.util.MatrixException;

/**
 * Has no fields, so every input comes through the method arguments and the adapter.
 */
public class CreatePLMCoreRepReference implements IPLMCreate
{
    @Override
    public EnoviaReference createReference(EnoviaReference reference, BasicSwitchAdapter adapter) throws Exception
    {
        // Any other reference type is returned untouched, with its ID unchanged.
        if (reference instanceof EnoviaRepReference)
        {
            EnoviaRepReference repRef = (EnoviaRepReference) reference;

            // The parent is the reference the new representation hangs under; its id drives the
            // class lookup here and is resolved again inside each builder.
            String parent = repRef.ref.id;

            PLMxEntityDef entityDef = adapter.getPLMxEntityDef(parent);

            String className = PLMIDAnalyser.getTypeName(entityDef.getPLMIdentifier());
            // Keeps the part after the first slash, e.g. "Pkg/MyType" gives "MyType"; with no
            // slash indexOf returns -1, so substring(0) keeps the whole name.
            className = className.substring(className.indexOf("/") + 1, className.length());

            IPLMDictionaryPublicFactory factory = new IPLMDictionaryPublicFactory();
            IPLMDictionaryPublicItf dico = factory.getDictionary();
            IPLMDictionaryPublicClassItf classItf = dico.getClass(adapter.getContext(), className);

            // Both tests run up front, but logical is checked first, so a class that is a kind of
            // both gets a logical representation.
            boolean isKindOfLogical = classItf.isKindOf(adapter.getContext(), "RFLVPMLogicalReference");
            boolean isKindOfService = classItf.isKindOf(adapter.getContext(), "RFLVPMServicesReference");

            if (isKindOfLogical)
            {
                // In every builder, discipline becomes the V_discipline attribute and format
                // becomes the extension of the data stream.
                createLogicalRepReference(reference, adapter, parent, dico, repRef.discipline, repRef.format);
            }
            else if (isKindOfService)
            {
                createServiceRepReference(reference, adapter, parent, dico, repRef.discipline, repRef.format);
            }
            else
            {
                // Every parent class that is neither logical nor a service ends up here, with no
                // further type check.
                createFunctionalRepReference(reference, adapter, parent, dico, repRef.discipline, repRef.format);
            }
        }
        // The same object is returned; callers read the new ID from reference.id, which stays
        // unchanged when the stream was null or empty.
        return reference;
    }

    /**
     * Builds an RFLPLMFunctionalRepReference under the parent through the functional authoring
     * service.
     */
    private void createFunctionalRepReference(EnoviaReference reference, BasicSwitchAdapter adapter, String parent,
            IPLMDictionaryPublicItf dico, String category, String extension)
            throws Exception, PLMxModelerException, MatrixException, UnsupportedEncodingException
    {
        // A null or empty stream makes the builder do nothing: no object is created and no error
        // is raised.
        if (reference.stream != null && !reference.stream.isEmpty())
        {
            // The cast throws ClassCastException if the parent id does not resolve to a reference
            // entity.
            PLMxReferenceEntity entityDef = (PLMxReferenceEntity) adapter.getPLMxEntityDef(parent);

            IVPLMFunctionalAuthoring service = new VPLMFunctionalAuthoringProvider(adapter.session)
                    .getAutoringServices();

            Hashtable<String, String> attributes = new Hashtable<String, String>();
            // A random UUID is 36 characters with four hyphens; removing them leaves a
            // 32-character hex external ID, new on every call.
            attributes.put("PLM_ExternalID", UUID.randomUUID().toString().replaceAll("-", ""));
            if (reference.getDescription() != null)
            {
                attributes.put("V_description", reference.getDescription());
            }
            // V_description is set only when the reference has one, but V_discipline is always
            // put, and Hashtable rejects null values, so a null category throws
            // NullPointerException.
            attributes.put("V_discipline", category);

            // The template context comes from the same authoring service that performs the
            // creation below.
            IPLMTemplateContext context = adapter.getTemplateContextFromModeler((IPLMCoreAbstractModeler) service);
            IPLMDictionaryPublicClassItf classItf = dico.getClass(adapter.getContext(),
                    "RFLPLMFunctionalRepReference");
            EnoviaObject obj = new EnoviaObject();
            // Only the type is set on this object; it tells getOrCreateTemplate which dictionary
            // class to build a template for.
            obj.type = classItf.getName();

            IPLMRepresentationTemplate createReference = (IPLMRepresentationTemplate) adapter
                    .getOrCreateTemplate(obj, null, null, context).getTemplate();

            if (createReference == null)
            {
                throw new Exception("Creation failed");
            }

            // setAttributes reports failure by returning false rather than by throwing, so the
            // failure is turned into an exception here.
            if (!createReference.setAttributes(attributes))
            {
                throw new Exception("Creation failed impossible to set attributs");
            }

            // The stream text is sent as UTF-8 bytes, tagged with the format string as its
            // extension.
            byte[] content = reference.stream.getBytes("UTF-8");
            createReference.addDataStream(new PLMxByteData(extension, content));

            // Creation runs only once the template holds both attributes and content; the PLM
            // identifier of the created entity is reduced to a physical ID and stored on the
            // reference.
            reference.id = PLMIDAnalyser.getPhysicalID(service
                    .createCoupledFunctionalRepresentationWithExternalContent(entityDef, createReference)
                    .getPLMIdentifier());
        }
    }

    /**
     * Same steps as the functional builder, but for a services parent: the template class is
     * RFLVPMLogicalInterfaceRepReference and the logical authoring service creates it.
     */
    private void createServiceRepReference(EnoviaReference reference, BasicSwitchAdapter adapter, String parent,
            IPLMDictionaryPublicItf dico, String category, String extension)
            throws Exception, PLMxModelerException, MatrixException, UnsupportedEncodingException
    {
        if (reference.stream != null && !reference.stream.isEmpty())
        {
            PLMxReferenceEntity entityDef = (PLMxReferenceEntity) adapter.getPLMxEntityDef(parent);

            IVPLMLogicalAuthoring service = new VPLMLogicalAuthoringProvider(adapter.session).getAutoringServices();

            Hashtable<String, String> attributes = new Hashtable<String, String>();
            attributes.put("PLM_ExternalID", UUID.randomUUID().toString().replaceAll("-", ""));
            if (reference.getDescription() != null)
            {
                attributes.put("V_description", reference.getDescription());
            }
            attributes.put("V_discipline", category);

            IPLMTemplateContext context = adapter.getTemplateContextFromModeler((IPLMCoreAbstractModeler) service);
            IPLMDictionaryPublicClassItf classItf = dico.getClass(adapter.getContext(),
                    "RFLVPMLogicalInterfaceRepReference");
            EnoviaObject obj = new EnoviaObject();
            obj.type = classItf.getName();

            IPLMRepresentationTemplate createReference = (IPLMRepresentationTemplate) adapter
                    .getOrCreateTemplate(obj, null, null, context).getTemplate();
            if (createReference == null)
            {
                throw new Exception("Creation failed");
            }
            if (!createReference.setAttributes(attributes))
            {
                throw new Exception("Creation failed impossible to set attributs");
            }

            byte[] content = reference.stream.getBytes("UTF-8");
            createReference.addDataStream(new PLMxByteData(extension, content));

            reference.id = PLMIDAnalyser.getPhysicalID(service
                    .createCoupledLogicalRepresentationWithExternalContent(entityDef, createReference)
                    .getPLMIdentifier());
        }
    }

    /**
     * Same steps again for a logical parent, using RFLVPMLogicalRepReference and the logical
     * authoring service.
     */
    private void createLogicalRepReference(EnoviaReference reference, BasicSwitchAdapter adapter, String parent,
            IPLMDictionaryPublicItf dico, String category, String extension)
            throws Exception, PLMxModelerException, MatrixException, UnsupportedEncodingException
    {
        if (reference.stream != null && !reference.stream.isEmpty())
        {
            PLMxReferenceEntity entityDef = (PLMxReferenceEntity) adapter.getPLMxEntityDef(parent);

            IVPLMLogicalAuthoring service = new VPLMLogicalAuthoringProvider(adapter.session).getAutoringServices();

            Hashtable<String, String> attributes = new Hashtable<String, String>();
            attributes.put("PLM_ExternalID", UUID.randomUUID().toString().replaceAll("-", ""));
            if (reference.getDescription() != null)
            {
                attributes.put("V_description", reference.getDescription());
            }
            attributes.put("V_discipline", category);

            IPLMTemplateContext context = adapter.getTemplateContextFromModeler((IPLMCoreAbstractModeler) service);
            IPLMDictionaryPublicClassItf classItf = dico.getClass(adapter.getContext(), "RFLVPMLogicalRepReference");
            EnoviaObject obj = new EnoviaObject();
            obj.type = classItf.getName();

            IPLMRepresentationTemplate createReference = (IPLMRepresentationTemplate) adapter
                    .getOrCreateTemplate(obj, null, null, context).getTemplate();
            if (createReference == null)
            {
                throw new Exception("Creation failed");
            }
            if (!createReference.setAttributes(attributes))
            {
                throw new Exception("Creation failed impossible to set attributs");
            }

            byte[] content = reference.stream.getBytes("UTF-8");
            createReference.addDataStream(new PLMxByteData(extension, content));

            reference.id = PLMIDAnalyser.getPhysicalID(service
                    .createCoupledLogicalRepresentationWithExternalContent(entityDef, createReference)
                    .getPLMIdentifier());
        }
    }

    /**
     * Creates nothing and returns null for any input.
     */
    @Override
    public EnoviaInstance createInstance(EnoviaInstance instance, EnoviaReference parent, EnoviaReference child,
            BasicSwitchAdapter adapter) throws Exception
    {
        return null;
    }

    /**
     * Likewise returns null without creating a connection.
     */
    @Override
    public EnoviaConnection createConnection(EnoviaConnection connection, EnoviaReference parent,
            BasicSwitchAdapter adapter) throws Exception
    {
        return null;
    }

}
