/*
 * Evaluates the remote command objects for search, expand, get, property read, facets, implement
 * links, creation, duplication and composite batches against the PLM server, with each command
 * kind handled by one case method. Most reading cases open a ContextUtil transaction, commit on
 * success, and on failure abort it and write the error onto the command instead of throwing. The
 * create cases take no transaction here; they run in order over one shared list of created
 * objects, so an id starting with "TEMP" in a later command resolves to the object an earlier
 * command created. Several maps cache server lookups for the adapter's whole life: entity
 * definitions by id, modelers, template contexts, interfaces and extension attributes. The session
 * field, once set by a search or property read, is reused by later core-access and object-kind
 * lookups.
 */
package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaRepReference;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.AbstractCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.CompositeCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.CreateConnectionCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.CreateInstanceCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.CreateReferenceCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.DuplicateCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.ExpandCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.ExpandLightCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.GetCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.GetFacetCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.GetImplementCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.GetPropertyCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.SearchCmd;
import com.lanvebex.system_cockpit.enovia.server.create.CreateBasicFunctionalAdapter;
import com.lanvebex.system_cockpit.enovia.server.create.CreateBasicLogicalAdapter;
import com.lanvebex.system_cockpit.enovia.server.get.GetAllImplementLinkFrom;
import com.lanvebex.system_cockpit.enovia.server.get.GetAllProducts;
import com.lanvebex.system_cockpit.enovia.server.get.GetAllVersions;
import com.lanvebex.system_cockpit.enovia.server.get.GetAttachDocuments;
import com.lanvebex.system_cockpit.enovia.server.get.GetConfigurationFeature;
import com.lanvebex.system_cockpit.enovia.server.get.GetFFunction_Connections;
import com.lanvebex.system_cockpit.enovia.server.get.GetFileContent;
import com.lanvebex.system_cockpit.enovia.server.get.GetImage;
import com.lanvebex.system_cockpit.enovia.server.get.GetNextVersion;
import com.lanvebex.system_cockpit.enovia.server.get.GetOption;
import com.lanvebex.system_cockpit.enovia.server.get.GetPLMCoreRepReference;
import com.lanvebex.system_cockpit.enovia.server.get.GetProductConfiguration;
import com.lanvebex.system_cockpit.enovia.server.get.GetSelectedOption;
import com.lanvebex.system_cockpit.enovia.server.get.GetSimpleSROn;
import com.lanvebex.system_cockpit.enovia.server.get.GetUserAccessRights;
import com.lanvebex.system_cockpit.enovia.server.get.GetUsers;
import com.lanvebex.system_cockpit.enovia.server.get.IGetter;
import com.lanvebex.system_cockpit.enovia.server.get.IModelerGet;
import com.lanvebex.system_cockpit.enovia.server.loader.ILoader;
import com.lanvebex.system_cockpit.enovia.server.loader.ProductLoader;
import com.lanvebex.system_cockpit.enovia.server.loader.RequirementLoader;
import com.lanvebex.system_cockpit.enovia.server.loader.VariantModelLoader;
import com.lanvebex.system_cockpit.enovia.server.postSave.PostSaver;
import com.lanvebex.system_cockpit.vplm.modeler.entity.PLMEntityFactory;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.dictionary.PLMDictionaryServices;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.template.IPLMEntityTemplate;
import com.lanvebex.vplm.modeler.template.IPLMTemplateContext;
import com.lanvebex.vplm.modelerBaseAuthoring.interfaces.IVPLMModelerBaseTemplateFactory;
import com.lanvebex.vplm.modelerBaseAuthoring.interfaces.VPLMTemplateFactoryProvider;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Attribute;
import matrix.db.AttributeItr;
import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Subclasses supply the remaining evaluator behaviour, such as isPrefixNeeded, which decides here
 * whether type, relation and attribute names take their prefixed form.
 */
public abstract class BasicSwitchAdapter extends AbstractCommandEvaluator<Void> {

	/**
	 * Modelers keyed by modeler name, filled on first request by getModeler and emptied per name
	 * only by removeModeler.
	 */
	protected Map<String, IPLMCoreAbstractModeler> mapModeler = new HashMap<>();
	/**
	 * Holds the last template association built for each object type; getOrCreateTemplate
	 * overwrites the entry on every call.
	 */
	protected Map<String, TemplateTypeAssociation> templateMap = new HashMap<>();
	/**
	 * Entity definitions keyed by the id passed to getPLMxEntityDef. Only non-null results are
	 * stored, and clear() empties the map.
	 */
	public Map<String, PLMxEntityDef> plmReferencesMap = new HashMap<>();
	/**
	 * Automatic extension interfaces keyed by type name alone, filled by getInterfaces.
	 */
	protected Map<String, List<IPLMDictionaryPublicInterfaceItf>> mapInterfaces = new HashMap<>();
	/**
	 * Pairs of short attribute name and full attribute name, keyed by object type, filled by
	 * getExtensionAttributeNames and read by addExtensionAttributes.
	 */
	protected Map<String, List<Map.Entry<String, String>>> mapTypeExtensions = new HashMap<>();
	protected PostSaver postSaver = null;
	/**
	 * Set to true when a create case runs through an IPLMCreate creator; no code in this class
	 * resets it.
	 */
	public boolean hasPLMModification = false;
	/**
	 * When non-null, getCoreAccess returns this session's access directly instead of opening a
	 * short-lived session. caseSearchCmd and caseGetPropertyCmd assign it, and it keeps its value
	 * after they close the session.
	 */
	public PLMCoreModelerSession session = null;

	/**
	 * Template contexts keyed by modeler name, filled lazily by getTemplateContextFromModeler.
	 */
	private Map<String, IPLMTemplateContext> mapTemplate = new HashMap<>();

	/**
	 * Set by caseExpandCmd just before each loader call and left at that value afterwards, so
	 * loaders can read the current expand mode.
	 */
	private boolean isLightExpandCmd = false;

	public static final int serverVersionProtocol = 23;

	public BasicSwitchAdapter() {
		super();
	}

	public BasicSwitchAdapter(Context ctx, HttpServletRequest request) {
		super(ctx, request);
	}

	public void setIsLightExpandCmd(boolean value) {
		isLightExpandCmd = value;
	}

	public boolean isLightExpandCmd() {
		return isLightExpandCmd;
	}

