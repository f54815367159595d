/*
 * Loads a flow as an EnoviaReference tree by expanding its flow-instance relationships with a
 * single MQL command. load stores the given adapter and acts only when it is a
 * ModelerCommandEvaluator. In that case it opens a modeler session, resolves the flow's PLM
 * reference, sets the result id and runs the expansion, closing the session in a finally block.
 * EnoviaObjectUtils.createHierachy turns the expansion output into child objects and fills maps
 * keyed by PLM identifier and by type. The adapter's translator then populates those objects from
 * the maps.
 */
package com.lanvebex.system_cockpit.enovia.server.loader;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.EnoviaObjectUtils;
import com.lanvebex.system_cockpit.enovia.server.ModelerCommandEvaluator;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FFlowLoader extends AbstractLoader {
	
    /**
     * The private helpers read this field, not a parameter. load overwrites it with its argument,
     * so a value set by the constructor only lasts until the first load.
     */
    private BasicSwitchAdapter adapter;

    public FFlowLoader(BasicSwitchAdapter adapter) {
        super();
        this.adapter = adapter;
    }
    
    public FFlowLoader() {
        super();
    }

	@Override
	public EnoviaObject load(
	    String id,
	    String type, 
	    BasicSwitchAdapter adapter
    ) throws Exception {
	    // Assigned first because loadFlowWithModeler and the MQL step read the field.
	    this.adapter = adapter;
		EnoviaReference refResult = new EnoviaReference();

		// For any other adapter type the result is returned empty, with no id set and no session
		// opened.
		if (adapter instanceof ModelerCommandEvaluator) {
			refResult = loadFlowWithModeler(refResult, id);
		}
		
		return refResult;
	}

	private EnoviaReference loadFlowWithModeler(
	    EnoviaReference refResult, 
	    String id
    ) throws Exception {
		// Open the Modeler session.
        PLMCoreModelerSession modelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(adapter.getContext());
        // The session opened here is the one handed to the translator, and the finally block below
        // closes it.
        modelerSession.openSession();
        
        try {
            // Get the Modeler PLM reference corresponding to the EnoviaReference being loaded.
            PLMxReferenceEntity fctRef = getPLMRef(modelerSession, id, adapter);
        
            // Compute the EnoviaObject hierarchy.
            Map<String, Set<String>> typeToplmids = new HashMap<String, Set<String>>();
            Map<String, EnoviaObject> plmidsToEnoviaObject = new HashMap<String, EnoviaObject>();
            Map<String, PLMxEntityDef> plmidsToPLMObjects = new HashMap<String, PLMxEntityDef>();

            // The MQL expansion starts from refResult.id, so the id must be set before
            // internal_loadFlow runs.
            refResult.id = id;
            internal_loadFlow(refResult, modelerSession, fctRef, typeToplmids, plmidsToEnoviaObject, plmidsToPLMObjects);
        } finally {
            // Close the modeler Session, also when loading throws.
            modelerSession.closeSession(false);
        }
        return refResult;
	}

	private void internal_loadFlow(
	    EnoviaReference refResult, 
	    PLMCoreModelerSession modelerSession, 
	    PLMxReferenceEntity fctRef,
	    Map<String, Set<String>> typeToplmids,
	    Map<String, EnoviaObject> plmidsToEnoviaObject,
	    Map<String, PLMxEntityDef> plmidsToPLMObjects
    ) throws Exception {
        // Only the MQL path is used for flows: the reference entity and the PLM-object map are
        // passed in but do not take part in this step.
        internal_loadInstancesFromMQL(refResult, modelerSession, typeToplmids, plmidsToEnoviaObject);
    }
	
    private void internal_loadInstancesFromMQL(
        EnoviaReference refResult, 
        PLMCoreModelerSession modelerSession, 
        Map<String, Set<String>> typeToplmids,
        Map<String, EnoviaObject> plmidsToEnoviaObject
    ) throws Exception {

        // RFLPLMFlowInstance
        String resourceStructureRelName = "RFLPLMFlowInstance";

        // With the prefix, the relationship name becomes VPLMrel/RFLPLMFlowInstance.
        if (adapter.isPrefixNeeded()) {
            resourceStructureRelName = "VPLMrel/" + resourceStructureRelName;
        }

        // Expands recursively along the given relationship, selecting type and physicalid of each
        // relationship and each object. Output fields are separated by the seventh parameter, '|'.
        String strCommand = "expand bus $1 from rel $2 recurse to all select rel $3 $4 select bus $5 $6 dump $7;";

        // @formatter:off
        String response = MqlUtil.mqlCommand(
            adapter.getContext(),
            strCommand,
            false,
            refResult.id, 
            resourceStructureRelName,
            "type", 
            "physicalid",
            "type",
            "physicalid",
            "|"
        );
        // @formatter:on

        if ("".equals(response)) {
            // Empty output means there are no flow instances: refResult keeps only its id and the
            // translator is not called.
            return;
        } else {
            // createHierachy fills refResult and both maps from the dumped lines; extraInfo is a
            // fresh map for this call.
            HashMap<String, EnoviaObject> extraInfo = new HashMap<String, EnoviaObject>();
            EnoviaObjectUtils.createHierachy(
                refResult,
                response, 
                plmidsToEnoviaObject, 
                typeToplmids, 
                adapter,
                extraInfo,
                false
            );

            // Must follow createHierachy, since it reads the maps that call just filled for this
            // expansion.
            this.adapter.getTranslator().populateEnoviaObjects(plmidsToEnoviaObject, typeToplmids, modelerSession, adapter);
        }
    }
}
