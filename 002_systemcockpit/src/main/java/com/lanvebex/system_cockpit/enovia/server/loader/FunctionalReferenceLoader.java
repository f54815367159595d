/*
 * Loads a functional reference as an EnoviaReference tree, through modeler entities or, in light
 * expand mode, through one MQL expansion. load stores the adapter and opens a modeler session,
 * resolves the root PLM reference, and calls internal_loadFunction to fill the tree. That call
 * recurses through internal_loadInstances into referenced FFunction references. Four maps are
 * shared across the recursion: typeToplmids, plmidsToEnoviaObject, plmidsToPLMObjects and the
 * adapter's plmReferencesMap, which maps physical ids to modeler entities. In full mode the
 * translator populates everything from the maps once the tree is built, and the session is closed
 * in a finally block.
 */
package com.lanvebex.system_cockpit.enovia.server.loader;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.EnoviaObjectUtils;
import com.lanvebex.system_cockpit.enovia.server.OpenEntityUtils;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.functionalNav.interfaces.VPLMFunctionalNavigationProvider;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FunctionalReferenceLoader extends AbstractLoader {

    /**
     * Overwritten on every load. All helpers read this field, so a constructor value only lasts
     * until the first load.
     */
    private BasicSwitchAdapter adapter;

    public FunctionalReferenceLoader(BasicSwitchAdapter adapter) {
        super();
        this.adapter = adapter;
    }
    
    public FunctionalReferenceLoader() {
        super();
    }

    @Override
    public EnoviaObject load(String id, String type, BasicSwitchAdapter adapter) throws Exception {
        // @formatter:off
        this.adapter = adapter;
        // A fresh result object is built for each call, and the type argument is not used.
        return loadFunctionWithModeler(
        	new EnoviaReference(),
        	id
        );
        // @formatter:on
    }
    
    private EnoviaReference loadFunctionWithModeler(
        EnoviaReference refResult, 
        String id
    ) throws Exception {
        // Open the Modeler session.
        PLMCoreModelerSession modelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(adapter.getContext());
        // Closed in the finally block below, also when loading throws.
        modelerSession.openSession();
        
        try {
            // Get the Modeler PLM reference corresponding to the EnoviaReference being loaded.
            PLMxReferenceEntity fctRef = getPLMRef(modelerSession, id, adapter);
        
            // Compute the EnoviaObject hierarchy - recursive call.
            Map<String, Set<String>> typeToplmids = new HashMap<String, Set<String>>();
            Map<String, EnoviaObject> plmidsToEnoviaObject = new HashMap<String, EnoviaObject>();
            Map<String, PLMxEntityDef> plmidsToPLMObjects = new HashMap<String, PLMxEntityDef>();

            // Set before internal_loadFunction, because the MQL path expands from parentObject.id.
            refResult.id = id;
            internal_loadFunction(refResult, modelerSession, fctRef, typeToplmids, plmidsToEnoviaObject, plmidsToPLMObjects);
            // In light mode the MQL path has already called populateEnoviaObjects, so this
            // map-based population runs only in full mode, after the whole recursion has filled
            // plmidsToPLMObjects.
            if (!adapter.isLightExpandCmd()) {
                adapter.getTranslator().populateEnoviaObjectsFromMap(plmidsToEnoviaObject, plmidsToPLMObjects, adapter);
            }
        } finally {
            // Close the modeler Session.
            modelerSession.closeSession(false);
        }
        return refResult;
    }
    
    /**
     * Builds one EnoviaInstance per instance under fctRef and links each to an EnoviaReference for
     * its referenced object; the instances are added to parentObject at the end. Newly seen
     * referenced objects are opened in one batch. FFunction references recurse through
     * internal_loadFunction, while other references get their own instances read one level deep.
     * The references of those sub-instances are opened in a second batch only to register their
     * entities.
     */
    protected void internal_loadInstances(
        EnoviaReference parentObject, 
        PLMCoreModelerSession modelerSession, 
        PLMxReferenceEntity fctRef, 
        Map<String, Set<String>> typeToplmids, 
        Map<String, EnoviaObject> plmidsToEnoviaObject,
        Map<String, PLMxEntityDef> plmidsToPLMObjects
    ) throws PLMxModelerException, Exception {
    	
        // OPEN INSTANCES
        PLMxRefInstanceEntity[] refInstances = fctRef.getRefInstances();
        // Instances not already held by fctRef are fetched by reopening the entity together with
        // its instances. If that also yields null, nothing is added.
        if (refInstances == null) {
        	refInstances = OpenEntityUtils.openEntityWithInstance(
                adapter.getCoreAccess(adapter.getContext()), 
                false, 
                fctRef
            ).getRefInstances();
        }
        
        // When new typing is active, discipline attributes are not used for typing and the
        // complement batch below is skipped.
        boolean activated = new IPLMDictionaryPublicFactory().getDictionary().isNewTypingActivated(adapter.getContext());
        
        if (refInstances != null) {
        	List<EnoviaInstance> pendingInstances = new ArrayList<EnoviaInstance>();
        	Set<String> neededRefs = new HashSet<String>();
        	
        	// Build the needed referenced objects.
        	// Integration note: only open once.
        	for (PLMxRefInstanceEntity instanceInstance : refInstances) {
        		EnoviaInstance enoviaInstance = new EnoviaInstance();
        		enoviaInstance.type = instanceInstance.getPLMType();
        		// Instances carry only the physical id but are keyed in the maps by their full PLM
        		// identifier.
        		enoviaInstance.id = PLMIDAnalyser.getPhysicalID(instanceInstance.getPLMIdentifier());
        		// We read the attributes
            	if (!activated) {
                    Map attr = instanceInstance.getAttributes();
                    Object discipline = attr.get("V_discipline");
            	}

                plmidsToPLMObjects.put(instanceInstance.getPLMIdentifier(), instanceInstance);
                plmidsToEnoviaObject.put(instanceInstance.getPLMIdentifier(), enoviaInstance);
                // A reference already in the map, for example one shared by two instances, is
                // reused and not queued again. The first instance creates the EnoviaReference and
                // adds its PLM id to neededRefs; the second finds it and links to the same object,
                // so each reference is opened at most once per load.
                EnoviaReference instanceRef =  (EnoviaReference) plmidsToEnoviaObject.get(instanceInstance.getRefPLMIdentifier());
                if (instanceRef == null) {
                    instanceRef = new EnoviaReference();
                    instanceRef.type = PLMIDAnalyser.getTypeName(instanceInstance.getRefPLMIdentifier());
                    instanceRef.id = PLMIDAnalyser.getPhysicalID(instanceInstance.getRefPLMIdentifier());
                    plmidsToEnoviaObject.put(instanceInstance.getRefPLMIdentifier(), instanceRef);
                    neededRefs.add(instanceInstance.getRefPLMIdentifier());
                }
                // Instances are attached to parentObject only after every referenced object has
                // been processed, including any recursion.
                pendingInstances.add(enoviaInstance);
                adapter.plmReferencesMap.put(enoviaInstance.id, instanceInstance);
                enoviaInstance.ref = instanceRef;
        	}
        

        	// One batch open of the references first seen in this call. References found in the
        	// map from earlier in the recursion are not opened or recursed into again here.
        	PLMxEntityDef[] instancesRef = OpenEntityUtils.openEntities(
                modelerSession.getVPLMAccess(),
                neededRefs.toArray(new String[] {}), 
                adapter
            );
        		
        	if (instancesRef != null) {
        		List<String> listPLMFuncRefs = new ArrayList<String>();
        		for (PLMxEntityDef plmRef : instancesRef) {
        			// obj is the EnoviaReference created above for this PLM identifier, since only
        			// those identifiers were opened.
        			EnoviaObject obj = plmidsToEnoviaObject.get(plmRef.getPLMIdentifier());
        			        			        			
                    String enovPlmType = obj.type;
                    // Use the discipline as type when it is set
                    if (!activated) {
                        Map attr = plmRef.getAttributes();
                        Object discipline = attr.get("V_discipline");
                        if (discipline instanceof String) {
                            String enovDiscipline = (String)discipline;
                            if (enovDiscipline != null) {
                                enovPlmType = enovDiscipline;
                            }
                        }
                    }
        			adapter.plmReferencesMap.put(obj.id, plmRef);
        			
        			// Groups the PLM id under the chosen type in typeToplmids for later
        			// population.
        			adapter.addplmids(typeToplmids, enovPlmType, plmRef.getPLMIdentifier());
        			plmidsToPLMObjects.put(plmRef.getPLMIdentifier(), plmRef);
        			if (obj instanceof EnoviaReference && plmRef instanceof PLMxReferenceEntity) {
        				EnoviaReference currentRef = (EnoviaReference)obj;
						// Any namespace before the first slash is dropped, so a value such as
						// 'X/FFunction' compares as 'FFunction'.
						if (enovPlmType.indexOf("/")!= -1) {
							enovPlmType = enovPlmType.substring(enovPlmType.indexOf("/")+1);
						}
        				if ("FFunction".equals(enovPlmType)) {
        					// FFunction references recurse with the same maps, so their whole
        					// sub-tree, including connections in full mode, is loaded into
        					// currentRef.
        					internal_loadFunction(currentRef, modelerSession, (PLMxReferenceEntity)plmRef, typeToplmids, plmidsToEnoviaObject, plmidsToPLMObjects);
        				} else {
        					// Other references are expanded only one level: their instances are
        					// created and attached, but their referenced objects are not recursed
        					// into.
        					PLMxRefInstanceEntity[] instancesInstances = ((PLMxReferenceEntity)plmRef).getRefInstances();
        					if (instancesInstances == null) {
        					    instancesInstances = OpenEntityUtils.openEntityWithInstance(
                                    adapter.getCoreAccess(adapter.getContext()), 
                                    false, 
                                    (PLMxReferenceEntity) plmRef
                                ).getRefInstances();
        					}
        					if (instancesInstances != null) {
        					    List<EnoviaInstance> pendingInstancesIntsances = new ArrayList();
        			        	for (PLMxRefInstanceEntity instancesInstance : instancesInstances) {
        			        		EnoviaInstance enoviaInstance = new EnoviaInstance();
        			        		enoviaInstance.type = instancesInstance.getPLMType();
        			        		enoviaInstance.id = PLMIDAnalyser.getPhysicalID(instancesInstance.getPLMIdentifier());

        			        		// We read the attributes
        			            	if (!activated) {
        			                    Map attr = instancesInstance.getAttributes();
        			                    Object discipline = attr.get("V_discipline");
        			            	}
        			                adapter.plmReferencesMap.put(enoviaInstance.id, instancesInstance);
        			                plmidsToPLMObjects.put(instancesInstance.getPLMIdentifier(), instancesInstance);
        			                plmidsToEnoviaObject.put(instancesInstance.getPLMIdentifier(), enoviaInstance);
        			                EnoviaReference instanceIntsanceRef =  (EnoviaReference) plmidsToEnoviaObject.get(instancesInstance.getRefPLMIdentifier());
        			                if (instanceIntsanceRef == null) {
        			                	instanceIntsanceRef = new EnoviaReference();
        			                	instanceIntsanceRef.type = PLMIDAnalyser.getTypeName(instancesInstance.getRefPLMIdentifier());
        			                	instanceIntsanceRef.id = PLMIDAnalyser.getPhysicalID(instancesInstance.getRefPLMIdentifier());
        			                	// Only references first seen here are queued for the
        			                	// complementary open below; they get an EnoviaReference
        			                	// but no instances of their own.
        			                	listPLMFuncRefs.add(instancesInstance.getRefPLMIdentifier());
        			                	plmidsToEnoviaObject.put(instancesInstance.getRefPLMIdentifier(), instanceIntsanceRef);
        			                }
        			                enoviaInstance.ref = instanceIntsanceRef;
        			                pendingInstancesIntsances.add(enoviaInstance);
        			        	}
        			        	// Sub-instances go straight to currentRef, not to parentObject.
        			        	for (EnoviaInstance obji: pendingInstancesIntsances) {
        			        		currentRef.addInstance(obji);
        			        	}
        			        }
        				}
        			}
        		}
        		// Runs only when new typing is off and new references were queued. It registers
        		// the opened entities in the two maps but creates no new EnoviaObjects.
        		if (!listPLMFuncRefs.isEmpty() && !activated) {
        			PLMxEntityDef[] instancesRefComplement = OpenEntityUtils.openEntities(
                        modelerSession.getVPLMAccess(),
                        listPLMFuncRefs.toArray(new String[] {}), 
                        adapter
                    );
        			if (instancesRefComplement != null) {
		        		for (PLMxEntityDef plmRef : instancesRefComplement) {
		                    if (!activated) {
			        	        Map attr = plmRef.getAttributes();
			        	        Object discipline = attr.get("V_discipline");
		                    }
		        			// Keyed by physical id in plmReferencesMap and by full PLM identifier
		        			// in plmidsToPLMObjects, like the other entries.
		        			adapter.plmReferencesMap.put(PLMIDAnalyser.getPhysicalID(plmRef.getPLMIdentifier()), plmRef);
		        			plmidsToPLMObjects.put(plmRef.getPLMIdentifier(), plmRef);
		        		}
        			}
        		}
        	}
        	// Each parent receives its instances in the order of refInstances, after all deeper
        	// loading has finished.
        	for (EnoviaInstance obji: pendingInstances) {
        		parentObject.addInstance(obji);
        	}
        }
    }
    
    /**
     * Builds an EnoviaConnection for each functional connection of fctRef and adds them to
     * parentObject. When modelerSession is null nothing is loaded, even if fctRef already holds
     * connections.
     */
    public void internal_loadConnections(EnoviaReference parentObject, PLMCoreModelerSession modelerSession, PLMxReferenceEntity fctRef, Map<String, Set<String>> typeToplmids, Map<String, EnoviaObject> plmidsToEnoviaObject, Map<String, PLMxEntityDef> plmidsToPLMObjectsConnections) throws PLMxModelerException, Exception {
    	   // OPEN CONNECTIONS
        PLMxConnectionEntity[] refConnections = fctRef.getConnections();
        
    	// Connections not held by fctRef are read through the navigation services of the given
    	// modeler session.
    	if (modelerSession != null) {
    		if (refConnections == null) {
    			VPLMFunctionalNavigationProvider fnavProvider = new VPLMFunctionalNavigationProvider(modelerSession);
    			refConnections = fnavProvider.getFunctionalNavigationServices().getFunctionalConnections(fctRef);
    		}
    	if (refConnections != null) {
    		List<EnoviaConnection> pendingConnections = new ArrayList<EnoviaConnection>();
    		for (PLMxConnectionEntity conn : refConnections) {
    			EnoviaConnection enoviaConn = new EnoviaConnection();
    			enoviaConn.id = PLMIDAnalyser.getPhysicalID(conn.getPLMIdentifier());
    			// Connections are keyed by physical id in plmReferencesMap and by full PLM
    			// identifier in the other two maps.
    			adapter.plmReferencesMap.put(PLMIDAnalyser.getPhysicalID(conn.getPLMIdentifier()), conn);
    			plmidsToPLMObjectsConnections.put(conn.getPLMIdentifier(), conn);
    			plmidsToEnoviaObject.put(conn.getPLMIdentifier(), enoviaConn);
    			PLMxSemanticRelation[] rels = conn.getRelations();
                // Counts relations so that only the first relation's path length is recorded.
                int idx = 0;
    			for (PLMxSemanticRelation rel : rels) {
                    PLMxEntityDef[] paths = rel.getPath();
                    // All paths are appended to one list. With relations whose paths have 2 and 3
                    // entities, connectionObjects holds 5 objects and the first-path count is 2,
                    // marking how many leading entries belong to the first path.
                    if (idx == 0) {
                        enoviaConn.setNbObjectForFirstPath(paths.length);
                    }
    				for (PLMxEntityDef path : paths) {
    					EnoviaObject obiPath = new EnoviaObject();
    					obiPath.id = PLMIDAnalyser.getPhysicalID(path.getPLMIdentifier());
    					// Keeps the text after the first slash. A type without a slash is kept
    					// whole, because indexOf returns -1 and substring then starts at 0.
    					obiPath.type = path.getPLMType().substring(path.getPLMType().indexOf("/")+1);
    					enoviaConn.getConnectionObjects().add(obiPath);
    				}
                    idx++;
    			}
    			pendingConnections.add(enoviaConn);
    		}
    		for (EnoviaConnection obji: pendingConnections) {
    			parentObject.addConnection(obji);
    		}
    	}
    	}
    }
    
    /**
     * Chooses the loading path by the adapter's light-expand flag: an MQL expansion of instances
     * only, or modeler instances followed by connections.
     */
    private void internal_loadFunction(
        EnoviaReference parentObject, 
        PLMCoreModelerSession modelerSession, 
        PLMxReferenceEntity fctRef,
        Map<String, Set<String>> typeToplmids,
        Map<String, EnoviaObject> plmidsToEnoviaObject,
        Map<String, PLMxEntityDef> plmidsToPLMObjects
    ) throws PLMxModelerException, Exception {
        if (adapter.isLightExpandCmd()) {
            internal_loadInstancesFromMQL(parentObject, modelerSession, typeToplmids, plmidsToEnoviaObject);
        } else {
            internal_loadInstances(parentObject, modelerSession, fctRef, typeToplmids, plmidsToEnoviaObject, plmidsToPLMObjects);
        }
        // Connections are not loaded in light expand mode
        if (!adapter.isLightExpandCmd()) {
            internal_loadConnections(parentObject, modelerSession, fctRef, typeToplmids, plmidsToEnoviaObject, plmidsToPLMObjects);
        }
    }
    
    /**
     * Light-mode loading: expands along three relationship types at once, listed comma-separated
     * and recursing to all levels, so the whole structure below parentObject comes from one
     * command instead of the modeler recursion.
     */
    private void internal_loadInstancesFromMQL(
        EnoviaReference parentObject, 
        PLMCoreModelerSession modelerSession, 
        Map<String, Set<String>> typeToplmids, 
        Map<String, EnoviaObject> plmidsToEnoviaObject
    ) throws Exception {
        String relFlowExposition = "RFLPLMFlowExpositionInstance";
        String relInstanceStructure = "RFLPLMFunctionalInstance";
        String relFlowStructure = "RFLPLMFlowInstance";
        // The VPLMrel/ prefix is added to all three names together.
        if (adapter.isPrefixNeeded()) {
            relFlowExposition = "VPLMrel/" + relFlowExposition;
            relInstanceStructure = "VPLMrel/" + relInstanceStructure;
            relFlowStructure = "VPLMrel/" + relFlowStructure;
        }
    
        String strCommand = "expand bus $1 from rel $2 recurse to all select rel $3 $4 select bus $5 $6 dump $7;";
    
        // @formatter:off
        String response = MqlUtil.mqlCommand(
            adapter.getContext(), 
            strCommand, 
            false, 
            parentObject.id, 
            relFlowExposition + "," + relInstanceStructure + "," + relFlowStructure,
            "type",
            "physicalid", 
            "type", 
            "physicalid",
            "|"
        );
        // @formatter:on
    
        if ("".equals(response)) {
            // Empty output leaves parentObject without children, and the translator is not called.
            return;
        } else {
            HashMap<String, EnoviaObject> extraInfo = new HashMap<String, EnoviaObject>();
            EnoviaObjectUtils.createHierachy(
                parentObject, 
                response, 
                plmidsToEnoviaObject, 
                typeToplmids, 
                adapter, 
                extraInfo, 
                false
            );
            // Populates the objects createHierachy just placed in the maps, using the open modeler
            // session.
            adapter.getTranslator().populateEnoviaObjects(plmidsToEnoviaObject, typeToplmids, modelerSession, adapter);
        }
    }

}
