/*
 * Collects deferred save work in per-category lists through its add methods, then replays it in a
 * fixed phase order when save is called. Most phases run only when the adapter has a session. They
 * save every queued entity and flush the session once if any of them reported a change, turning a
 * non-SUCCEEDED commit report into an exception that stops all later phases. Phases already
 * flushed stay committed when a later one fails. The representation and other phases do not flush
 * here, so their entities handle their own commits.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.SemanticRelation;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.functionalNav.interfaces.IFunctionalConnectionPoint;
import com.lanvebex.vplm.logicalNav.interfaces.ILogicalConnectionPoint;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PostSaver {
	
	/**
	 * Filled by addLogicalConnectionEntity and addFunctionalConnectionEntity; these connection
	 * phases run first and are the ones that receive the list of created objects.
	 */
	protected List<ConnectionEntity> logicalConnectionEntities = new ArrayList<>();
	protected List<ConnectionEntity> functionalConnectionEntities = new ArrayList<>();
	/**
	 * saveConfiguration casts every element to ConfiguredEntity, and saveUnsetConfiguration casts
	 * every removal to ConfiguredEntityToRemove, so adding any other AbstractPostEntity subtype to
	 * these protected lists fails with a ClassCastException during save.
	 */
	protected List<AbstractPostEntity> configuredEntities = new ArrayList<>();
	protected List<AbstractPostEntity> configuredEntitiesToRemove = new ArrayList<>();
	/**
	 * Shared by both effectivity phases: entries with an empty effectivity string are handled in
	 * the unset phase, the rest in the set phase, and entries that are not FilterableEntity are
	 * skipped by both.
	 */
	protected List<AbstractPostEntity> filtrableEntities = new ArrayList<>();
	protected List<AbstractPostEntity> representationEntities = new ArrayList<>();
	protected List<AbstractPostEntity> otherEntities = new ArrayList<>();

	/**
	 * Unset effectivity runs before configuration and set effectivity after it, and configurations
	 * are removed only after new effectivities are set. Each phase flushes before the next begins,
	 * so later phases work on committed state. An exception from any entity or flush propagates
	 * and skips every remaining phase.
	 */
	public void save(BasicSwitchAdapter adapter, List<EnoviaCreatedObject> createdObjects) throws Throwable {
		saveLogicalConnection(adapter, createdObjects);
		saveFunctionalConnection(adapter, createdObjects);
		saveUnsetEffectivity(adapter);
		saveConfiguration(adapter);
		saveSetEffectivity(adapter);
		saveUnsetConfiguration(adapter);
		saveRepresentation(adapter, createdObjects);
		saveOther(adapter, createdObjects);
	}

	/**
	 * Does nothing without a session. The OR accumulation means one flush covers the whole phase:
	 * for three entities reporting false, true, false, the session is flushed once, and if all
	 * report false, no flush happens.
	 */
	private void saveFunctionalConnection(BasicSwitchAdapter adapter, List<EnoviaCreatedObject> createdObjects) throws Throwable {
		PLMCoreModelerSession newSession = adapter.session;
		if (null != newSession) {
			boolean sessionModified = false;
			CommitReport commitReport;

			for (ConnectionEntity entity : functionalConnectionEntities) {
				entity.save(adapter, createdObjects);
				sessionModified |= entity.isHasChange();
			}
			if (sessionModified) {
				commitReport = newSession.flushSession();
				if (!CommitReport.SUCCEEDED.equals(commitReport.getGlobalStatus())) {
					throw new Exception(commitReport.toString());
				}
			}
		}
	}

	/**
	 * Same pattern as saveFunctionalConnection, but over the logical connection list, and it runs
	 * before it.
	 */
	private void saveLogicalConnection(BasicSwitchAdapter adapter, List<EnoviaCreatedObject> createdObjects) throws Throwable {
		PLMCoreModelerSession newSession = adapter.session;
		if (null != newSession) {
			boolean sessionModified = false;
			CommitReport commitReport;

			for (ConnectionEntity entity : logicalConnectionEntities) {
				entity.save(adapter, createdObjects);
				sessionModified |= entity.isHasChange();
			}
			if (sessionModified) {
				commitReport = newSession.flushSession();
				if (!CommitReport.SUCCEEDED.equals(commitReport.getGlobalStatus())) {
					throw new Exception(commitReport.toString());
				}
			}
		}
	}

	private void saveUnsetConfiguration(BasicSwitchAdapter adapter) throws Throwable {
		if (!configuredEntitiesToRemove.isEmpty()) {
			PLMCoreModelerSession newSession = adapter.session;
			if (null != newSession) {
				boolean sessionModified = false;
				CommitReport commitReport;

				for (AbstractPostEntity entity : configuredEntitiesToRemove) {
					entity.save(adapter);
					sessionModified |= ((ConfiguredEntityToRemove) entity).isHasChange();
				}
				if (sessionModified) {
					commitReport = newSession.flushSession();
					if (!CommitReport.SUCCEEDED.equals(commitReport.getGlobalStatus())) {
						throw new Exception(commitReport.toString());
					}
				}
			}
		}
	}

	/**
	 * Each call queues a separate removal entry, even for a plmRefId that is already queued.
	 */
	public void addConfiguredEntitiesToRemove(String plmRefId, List<String> modelsToRemove) {
		configuredEntitiesToRemove.add(new ConfiguredEntityToRemove(plmRefId, modelsToRemove));
	}

	private void saveSetEffectivity(BasicSwitchAdapter adapter) throws Throwable {
		if (!filtrableEntities.isEmpty()) {
			boolean sessionModified = false;
			PLMCoreModelerSession newSession = adapter.session;
			if (null != newSession) {
				for (AbstractPostEntity entity : filtrableEntities) {
					if (entity instanceof FilterableEntity) {
						FilterableEntity f = (FilterableEntity) entity;
						// A non-empty effectivity marks the session modified before the entity is
						// saved, so the flush happens whenever one such entry exists, whether or
						// not the entity changed anything.
						if (!f.getXmlEffectivity().isEmpty()) {
							sessionModified = true;
							entity.save(adapter);
						}
					}
				}
				if (sessionModified) {
					CommitReport commitReport = newSession.flushSession();
					if (!CommitReport.SUCCEEDED.equals(commitReport.getGlobalStatus())) {
						throw new Exception(commitReport.toString());
					}
				}
			}
		}
	}

	private void saveUnsetEffectivity(BasicSwitchAdapter adapter) throws Throwable {
		if (!filtrableEntities.isEmpty()) {
			boolean sessionModified = false;
			PLMCoreModelerSession newSession = adapter.session;
			if (null != newSession) {
				for (AbstractPostEntity entity : filtrableEntities) {
					if (entity instanceof FilterableEntity) {
						FilterableEntity f = (FilterableEntity) entity;
						// Only entries with an empty effectivity are saved here, so each
						// FilterableEntity is handled by one of the two effectivity phases, not
						// both.
						if (f.getXmlEffectivity().isEmpty()) {
							entity.save(adapter);
							sessionModified = true;
						}
					}
				}
				if (sessionModified) {
					CommitReport commitReport = newSession.flushSession();
					if (!CommitReport.SUCCEEDED.equals(commitReport.getGlobalStatus())) {
						throw new Exception(commitReport.toString());
					}
				}
			}
		}
	}

	/**
	 * Runs without checking for a session and without flushing, so each queued entity does its own
	 * committing; these entities run last, after all representation updates.
	 */
	private void saveOther(BasicSwitchAdapter adapter, List<EnoviaCreatedObject> createdObjects) throws Throwable {
		if (!otherEntities.isEmpty()) {
			for (AbstractPostEntity entity : otherEntities) {
				entity.save(adapter, createdObjects);
			}
		}
	}

	/**
	 * Requires a session but does not flush; RepresentationEntity flushes on its own when it
	 * deletes relations.
	 */
	protected void saveRepresentation(BasicSwitchAdapter adapter, List<EnoviaCreatedObject> createdObjects)
			throws Throwable {
		if (!representationEntities.isEmpty() && null != adapter.session) {
			for (AbstractPostEntity entity : representationEntities) {
				entity.save(adapter, createdObjects);
			}
		}
	}

	protected void saveConfiguration(BasicSwitchAdapter adapter) throws Throwable {
		if (!configuredEntities.isEmpty()) {
			PLMCoreModelerSession newSession = adapter.session;
			if (null != newSession) {
				boolean sessionModified = false;
				CommitReport commitReport;

				for (AbstractPostEntity entity : configuredEntities) {
					entity.save(adapter);
					sessionModified |= ((ConfiguredEntity) entity).isHasChange();
				}
				if (sessionModified) {
					commitReport = newSession.flushSession();
					if (!CommitReport.SUCCEEDED.equals(commitReport.getGlobalStatus())) {
						throw new Exception(commitReport.toString());
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param id      PID associated
	 * @param lstRefs products use for the configuration
	 */
	public void addProducts(String id, List<EnoviaObject> lstRefs) {
		// Only the ids of the referenced objects are kept; an empty lstRefs still queues a
		// ConfiguredEntity with an empty id list.
		List<String> lstId = new ArrayList<>();
		for (EnoviaObject o : lstRefs) {
			lstId.add(o.id);
		}
		configuredEntities.add(new ConfiguredEntity(id, lstId));
	}

	/**
	 * Passing an empty xmlEffectivity queues an unset request for navObjectId rather than a set.
	 */
	public void addEffectivity(String navObjectId, String xmlEffectivity) {
		filtrableEntities.add(new FilterableEntity(navObjectId, xmlEffectivity));
	}

	/**
	 * 
	 * @param psid         Id of the item/add or rep
	 * @param xmi          xmi data stream
	 * @param associations associations
	 */
	public void addRepresentationEntity(String psid, String xmi, List<SemanticRelation> associations) {
		representationEntities.add(new RepresentationEntity(psid, xmi, associations));
	}

	/**
	 * Entities added here are saved last, in insertion order, together with the created objects
	 * list.
	 */
	public void addPostEntity(AbstractPostEntity e) {
		otherEntities.add(e);
	}

	public void addLogicalConnectionEntity(EnoviaConnection connection, PLMxEntityDef sourcePLM, ILogicalConnectionPoint sourceLCP, PLMxEntityDef targetPLM,
			ILogicalConnectionPoint targetLCP, PLMxReferenceEntity plmRef, Hashtable publicAttr, Map<String, String> dbExtensionAttrs) {
		logicalConnectionEntities
				.add(new LogicalConnectionEntity(connection, sourcePLM, sourceLCP, targetPLM, targetLCP, plmRef, publicAttr, dbExtensionAttrs));
	}

	public void addFunctionalConnectionEntity(EnoviaConnection connection, PLMxEntityDef sourcePLM,
			IFunctionalConnectionPoint sourceLCP, PLMxEntityDef targetPLM, IFunctionalConnectionPoint targetLCP,
			PLMxReferenceEntity plmRef, Hashtable publicAttr, Map<String, String> dbExtensionAttrs) {
		functionalConnectionEntities.add(new FunctionalConnectionEntity(connection, sourcePLM, sourceLCP, targetPLM, targetLCP, plmRef, publicAttr, dbExtensionAttrs));
	}

}
