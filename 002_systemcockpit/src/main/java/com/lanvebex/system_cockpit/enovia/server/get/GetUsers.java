/*
 * Finds the objects that directly use a given object, one level up. The object's dictionary class
 * decides between logical and functional where-used navigation. Each parent node with a PLM id
 * becomes an EnoviaObject with its physical id, which the translator then fills using the adapter
 * session. A session is opened only when the adapter has none, and it is closed in the finally
 * block.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.data.PLMxJExpandSet;
import com.lanvebex.vplm.data.interfaces.IPLMxExpandNode;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.functionalNav.interfaces.VPLMFunctionalNavigationProvider;
import com.lanvebex.vplm.logicalNav.interfaces.VPLMLogicalNavigationProvider;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Get Users related operation
 */
public class GetUsers extends AbstractModelGet implements IGetter, IModelerGet {

    /**
     * Retrieve the Object where a given object is used to.
     *
     * Use the First level PLMCoreService only
     */
    @Override
    public List<EnoviaObject> get(String physicalId, BasicSwitchAdapter ba) throws Exception {
        // Prepare the return
        List<EnoviaObject> lResult = new ArrayList<EnoviaObject>();

        // retrieve user for PA or LO
        boolean closeSession = false;
        if (ba.session == null) {
            ba.session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(ba.getContext());
            ba.session.openSession();
            closeSession = true;
        }

        try {
            // check type PA or LO
            String idFromServer = ba.getCoreAccess(ba.getContext()).convertM1IDinPLMID(new String[] { physicalId })[0];
            String typeName = PLMIDAnalyser.getTypeName(idFromServer);
            // Keeps the text after the first "/" of the type name, e.g. "Prefix/Cls" gives "Cls".
            String className = typeName.substring((typeName.indexOf("/") + 1), typeName.length());
            IPLMDictionaryPublicFactory dict = new IPLMDictionaryPublicFactory();
    		IPLMDictionaryPublicItf  dictionaryItf = dict.getDictionary();
    		IPLMDictionaryPublicClassItf itf = dictionaryItf.getClass(ba.getContext(), className);
            String logical = "RFLVPMLogicalReference";
            String system = "RFLVPMSystemTypeReference";
            // A class that is a logical reference, a system type reference or a services reference
            // uses logical navigation; any other class uses functional navigation.
            boolean isLogical = itf.isKindOf(ba.getContext(), logical);
            if (!isLogical) {
                isLogical = itf.isKindOf(ba.getContext(), system);
            }
            if (!isLogical) {
                isLogical = itf.isKindOf(ba.getContext(), "RFLVPMServicesReference");
            }
            Enumeration<IPLMxExpandNode> expNodes = null;
            PLMxJExpandSet expSet = null;
            if (isLogical) {
                VPLMLogicalNavigationProvider logicalNavi = new VPLMLogicalNavigationProvider(ba.session);
                // Depth 1 limits the where-used expansion to direct users.
                expSet = logicalNavi.getLogicalNavigationServices().whereUsed(idFromServer, 1);
                expNodes = null;
            } else {

                VPLMFunctionalNavigationProvider functionalNavi = new VPLMFunctionalNavigationProvider(ba.session);
                expSet = functionalNavi.getFunctionalNavigationServices().whereUsed(idFromServer, 1);
                expNodes = null;
            }

            // expNodes stays null when the set, its root or the root's children are missing or
            // empty, and the result is then an empty list.
            if ((expSet != null) && (expSet.getRoot() != null) && (expSet.getRoot().getChildren() != null)
                    && expSet.getRoot().getChildren().hasMoreElements()) {
                expNodes = expSet.getRoot().getChildren();
            }

            // parse PLMIDs tab
            IPLMxExpandNode expNode = null;
            if (expNodes != null) {
                while (expNodes.hasMoreElements()) {
                    expNode = expNodes.nextElement();
                    // Null nodes and nodes without a PLM id are skipped.
                    if ((null != expNode) && (expNode.getPLMID() != null)) {
                        EnoviaObject eO = new EnoviaObject();
                        String id = PLMIDAnalyser.getPhysicalID(expNode.getPLMID());
                        eO.id = id;
                        // Each object is filled with the same adapter session before it is added
                        // to the result.
                        ba.getTranslator().populateEnoviaObject(eO, ba.session, ba);
                        lResult.add(eO);
                    }
                }
            }
        } finally {
            if (closeSession) {
                ba.session.closeSession(false);
            }
        }

        return lResult;
    }

}