	/**
	 * Returns the cached entity or loads it. The id is first converted to a PLM id, whose type
	 * name picks the path. CBP types are built by getPLMEntityForCBP without a transaction. Other
	 * types read the properties of the first result row inside a transaction, which is aborted and
	 * the exception rethrown on failure. A null result is not cached, so the next call for the
	 * same id queries the server again.
	 */
	public PLMxEntityDef getPLMxEntityDef(String id) throws Exception {

		PLMxEntityDef result = plmReferencesMap.get(id);
		if (result == null) {
			PLMxJResultSet rsMaster = null;
			IPLMxCoreAccess modeler = getCoreAccess(getContext());
			// The converter works on arrays; a single id goes in and element 0 is its PLM id.
			String[] newObjId = modeler.convertM1IDinPLMID(new String[] { id });
			String plmId = newObjId[0];
			String type = PLMIDAnalyser.getTypeName(plmId);
			if (PLMDictionaryServices.isCBPType(type)) {
				result = getPLMEntityForCBP(plmId);
				if (result != null)
					plmReferencesMap.put(id, result);

			} else {
				try {
					ContextUtil.startTransaction(getContext(), true);
					rsMaster = modeler.getProperties(plmId);
					// next() moves to the first row. Only that row is turned into an entity, and
					// an empty result set leaves the result null.
					if (rsMaster != null && rsMaster.next()) {
						result = rsMaster.extractEntityFromRow();
						if (result != null)
							plmReferencesMap.put(id, result);
					}

					ContextUtil.commitTransaction(getContext());
				} catch (Exception e) {
					ContextUtil.abortTransaction(getContext());
					throw e;
				}
			}
		}

		return result;
	}

	/**
	 * Builds an entity from raw database attributes for CBP ids whose type name starts with
	 * "Class" (business objects) or "RelationClass" (relationships). Any other type name returns
	 * null. Each object is opened only if it was not already open, and only then closed again.
	 */
	public PLMxEntityDef getPLMEntityForCBP(String plmId) throws MatrixException {
		PLMxEntityDef result = null;
		String type = PLMIDAnalyser.getTypeName(plmId);
		String physicalid = PLMIDAnalyser.getPhysicalID(plmId);
		if (type.startsWith("Class")) {
			BusinessObject busObj = new BusinessObject(physicalid);
			boolean mustClose = false;
			if (!busObj.isOpen()) {
				busObj.open(getContext());
				mustClose = true;
			}

			AttributeList atList = busObj.getAttributeValues(getContext(), true);
			AttributeItr atItlist = new AttributeItr(atList);
			Hashtable<String, String> mapAt = new Hashtable<String, String>();
			while (atItlist.next()) {
				Attribute at = atItlist.obj();
				mapAt.put(at.getName(), at.getValue());
			}
			// Added after the attribute loop, so the object's name replaces any attribute that is
			// itself called "name".
			mapAt.put("name", busObj.getName());
			final String AT_OWNER_FOR_CBP;
			final String AT_MATURITY_FOR_CBP;
			// The owner and maturity keys follow the naming scheme: "owner" and "current" without
			// prefixes, "V_user" and "V_maturity" with them. The values come from the owner and
			// current-state info in both cases.
			if (!isPrefixNeeded()) {
				AT_OWNER_FOR_CBP = "owner";
				AT_MATURITY_FOR_CBP = "current";
			} else {
				AT_OWNER_FOR_CBP = "V_user";
				AT_MATURITY_FOR_CBP = "V_maturity";
			}
			mapAt.put(AT_OWNER_FOR_CBP, DomainObject.getObject(getContext(), busObj).getInfo(getContext(), "owner"));
			mapAt.put(AT_MATURITY_FOR_CBP, DomainObject.getObject(getContext(), busObj).getInfo(getContext(), "current"));
			if (mustClose)
				busObj.close(getContext());

			result = PLMEntityFactory.createEntity("Class", busObj.getTypeName(), plmId, mapAt);

		} else if (type.startsWith("RelationClass")) {
			final Relationship relation = new Relationship(physicalid);
			boolean mustClose = false;
			if (!relation.isOpen()) {
				relation.open(getContext());
				mustClose = true;
			}

			final AttributeList atList = relation.getAttributeValues(getContext(), true);
			final AttributeItr atItlist = new AttributeItr(atList);
			final Hashtable<String, String> mapAt = new Hashtable<String, String>();
			while (atItlist.next()) {
				final Attribute at = atItlist.obj();
				mapAt.put(at.getName(), at.getValue());
			}
			mapAt.put("name", relation.getName());
			if (mustClose)
				relation.close(getContext());

			result = PLMEntityFactory.createEntity("RelationClass", relation.getTypeName(), plmId, mapAt);
		}
		return result;
	}

	/**
	 * With a stored session, its access is returned and nothing else happens. Otherwise a session
	 * is opened inside a transaction just long enough to fetch the core access modeler through
	 * getModeler, which also caches it in mapModeler. The session is then closed and the
	 * transaction committed. On failure the transaction is aborted and the exception rethrown.
	 */
	public IPLMxCoreAccess getCoreAccess(Context ctx) throws Exception {

		PLMCoreModelerSession plmSes = null;
		if (session != null)
			return session.getVPLMAccess();
		else
			try {
				ContextUtil.startTransaction(getContext(), true);

				plmSes = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(ctx);
				plmSes.openSession();
				IPLMxCoreAccess modeler = (IPLMxCoreAccess) getModeler(plmSes, "com.lanvebex.vplm.modeler.PLMCoreAccess");
				plmSes.closeSession(false);
				ContextUtil.commitTransaction(getContext());
				return modeler;

			} catch (Exception e) {
				ContextUtil.abortTransaction(getContext());
				throw e;
			}
	}

	/**
	 * Lazy per-name cache. The session argument is used only on the first request for a name;
	 * later calls return the stored modeler whatever session is passed.
	 */
	public IPLMCoreAbstractModeler getModeler(PLMCoreModelerSession plmSes, String modelerName) throws Exception {
		IPLMCoreAbstractModeler modeler = mapModeler.get(modelerName);
		if (modeler == null) {
			modeler = plmSes.getModeler(modelerName);
			mapModeler.put(modelerName, modeler);
		}
		return modeler;
	}

	public void removeModeler(String modelerName) {
		mapModeler.remove(modelerName);
	}

