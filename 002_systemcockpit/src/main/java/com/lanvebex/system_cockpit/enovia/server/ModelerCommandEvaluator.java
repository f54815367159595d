/*
 * Turns commands received as JSON into modeler operations against the PLM session of the matrix
 * context. A save runs in one transaction: create, then modify, then delete commands are evaluated
 * in that order, the session is flushed, the post-saver receives the created objects, and the
 * transaction commits. Expand and extension-attribute commands each open their own transaction and
 * session. The inherited session field and the caches plmReferencesMap, mapModeler and
 * mapTypeExtensions are shared with the handlers that evaluated commands call back into.
 */
package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.AbstractCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.AbstractCreateCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.CreateConnectionCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.CreateInstanceCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.CreateReferenceCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.DeleteCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.ExpandFilteredCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.GetExtensionAttributesCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.ModifyCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.Save2Cmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.SaveCmd;
import com.lanvebex.system_cockpit.enovia.server.delete.IDelete;
import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.dictionary.PLMDictionaryServices;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.matrixone.apps.domain.util.ContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class handle the communication to and from the 3DSPACE
 */
public class ModelerCommandEvaluator extends BasicSwitchAdapter {


	/**
	 * Default constructor
	 */
	public ModelerCommandEvaluator() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param ctx matrix context
	 * @param request http request
	 */
	public ModelerCommandEvaluator(final Context ctx, final HttpServletRequest request) {
		super( ctx, request);
	}

	/**
	 * Process the save commands
	 */
	@Override
	public Void caseSaveCmd(SaveCmd input) {
		try {

			// The transaction starts before the session opens, so every failure path below can
			// abort it.
			ContextUtil.startTransaction(getContext(), true);

			PLMCoreModelerSession sess = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(getContext());
			// Kept in the shared field so that evaluated commands, preModification and
			// analyseInstances all use this session.
			this.session = sess;
			session.openSession();
			try {
				List<EnoviaCreatedObject> listNew = handleSaveCmd(input);
				try {
					CommitReport report = null;
					// The session is flushed only when hasPLMModification is true; otherwise
					// report stays null and nothing is committed through the modeler.
					if (this.hasPLMModification) {
						report = sess.flushSession();
						// A commit report with any status other than SUCCEEDED is appended to the
						// error text and aborts the whole transaction; the return still runs the
						// finally block that closes the session.
						if (!CommitReport.SUCCEEDED.equals(report.getGlobalStatus())) {
							input.errorMessage = input.errorMessage + "\n" + report.toString();
							input.statusMessage = AbstractCmd.MESSAGE_ERROR;
							ContextUtil.abortTransaction(getContext());
							return null;
						}
					}
				} catch (Throwable e) {
					printException(e, "ERROR 1 caseSaveCmd");
					input.errorMessage = input.errorMessage + "\n" + e.getMessage();
					input.statusMessage = AbstractCmd.MESSAGE_ERROR;
					ContextUtil.abortTransaction(getContext());
					return null;
				}

				// Reached only after a successful flush or no flush; the post-saver runs after the
				// cache is cleared, with the objects the create commands produced.
				this.mapModeler.clear();
				if (this.postSaver!=null)
					this.postSaver.save(this, listNew);
			} finally {
				// The session closes on every path out of the inner try, before either the commit
				// or the aborts in the outer catches.
				sess.closeSession(true);
			}
			// Failures that handleSaveCmd recorded on sub-commands do not stop this commit; only
			// thrown exceptions and a failed flush abort the transaction.
			ContextUtil.commitTransaction(getContext());

		} catch (MatrixException e) {
			// Each catch below does the same steps and differs only in its log tag, which shows
			// the kind of failure.
			printException(e, "ERROR 2 caseSaveCmd");
			input.errorMessage = input.errorMessage + "\n" + e.getMessage();
			input.statusMessage = AbstractCmd.MESSAGE_ERROR;
			ContextUtil.abortTransaction(getContext());
		}
		catch (PLMxModelerException e) {
			printException(e, "ERROR 3 caseSaveCmd");
			input.errorMessage = input.errorMessage + "\n" + e.getMessage();
			input.statusMessage = AbstractCmd.MESSAGE_ERROR;
			ContextUtil.abortTransaction(getContext());
		}
		catch (Exception e) {
			printException(e, "ERROR 4 caseSaveCmd");
			input.errorMessage = input.errorMessage + "\n" + e.getMessage();
			input.statusMessage = AbstractCmd.MESSAGE_ERROR;
			ContextUtil.abortTransaction(getContext());
		}
		catch (Throwable e) {
			printException(e, "ERROR 5 caseSaveCmd");
			input.errorMessage = input.errorMessage + "\n" + e.getMessage();
			input.statusMessage = AbstractCmd.MESSAGE_ERROR;
			ContextUtil.abortTransaction(getContext());
		}


		return null;
	}

