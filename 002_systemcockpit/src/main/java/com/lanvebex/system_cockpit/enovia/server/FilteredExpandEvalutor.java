/*
 * For each given id, builds an EnoviaReference tree of instances and child references, expanded
 * under the compiled filter stored on the form object formName. Types that are not CBP go through
 * the FL navigation expand, using a profile whose reference and instance type lists depend on
 * whether the class is functional or logical; the returned navigation tree is then walked
 * recursively. CBP types go through DomainObject.getRelatedObjects along a relationship chosen
 * from the type's parent, and the flat, leveled MapList it returns is rebuilt into a tree. The
 * result holds one root per input id, in input order.
 */
package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.fl.services.FLServicesProvider;
import com.lanvebex.platform.model.itf.IExpandProfile;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.MdExpandBaseServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.dictionary.PLMDictionaryServices;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessType;
import matrix.util.StringList;

public class FilteredExpandEvalutor {
    
    public List<EnoviaReference> eval(List<String> objectsToExpand, String formName, BasicSwitchAdapter switchAdapter, PLMCoreModelerSession pmcs) throws Exception {
        
        List<EnoviaReference> ret = new ArrayList<EnoviaReference>();
        
        // One core access object serves the whole batch of ids.
        IPLMxCoreAccess iPLMxCoreAccess = switchAdapter.getCoreAccess(switchAdapter.getContext());

        for(String objectToExpand : objectsToExpand) {
            
            // Ids are converted one at a time, so the first element is the only result.
            String plmId = iPLMxCoreAccess.convertM1IDinPLMID(new String[]{objectToExpand})[0];
            
            EnoviaReference enoviaReference = new EnoviaReference();
            // The root is added before expanding, so an id whose expansion yields nothing still
            // appears, with no instances.
            ret.add(enoviaReference);
            enoviaReference.id = objectToExpand;

            if(!PLMDictionaryServices.isCBPType(PLMIDAnalyser.getTypeName(plmId))) {
                /** For a product the new dictionary has Types like VPMReference/RFLVPMLogicalReference */
                String typeName = PLMIDAnalyser.getTypeName(plmId);
                // Keeps the text after the first '/', e.g. "VPMReference/RFLVPMLogicalReference"
                // becomes "RFLVPMLogicalReference"; with no '/', indexOf gives -1, the start is 0
                // and the whole name is kept.
                typeName = typeName.substring(typeName.indexOf("/") + 1, typeName.length());

                IPLMDictionaryPublicItf iPLMDictionaryPublicItf = new IPLMDictionaryPublicFactory().getDictionary();
                
                IPLMDictionaryPublicClassItf productClass = iPLMDictionaryPublicItf.getClass(switchAdapter.getContext(), typeName);
                
                boolean isLogicalProduct = productClass.isKindOf(switchAdapter.getContext(), "RFLVPMLogicalReference");
                boolean isSystemProduct = productClass.isKindOf(switchAdapter.getContext(), "RFLPLMFunctionalReference");
                
                Oxid oxid = IdentificationServicesProvider.getOxidService().getOxidFromPid(switchAdapter.getContext(), objectToExpand);
                INavBusObject navBusObject = NavigationServicesProvider.getNavBusProvider().createNavBusObject(switchAdapter.getContext(), oxid);

                List<String> referenceIdentifiers = new ArrayList<String>();
                List<String> instanceIdentifiers = new ArrayList<String>();
                // The functional lists win when the class is a kind of both; when it is neither,
                // both lists stay empty.
                if(isSystemProduct) { 
                    referenceIdentifiers.add("RFLPLMFunctionalReference");
                    referenceIdentifiers.add("RFLPLMFlowReference");

                    instanceIdentifiers.add("RFLPLMFunctionalInstance");
                    instanceIdentifiers.add("RFLPLMFlowInstance");
                    instanceIdentifiers.add("RFLPLMFlowExpositionInstance");
                }
                else if(isLogicalProduct) {
                    referenceIdentifiers.add("RFLVPMLogicalReference");
                    referenceIdentifiers.add("RFLVPMServicesReference");
                    referenceIdentifiers.add("RFLVPMSystemTypeReference");

                    instanceIdentifiers.add("RFLVPMLogicalInstance");
                    instanceIdentifiers.add("RFLVPMSystemTypeInstance");
                    instanceIdentifiers.add("RFLVPMSystemTypeExpositionInstance");
                    instanceIdentifiers.add("RFLVPMServicesExpositionInstance");
                }
                BusinessObject mfg = new BusinessObject(formName);
                // The form is opened only if it was closed, and it is closed afterwards only in
                // that case, so the caller's open state is kept.
                boolean isOpen = mfg.isOpen();
                if (!isOpen)
                {
                    mfg.open(switchAdapter.getContext());
                }      
                String preFilterKey ="Filter Compiled Form";
                String contents = mfg.getAttributeValues(switchAdapter.getContext(), preFilterKey).getValue();
                if (!isOpen)
                {
                    mfg.close(switchAdapter.getContext());
                }

                // The compiled filter text read from the form is passed as the profile's last
                // argument.
                IExpandProfile expandProfile = FLServicesProvider.getFLNavigationServices().createFLExpandProfile(true, false ,  (short) 0, 
                        		referenceIdentifiers, instanceIdentifiers,
                        		"", "", contents);

                INavBusObject treeRoot = MdExpandBaseServicesProvider.getMdExpandBaseServices().expand(switchAdapter.getContext(), navBusObject, expandProfile).getTreeRoot();
                
                // A null tree root leaves the reference with no instances.
                if(treeRoot != null) {
                    createFilteredHierarchy(treeRoot, enoviaReference);
                }
            }
            else {
                
                DomainObject domainObject = DomainObject.newInstance(switchAdapter.getContext(), objectToExpand);
                boolean isOpen = domainObject.isOpen();
                if (!isOpen)
                {
                    domainObject.open(switchAdapter.getContext());
                }
            	
                // The object's own type is read here and then replaced by its first parent type
                // that is a String.
                String busType = domainObject.getInfo(switchAdapter.getContext(), "type");            
                if (busType != null)
                {
                    BusinessType mfgType = new BusinessType(busType, switchAdapter.getContext().getVault());
                    boolean isTypeOpen = mfgType.isOpen();
                    if (!isTypeOpen)
                    {
                        mfgType.open(switchAdapter.getContext());
                    }
                   StringList parentBusType = mfgType.getParents(switchAdapter.getContext());
                    // If no String parent is found, busType keeps the object's own type.
                    for (Object parentObj : parentBusType)
                    {
                        if (!(parentObj instanceof String)) 
                        {
                            continue;
                        }
                        busType = (String) parentObj;
                        if (busType != null)
                            break;
                    }
                    if (!isTypeOpen)
                    {
                        mfgType.close(switchAdapter.getContext());
                    }
                }
	
                // The relationship to follow is looked up for the parent type chosen above.
                String cbpRelType = switchAdapter.getFollowRelationshipFor(busType);
	
                String strPID = "physicalid";
                StringList resultBusSelects = new StringList(new String[]{strPID});
                // The "[connection]" select returns the physical id of each relationship, which
                // becomes the instance id.
                StringList resultRelSelects = new StringList(new String[]{strPID + "[connection]"});
                // Preparing the request for PLM filter
                String preFilterKey ="Filter Compiled Form";
                DomainObject filtDom = DomainObject.newInstance(switchAdapter.getContext(), formName);
                boolean isOpen2 = filtDom.isOpen();
                if (!isOpen2)
                {
                    filtDom.open(switchAdapter.getContext());
                }
                String  contents = (String) filtDom.getAttributeValue(switchAdapter.getContext(), preFilterKey);
                if (!isOpen2)
                {
                    filtDom.close(switchAdapter.getContext());
                }            
	
                // Each row of the MapList carries a "level" entry plus both physical ids; the
                // rebuild below depends on these three keys.
                MapList propagatedRel = domainObject.getRelatedObjects(switchAdapter.getContext(), cbpRelType, "*", resultBusSelects, resultRelSelects, false, true, (short) 0, "", "", (short) 0, false, true, (short) 10, null, null, null, null, contents);
                
                createFilteredHierarchy(enoviaReference, propagatedRel, switchAdapter);
                
                // The object is closed only after the expansion that needs it, and only if this
                // code opened it.
                if(!isOpen) {
                    domainObject.close(switchAdapter.getContext());
                }
            }
        }

        return ret;
    }

