/*
 * Collects the stored content of the representations under one reference whose V_discipline equals
 * the requested discipline and whose class suits the kind of reference. getFacets turns the id
 * into a PLM id and asks the dictionary whether the reference's class is a logical or services
 * reference. It then opens a core modeler session, puts it on the adapter, walks the reference's
 * rep instances and calls extractContent for each match. extractContent reads the representation's
 * stream of the requested type and appends one filled EnoviaObject to the shared result list. The
 * session is closed after the loop.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.OpenEntityUtils;
import com.lanvebex.vplm.data.PLMQLNULL;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.data.stream.PLMxStreamException;
import com.lanvebex.vplm.data.stream.PLMxStreamStorage;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Get PLMCoreRepReference related operation
 */
public class GetPLMCoreRepReference {

    public List<EnoviaObject> getFacets(String id, String discipline, String repType, int maxSize, BasicSwitchAdapter ba)
            throws Exception {

        List<EnoviaObject> l = new ArrayList<>();

        // Only one id is passed in, so only the first converted entry is read.
        String plmid = ba.getCoreAccess(ba.getContext()).convertM1IDinPLMID(new String[] { id })[0];
        String type = PLMIDAnalyser.getTypeName(plmid);

        // Keeps the text after the first "/" of the type name, e.g. "Prefix/Cls" gives "Cls". With
        // no "/", indexOf gives -1 and the whole name is kept.
        String className = type.substring((type.indexOf("/") + 1), type.length());
        IPLMDictionaryPublicFactory dict = new IPLMDictionaryPublicFactory();
        IPLMDictionaryPublicItf dictionaryItf = dict.getDictionary();
        IPLMDictionaryPublicClassItf itf = dictionaryItf.getClass(ba.getContext(), className);
        String logicalReference = "RFLVPMLogicalReference";
        // A class that is a logical or services reference takes the first branch, which accepts
        // logical and logical interface reps. Any other class takes the functional branch.
        boolean isLogicalReference = itf.isKindOf(ba.getContext(), logicalReference);
        boolean isServiceReference = itf.isKindOf(ba.getContext(), "RFLVPMServicesReference");

        PLMCoreModelerSession plmCoreSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(ba.getContext());
        // The new session replaces any session already on the adapter. It is opened before
        // getPLMxEntityDef is called and before any entity is opened below.
        ba.session = plmCoreSession;
        ba.session.openSession();

        // The cast assumes that id denotes a reference entity; any other entity throws
        // ClassCastException.
        PLMxReferenceEntity ref = (PLMxReferenceEntity) ba.getPLMxEntityDef(id);
        if (isLogicalReference || isServiceReference) {
            PLMxRepInstanceEntity[] pli = ref.getRepInstances();
            // If no rep instances are loaded, the reference is opened again with its instances. If
            // that still gives null, no objects are added and the list comes back empty.
            if (pli == null) {
                pli = OpenEntityUtils.openEntityWithInstance(ba.getCoreAccess(ba.getContext()), true, ref).getRepInstances();
            }
            if (pli != null) {
                String logicalRepRef = "RFLVPMLogicalRepReference";
                String logicalInterfaceRepRef = "RFLVPMLogicalInterfaceRepReference";
                for (PLMxRepInstanceEntity inst : pli) {
                    String repPlmId = inst.getRepPLMIdentifier();
                    boolean hasAtt = false;
                    // Each representation is opened only to read V_discipline. hasAtt becomes true
                    // only when that value is a String equal to discipline; a missing or
                    // non-String value never matches.
                    Object object = OpenEntityUtils.openEntity(plmCoreSession.getVPLMAccess(), repPlmId, ba).getAttributes()
                            .get("V_discipline");
                    if ((object != null) && (object instanceof String)) {
                        if (discipline.equals(object)) {
                            hasAtt = true;
                        }
                    }

                    String repTypeName = PLMIDAnalyser.getTypeName(repPlmId);
                    String repClassName = repTypeName.substring((repTypeName.indexOf("/") + 1), repTypeName.length());
                    IPLMDictionaryPublicClassItf repClassItf = dictionaryItf.getClass(ba.getContext(), repClassName);
                    // A representation must be of an accepted class and also match the discipline
                    // before its content is extracted.
                    if ((repClassItf.isKindOf(ba.getContext(), logicalRepRef) || repClassItf.isKindOf(ba.getContext(), logicalInterfaceRepRef))
                            && hasAtt) {
                        this.extractContent(ba, l, plmCoreSession, repPlmId, repType, maxSize);
                    }
                }
            }
        } else {
            // Same walk as the logical branch, but only functional rep references are accepted.
            PLMxRepInstanceEntity[] pli = ref.getRepInstances();
            if (pli == null) {
                pli = OpenEntityUtils.openEntityWithInstance(ba.getCoreAccess(ba.getContext()), true, ref).getRepInstances();
            }
            if (pli != null) {
                String functionalRepRef = "RFLPLMFunctionalRepReference";
                for (PLMxRepInstanceEntity inst : pli) {
                    String repPlmId = inst.getRepPLMIdentifier();
                    boolean hasAtt = false;
                    Object object = OpenEntityUtils.openEntity(plmCoreSession.getVPLMAccess(), repPlmId, ba).getAttributes()
                            .get("V_discipline");
                    if ((object != null) && (object instanceof String)) {
                        if (discipline.equals(object)) {
                            hasAtt = true;
                        }
                    }

                    String repTypeName = PLMIDAnalyser.getTypeName(repPlmId);
                    String repClassName = repTypeName.substring((repTypeName.indexOf("/") + 1), repTypeName.length());
                    IPLMDictionaryPublicClassItf repClassItf = dictionaryItf.getClass(ba.getContext(), repClassName);
                    if (repClassItf.isKindOf(ba.getContext(), functionalRepRef) && hasAtt) {
                        this.extractContent(ba, l, plmCoreSession, repPlmId, repType, maxSize);
                    }
                }
            }
        }

        // Closed only after every match has been extracted, because extractContent reads streams
        // through this session's VPLM access.
        plmCoreSession.closeSession(true);

        return l;
    }