	/**
	 * Returns the list that the create commands fill during eval. A failed sub-command marks the
	 * save as failed and appends its error, but the remaining commands still run.
	 */
	private List<EnoviaCreatedObject> handleSaveCmd(SaveCmd cmd)  {
		List<EnoviaCreatedObject> result = new ArrayList<>();
		// The conversion must come first, because a Save2Cmd fills the three command lists from
		// its object lists.
		if (cmd instanceof Save2Cmd)
			toCommands((Save2Cmd) cmd);

		List<AbstractCreateCmd> listPLM = cmd.createCmds;
		if (listPLM!=null) {
			int index = 0;
			boolean analyseInstance = true;
			// analyseInstance makes the preload run once, at the first CreateInstanceCmd.
			// analyseInstances stops at the first command of another kind, so for [reference,
			// instance, instance, connection, instance] only the two instances at indexes 1 and 2
			// are preloaded.
			for (AbstractCreateCmd cr : listPLM) {
				// Preload the references of the instance creations that follow, once
				if (cr instanceof CreateInstanceCmd && analyseInstance) {
					analyseInstance = false;
					List<AbstractCreateCmd> listRest = listPLM.subList(index, listPLM.size());
					analyseInstances(listRest);
				}
				cr.eval(this, result);
				// Any status other than MESSAGE_OK counts as a failure of the whole save.
				if (cr.statusMessage!=AbstractCmd.MESSAGE_OK) {
					cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
					cmd.errorMessage = cmd.errorMessage + "\n" + cr.errorMessage;
				}
				index++;
			}
		}

		List<ModifyCmd> listModify = cmd.modifyCmds;
		// Called before the null check because preModification returns at once on a null list.
		preModification(cmd.modifyCmds);
		if (listModify!=null) {
			for (ModifyCmd cr : listModify) {
				cr.eval(this);
				if (cr.statusMessage!=AbstractCmd.MESSAGE_OK) {
					cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
					cmd.errorMessage = cmd.errorMessage + "\n" + cr.errorMessage;
				}
			}
		}

		List<DeleteCmd> listDelete = cmd.deleteCmds;
		if (listDelete!=null) {
			for (DeleteCmd cr : listDelete) {
				cr.eval(this);
				if (cr.statusMessage!=AbstractCmd.MESSAGE_OK) {
					cmd.statusMessage = AbstractCmd.MESSAGE_ERROR;
					cmd.errorMessage = cmd.errorMessage + "\n" + cr.errorMessage;
				}
			}
		}

		return result;
	}

	/**
	 * A Save2Cmd carries objects instead of commands: each object of a list becomes the command of
	 * its kind (instances, connections and references for creation).
	 */
	private void toCommands(Save2Cmd cmd) {
		// Each list is rebuilt only when its object list is non-null, and it replaces whatever
		// command list the command held before.
		if (cmd.createEnoviaObjects != null) {
			cmd.createCmds = new ArrayList<>();
			// Objects that are neither instances nor connections are cast to EnoviaReference.
			for (EnoviaObject o : cmd.createEnoviaObjects)
				cmd.createCmds.add(o instanceof EnoviaInstance ? new CreateInstanceCmd((EnoviaInstance) o)
						: o instanceof EnoviaConnection ? new CreateConnectionCmd((EnoviaConnection) o) : new CreateReferenceCmd((EnoviaReference) o));
		}
		if (cmd.modifyEnoviaObjects != null) {
			cmd.modifyCmds = new ArrayList<>();
			for (EnoviaObject o : cmd.modifyEnoviaObjects)
				cmd.modifyCmds.add(new ModifyCmd(o));
		}
		if (cmd.deleteEnoviaObjects != null) {
			cmd.deleteCmds = new ArrayList<>();
			for (EnoviaObject o : cmd.deleteEnoviaObjects)
				cmd.deleteCmds.add(new DeleteCmd(o));
		}
	}