	@Override
	public Void caseSearchCmd(SearchCmd cmd) {
		// With no object to search for, the command is returned unchanged, without a result or an
		// error status.
		final EnoviaObject obj = cmd.enoviaObject;
		if (obj == null) {
			return null;
		}
		try {
			ContextUtil.startTransaction(getContext(), true);
			boolean getLastVersion = false;
			String type = obj.type;
			// The presence of a GetLastVersion attribute turns the latest-version filter on,
			// whatever its value.
			if (obj.findAttribute("GetLastVersion") != null) {
				getLastVersion = true;
			}
			String wildcard = "*";
			boolean caseSensitiveIsValid = true;
			String caseSensitiveValue = obj.findAttribute("caseSensitive");
			// Only the exact value "0" turns case sensitivity off; a missing attribute or any
			// other value keeps it on.
			if (caseSensitiveValue != null && "0".equals(caseSensitiveValue)) {
				caseSensitiveIsValid = false;
			}
			String nameAttribute = EnoviaObjectUtils.getDisplayNameAttribute(type);
			IPLMDictionaryPublicFactory factory = new IPLMDictionaryPublicFactory();
			IPLMDictionaryPublicItf itf = factory.getDictionary();
			IPLMDictionaryPublicClassItf clazzPLMClass = itf.getClass(getContext(), type);
			// An unknown type aborts the transaction and returns without setting an error status
			// or results.
			if (clazzPLMClass == null) {
				ContextUtil.abortTransaction(getContext());
				return null;
			}
			boolean usePrefix = true;
			boolean isCBP = "CBPType".equals(clazzPLMClass.getCoreType(getContext()));
			boolean isRequirement = "Requirement".equals(type);
			String methodInitialType = null;
			// For Requirement, the requirementType attribute, when present, replaces the queried
			// type. The original name is kept in methodInitialType so the version filter further
			// down still applies.
			if (isRequirement) {
				methodInitialType = type;
				String typeRequirement = obj.findAttribute("requirementType");
				if (typeRequirement != null) {
					type = typeRequirement;
				}
			}
			usePrefix = isPrefixNeeded();
			// Non-CBP types are queried under their prefixed name, so a type "X" becomes
			// "VPLMtyp/X" and its class is looked up again under that name.
			if (!isCBP && usePrefix) {
				type = "VPLMtyp/" + type;
				clazzPLMClass = itf.getClass(getContext(), type);
			}
			String latestVersionAttribute = "VPLMatt/PLMReference/V_isLastVersion";
			if (!usePrefix) {
				latestVersionAttribute = "PLMReference.V_isLastVersion";
			}

			boolean isNameDefined = true;
			String additionalSearch = getTranslator().computeSearchExpression(obj, clazzPLMClass, null, this);
			// A name of exactly "*" means no name condition at all. Other names containing "*"
			// still become a pattern condition.
			if ("*".equals(obj.name)) {
				isNameDefined = false;
			}
			String searchString = "";
			if (isNameDefined) {
				String name = obj.name;
				// Single and double quotes are escaped with a backslash so the name cannot close
				// the double-quoted literal it is placed in.
				name = name.replace("'", "\\'");
				name = name.replace("\"", "\\\"");
				// The operator is "~=" when the name contains "*", "==" when it does not, and "~~"
				// whenever case sensitivity is off. So "Pump*" gives "~=", "Pump1" gives "==", and
				// "Pump1" with caseSensitive "0" gives "~~".
				String op = "~=";
				if (!obj.name.contains("*")) {
					op = "==";
				}
				if (!caseSensitiveIsValid)
					op = "~~";
				// For name "Pump*", name attribute N, the last-version filter on a non-CBP type
				// and no additional search, the result is: escape ( ( N ~= "Pump*" ) && (
				// attribute[VPLMatt/PLMReference/V_isLastVersion] == TRUE ) ) with a trailing
				// space.
				searchString = "escape ( ( " + nameAttribute + " " + op + " \"" + name + "\" ) ";
				// The version attribute condition is added only for non-CBP types; CBP
				// requirements are filtered object by object after the query.
				if (getLastVersion && !isCBP) {
					searchString += "&& ( attribute[" + latestVersionAttribute + "] == TRUE ) ";
				}
				if (!"".equals(additionalSearch)) {
					searchString += "&& " + additionalSearch;
				}

				searchString += ") ";
			} else {
				if (getLastVersion && !isCBP) {
					searchString = "escape ( ( attribute[" + latestVersionAttribute + "] == TRUE ) ";
					if (!"".equals(additionalSearch)) {
						searchString += "&& " + additionalSearch;
					}

					searchString += ") ";
				} else if (!"".equals(additionalSearch)) {
					searchString = "escape ( " + additionalSearch;
					searchString += ") ";
				}
			}
			String responseMql = "";
			if (!searchString.isEmpty()) {
				// The type and the "*" wildcards for name and revision go in as bound $
				// parameters. Each row is dumped as the name attribute and the physicalid,
				// separated by "|".
				responseMql = MqlUtil.mqlCommand(getContext(), "escape temp query bus $1 $2 $3 where $4 select $5 $6 dump $7 ;",
						new String[] { type, wildcard, wildcard, searchString, nameAttribute, "physicalid", "|" });
			} else {
				responseMql = MqlUtil.mqlCommand(getContext(), "escape temp query bus $1 $2 $3 select $4 $5 dump $6 ;",
						new String[] { type, wildcard, wildcard, nameAttribute, "physicalid", "|" });
			}
			// A newline is prepended to the whole response as well as to the delimiter, so the
			// first row splits the same way as the following ones. Prefixed types split on
			// "\nVPLMtyp/".
			String forSplit = "\n" + EnoviaObjectUtils.getDelimiterForType(type, this);
			if (!isCBP && usePrefix) {
				forSplit = "\nVPLMtyp/";
			}
			List<EnoviaObject> lstResult = EnoviaObjectUtils.getEnoviaObjectsWithoutDescription("\n" + responseMql, forSplit, type);
			// Stored in the field, so helpers called during population, such as getCoreAccess and
			// isPLMObjectLight, reuse this open session.
			session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(getContext());
			session.openSession();

			try {
				// The version check runs here only for CBP requirement searches, because the query
				// clause skips the version attribute for CBP types. Each object costs one
				// isLastVersion call.
				if (getLastVersion && isCBP && ("Requirement Specification".equals(type) || (methodInitialType != null && "Requirement".equals(methodInitialType)))) {
					List<EnoviaObject> lstToRemove = new ArrayList<>();
					for (EnoviaObject enoviaObject : lstResult) {
						if (!isLastVersion(enoviaObject.id, session)) {
							lstToRemove.add(enoviaObject);
						}
					}
					// Objects are collected first and removed after the loop, so the list is not
					// changed while it is being iterated.
					lstResult.removeAll(lstToRemove);
				}

				// PLM ids are grouped by object type and mapped back to their found objects, so
				// the translator can fill all results in one batch per type.
				final Map<String, Set<String>> plmIdsByType = new HashMap<>();
				final Map<String,EnoviaObject> foundObjectsByPLMId = new HashMap<>();
			
				IPLMxCoreAccess modeler = session.getVPLMAccess();
				for (EnoviaObject objectFound : lstResult) {
					// Rows with an empty id are left in the results but are not converted or
					// populated.
					if (!"".equals(objectFound.id)) {
						String[] newObjId = modeler.convertM1IDinPLMID(new String[] { objectFound.id });
						String plmId = newObjId[0];
						addplmids(plmIdsByType,objectFound.type,plmId);
						foundObjectsByPLMId.put(plmId, objectFound);
					}
				}

				getTranslator().populateEnoviaObjects(foundObjectsByPLMId,
						plmIdsByType, session, this);
			} finally {
				// The session is closed even if population fails, before the transaction is
				// committed or aborted.
				session.closeSession(false);
			}
			// Close transaction

			cmd.searchResults = lstResult;
			ContextUtil.commitTransaction(getContext());
		} catch (Exception e) {
			// On any failure searchResults stays unset, the error is recorded on the command and
			// the transaction is aborted.
			cmd.errorMessage = e.getMessage();
			cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
			printException(e, "ERROR caseSearchCmd");
			ContextUtil.abortTransaction(getContext());
		}
		return null;
	}

