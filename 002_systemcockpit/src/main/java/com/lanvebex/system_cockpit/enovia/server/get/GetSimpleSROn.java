/*
 * For a reference, picks the first representation that the translator reports as available and
 * reads that representation's semantic relations. Each relation whose path is a single reference,
 * and which still exists in the database, yields an EnoviaObject keyed by physical id. The kept
 * PLM ids are opened in one batch, and the translator fills the objects from the matching entity
 * map. A session is opened only if the adapter has none, and it is closed in the finally block.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.OpenEntityUtils;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Get SR On related operation
 */
public class GetSimpleSROn extends AbstractModelGet implements IGetter, IModelerGet {

    @Override
    public List<EnoviaObject> get(String busId, BasicSwitchAdapter ba) throws Exception {

        // Set only when this call opens the session, so a session supplied by the caller stays
        // open.
        boolean closeSession = false;
        // get BBOX
        if (ba.session == null) {
            ba.session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(ba.getContext());
            ba.session.openSession();
            closeSession = true;
        }

        try {
            // If busId is not a reference, bbox stays null and an empty list is returned.
            PLMxEntityDef representationDef = ba.getPLMxEntityDef(busId);
            PLMxRepresentationEntity bbox = null;
            if (representationDef instanceof PLMxReferenceEntity) {
                PLMxReferenceEntity ref = ((PLMxReferenceEntity) representationDef);

                // The reference is reloaded with its child instances before its rep instances are
                // read.
                ref = ba.getCoreAccess(ba.getContext()).getChildrenInstances(ref, true);
                PLMxRepInstanceEntity[] pli = ref.getRepInstances();
                // The first representation accepted by isRepAvailable wins, and the loop stops
                // there.
                for (int i = 0; i < pli.length; i++) {
                    PLMxRepresentationEntity representation = (PLMxRepresentationEntity) ba
                            .getPLMxEntityDef(PLMIDAnalyser.getPhysicalID(pli[i].getRepPLMIdentifier()));
                    if (ba.getTranslator().isRepAvailable(representation, ref, ba)) {
                        bbox = representation;
                        break;
                    }
                }
            }

            // Check bbox
            Map<String, EnoviaObject> objectsById = new HashMap<>();
            if (bbox != null) {
                PLMxEntityDef pne;

                // Relations are read only when the returned entity is a representation; otherwise
                // both maps stay empty.
                pne = OpenEntityUtils.getSemanticRelation(ba.getCoreAccess(ba.getContext()), bbox.getPLMIdentifier());
                // retrieve relations
                Map<String, PLMxEntityDef> entitiesById = new HashMap<>();
                if (pne instanceof PLMxRepresentationEntity) {
                    PLMxSemanticRelation[] relations = ((PLMxRepresentationEntity) pne).getRelations();
                    List<String> plmIds = new ArrayList<>();
                    for (PLMxSemanticRelation plm : relations) {
                        boolean keep = true;
                        PLMxEntityDef[] path = plm.getPath();
                        // check here type
                        if (path.length == 1) {
                            if (!(path[0] instanceof PLMxReferenceEntity)) {
                                keep = false;
                            }

                            if (keep) {
                                String plmId = path[0].getPLMIdentifier();
                                final String physicalId = PLMIDAnalyser.getPhysicalID(plmId);
                                // check existence
                                // The object exists only if printing its physicalid returns the same
                                // id; any exception counts as missing and is logged.
                                try {
                                    keep = physicalId.equals(MqlUtil.mqlCommand(ba.getContext(), "print bus $1 select $2 dump $3",
                                            new String[] { physicalId, "physicalid", "|" }));
                                } catch (final Exception e) {
                                    keep = false;
                                    ba.printException(e, "This object " + physicalId + " does not exist.");
                                }
                                if (keep) {
                                    // Duplicates are dropped by PLM identifier, while objectsById and entitiesById are
                                    // keyed by physical id.
                                    if (!plmIds.contains(plmId)) {
                                        plmIds.add(plmId);
                                        entitiesById.put(physicalId, path[0]);

                                        EnoviaObject enoviaObject = new EnoviaObject();
                                        enoviaObject.id = physicalId;
                                        objectsById.put(physicalId, enoviaObject);
                                    }
                                }
                            }
                        }
                    }

                    // pull
                    if (!plmIds.isEmpty()) {
                        // All kept ids are opened in one call, and the opened definitions replace the
                        // path entries in entitiesById under the same physical id.
                        PLMxEntityDef[] pdefs = OpenEntityUtils.openEntities(ba.getCoreAccess(ba.getContext()),
                                plmIds.toArray(new String[0]), ba);
                        // If openEntities returns null, entitiesById keeps the path entries
                        // gathered in the loop.
                        if (pdefs != null) {
                            for (int i = 0; i < pdefs.length; i++) {
                                entitiesById.put(PLMIDAnalyser.getPhysicalID(pdefs[i].getPLMIdentifier()), pdefs[i]);
                            }
                        }
                    }
                }

                // objectsById and entitiesById share physical-id keys, which lets the translator
                // pair each object with its entity.
                ba.getTranslator().populateEnoviaObjectsFromMap(objectsById, entitiesById, ba);
            }

            // Built from a HashMap, so the order of the result is not defined.
            return new ArrayList<>(objectsById.values());
        } finally {
            if (closeSession) {
                ba.session.closeSession(false);
            }
        }
    }

}