	/**
	 * Loads in batches the entities of modified objects that plmReferencesMap does not yet hold,
	 * making one getProperties call per type. Errors are only logged, so the modify commands still
	 * run with the cache partly filled.
	 */
	private void preModification(List<ModifyCmd> listModify) {
		if (listModify == null)
			return;

		Set<String> set = new HashSet<>();
		for (ModifyCmd mod : listModify) {
			EnoviaObject e = mod.enoviaObject;
			// A command without an object is skipped, as caseModifyCmd skips it.
			if (e == null)
				continue;
			// The lookup key e.id must match the physical ids under which loaded entities are
			// stored below.
			PLMxEntityDef ref = this.plmReferencesMap.get(e.id);
			if (ref == null)
				set.add(e.getId());
		}
		if (session!=null && !set.isEmpty()) {
			try {
				String[] entitiesID = set.toArray(new String[0]);
				Map<String, Set<String>> mapType = new HashMap<>();
				// The ids are converted to PLM ids, because getTypeName reads the type from a PLM
				// id.
				entitiesID = session.getVPLMAccess().convertM1IDinPLMID(entitiesID);
				for(String plmid : entitiesID) {
					String type = PLMIDAnalyser.getTypeName(plmid);
					// Entities whose type isCBPType accepts are left out of the batch load.
					if (!PLMDictionaryServices.isCBPType(type)) {
						Set<String> setPtr = mapType.get(type);
						if (setPtr == null) {
							setPtr = new HashSet<>();
							setPtr.add(plmid);
							mapType.put(type, setPtr);
						} else {
							setPtr.add(plmid);
						}
					}
				}

				for(String key : mapType.keySet()) {
					set = mapType.get(key);

					String[] id = set.toArray(new String[0]);
					// Every type gets its own query, with the customization the translator returns
					// for that type.
					PLMxJResultSet result = session.getVPLMAccess().getProperties(id, getTranslator().getCusto(key, this));
					if (result != null) {
						while (result.next()) {
							PLMxEntityDef ptr = result.extractEntityFromRow();
							this.plmReferencesMap.put(PLMIDAnalyser.getPhysicalID(ptr.getPLMIdentifier()), ptr);
						}
					}
				}

			}
			catch(Throwable t) {
				printException(t, "ERROR preModification");
			}
		}
	}
	/**
	 * Preloads, in the same way as preModification, the reference and the parent reference of each
	 * CreateInstanceCmd at the head of listRest. No CBP types are filtered out here.
	 */
	private void analyseInstances(List<AbstractCreateCmd> listRest)  {
		Set<String> set = new HashSet<>();
		for (AbstractCreateCmd cr : listRest) {
			if (!(cr instanceof CreateInstanceCmd))
				break;
			CreateInstanceCmd instCmd = (CreateInstanceCmd)cr;
			EnoviaInstance inst = instCmd.instance;
			EnoviaReference ref = inst.ref;
			PLMxEntityDef ptr =this.plmReferencesMap.get(ref.id);
			if (ptr == null) {
				set.add(ref.id);
			}
			ref = inst.parentReference;
			ptr =this.plmReferencesMap.get(ref.id);
			if (ptr == null) {
				set.add(ref.id);
			}
		}

		if (session!=null) {
			try {
				String[] entitiesID = set.toArray(new String[0]);
				Map<String, Set<String>> mapType = new HashMap<>();
				entitiesID = session.getVPLMAccess().convertM1IDinPLMID(entitiesID);
				for(String plmid : entitiesID) {
					String type = PLMIDAnalyser.getTypeName(plmid);
					Set<String> setPtr = mapType.get(type);
					if (setPtr == null) {
						setPtr = new HashSet<>();
						setPtr.add(plmid);
						mapType.put(type, setPtr);
					} else {
						setPtr.add(plmid);
					}
				}

				for(String key : mapType.keySet()) {
					set = mapType.get(key);

					String[] id = set.toArray(new String[0]);
					PLMxJResultSet result = session.getVPLMAccess().getProperties(id, this.getTranslator().getCusto(key, this));
					if (result != null) {
						while (result.next()) {
							PLMxEntityDef ptr = result.extractEntityFromRow();
							this.plmReferencesMap.put(PLMIDAnalyser.getPhysicalID(ptr.getPLMIdentifier()), ptr);
						}
					}
				}

			}
			catch(Throwable t) {
				printException(t, "ERROR analyseInstances");
			}
		}
	}