    // Builds the instance/reference tree from the leveled result of the expand
    private void createFilteredHierarchy(EnoviaReference enoviaReference, MapList propagatedRel, BasicSwitchAdapter switchAdapter) {
        // Starts at 1, the level of the root's direct children.
        int previousLevel = 1;
        int currentLevel = 1;
        EnoviaReference previousReference = null;
        EnoviaReference currentReference = enoviaReference;
    	EnoviaReference lastAddedReference = null;
    	// Instances and references share one map keyed by physical id, so an id seen again reuses
    	// the same object.
    	Map<String, Object> enoviaRefMap = new HashMap<String, Object>();
    	// The expanded root is the parent at level 0
    	Map<Integer, EnoviaReference> parentMgr = new HashMap<Integer, EnoviaReference>();
    	parentMgr.put(new Integer(0),enoviaReference);
    	
        String objectKey="physicalid";
        String delim ="|";
        
        Iterator itObjects = propagatedRel.iterator();
        while(itObjects.hasNext()) {
            Object currentObject = itObjects.next();
            if(currentObject instanceof Map) {
                Map<Object, Object> currentObjectMap = (Map) currentObject;
                
                // The level comes back as a String and is parsed; each row must have it.
                currentLevel = Integer.valueOf((String)currentObjectMap.get("level")).intValue(); 
                if(currentLevel > previousLevel) {
                    previousReference = currentReference;
                    currentReference = lastAddedReference;
                }
                if(currentLevel < previousLevel) {
                    currentReference = previousReference;
                }
                previousLevel = currentLevel;
                
                
                String instancePid = (String) currentObjectMap.get(objectKey + "[connection]");
                // An id containing '.' is resolved through MQL to the connection's physical id; if
                // MQL fails, the original value is kept.
                if (instancePid.contains("."))
                {
                  String pLinkInfoParam = "print connection $1 select $2 dump $3";
                  try
                  {
                      instancePid = MqlUtil.mqlCommand(switchAdapter.getContext(), pLinkInfoParam, new String[]{instancePid, objectKey, delim});
                  }
                  catch(FrameworkException e)
                  {
                    }
                }        
        
                EnoviaInstance enoviaInst = null;
                // A connection id that was already seen reuses its instance instead of creating a
                // new one.
                if(enoviaRefMap.get(instancePid) == null) {
                    enoviaInst = new EnoviaInstance();
                    enoviaInst.id = instancePid;
                }
                else {
                    enoviaInst = (EnoviaInstance) enoviaRefMap.get(instancePid);
                }
                enoviaRefMap.put(enoviaInst.id, enoviaInst);
                
                String referencePid = (String) currentObjectMap.get(objectKey);
                if (referencePid.contains("."))
                {
                    // Not a plain physical id: resolve it through MQL
                    String pLinkInfoParam = "print bus $1 select $2 dump $3";
                    try
                    {
                        referencePid = MqlUtil.mqlCommand(switchAdapter.getContext(), pLinkInfoParam, new String[]{referencePid, objectKey, delim});
                    }
                    catch(FrameworkException e)
                    {
                     }
                }
                EnoviaReference enoviaRef = null;
                if(enoviaRefMap.get(referencePid) == null) {
                    enoviaRef = new EnoviaReference();
                    enoviaRef.id = referencePid;
                }
                else {
                    enoviaRef = (EnoviaReference) enoviaRefMap.get(referencePid);
                }
                // Each row overwrites the entry for its level, so the map holds the latest
                // reference at each depth, which is the parent for deeper rows that follow.
                parentMgr.put(Integer.valueOf(currentLevel), enoviaRef);


                // The instance points to the reference it leads to.
                enoviaInst.ref = enoviaRef;
                lastAddedReference = enoviaRef;
                enoviaRefMap.put(enoviaRef.id, enoviaRef);
                // previousLevel now equals currentLevel, so the parent is the latest reference one
                // level up: with levels 1, 2, 1, row A attaches to the root, row B to A, and the
                // next level-1 row to the root again.
                EnoviaReference parentRef= parentMgr.get(Integer.valueOf(previousLevel - 1));
                EnoviaObjectUtils.addInstanceInParent(enoviaInst, parentRef);
            }
        }
    }
    
