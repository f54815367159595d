/*
 * Loads a folder (a workspace vault) as an EnoviaReference whose instances are the objects it
 * holds. Inside a modeler session stored on the adapter, it opens the vault and walks its
 * from-relationships, keeping only vaulted-objects and subvaults links. Each kept link yields an
 * EnoviaInstance pointing at a new EnoviaReference for the target object, which the translator
 * populates. The session is closed in a finally block.
 */
package com.lanvebex.system_cockpit.enovia.server.loader;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.matrixone.apps.common.WorkspaceVault;
import com.matrixone.apps.domain.DomainConstants;

import java.util.ArrayList;
import java.util.Iterator;

import matrix.db.BusinessObject;
import matrix.db.Relationship;

public class FolderLoader implements ILoader {

    @Override
    public EnoviaObject load(
        String id,
        String type, 
        BasicSwitchAdapter adapter
    ) throws Exception {

        EnoviaReference refResult = new EnoviaReference();

        // The session lives on the adapter, and the same adapter.session is later passed to
        // populateEnoviaObject.
        adapter.session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(
            adapter.getContext()
        );
        adapter.session.openSession();

        try {
            refResult.id = id;

            WorkspaceVault workspaceVault = new WorkspaceVault(refResult.id);
            workspaceVault.open(adapter.getContext());

            for (Iterator it = workspaceVault.getFromRelationship(adapter.getContext()).iterator(); it.hasNext();) {
                Relationship rel = (Relationship) it.next();
                // A relationship is kept when its type is either vaulted objects or subvaults. Any
                // other type fails both checks and is skipped.
                if (!DomainConstants.RELATIONSHIP_VAULTED_OBJECTS_REV2.equals(rel.getTypeName())) {
                    if (!DomainConstants.RELATIONSHIP_SUBVAULTS.equals(rel.getTypeName())) {
                        continue;
                    }
                }
                // The list is created lazily, so a folder with no kept relationship returns
                // instances as null, not as an empty list.
                if (refResult.instances == null) {
                    refResult.instances = new ArrayList<EnoviaInstance>();
                }
                EnoviaInstance instance = new EnoviaInstance();
                // The relationship is opened to reach its target and closed again after the
                // reference is populated.
                rel.open(adapter.getContext());
                BusinessObject bo = rel.getTo();

                String objId = null;
                bo.open(adapter.getContext());
                objId = bo.getObjectId(adapter.getContext());
                // An id containing a dot is converted to a PLM identifier and reduced to its
                // physical id. Other ids are used as returned.
                if (objId.contains(".")) {
                    objId = PLMIDAnalyser.getPhysicalID(
                        adapter.getCoreAccess(adapter.getContext())
                            .convertM1IDinPLMID(new String[] { objId })[0]
                    );
                }
                EnoviaReference ref = new EnoviaReference();
                ref.id = objId;
                instance.ref = ref;
                bo.close(adapter.getContext());
                // Each target is populated on its own, one translator call per relationship,
                // within the open session.
                adapter.getTranslator().populateEnoviaObject(ref, adapter.session, adapter);
                rel.close(adapter.getContext());
                refResult.instances.add(instance);
            }
            // The vault is closed before the session, and not closed if an exception occurs in the
            // loop.
            workspaceVault.close(adapter.getContext());
        } finally {
            // The session is closed also when an exception occurs.
            adapter.session.closeSession(false);
        }
        return refResult;
    }

}