	/**
	 * Checks under a context pushed with the current user's credentials whether objectId is its
	 * own last revision. The last revision's id is converted to a PLM id and its physical part
	 * compared with objectId. Any exception is only logged and leaves the default true, so on
	 * failure the object is kept. The context is popped only if the push succeeded.
	 */
	protected boolean isLastVersion(String objectId, PLMCoreModelerSession mySession) {
		boolean rstvalue = true;
		boolean pushContext = false;
		try {
			ContextUtil.pushContext(getContext(), getContext().getUser(), getContext().getPassword(), null);
			pushContext = true;
			DomainObject dom = DomainObject.newInstance(getContext(), objectId);
			BusinessObject lastRevision = dom.getLastRevision(getContext());
			String lastRevId = lastRevision.getObjectId(getContext());
			String plmLastRevId = mySession.getVPLMAccess().convertM1IDinPLMID(new String[] { lastRevId })[0];
			rstvalue = objectId.equals(PLMIDAnalyser.getPhysicalID(plmLastRevId));
		} catch (FrameworkException e) {
			printException(e, "ERROR 1 isLastVersion");
		} catch (MatrixException e) {
			printException(e, "ERROR 2 isLastVersion");
		} catch (PLMxModelerException e) {
			printException(e, "ERROR 3 isLastVersion");
		} catch (Exception e) {
			printException(e, "ERROR 4 isLastVersion");
		} finally {
			if (pushContext) {
				try {
					ContextUtil.popContext(getContext());
				} catch (FrameworkException e) {
					printException(e, "ERROR 5 isLastVersion");
				}
			}
		}

		return rstvalue;

	}

	/**
	 * Reads only the entity cache and never loads an entity. On a cache miss it converts the id
	 * through the stored session, which must therefore be set. Returns true for every type that is
	 * not CBP.
	 */
	public boolean isPLMObjectLight(String physicalId) throws PLMxModelerException, Exception {
		PLMxEntityDef plmEntity = plmReferencesMap.get(physicalId);
		if (plmEntity != null) {
			String type = PLMIDAnalyser.getTypeName(plmEntity.getPLMIdentifier());
			return !PLMDictionaryServices.isCBPType(type);
		}

		IPLMxCoreAccess modeler = session.getVPLMAccess();
		String[] newObjId = modeler.convertM1IDinPLMID(new String[] { physicalId });
		String plmId = newObjId[0];
		String type = PLMIDAnalyser.getTypeName(plmId);
		return !PLMDictionaryServices.isCBPType(type);
	}

	/**
	 * Like isPLMObjectLight, but a cache miss loads and caches the entity through
	 * getPLMxEntityDef. The session-based conversion runs only when no entity is found.
	 */
	public boolean isPLMObject(String physicalId) throws PLMxModelerException, Exception {

		PLMxEntityDef plmEntity = getPLMxEntityDef(physicalId);
		if (plmEntity != null) {
			String type = PLMIDAnalyser.getTypeName(plmEntity.getPLMIdentifier());
			return !PLMDictionaryServices.isCBPType(type);
		}

		IPLMxCoreAccess modeler = session.getVPLMAccess();
		String[] newObjId = modeler.convertM1IDinPLMID(new String[] { physicalId });
		String plmId = newObjId[0];
		String type = PLMIDAnalyser.getTypeName(plmId);
		return !PLMDictionaryServices.isCBPType(type);
	}

	@Override
	public Void caseExpandCmd(ExpandCmd cmd) {
		// A null or empty id leaves the command untouched.
		if (cmd.id != null && !cmd.id.equals("")) {
			try {
				ContextUtil.startTransaction(getContext(), true);

				ILoader loader = IRPCUtils.getLoader(cmd.type, this);
				if (loader != null) {

					// The light flag follows the command's class and must be set before load,
					// because loaders read it through isLightExpandCmd.
					setIsLightExpandCmd(cmd instanceof ExpandLightCmd);
					cmd.model = loader.load(cmd.id, cmd.type, this);
				} else {

					// An unresolved type is reported on the command, but the transaction below is
					// still committed, since nothing was written.
					cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
					cmd.errorMessage = "Cannot resolve this type " + cmd.type + ". Check your configuration File";
				}
				ContextUtil.commitTransaction(getContext());
			} catch (Exception e) {
				cmd.errorMessage = e.getMessage();
				cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
				printException(e, "ERROR caseExpandCmd");
				ContextUtil.abortTransaction(getContext());
			}
		}
		return null;
	}

	/**
	 * Keeps the signature names whose approve roles, in the object's current policy state, include
	 * the caller's role. The role is cut at the first dot and its "ctx::" marker removed, so
	 * "ctx::Leader.Org.Space" becomes "Leader". For state S and signature A, the select is
	 * "state[S].signature[A].approve". Names keep their input order, and a name is added at most
	 * once per occurrence in the input.
	 */
	public List<String> filtreUnvailableTransistionInCurrentContext(String[] approveRejectSignatureNames, String physicalId) throws MatrixException {
		List<String> lstValid = new ArrayList<>();
		String currentMoveRole = getContext().getRole();
		currentMoveRole = currentMoveRole.split("\\.")[0];
		currentMoveRole = currentMoveRole.replaceAll("ctx::", "");
		String lifeCurrentStateWhere = "current.name";
		String policyName = "policy.name";
		String dumpSeparator = "|";
		String lstModtorunquery = "print bus $1 select $2 dump $3";
		String query = "print bus $1 select $2 dump $3";
		String responseLifeCurrentStateMql = MqlUtil.mqlCommand(getContext(), query, new String[] { physicalId, lifeCurrentStateWhere, dumpSeparator });
		String responsePolicyName = MqlUtil.mqlCommand(getContext(), query, new String[] { physicalId, policyName, dumpSeparator });
		String finalquery = lstModtorunquery;
		for (String approveRejectSignatureName : approveRejectSignatureNames) {
			String getApprove = "state[" + responseLifeCurrentStateMql + "].signature[" + approveRejectSignatureName + "].approve";
			finalquery = getApprove;
			String query1 = "print policy $1 select $2 dump $3";
			String responseMql = MqlUtil.mqlCommand(getContext(), query1, new String[] { responsePolicyName, finalquery, dumpSeparator });
			// The role list is split on the "|" dump separator and compared by exact string
			// equality.
			String[] lstAllowTransitionRoles = responseMql.split("\\|");
			for (String string : lstAllowTransitionRoles) {
				if (currentMoveRole.equals(string)) {
					lstValid.add(approveRejectSignatureName);
					break;
				}
			}
		}
		return lstValid;

	}