    /**
     * Depth-first walk of the navigation tree: each child connection becomes an instance whose
     * reference is new and carries the child's physical id, and the recursion fills that reference
     * in turn. Unlike the MapList version, ids are not de-duplicated.
     */
    private void createFilteredHierarchy(INavBusObject iNavBusObject, EnoviaReference parentRef) throws CommonWebException {
        List<INavBusConnection> connectionList = iNavBusObject.listChildren();

        // A null child list ends the recursion at this node.
        if(connectionList != null){
            for(INavBusConnection iNavBusConnection : connectionList) {
                
                INavBusObject iNavBusChildObject = iNavBusConnection.getTo();
                
                // Children whose connection or target has no Oxid are skipped, together with their
                // whole subtree.
                if((iNavBusConnection instanceof IOxIdentifiable) && (iNavBusChildObject instanceof IOxIdentifiable)) {
                    IOxIdentifiable iOxConnection = (IOxIdentifiable)iNavBusConnection;
                    IOxIdentifiable iChildNode = (IOxIdentifiable)iNavBusChildObject;
                    
                    // The list is created only when a child is added, so leaf references keep a
                    // null instance list.
                    if(parentRef.instances == null) {
                        parentRef.instances = new ArrayList<EnoviaInstance>();
                    }
                    EnoviaInstance enoviaInstance = new EnoviaInstance();
                    enoviaInstance.id = iOxConnection.getOxid().getPhysicalid();
                    enoviaInstance.ref = new EnoviaReference();
                    String physicalid = iChildNode.getOxid().getPhysicalid();
                    enoviaInstance.ref.id = physicalid;
                    parentRef.instances.add(enoviaInstance);
                    
                    createFilteredHierarchy(iNavBusChildObject, enoviaInstance.ref);
                }
            }
        }
    }
}
