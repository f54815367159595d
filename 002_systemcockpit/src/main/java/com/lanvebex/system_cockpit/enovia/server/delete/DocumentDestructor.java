/*
 * Detaches a document from its parent reference through the DMT modeler when an instance object is
 * deleted. The parent reference ID comes from the parentid attribute or, if that is absent, from
 * the owner of the connection entity behind the object's own id. The document ID must come from
 * the documentid attribute.
 */
package com.lanvebex.system_cockpit.enovia.server.delete;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.dmt.interfaces.IDMTOperations;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;

import java.util.ArrayList;
import java.util.List;

public class DocumentDestructor implements IDelete
{
    @Override
    public void delete(EnoviaObject obj, BasicSwitchAdapter call) throws Exception
    {
        // Without a session, or for an object that is not an instance, the call returns and does
        // nothing.
        if (call.session != null && (obj instanceof EnoviaInstance))
        {
            String parentId = obj.findAttribute("parentid");
            String documentId = obj.findAttribute("documentid");
            if (parentId == null)
            {
                PLMxEntityDef entityDef = call.getPLMxEntityDef(obj.id);
                if (entityDef instanceof PLMxConnectionEntity)
                {
                    // Falls back to the owner of the connection entity; if the entity is not a
                    // connection, parentId stays null and the check below throws.
                    parentId = PLMIDAnalyser.getPhysicalID(((PLMxConnectionEntity) entityDef).getOwner());
                }
            }

            if (documentId == null || parentId == null)
            {
                throw new Exception("Can not detach Document for reference");
            }

            IDMTOperations dmtModeler = (IDMTOperations) call.getModeler(call.session,
                    "com.lanvebex.vplm.modeler.dmt.implementation.PLMxDMT");

            PLMxEntityDef def = call.getPLMxEntityDef(parentId);

            List<String> documentIds = new ArrayList<String>();
            documentIds.add(documentId);
            // The converter takes a list and returns an array; with one id sent, element 0 is its
            // PLM ID.
            String documentPlmId = dmtModeler.convertM1ID2PLMID(documentIds)[0];
            // unlink doc from reference
            if (def != null && def instanceof PLMxReferenceEntity)
            {
                PLMxReferenceEntity entity = (PLMxReferenceEntity) def;
                int status = dmtModeler.detachDocFromReference(entity, documentPlmId);

                // Only a zero status marks the adapter as modified; any other status leaves the
                // flag unchanged and raises no error.
                if (status == 0)
                {
                    call.hasPLMModification = true;
                }
            }
            else
            {
                throw new Exception("Can not detach Document for reference. Invalid Reference Id");
            }
        }
    }
}
