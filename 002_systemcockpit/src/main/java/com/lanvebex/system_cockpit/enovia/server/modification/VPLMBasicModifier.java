package com.lanvebex.system_cockpit.enovia.server.modification;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaAttribute;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.EnoviaObjectUtils;
import com.lanvebex.system_cockpit.enovia.server.postSave.ExtensionAttributesPostEntity;
import com.lanvebex.system_cockpit.enovia.server.postSave.ReplaceByEntity;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modelerBaseAuthoring.interfaces.IVPLMAttributesManagement;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * Shared attribute update logic for the functional, logical and representation modifiers.
 */
public class VPLMBasicModifier {

	// Default constructor
	public VPLMBasicModifier() {
		super();
	}

	/**
	 * Update attributes From EnoviaObject.attributes values.
	 * 
	 * @param attrMgt
	 * @param adapter
	 * @param object
	 * @throws Exception
	 */
	protected void modifyAttributes(IVPLMAttributesManagement attrMgt,final BasicSwitchAdapter adapter, final EnoviaObject object) throws Exception {
		// Attribute updates and replace-by registration commit or roll back together.
		try {
			ContextUtil.startTransaction(adapter.getContext(), true);
			PLMxEntityDef plMxEntityDef = adapter.getPLMxEntityDef(object.id);
			// An id with no entity definition still commits an empty transaction.
			if(plMxEntityDef != null) {
				this.internalModifyAttributes(adapter, object, attrMgt, plMxEntityDef);
				if (plMxEntityDef instanceof PLMxRefInstanceEntity && object instanceof EnoviaInstance) {
					doReplaceBy(adapter, (PLMxRefInstanceEntity)plMxEntityDef, (EnoviaInstance) object);
				}
			}
			ContextUtil.commitTransaction(adapter.getContext());
		}
		catch(Exception e) {
			ContextUtil.abortTransaction(adapter.getContext());
			throw e;
		}
	}

	/**
	 * Registers the replace BY. Post action of a Modify.
	 * After all attributes are modified...
	 * @param adapter
	 * @param plMxEntityDef
	 * @param enoInstance
	 * @throws FrameworkException
	 */
	protected void doReplaceBy(BasicSwitchAdapter adapter,PLMxRefInstanceEntity plMxEntityDef, EnoviaInstance enoInstance)
			throws FrameworkException {
		// Replace-by is registered only when the instance now points to a reference other than its
		// current one; it runs after save.
		if(enoInstance.ref != null) {
			if (!PLMIDAnalyser.getPhysicalID(
					plMxEntityDef.getRefPLMIdentifier()).equals(enoInstance.ref.id)) {
				adapter.getPostSaver().addPostEntity(new ReplaceByEntity(enoInstance.id, enoInstance.ref.id));
			}       
		}
	}

	/**
	 * The common method for Functional and Logical is marking attributes modified
	 * We also register extension attributes
	 * @param adapter
	 * @param enoObject
	 * @param attrMgt
	 * @param plMxEntityDef
	 * @throws PLMxModelerException
	 * @throws MatrixException
	 */
	protected void internalModifyAttributes(BasicSwitchAdapter adapter, EnoviaObject enoObject,  IVPLMAttributesManagement attrMgt, PLMxEntityDef plMxEntityDef) throws PLMxModelerException, MatrixException {
		// Splits attributes into direct PLM updates and extension attributes that are applied
		// after save.
		Map<String, String> attributesToModify = new HashMap<>();                  
		// Always true for a non-null attrMgt, so the branch below runs only when attrMgt is null.
		if (attrMgt instanceof IVPLMAttributesManagement) {
			// ENOVIA EXTENSION
			List<String> listExt =  adapter.getExtensionAttributeNames(enoObject);
			Hashtable<String, String> attributesToCheck = new Hashtable<>();
			for (EnoviaAttribute enoAttribute : enoObject.attributes) {
				String attrName = enoAttribute.attributeName;
				if(attrName != null) {
					// attributes known as extension attributes are skipped here
					if ((listExt == null) || (!listExt.contains(attrName))) {
						attributesToCheck.put(attrName, enoAttribute.attributeValue);
						// process extension attribute
						if (attrName.startsWith("Ext(")) {
							attributesToModify.put(attrName, enoAttribute.attributeValue);
						} else {
							int index = EnoviaObjectUtils.getIndexfromAttribut(attrName);
							attributesToModify.put(attrName.substring(index + 1), 
									enoAttribute.attributeValue);
						}
					} 
				}
			}        
			// Check who belong to Extension
			// ENOVIA EXTENSION : Map of attributes that are not managed 
			// in PLM Core (than could be ENOVIA Extension)
			Map<String, String> mapExtensions = adapter.addExtensionAttributes(enoObject, attributesToCheck);
			// The post-save entity needs to know whether an instance or a reference is being
			// updated.
			boolean isInstance = (plMxEntityDef instanceof PLMxRefInstanceEntity) &&  (enoObject instanceof EnoviaInstance);
			// Manage Extensions
			if (!attributesToModify.isEmpty()) {
				attrMgt.updateAttributes(plMxEntityDef, attributesToModify);
				// Set only when something was sent, so empty input marks no PLM modification.
				adapter.hasPLMModification = true;
			}
			if (!mapExtensions.isEmpty()) {
				adapter.getPostSaver().addPostEntity(new ExtensionAttributesPostEntity(enoObject.id, mapExtensions, isInstance));
			}
		}
		else {

			// No extension handling on this path; a null attribute name throws here.
			for (EnoviaAttribute enoAttribute : enoObject.attributes) {
				String attrName = enoAttribute.attributeName;
				// process extension attribute
				if (attrName.startsWith("Ext(")) {
					attributesToModify.put(attrName, enoAttribute.attributeValue);
				} else {
					int index = EnoviaObjectUtils.getIndexfromAttribut(attrName);
					attributesToModify.put(attrName.substring(index + 1), 
							enoAttribute.attributeValue);
				}

			}
			// We put everything on modifications
			if (!attributesToModify.isEmpty()) {
				attrMgt.updateAttributes(plMxEntityDef, attributesToModify);
				adapter.hasPLMModification = true;
			}
		}
	}

}