	@Override
	public Void caseCreateReferenceCmd(CreateReferenceCmd cmd, List<EnoviaCreatedObject> allCreatedObjects) {
		try {
			EnoviaReference currentRefRep = cmd.ref;
			String oldId = currentRefRep.getId();
			// No transaction is opened here; the creator picked for the type does the work.
			ICreate creator = IRPCUtils.getCreator(currentRefRep.getType(), this);
			if (creator instanceof IPLMCreate) {
				hasPLMModification = true;
			}
			if (currentRefRep instanceof EnoviaRepReference) {
				EnoviaRepReference tempRep = (EnoviaRepReference) currentRefRep;
				// A representation whose owning reference was created earlier in this batch still
				// carries its "TEMP" id, so it is swapped for the created object, or for null when
				// no match is found.
				if (tempRep.ref.getId().startsWith("TEMP")) {
					tempRep.ref = (EnoviaReference) findNewEnoviaObject(tempRep.ref, allCreatedObjects);
				}
			}
			EnoviaReference rep = creator.createReference(currentRefRep, this);
			// Recording the old id against the created reference lets later instance and
			// connection commands in the same batch resolve it.
			EnoviaCreatedObject newObj = new EnoviaCreatedObject();
			newObj.oldId = oldId;
			newObj.createdObject = rep;
			allCreatedObjects.add(newObj);
			// Products are queued on the post saver under the new id, not written here.
			if(rep.products!=null && !rep.products.isEmpty())
			{
				getPostSaver().addProducts(rep.id, rep.products);
				
			}
		} catch (Exception e) {
			cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
			cmd.errorMessage = e.getLocalizedMessage();
			printException(e, "ERROR caseCreateReferenceCmd");
		}
		return null;

	}

	@Override
	public Void caseCreateInstanceCmd(CreateInstanceCmd cmd, List<EnoviaCreatedObject> allCreatedObjects) {
		EnoviaInstance currentInstance = cmd.instance;
		try {
			ICreate creator = IRPCUtils.getCreator(currentInstance.getType(), this);
			EnoviaReference tempParentRef = currentInstance.parentReference;
			EnoviaReference tempRefRep = currentInstance.ref;
			// The parent and the instanced reference are each resolved from the batch when their
			// id starts with "TEMP". A failed lookup gives null, and the instance is then refused
			// with an error.
			if (currentInstance.parentReference.getId().startsWith("TEMP")) {
				tempParentRef = (EnoviaReference) findNewEnoviaObject(currentInstance.parentReference, allCreatedObjects);
			}
			if (currentInstance.ref.getId().startsWith("TEMP")) {
				tempRefRep = (EnoviaReference) findNewEnoviaObject(currentInstance.ref, allCreatedObjects);
			}

			if (tempRefRep != null && tempParentRef != null) {
				String oldId = currentInstance.getId();
				String oldId2 = currentInstance.ref.id;
				if (creator instanceof IPLMCreate) {
					hasPLMModification = true;
				}
				EnoviaInstance instance = creator.createInstance(currentInstance, tempParentRef, tempRefRep, this);
				EnoviaCreatedObject newObj = new EnoviaCreatedObject();
				newObj.oldId = oldId;
				newObj.createdObject = instance;

				allCreatedObjects.add(newObj);

				// A second mapping records the reference's old id against the instance's
				// reference, so later commands can resolve that reference through the instance
				// just created.
				EnoviaCreatedObject newObj2 = new EnoviaCreatedObject();
				newObj2.oldId = oldId2;
				newObj2.createdObject = instance.ref;
				allCreatedObjects.add(newObj2);

				// Effectivity is queued on the post saver under the new instance id.
				if (instance.xmlEffectivity != null) {
					getPostSaver().addEffectivity(instance.id, instance.xmlEffectivity);
				}

			} else {
				cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
				cmd.errorMessage = "Impossible to Create Instance";
			}

		} catch (Exception e) {
			cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
			cmd.errorMessage = e.getLocalizedMessage();
			printException(e, "ERROR caseCreateInstanceCmd");
		}
		return null;
	}

	@Override
	public Void caseCreateConnectionCmd(CreateConnectionCmd cmd, List<EnoviaCreatedObject> allCreatedObjects) {
		EnoviaConnection currentConnection = cmd.connection;
		try {
			ICreate creator = IRPCUtils.getCreator(currentConnection.getType(), this);
			EnoviaReference tempParentRef = currentConnection.parentRef;
			// Each part of the parent id chain is null-checked, so a connection without a parent
			// reaches the error branch instead of throwing.
			if (currentConnection.parentRef != null && currentConnection.parentRef.getId() != null && currentConnection.parentRef.getId().startsWith("TEMP")) {
				tempParentRef = (EnoviaReference) findNewEnoviaObject(currentConnection.parentRef, allCreatedObjects);
			}
			final List<EnoviaObject> lstConnectedObjects = currentConnection.getConnectionObjects();
			for (EnoviaObject enoviaObjectInput : lstConnectedObjects) {
				// Connected objects are changed in place: a "TEMP" id is replaced by the created
				// object's id, and unmatched ids are left as they are.
				if (enoviaObjectInput.getId() != null && enoviaObjectInput.getId().startsWith("TEMP")) {
					EnoviaObject tmpObj = findNewEnoviaObject(enoviaObjectInput, allCreatedObjects);
					if (tmpObj != null) {
						enoviaObjectInput.setId(tmpObj.getId());
					}
				}
			}
			if (tempParentRef != null) {
				// Connections made by the functional and logical creators do not set the
				// modification flag, even though those creators are IPLMCreate.
				if (creator instanceof IPLMCreate && !(creator instanceof CreateBasicFunctionalAdapter) && !(creator instanceof CreateBasicLogicalAdapter)) {
					hasPLMModification = true;
				}
				creator.createConnection(currentConnection, tempParentRef, this);
			} else {
				cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
				cmd.errorMessage = "Impossible to Create Connection";
			}
		} catch (Exception e) {
			cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
			cmd.errorMessage = e.getMessage();
			printException(e, "ERROR caseCreateConnectionCmd");
		}
		return null;
	}

	/**
	 * Linear scan over the batch; the first entry whose type and old id both match wins, and null
	 * is returned when none does.
	 */
	public EnoviaObject findNewEnoviaObject(EnoviaObject enoviaObjectInput, List<EnoviaCreatedObject> allCreatedObjects) {
		for (EnoviaCreatedObject newCreatedObject : allCreatedObjects) {
			String typeObject = enoviaObjectInput.getType();
			if (typeObject.equals(newCreatedObject.getType()) && enoviaObjectInput.getId().equals(newCreatedObject.oldId)) {
				return newCreatedObject.createdObject;
			}
		}
		return null;
	}

	@Override
	public Void caseGetCmd(GetCmd  cmd)
	 {

		boolean needUseContext = false;
		// A null or empty id leaves the command untouched.
		if (cmd.id == null || cmd.id.equals("")) {

		} else {
			try {
				IGetter getter = createGetterInstance(cmd.commandProperty);
				if (getter != null) {
					// getInterfaces lists only the interfaces the getter's own class declares, so
					// a getter that inherits IModelerGet through a superclass runs without a
					// transaction.
					Class[] interfaces = getter.getClass().getInterfaces();
					for (Class class1 : interfaces) {
						if (IModelerGet.class.equals(class1)) {
							needUseContext = ((IModelerGet) getter).needContextUtil(cmd.id, this);
							break;
						}
					}
					// The transaction wraps the get only when the getter asks for it, and abort
					// below is likewise called only in that case.
					if (needUseContext)
						ContextUtil.startTransaction(getContext(), true);
					cmd.objects = getter.get(cmd.id, this);
					if (needUseContext)
						ContextUtil.commitTransaction(getContext());

				}

			} catch (Exception e) {
				cmd.errorMessage = e.getMessage();
				cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
				printException(e, "ERROR caseGetCmd");
				if (needUseContext)
					ContextUtil.abortTransaction(getContext());
			}

		}
		return null;
	}

