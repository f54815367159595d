/*
 * Returns a single EnoviaObject carrying the given id and the result of an access check by the
 * context user on that object.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Get User Access rights Related operation
 */
public class GetUserAccessRights extends AbstractModelGet implements IGetter, IModelerGet {

    /**
     * Get the user Access rights on the Enovia Objects
     *
     */
    @Override
    public List<EnoviaObject> get(String physicalId, BasicSwitchAdapter ba) throws Exception {
        List<EnoviaObject> l = new ArrayList<EnoviaObject>();

        EnoviaObject eO = new EnoviaObject();
        eO.id = physicalId;

        DomainObject domObj = DomainObject.newInstance(ba.getContext(), physicalId);
        // The checkAccess result for access value 1 is copied unchanged into canBeModified.
        boolean canBeModified = domObj.checkAccess(ba.getContext(), (short) 1);

        eO.canBeModified = canBeModified;

        l.add(eO);

        return l;
    }

}