	/**
	 * Process a delete command
	 */
	@Override
	public Void caseDeleteCmd(DeleteCmd input) {
		EnoviaObject obj = input.enoviaObject;
		// A command with no object or no id returns without changing its status.
		if (obj==null || obj.id==null || obj.id.equals(""))
			return null;

		try  {
			// The destructor is chosen by the object's type; if none is found, the command gets an
			// error instead of an exception.
			IDelete destructor = IRPCUtils.getDestructor(obj.getType(), this);
			if (destructor!=null)
				destructor.delete(obj, this);
			else {
				input.statusMessage = AbstractCmd.MESSAGE_ERROR;
				input.errorMessage = "Can not find the delete class";
			}
		}
		catch (Exception e) {
			printException(e, "ERROR caseDeleteCmd");
			input.statusMessage = AbstractCmd.MESSAGE_ERROR;
			input.errorMessage = e.getMessage();
		}

		return null;
	}

	/**
	 * Process a modify command
	 */
	@Override
	public Void caseModifyCmd(ModifyCmd input) {
		EnoviaObject obj = input.enoviaObject;
		if (obj==null || obj.id==null || obj.id.equals(""))
			return null;

		try  {
			// The modifier is chosen by the object's type; if none is found, the command is marked
			// as failed.
			IModify m = IRPCUtils.getModifier(obj.getType(), this);
			if (m!=null)
				m.modify(this, obj);
			else {
				input.statusMessage = AbstractCmd.MESSAGE_ERROR;
				input.errorMessage = "Can not find the modification class";
			}

			// The follow-up work below is queued on the post-saver even when no modifier was
			// found; caseSaveCmd hands the post-saver its list after the flush.
			if (obj instanceof EnoviaReference) {
				EnoviaReference ref = (EnoviaReference)obj;
				if (ref.products!=null)
					getPostSaver().addProducts(ref.id, ref.products);
			}
			else if (obj instanceof EnoviaInstance) {
				EnoviaInstance inst = (EnoviaInstance)obj;
				if (inst.xmlEffectivity!=null)
					getPostSaver().addEffectivity(inst.id, inst.xmlEffectivity);
			}
			// A representation is queued only for a non-empty stream, together with its srs.
			if (obj.stream!=null && obj.stream.length()>0) {
				getPostSaver().addRepresentationEntity(obj.id, obj.stream, obj.srs);
			}
		}
		catch (Exception e) {
			printException(e, "ERROR caseModifyCmd");
			input.statusMessage = AbstractCmd.MESSAGE_ERROR;
			input.errorMessage = e.getMessage();
		}

		return null;
	}

	@Override
	public Void caseExpandFilteredCmd(ExpandFilteredCmd input) {
		List<String> ids = input.getIds();
		try {
			// Uses its own transaction and session, and puts this session into the shared field
			// just as a save does.
			ContextUtil.startTransaction(getContext(), true);

			PLMCoreModelerSession sess = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(getContext());
			this.session = sess;
			session.openSession();

			// The expansion result is stored on the command itself, so the caller reads it from
			// input.
			input.setResult(new FilteredExpandEvalutor().eval(ids, input.getProductConfigurationId(), this, sess));

			sess.closeSession(true);
			ContextUtil.commitTransaction(getContext());
		}
		catch (Exception e) {
			printException(e, "ERROR caseExpandFilteredCmd");
			input.statusMessage = AbstractCmd.MESSAGE_ERROR;
			input.errorMessage = e.getMessage();
			ContextUtil.abortTransaction(getContext());
		}

		return null;
	}

	@Override
	public Void caseGetExtensionAttributesCmd(GetExtensionAttributesCmd input) {
		List<String> types = input.getTypes();
		// A null or empty type list returns without opening a transaction.
		if (types == null || types.size() == 0)
			return null;

		try {
			ContextUtil.startTransaction(getContext(), true);

			PLMCoreModelerSession sess = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(getContext());
			this.session = sess;
			session.openSession();

			for (String type : types) {
				// A failure for one type is printed and skipped, so the other types are still
				// processed.
				try {
					getExtensionAttributeNames(type);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}


			// Each pair in mapTypeExtensions is added under the type it is keyed by.
			for(Entry<String, List<Entry<String,String>>> entry : this.mapTypeExtensions.entrySet()) {
				String key = entry.getKey();
				for(Entry<String,String> pair : entry.getValue()) {
					input.addExtensionAttribute(pair.getKey(), pair.getValue(), key);
				}
			}
			sess.closeSession(true);
			ContextUtil.commitTransaction(getContext());
		}
		catch (Exception e) {
			printException(e, "ERROR caseGetExtensionTypesCmd");
			input.statusMessage = AbstractCmd.MESSAGE_ERROR;
			input.errorMessage = e.getMessage();
			ContextUtil.abortTransaction(getContext());
		}


		return null;
	}

}