	/**
	 * Adds the PLM id to the set for its type, creating the set on first use. A repeated id is
	 * stored once.
	 */
	public void addplmids(Map<String, Set<String>> plmIdsByType, String commandRefType, String plmId) {
		Set<String> setPLMIds = plmIdsByType.get(commandRefType);
		if(setPLMIds == null)
		{
			
			setPLMIds = new HashSet<>();
			
			setPLMIds.add(plmId);
			plmIdsByType.put(commandRefType, setPLMIds);
		}
		else
		{
			setPLMIds.add(plmId);
		}
	}

	@Override
	public Void caseGetPropertyCmd(GetPropertyCmd  cmd)
	 {
		// A null or empty id returns before an object is attached to the command.
		if (cmd.id == null || "".equals(cmd.id)) {
			return null;
		}
		EnoviaObject resultObject = new EnoviaObject();
		// The result object is attached before any server call, so after a failure the caller
		// still receives it, holding at most the id.
		cmd.obj = resultObject;
		try {
			ContextUtil.startTransaction(getContext(), true);
			PLMCoreModelerSession mySession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(getContext());
			// Stored in the field so helpers called by the translator reuse it; the field keeps it
			// after the session is closed.
			session = mySession;
			mySession.openSession();
			resultObject.id = cmd.id;
			getTranslator().populateEnoviaObject(resultObject,mySession, this);

			mySession.closeSession(true);

			ContextUtil.commitTransaction(getContext());
		} catch (Exception e) {
			cmd.errorMessage = e.getMessage();
			cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
			printException(e, "ERROR 1 caseGetPropertyCmd");
			ContextUtil.abortTransaction(getContext());
		}
		return null;
	}

	/**
	 * Created on first use and then reused, so products and effectivities from every create
	 * command in this adapter collect in one post saver.
	 */
	public PostSaver getPostSaver()
	{
		if(postSaver == null)
			postSaver = new PostSaver();
		return postSaver;
	}
	
	@Override
	public Void caseDuplicateCmd(DuplicateCmd cmd)
	 {
		// Missing lists, or counts that differ between ids and new names, end the command with no
		// results and no error.
		if (cmd.ids == null || cmd.newNames == null || cmd.ids.size() != cmd.newNames.size()) {
			return null;
		}
		try {

			ContextUtil.startTransaction(getContext(), true);

			PLMCoreModelerSession mySession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(getContext());
			mySession.openSession();
			ILifeCycleOperations iLifeCycleOperations = (ILifeCycleOperations) getModeler(mySession, "com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");

			List<PLMxEntityDef> lstReferences = new ArrayList<>();
			// Ids that do not resolve to an entity are skipped. With even one skipped, the counts
			// differ, the clone is not run, and the transaction commits with no results and no
			// error.
			for (String  ids  : cmd.ids) {
				PLMxEntityDef rootEntity = getPLMxEntityDef(ids);
				if (rootEntity != null) {
					lstReferences.add(rootEntity);
				}
			}
			boolean commitNeeded = false;
			if (lstReferences.size() == cmd.newNames.size()) {
				// Entities and new names are passed as matching arrays, so the i-th id is cloned
				// under the i-th name.
				String[] responseFromPlm = iLifeCycleOperations.clone(lstReferences.toArray(new PLMxEntityDef[0]), cmd.newNames.toArray(new String[0]));
				for (String responseId : responseFromPlm) {

					// An empty response id aborts the transaction and ends the duplication, so no
					// commit runs against the aborted transaction.
					if (responseId != null && !responseId.isEmpty()) {
						EnoviaObject newObj = new EnoviaObject();
						// Each returned PLM id is reduced to its physical id, and the new object
						// is then filled through the translator with the open session.
						newObj.id = PLMIDAnalyser.getPhysicalID(responseId);
						String type = PLMIDAnalyser.getTypeName(responseId);
						type = type.substring(type.lastIndexOf("/") + 1);
						getTranslator().populateEnoviaObject(newObj,mySession, this);
						cmd.results.add(newObj);
					} else {
						cmd.errorMessage = "Error in framework PLMxLifeCycleOperations during duplicate please see server logs.";
						cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
						ContextUtil.abortTransaction(getContext());
						mySession.closeSession(true);
						return null;
					}
				}
			}
			
			if(commitNeeded)
				mySession.commitSession(true);
			
			mySession.closeSession(true);

			ContextUtil.commitTransaction(getContext());
		} catch (Exception e) {
			cmd.errorMessage = e.getMessage();
			cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
			printException(e, "ERROR 1 caseDuplicateCmd");
			ContextUtil.abortTransaction(getContext());
		}
		return null;
	}

	@Override
	public IEnoviaTranslator getTranslator() {
		// A new translator is built on every call; none is shared between calls.
		return new EnoviaObjectUtils();
	}

	@Override
	public Void caseCompositeCmd(CompositeCmd  cmd)
	  {
		// Children run in order on this same adapter, so they share its caches, session field and
		// post saver. A failing child does not stop the ones after it.
		for (AbstractCmd  abstractCmd : cmd.cmds) {
			abstractCmd.eval(this);
			if (abstractCmd.statusMessage != AbstractCmd.MESSAGE_OK) {
				// Each failing child adds a newline and its own message to the composite's
				// message, and marks the composite as failed.
				cmd.errorMessage += "\n" + abstractCmd.errorMessage;
				cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
			}
		}

		return null;
	}

	/**
	 * Always builds a fresh template and overwrites the templateMap entry for the object's type;
	 * the map is never read here.
	 */
	public TemplateTypeAssociation getOrCreateTemplate(EnoviaObject mainObject, PLMxReferenceEntity pathEntity, PLMxReferenceEntity extremityEntity,  IPLMTemplateContext context) throws Exception {

		TemplateTypeAssociation result = createTemplate(mainObject, pathEntity, extremityEntity, context);
		templateMap.put(mainObject.type, result);
		return result;
	}

