/*
 * Declares one operation that applies a given semantic relation to an entity definition, reporting
 * failure as PLMxModelerException.
 */
package com.lanvebex.system_cockpit.enovia.server.modeler;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

public interface ISemanticRelationUpdater {
	
	public void updateSemanticRelation(PLMxEntityDef entityDef, PLMxSemanticRelation semanticForUpdate) throws PLMxModelerException;

}
