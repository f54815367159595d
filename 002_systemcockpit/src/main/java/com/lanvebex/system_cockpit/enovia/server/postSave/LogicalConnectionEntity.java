/*
 * Creates a logical connection between two connection points and records it under its physical id.
 * The authoring services come from a reflective accessor when that call succeeds, else from the
 * generic one. The template comes from ConnectionEntity.getOrCreateTemplate, and the created
 * entity is stored in the adapter's reference map under the new id. Extension attributes are then
 * queued for the post saver and hasChange is set. Unlike the functional saver, failures propagate
 * without extra logging.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.logicalAuthoring.interfaces.IVPLMLogicalAuthoring;
import com.lanvebex.vplm.logicalAuthoring.interfaces.VPLMLogicalAuthoringProvider;
import com.lanvebex.vplm.logicalNav.interfaces.ILogicalConnectionPoint;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.template.IPLMConnectionTemplate;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class LogicalConnectionEntity extends ConnectionEntity {

	private EnoviaConnection connection = null;
	private PLMxEntityDef startEntity = null;
	private ILogicalConnectionPoint startPoint = null;
	private PLMxEntityDef endEntity=null;
	private ILogicalConnectionPoint endPoint=null;
	private PLMxReferenceEntity plmRef=null;
	private Hashtable<String, String> publicAttr =null ;
	private Map<String, String> dbExtensionAttrs = null;

	public LogicalConnectionEntity(EnoviaConnection connection, PLMxEntityDef startEntity,
			ILogicalConnectionPoint startPoint, PLMxEntityDef endEntity, ILogicalConnectionPoint endPoint,
			PLMxReferenceEntity plmRef, Hashtable<String, String> publicAttr, Map<String, String> dbExtensionAttrs) {
		super();
		this.connection = connection;
		this.startEntity = startEntity;
		this.startPoint = startPoint;
		this.endEntity = endEntity;
		this.endPoint = endPoint;
		this.plmRef = plmRef;
		this.publicAttr = publicAttr;
		this.dbExtensionAttrs = dbExtensionAttrs;
	}

	@Override
	protected void save(BasicSwitchAdapter basicSwitchAdapter, List<EnoviaCreatedObject> createdEnoviaObjects)
			throws Throwable {
		// The id is read before setId overwrites it, so the created-object record keeps the former
		// value.
		String id = connection.id;
		VPLMLogicalAuthoringProvider aProvider = new VPLMLogicalAuthoringProvider(basicSwitchAdapter.session);
		IVPLMLogicalAuthoring retrieveServices = null;

		Method method;
		boolean invoked = false;

		// Try the reflective services accessor first, falling back to the generic ones
		try {
			// Any exception here, including a failed cast, is ignored, and the generic services
			// are used instead.
			method = VPLMLogicalAuthoringProvider.class.getDeclaredMethod("getFunctionalAutoringServices");
			Object returnedValue = method.invoke(aProvider);
			retrieveServices = (IVPLMLogicalAuthoring) returnedValue;
			invoked = true;
		} catch (Exception e1) {
		}
		if (!invoked) {
			retrieveServices = aProvider.getAutoringServices();

		}
		IPLMConnectionTemplate template = getOrCreateTemplate(basicSwitchAdapter,
				(IPLMCoreAbstractModeler) retrieveServices, connection, plmRef, publicAttr);
		PLMxConnectionEntity createdConnection = retrieveServices.createLogicalConnection(startEntity, startPoint,
				endEntity, endPoint, template);
		if (createdConnection != null) {
			// The physical id is taken from the PLM identifier by PLMIDAnalyser, with no round
			// trip to the session.
			String pid = PLMIDAnalyser
					.getPhysicalID(createdConnection.getPLMIdentifier());
			this.connection.setId(pid);
			// Storing under the new id lets later steps look the created entity up by the id the
			// connection now carries.
			basicSwitchAdapter.plmReferencesMap.put(connection.id, createdConnection);
			// The extension attributes are written later because they need the object's id, and
			// they are skipped when the map is empty.
			if (!dbExtensionAttrs.isEmpty()) {
				basicSwitchAdapter.getPostSaver()
						.addPostEntity(new ExtensionAttributesPostEntity(connection.id, dbExtensionAttrs, false));
			}
			this.setHasChange(true);
		}
		// The record is added even when no connection was created, pairing the unchanged id with
		// itself.
		EnoviaCreatedObject obj = new EnoviaCreatedObject();
		obj.oldId = id;
		obj.createdObject = connection;
		createdEnoviaObjects.add(obj);

	}
}