	/**
	 * Picks the template kind from the dictionary entity and the entities given. A class with no
	 * path entity gets a reference template if it is one of the five listed kinds, otherwise a
	 * representation template. A class with a path entity gets a connection template. A relation
	 * class with both path and extremity gets an instance template. Anything else throws.
	 */
	protected TemplateTypeAssociation createTemplate(EnoviaObject mainObject, PLMxReferenceEntity pathEntity, PLMxReferenceEntity extremityEntity,  IPLMTemplateContext context) throws PLMxModelerException, Exception {
		IPLMEntityTemplate maTemplate = null;
		Hashtable mapTemplateAttribute = new Hashtable<>();
		IVPLMModelerBaseTemplateFactory templateFactory = VPLMTemplateFactoryProvider.getTemplateFactory();
		boolean isConnection = pathEntity != null && extremityEntity != null;
		TemplateTypeAssociation result = new TemplateTypeAssociation();
		IPLMDictionaryPublicEntityItf clazz = getEntity(mainObject, isConnection, result);
		if (clazz == null) {
			throw new Exception("Can not find the class for this type " + mainObject.type);
		}
		if (clazz instanceof IPLMDictionaryPublicClassItf) {
			// The default policy goes into the template context before the template is created
			// from it.
			PLMPolicySetter.setDefautPolicy((IPLMDictionaryPublicClassItf) clazz, context, true,this);
			if (pathEntity == null) {
				// Logical, functional, flow, system type and services kinds are created as references
				boolean isReference = clazz.isKindOf(this.getContext(), "RFLVPMLogicalReference") //
						|| clazz.isKindOf(this.getContext(), "RFLPLMFunctionalReference") //
						|| clazz.isKindOf(this.getContext(), "RFLPLMFlowReference") //
						|| clazz.isKindOf(this.getContext(), "RFLVPMSystemTypeReference") //
						|| clazz.isKindOf(this.getContext(), "RFLVPMServicesReference");
				if (isReference) {
					maTemplate = templateFactory.createVPLMReferenceTemplateFromType(((IPLMDictionaryPublicClassItf) clazz), context, mapTemplateAttribute);
				} else {
					maTemplate = templateFactory.createVPLMRepresentationTemplateFromType(((IPLMDictionaryPublicClassItf) clazz), context, mapTemplateAttribute, null);
				}
			} else {
				maTemplate = templateFactory.createVPLMConnectionTemplateFromType(((IPLMDictionaryPublicClassItf) clazz), pathEntity, context, mapTemplateAttribute);
			}
		} else {
			if (pathEntity != null && extremityEntity != null) {
				if (clazz instanceof IPLMDictionaryPublicRelationClassItf) {
					maTemplate = templateFactory.createVPLMRefInstanceTemplateFromType(((IPLMDictionaryPublicRelationClassItf) clazz), pathEntity, extremityEntity, context, mapTemplateAttribute);
				}
			}
		}
		if (maTemplate == null) {
			throw new Exception("Can not create template for this type " + mainObject.type);
		}
		result.setTemplate(maTemplate);
		result.setEntity(clazz);
		// The extension is added only when the association already carries a full extension name.
		if (result.getFullExtensionName() != null)
			maTemplate.addExtension(result.getFullExtensionName());
		return result;
	}

	/**
	 * Non-relation types are looked up under the name as given. Relation types get "VPLMrel/" in
	 * front when prefixes are needed, so "R" becomes "VPLMrel/R".
	 */
	public IPLMDictionaryPublicEntityItf getEntity(EnoviaObject obj, boolean isRelation, TemplateTypeAssociation result) throws MatrixException {
		IPLMDictionaryPublicEntityItf clazz;
		boolean usePrefix;
		IPLMDictionaryPublicFactory factory = new IPLMDictionaryPublicFactory();
		IPLMDictionaryPublicItf itf = factory.getDictionary();
		if (!isRelation) {
			clazz = itf.getClass(getContext(), obj.type);
		} else {
			usePrefix = isPrefixNeeded();
			if (usePrefix) {
				clazz = itf.getRelationClass(getContext(), "VPLMrel/"+obj.type);
			} else {
				clazz = itf.getRelationClass(getContext(),  obj.type);
			}
		}
		return clazz;
	}

	/**
	 * Template contexts are cached per modeler name and built by the template factory on first
	 * request.
	 */
	public IPLMTemplateContext getTemplateContextFromModeler(IPLMCoreAbstractModeler plmCoreAccess) throws PLMxModelerException {
		IPLMTemplateContext context =  mapTemplate.get(plmCoreAccess.getModelerName());
		if (context == null) {
			context = VPLMTemplateFactoryProvider.getTemplateFactory().getTemplateContext(plmCoreAccess);
			mapTemplate.put(plmCoreAccess.getModelerName(), context);
		}
		
		return context;
	}

	@Override
	public Void caseGetFacetCmd(GetFacetCmd cmd) {
		// A null or empty id leaves the command untouched.
		if (cmd.id == null || cmd.id.equals("")) {

		} else {
			try {
				ContextUtil.startTransaction(getContext(), true);
				// Facets are read for the given key, format and stream index inside one
				// transaction.
				cmd.objects = new GetPLMCoreRepReference().getFacets(cmd.id, cmd.facetKey, cmd.format,cmd.streamIndex, this);

				ContextUtil.commitTransaction(getContext());
			} catch (Exception e) {
				cmd.errorMessage = e.getMessage();
				cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
				printException(e, "ERROR caseGetCmd");
				ContextUtil.abortTransaction(getContext());
			}

		}
		return null;
	}

	/**
	 * The implement links leaving the reference id, with the objects of their paths.
	 */
	@Override
	public Void caseGetImplementCmd(GetImplementCmd cmd) {
		if (cmd.id == null || cmd.id.equals("")) {
			return null;
		}
		try {
			ContextUtil.startTransaction(getContext(), true);
			// A new link getter runs on every call; cmd.result is set only when it succeeds.
			cmd.result = new GetAllImplementLinkFrom().get(cmd.id, this);
			ContextUtil.commitTransaction(getContext());
		} catch (Exception e) {
			cmd.errorMessage = e.getMessage();
			cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
			printException(e, "ERROR caseGetImplementCmd");
			ContextUtil.abortTransaction(getContext());
		}
		return null;
	}

	/**
	 * Empties only the entity cache; modelers, template contexts, interfaces and extension
	 * attributes stay cached.
	 */
	public void clear() {
		plmReferencesMap.clear();
	}

	/**
	 * Types other than the three named ones follow all relationships ("*"). For VariantModel,
	 * three relationship lists are joined with commas.
	 */
	public String getFollowRelationshipFor(String type) {
		String rstValue = "*";
		if ("Requirement".equals(type)) {
			rstValue = RequirementLoader.getFollowRelationship();
		}
		if ("VariantModel".equals(type)) {
			rstValue = VariantModelLoader.getFollowRelationship() + "," + VariantModelLoader.getFollowSubRelationship() + "," + VariantModelLoader.getFollowMainDerivedRelationship();
		}
		if ("Product".equals(type)) {
			rstValue = ProductLoader.getFollowRelationship();
		}

		return rstValue;

	}

	/**
	 * Converts the whole batch in one call, then fills mapFounded under each PLM id with the
	 * object that foundObjectsByPLMId holds under that id's physical part. When no object is held
	 * there, null is stored for that key.
	 */
	public String[] convertM1IDinPLMID(String[] physicalIdList, Map<String, EnoviaObject> mapFounded, Map<String, EnoviaObject> foundObjectsByPLMId, boolean isSearch)
			throws PLMxModelerException, Exception {

		IPLMxCoreAccess modeler = getCoreAccess(getContext());
		String[] listPLMId = modeler.convertM1IDinPLMID(physicalIdList);
		for (String plmId : listPLMId) {
			mapFounded.put(plmId, foundObjectsByPLMId.get(PLMIDAnalyser.getPhysicalID(plmId)));
		}
		return listPLMId;
	}

