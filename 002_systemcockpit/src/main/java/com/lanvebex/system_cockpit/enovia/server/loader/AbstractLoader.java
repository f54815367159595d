/*
 * Base for loaders that work on a modeler reference. getPLMRef converts one M1 identifier into a
 * PLM identifier through the session's core access, then opens the matching entity with the
 * adapter.
 */
package com.lanvebex.system_cockpit.enovia.server.loader;

import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.OpenEntityUtils;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

public abstract class AbstractLoader implements ILoader {

    protected PLMxReferenceEntity getPLMRef(
        PLMCoreModelerSession session,
        String id,
        BasicSwitchAdapter adapter
    ) throws PLMxModelerException, Exception {
        IPLMxCoreAccess vplmAccess = session.getVPLMAccess();
        // Only the first converted identifier is read, matching the one-element input array. The
        // cast throws ClassCastException if the opened entity is not a reference entity.
        return (PLMxReferenceEntity) OpenEntityUtils.openEntity(
            vplmAccess,
            vplmAccess.convertM1IDinPLMID(
                new String[] { id }
            )[0],
            adapter
        );
    }
}
