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

    /**
     * Returns the references targeted by the semantic relations of the first available
     * representation of busId. The list is empty when busId is not a reference or no
     * representation is available.
     */
    @Override
    public List<EnoviaObject> get(String busId, BasicSwitchAdapter ba) throws Exception {

        boolean closeSession = false;
        // get BBOX
        if (ba.session == null) {
            ba.session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(ba.getContext());
            ba.session.openSession();
            closeSession = true;
        }

        try {
            PLMxEntityDef representationDef = ba.getPLMxEntityDef(busId);
            PLMxRepresentationEntity bbox = null;
            if (representationDef instanceof PLMxReferenceEntity) {
                PLMxReferenceEntity ref = ((PLMxReferenceEntity) representationDef);

                // Children instances are loaded so that getRepInstances is filled.
                ref = ba.getCoreAccess(ba.getContext()).getChildrenInstances(ref, true);
                PLMxRepInstanceEntity[] pli = ref.getRepInstances();
                for (int i = 0; i < pli.length; i++) {
                    PLMxRepresentationEntity representation = (PLMxRepresentationEntity) ba
                            .getPLMxEntityDef(PLMIDAnalyser.getPhysicalID(pli[i].getRepPLMIdentifier()));
                    // Only the first representation accepted by isRepAvailable is used.
                    if (ba.getTranslator().isRepAvailable(representation, ref, ba)) {
                        bbox = representation;
                        break;
                    }
                }
            }

            // Check bbox
            Map<String, EnoviaObject> l = new HashMap<>();
            if (bbox != null) {
                PLMxEntityDef pne;

                pne = OpenEntityUtils.getSemanticRelation(ba.getCoreAccess(ba.getContext()), bbox.getPLMIdentifier());
                // retrieve relations
                Map<String, PLMxEntityDef> m = new HashMap<>();
                if (pne instanceof PLMxRepresentationEntity) {
                    PLMxSemanticRelation[] relations = ((PLMxRepresentationEntity) pne).getRelations();
                    List<String> r = new ArrayList<>();
                    for (PLMxSemanticRelation plm : relations) {
                        boolean keep = true;
                        PLMxEntityDef[] path = plm.getPath();
                        // check here type
                        if (path.length == 1) {
                            if (!(path[0] instanceof PLMxReferenceEntity)) {
                                keep = false;
                            }

                            if (keep) {
                                String obj = path[0].getPLMIdentifier();
                                final String physicalId = PLMIDAnalyser.getPhysicalID(obj);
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
                                    // Duplicates are dropped by PLM identifier, while l and m are
                                    // keyed by physical id.
                                    if (!r.contains(obj)) {
                                        r.add(obj);
                                        m.put(physicalId, path[0]);

                                        EnoviaObject obt = new EnoviaObject();
                                        obt.id = physicalId;
                                        l.put(physicalId, obt);
                                    }
                                }
                            }
                        }
                    }

                    // pull
                    if (!r.isEmpty()) {
                        // All kept ids are opened in one call, and the opened definitions replace the
                        // path entries in m under the same physical id.
                        PLMxEntityDef[] pdefs = OpenEntityUtils.openEntities(ba.getCoreAccess(ba.getContext()),
                                r.toArray(new String[0]), ba);
                        if (pdefs != null) {
                            for (int i = 0; i < pdefs.length; i++) {
                                m.put(PLMIDAnalyser.getPhysicalID(pdefs[i].getPLMIdentifier()), pdefs[i]);
                            }
                        }
                    }
                }

                ba.getTranslator().populateEnoviaObjectsFromMap(l, m, ba);
            }

            // Order follows the HashMap and is not defined.
            return new ArrayList<>(l.values());
        } finally {
            if (closeSession) {
                // The session is closed with false, and only when it was opened here.
                ba.session.closeSession(false);
            }
        }
    }

}