	/**
	 * Returns the interface name unchanged; subclasses may map it to another type.
	 */
	public String getImplementType(String interfaceName) {
		return interfaceName;
	}

	/**
	 * Maps a command property name to a new getter instance. Any other name returns null, and
	 * caseGetCmd then does nothing.
	 */
	private IGetter createGetterInstance(String commandProperty) {
		IGetter getter = null;
		switch (commandProperty) {
		case "AllProducts":
			getter = new GetAllProducts();
			break;
		case "AllVersions":
			getter = new GetAllVersions();
			break;
		case "AttachDocuments":
			getter = new GetAttachDocuments();
			break;
		case "ConfigurationFeature":
			getter = new GetConfigurationFeature();
			break;
		case "FFunction_Connections":
			getter = new GetFFunction_Connections();
			break;
		case "FileContent":
			getter = new GetFileContent();
			break;
		case "Image":
			getter = new GetImage();
			break;
		case "NextVersion":
			getter = new GetNextVersion();
			break;
		case "Option":
			getter = new GetOption();

			break;
		case "ProductConfiguration":
			getter = new GetProductConfiguration();

			break;
		case "SelectedOption":
			getter = new GetSelectedOption();

			break;
		case "SimpleSROn":
			getter = new GetSimpleSROn();

			break;
		case "UserAccessRights":
			getter = new GetUserAccessRights();

			break;
		case "Users":
			getter = new GetUsers();

			break;
		}
		return getter;
	}

	/**
	 * Keeps only the extending interfaces whose "IPML.Automatic" or "Automatic" property is "Yes".
	 * The cache key is the type alone, so the first call for a type decides the list, whatever
	 * isConnection later calls pass. A null list from the dictionary is stored as null, which
	 * makes the next call look it up again.
	 */
	public List<IPLMDictionaryPublicInterfaceItf> getInterfaces(String type, boolean isConnection, IPLMDictionaryPublicItf itf) throws MatrixException {
		List<IPLMDictionaryPublicInterfaceItf> result = mapInterfaces.get(type);
		IPLMDictionaryPublicClassItf clazz = null;
		IPLMDictionaryPublicRelationClassItf relationClass = null;
		if (result == null) {
			List<IPLMDictionaryPublicInterfaceItf> lstInterfaces = null;
			if (!isConnection) {
				clazz = itf.getClass(getContext(), type);
				lstInterfaces = clazz.getExtendingInterfaces(getContext(), false);
			} else {
				relationClass = itf.getRelationClass(getContext(), type);
				lstInterfaces = relationClass.getExtendingInterfaces(getContext(), false);
			}
			result = new ArrayList<>();
			if (lstInterfaces != null) {
				for (IPLMDictionaryPublicInterfaceItf plmDictionaryPublicInterfaceItf : lstInterfaces) {
					String attribute = (String) plmDictionaryPublicInterfaceItf.getPropertyValue(getContext(), "IPML.Automatic");
					String attribute2 = (String) plmDictionaryPublicInterfaceItf.getPropertyValue(getContext(), "Automatic");
					if ("Yes".equals(attribute) || "Yes".equals(attribute2)) {
						result.add(plmDictionaryPublicInterfaceItf);
					}
				}
			} else {
				result = lstInterfaces;
			}
			mapInterfaces.put(type, result);
		}
		return result;

	}

	/**
	 * Same as the three-argument form, using a dictionary obtained from a new factory.
	 */
	public List<IPLMDictionaryPublicInterfaceItf> getInterfaces(String type, boolean isConnection) throws MatrixException {

		IPLMDictionaryPublicFactory factory = new IPLMDictionaryPublicFactory();
		IPLMDictionaryPublicItf itf = factory.getDictionary();
		return getInterfaces( type, isConnection, itf);

	}

	/**
	 * A null object gives null rather than an empty list.
	 */
	public List<String> getExtensionAttributeNames(EnoviaObject obj) throws MatrixException {
		if (obj == null)
			return null;
		return getExtensionAttributeNames(obj.getType());
	}

	/**
	 * Returns the short names of the automatic extension attributes for a type, as a new list on
	 * each call. On first use it also caches the (short name, full name) pairs. If two interfaces
	 * define the same short name, the first one wins. A type without interfaces caches an empty
	 * list, so it is not looked up again.
	 */
	public List<String> getExtensionAttributeNames(String objType) throws MatrixException {
		if (objType == null)
			return null;
		List<String> lstNames = new ArrayList<>();
		if (mapTypeExtensions.containsKey(objType)) {
			for (Map.Entry<String, String> enumeration : mapTypeExtensions.get(objType)) {
				lstNames.add(enumeration.getKey());
			}
		} else {
			List<Map.Entry<String, String>> tblAtt = new ArrayList<Map.Entry<String, String>>();
			List<IPLMDictionaryPublicInterfaceItf> interfaces = this.getInterfaces(objType, false);
			if (interfaces != null && !interfaces.isEmpty()) {
				Iterator<IPLMDictionaryPublicInterfaceItf> iterator = interfaces.iterator();
				while (iterator.hasNext()) {
					IPLMDictionaryPublicInterfaceItf interfaceItf = iterator.next();
					List<IPLMDictionaryPublicAttributeItf> attributes = interfaceItf.getAttributes(getContext(), false);
					for (IPLMDictionaryPublicAttributeItf attributeItf : attributes) {
						String vmName = attributeItf.getName();

						if (!lstNames.contains(vmName)) {
							lstNames.add(vmName);
							tblAtt.add(new AbstractMap.SimpleEntry<String, String>(
									vmName,
									attributeItf.getFullName(getContext())
									));
						}



					}
				}

			}
			mapTypeExtensions.put(objType, tblAtt);

		}
		return lstNames;
	}

	/**
	 * Returns the extension attribute values of the object, keyed by full attribute name. Short
	 * names already present in mapAt are skipped, and so are attributes the object does not carry.
	 * For example, with the pair ("a", "Ext.a"), an mapAt without "a" and an object holding a =
	 * "5", the result is {"Ext.a": "5"}.
	 */
	public Map<String, String> addExtensionAttributes(EnoviaObject obj, Hashtable<String, String> mapAt) throws MatrixException  {
		Map<String,String> mapAtReturned = new HashMap<>();
		String type = obj.getType();
		if(!mapTypeExtensions.containsKey(type))
		{
			// Fills the extension cache for this type first, so the lookup below finds the pairs.
			getExtensionAttributeNames(obj); 
		}
		List<Map.Entry<String, String>> tblAtt = null;
		if (mapTypeExtensions.containsKey(type)) {
			tblAtt = mapTypeExtensions.get(type);
			
		
		}

		if (tblAtt != null) {
			for (Map.Entry<String, String> vmEntry : tblAtt) {
				String vm = vmEntry.getKey();
				String fullnameAttribute = vmEntry.getValue();
				if (!mapAt.containsKey(vm)) {
					String vmValue = obj.findAttribute(vm);
					if (vmValue != null) {
						mapAtReturned.put(fullnameAttribute, vmValue);
					}
				}
			}
		
		}
		
		return mapAtReturned;
	}
}