    /**
     * The new object is added to l before any field is filled, so when a later step throws, the
     * list already holds a partly filled entry.
     */
    protected void extractContent(BasicSwitchAdapter ba, List<EnoviaObject> l, PLMCoreModelerSession plmCoreSession, String repPlmId,
            String repType, int maxSize) throws Exception, PLMxStreamException, PLMxModelerException, UnsupportedEncodingException {
        EnoviaObject eO = new EnoviaObject();
        l.add(eO);

        // The stream is looked up by the rep's PLM id and the requested repType, then opened for
        // reading before readStream is called.
        PLMxStreamStorage stream = plmCoreSession.getVPLMAccess().getAssociatedStream(repPlmId, repType);
        stream.open("r");

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // maxSize is passed to readStream unchanged, and the bytes gathered in bo become the
        // object's stream text.
        stream.readStream(bo, maxSize);

        // The representation is fetched by its physical id and cast to a representation entity so
        // that its attributes can be read.
        PLMxEntityDef entity = ba.getPLMxEntityDef(PLMIDAnalyser.getPhysicalID(repPlmId));
        PLMxRepresentationEntity represent = (PLMxRepresentationEntity) entity;
        Hashtable atts = represent.getAttributes();

        String name = "PLM_ExternalID";
        String description = "V_description";
        Object priorNameValue = null;
        // The name comes from PLM_ExternalID unless that value is PLMQLNULL, null or "", in which
        // case V_Name is used. E.g. an empty PLM_ExternalID with V_Name "x" gives "x".
        if (atts.get(name) instanceof PLMQLNULL) {
            priorNameValue = atts.get("V_Name");
        } else {
            priorNameValue = atts.get(name);
            if ((priorNameValue == null) || "".equals(priorNameValue)) {
                priorNameValue = atts.get("V_Name");
            }
        }
        // Throws ClassCastException if the chosen attribute holds something other than a String.
        String nameValue = (String) priorNameValue;
        eO.name = nameValue;

        Object object = atts.get(description);
        // The description is set only when the attribute is a String; otherwise the field keeps
        // its default.
        if (object instanceof String) {
            eO.description = (String) object;
        }
        eO.type = repType;
        eO.id = PLMIDAnalyser.getPhysicalID(repPlmId);
        // The read bytes are decoded as UTF-8.
        eO.stream = bo.toString("UTF-8");

    }
}
