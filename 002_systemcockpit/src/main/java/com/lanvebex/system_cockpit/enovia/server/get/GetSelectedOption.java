/*
 * Lists the options chosen in a configuration. An MQL print gives the ids of its Selected Options
 * connections. A second print per connection selects the target's type, description, name and
 * physical id, and the output is parsed into EnoviaObjects. Each object is filled by the
 * translator inside a modeler session, which is opened only if the adapter has none.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.EnoviaObjectUtils;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Get Selected Option related operation
 */
public class GetSelectedOption implements IGetter {

    @Override
    public List<EnoviaObject> get(String physicalId, BasicSwitchAdapter ba) throws Exception {

        // find conf content then get child
        String result = MqlUtil.mqlCommand(ba.getContext(), "print bus $1 select $2 dump $3 ;",
                new String[] { physicalId, "from[Selected Options].toall", "|" }).trim();

        // now parse for child and create EnoviaObject
        List<EnoviaObject> lResult = EnoviaObjectUtils.getEnoviaObjectsId(result);

        String description = "";
        List<EnoviaObject> lresult = new ArrayList<>();
        String name = "name";
        for (EnoviaObject enoviaObject : lResult) {
            // One MQL call is made for each connection, and its output is split on newlines into
            // objects.
            result = MqlUtil.mqlCommand(ba.getContext(), "print connection $1 select $2 $3 $4 $5 dump $6 ;",
                    new String[] { enoviaObject.getId(), "to.type", "to.description", "to." + name, "to.physicalid", "|" });
            // Objects from all connections are appended in connection order, and duplicates are
            // kept.
            lresult.addAll(EnoviaObjectUtils.getEnoviaObjectswithType(result, "\n", null));
        }

        boolean isNewSession = false;
        // An existing adapter session is reused and left open.
        if (ba.session == null) {
            isNewSession = true;
            ba.session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(ba.getContext());
            ba.session.openSession();
        }

        try {
            for (EnoviaObject enoviaObject : lresult) {
                ba.getTranslator().populateEnoviaObject(enoviaObject, ba.session, ba);
            }
        } finally {
            // Also reached when populating throws, so a session opened here is closed on failure.
            if (isNewSession) {
                ba.session.closeSession(true);
            }
        }

        // Returns the parsed target objects, not the connection-id list built from the first
        // print.
        return lresult;
    }

}
