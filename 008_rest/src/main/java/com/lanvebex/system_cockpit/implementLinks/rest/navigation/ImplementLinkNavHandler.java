/*
 * Finds implement links of a chosen connection type, starting either from one business object
 * given by id or from a path given as relationship ids. A boolean picks whether navigation starts
 * from the implementing side or the implemented side. Both methods hand one input to the inherited
 * link navigation, flatten the nested result lists and turn each object found into an
 * ImplementLink with the inherited converter.
 */
package com.lanvebex.system_cockpit.implementLinks.rest.navigation;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementLink;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementLinkHandler;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementLinkServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import matrix.db.Context;

public class ImplementLinkNavHandler extends ImplementLinkHandler {

    public ImplementLinkNavHandler(Context context) throws Exception {
        super(context);
    }

    public List<ImplementLink> getImplementsFromReference(String id, String connectionType, boolean fromImplementing) throws Exception {

        Oxid oxid;
        try {
            // Only a failure to resolve the id is turned into a 404 ImplementLinkServiceException
            // carrying the original message. Exceptions from the later steps propagate unchanged.
            oxid = idService.getOxidFromPidAndKind(context, id, BaseKind.businessobject);
        } catch (Exception e) {
            throw new ImplementLinkServiceException(404, e.getMessage());
        }
        IPLMDictionaryPublicClassItf implementLinkType = getConnectionType(connectionType);
        INavBusObject navBusObject = navBusProvider.createNavBusObject(context, oxid);

        List<List<INavBusObject>> targetList;
        // When the flag is true, the implementing-reference navigation is called; otherwise the
        // implemented-reference navigation is called. In both cases the single object is wrapped
        // as a one-element list.
        if (fromImplementing) {
            targetList = linkNavigation.getImplLinksFromImplementingReference(context, implementLinkType,
                    Collections.singletonList(navBusObject));
        } else {
            targetList = linkNavigation.getImplLinksFromImplementedReference(context, implementLinkType,
                    Collections.singletonList(navBusObject));
        }

        // The outer list holds one inner list per input. Results keep navigation order, and an
        // empty result gives an empty list.
        List<ImplementLink> generatedList = new ArrayList<>();
        for (List<INavBusObject> navBusObjects : targetList) {
            for (INavBusObject navBusTarget : navBusObjects) {
                generatedList.add(getImplementConnection(navBusTarget));
            }
        }
        return generatedList;
    }

    public List<ImplementLink> getImplementsFromOccurence(List<String> relIds, String connectionType, boolean fromImplementing) throws Exception {

        IPLMDictionaryPublicClassItf implementLinkType = getConnectionType(connectionType);
        // All relationship ids together form a single path, so the whole list is wrapped once
        // rather than one entry per id.
        List<INavBusConnection> navBusConnectionList = getNavBusConnectionFromRelId(relIds);

        List<List<INavBusObject>> targetList;
        if (fromImplementing) {
            targetList = linkNavigation.getImplLinksFromPathsOfInstancesImplementing(context, implementLinkType,
                    Collections.singletonList(navBusConnectionList));
        } else {
            targetList = linkNavigation.getImplLinksFromPathsOfInstancesImplemented(context, implementLinkType,
                    Collections.singletonList(navBusConnectionList));
        }

        // The results are flattened the same way as in getImplementsFromReference.
        List<ImplementLink> generatedList = new ArrayList<>();
        for (List<INavBusObject> navBusObjects : targetList) {
            for (INavBusObject navBusTarget : navBusObjects) {
                generatedList.add(getImplementConnection(navBusTarget));
            }
        }
        return generatedList;
    }
}
