/*
 * Creates a functional connection between two connection points and records it under its new id.
 * save picks the authoring services, builds a template through
 * ConnectionEntity.getOrCreateTemplate, and asks those services to create the connection. When one
 * is returned, its PLM identifier is turned into a UUID that replaces the connection's id, the
 * created entity is stored in the adapter's reference map under that id, hasChange is set, and any
 * extension attributes are queued as an ExtensionAttributesPostEntity. Each completed save adds
 * the connection, with its former id, to the created-object list.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.functionalAuthoring.interfaces.IVPLMFunctionalAuthoring;
import com.lanvebex.vplm.functionalAuthoring.interfaces.VPLMFunctionalAuthoringProvider;
import com.lanvebex.vplm.functionalNav.interfaces.IFunctionalConnectionPoint;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.template.IPLMConnectionTemplate;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FunctionalConnectionEntity extends ConnectionEntity {

	private EnoviaConnection connection = null;
	private PLMxEntityDef startEntity = null;
	private IFunctionalConnectionPoint startPoint = null;
	private PLMxEntityDef endEntity=null;
	private IFunctionalConnectionPoint endPoint=null;
	private PLMxReferenceEntity plmRef=null;
	private Hashtable publicAttr=null ;
	private Map<String, String> dbExtensionAttrs = null;

	public FunctionalConnectionEntity(EnoviaConnection connection, PLMxEntityDef startEntity,
			IFunctionalConnectionPoint startPoint, PLMxEntityDef endEntity, IFunctionalConnectionPoint endPoint,
			PLMxReferenceEntity plmRef, Hashtable publicAttr, Map<String, String> dbExtensionAttrs) {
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
		try {
			// The id is captured before setId replaces it, so the created-object record can map
			// old to new.
			String id = connection.id;

			VPLMFunctionalAuthoringProvider aProvider= new VPLMFunctionalAuthoringProvider(basicSwitchAdapter.session);
			IVPLMFunctionalAuthoring retrieveServices = null;

			Method method;
			boolean invoked  = false;

			// Use the functional authoring services when the provider offers them, else the generic ones
			try {
				// getDeclaredMethod only sees methods declared on the provider class itself. Any
				// exception from lookup, invocation or the cast is swallowed, leaving invoked
				// false so the generic accessor is used.
				method = VPLMFunctionalAuthoringProvider.class.getDeclaredMethod("getFunctionalAutoringServices");
				Object returnedValue = method.invoke(aProvider);
				retrieveServices = (IVPLMFunctionalAuthoring)returnedValue;
				invoked = true;
			} catch (Exception e1) {
			}
			if(!invoked){
				retrieveServices = aProvider.getAutoringServices();

			}
			IPLMConnectionTemplate template = getOrCreateTemplate(basicSwitchAdapter, (IPLMCoreAbstractModeler)retrieveServices, connection, plmRef, publicAttr);
			PLMxConnectionEntity createdConnection = retrieveServices.createFunctionalConnection(startEntity,
					startPoint, endEntity, endPoint, template);

			if (createdConnection != null) {
				String pid = basicSwitchAdapter.session.getVPLMAccess()
						.convertPLMIDinUUID(Collections.singletonList(createdConnection.getPLMIdentifier()))[0];
				this.connection.setId(pid);
				// The map is keyed by the new id, since connection.id now holds the converted
				// value.
				basicSwitchAdapter.plmReferencesMap.put(connection.id, createdConnection);
				this.setHasChange(true);

				// The extension attributes need the created object's id, so they are queued for
				// the post saver instead of being written now.
				if (!dbExtensionAttrs.isEmpty()) {
					basicSwitchAdapter.getPostSaver()
							.addPostEntity(new ExtensionAttributesPostEntity(connection.id, dbExtensionAttrs, false));
				}
			}
			// The record is added even when creation returned null, in which case oldId and the
			// connection's id are the same.
			EnoviaCreatedObject obj = new EnoviaCreatedObject();
			obj.oldId = id;
			obj.createdObject = connection;
			createdEnoviaObjects.add(obj);
		} catch (Throwable e) {
			// The connection name is printed before rethrowing, so the caller still receives the
			// original failure.
			System.out.println("Connection Name "+this.connection.name);
			throw e;
		}
	}

}
