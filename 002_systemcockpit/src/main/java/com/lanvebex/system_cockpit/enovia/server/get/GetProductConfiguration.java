/*
 * Lists the product configurations of an object's main product. The "Main Product" target is read
 * by MQL, and when there are several targets the last one is kept. That product is then expanded
 * over the two configuration relationships, selecting type, description, name and physical id. The
 * rows are parsed into EnoviaObjects and each one is filled by the translator inside a modeler
 * session. A session is opened only if the adapter has none.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.EnoviaObjectUtils;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Collections;
import java.util.List;

/**
 * Get Product Configuration related option
 */
public class GetProductConfiguration implements IGetter {

    @Override
    public List<EnoviaObject> get(String physicalId, BasicSwitchAdapter ba) throws Exception {

        String result = MqlUtil.mqlCommand(ba.getContext(), "print bus $1 select $2 dump $3",
                new String[] { physicalId, "from[Main Product].to.physicalid", "|" });
        // An empty print result means there is no main product, and an empty list is returned.
        if (!"".equals(result)) {
            // keep the last main product id
            String[] tab = result.split("\\|");
            // With "a|b|c" the result becomes "c"; a single id is left as it is.
            if (tab.length > 1) {
                result = tab[tab.length - 1];
            }

            String expandResult = MqlUtil.mqlCommand(ba.getContext(), "expand bus $1 from rel $2 select bus $3 $4 $5 $6 dump $7",
                    new String[] { result,
                            "Feature Product Configuration,Product Configuration",
                            "type", "description", "name", "physicalid", "|" });

            boolean isNewSession = false;
            // A session already on the adapter is reused and left open; only a session opened here
            // is closed.
            if (ba.session == null) {
                isNewSession = true;
                ba.session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(ba.getContext());
                ba.session.openSession();
            }

            try {
                // The expand output is split with the shared expand delimiter, and null is passed
                // as the third argument.
                List<EnoviaObject> lResult = EnoviaObjectUtils.getEnoviaObjectswithType(expandResult, EnoviaObjectUtils.getExpandDelimiter(),
                        null);
                for (EnoviaObject enoviaObject : lResult) {
                    ba.getTranslator().populateEnoviaObject(enoviaObject, ba.session, ba);
                }

                return lResult;
            } finally {
                // Also reached when parsing or populating throws, so a session opened here is
                // closed on failure.
                if (isNewSession) {
                    ba.session.closeSession(true);
                }
            }
        }
        return Collections.emptyList();
    }

}
