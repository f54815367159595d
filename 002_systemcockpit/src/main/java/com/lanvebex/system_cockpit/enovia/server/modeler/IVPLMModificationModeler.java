/*
 * Declares modification operations for a modeler: one takes an entity definition and returns one,
 * and two pairs add or delete arrays of semantic relations. The connection pair names its target
 * by an ID string alone, while the representation pair takes the representation entity itself plus
 * a matrix.db Context.
 */
package com.lanvebex.system_cockpit.enovia.server.modeler;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import matrix.db.Context;

public interface IVPLMModificationModeler {

	public PLMxEntityDef putModificationsInLog(final PLMxEntityDef sEntCtnDef) throws PLMxModelerException;;

	public void addRelationsOnExistingConnection(String connectionID, PLMxSemanticRelation[] semRelations) 
			throws PLMxModelerException;

	public void deleteRelationsOnExistingConnection(String connectionID, PLMxSemanticRelation[] semRelations)
			throws PLMxModelerException;

	public void addRelationsOnExistingRepresentation(PLMxRepresentationEntity representation, 
			PLMxSemanticRelation[] sementicRelationForAdd, Context context) throws PLMxModelerException;

	public void deleteRelationsOnExistingRepresentation(
			PLMxRepresentationEntity repForDelete, PLMxSemanticRelation[] sementicRelationForDelete, Context context)
					throws PLMxModelerException;
}
