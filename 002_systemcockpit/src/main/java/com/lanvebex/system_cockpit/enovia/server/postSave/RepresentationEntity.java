/*
 * Rewrites the stored XMI stream of a representation so its href links match the representation's
 * current semantic relations. save resolves the representation from the id, either directly or as
 * the first available representation instance under a reference, then reloads it with its
 * relations. A first parse of the XMI records which relations the href elements use and fails when
 * an href matches none. Relations not recorded are deleted and the session is flushed. A second
 * parse replaces the hrefs against the reloaded relations, and the result is written as UTF-8 to
 * the representation's data stream.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.system_cockpit.enovia.irpc.SemanticRelation;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.OpenEntityUtils;
import com.lanvebex.system_cockpit.enovia.server.SimpleXMLElement;
import com.lanvebex.system_cockpit.enovia.server.modeler.IVPLMModificationModeler;
import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.data.stream.PLMxByteData;
import com.lanvebex.vplm.data.stream.PLMxStreamStorage;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * That class can be use to post import a xmi xml file
 *
 */
public class RepresentationEntity extends AbstractPostEntity {
	private String id;
	private String contents;
	private List<SemanticRelation> srs;
	/**
	 * Filled only by the first, non-replacing pass and read by unsedRelations; it is cleared after
	 * the removal step so a later save starts empty.
	 */
	private Set<PLMxSemanticRelation> usedSemanticRelation = new HashSet<>();

	public RepresentationEntity(String id, String xmi, List<SemanticRelation> associations) {
		this.id = id;
		this.contents = xmi;
		this.srs = associations;
	}

	@Override
	protected void save(BasicSwitchAdapter adapter, List<EnoviaCreatedObject> createdObjects) throws Exception {
		// Without a session nothing is read or written.
		if (adapter.session != null) {
			PLMxRepresentationEntity oldRep = null;
			PLMxEntityDef newObjectRep = adapter.getPLMxEntityDef(id);
			if (newObjectRep instanceof PLMxRepresentationEntity) {
				oldRep = (PLMxRepresentationEntity) newObjectRep;
			} else if (newObjectRep instanceof PLMxReferenceEntity) {
				PLMxReferenceEntity ref = (PLMxReferenceEntity) newObjectRep;
				PLMxReferenceEntity renObject = adapter.getCoreAccess(adapter.getContext()).getChildrenInstances(ref, true);
				PLMxRepInstanceEntity[] repInstances = renObject.getRepInstances();
				for (int i = 0; i < repInstances.length; i++) {
					String repName = repInstances[i].getRepPLMIdentifier();
					PLMxRepresentationEntity rep = (PLMxRepresentationEntity) adapter
							.getPLMxEntityDef(PLMIDAnalyser.getPhysicalID(repName));
					if (adapter.getTranslator().isRepAvailable(rep, renObject, adapter)) {
						oldRep = rep;
						break;
					}
				}

			}
			if (oldRep != null) {
				oldRep = (PLMxRepresentationEntity) OpenEntityUtils.getSemanticRelation(adapter.getCoreAccess(adapter.getContext()), oldRep.getPLMIdentifier());
				PLMxSemanticRelation[] relations = oldRep.getRelations();
				// The first pass only records used relations and throws if an href has no matching
				// relation. When the XMI cannot be parsed no relation is removed.
				String analysed = analyseAndRelpace(relations, createdObjects, false, adapter);
				boolean relationRemove = analysed != null && removeUnsed(oldRep, adapter, relations);
				usedSemanticRelation.clear();
				if (relationRemove) {
					// The flush must succeed before the reload below, so the second pass matches
					// hrefs only against the relations that survived deletion.
					CommitReport commitReport = adapter.session.flushSession();
					if (!CommitReport.SUCCEEDED.equals(commitReport.getGlobalStatus())) {
						throw new Exception(commitReport.toString());
					}
					oldRep = (PLMxRepresentationEntity) OpenEntityUtils.getSemanticRelation(adapter.getCoreAccess(adapter.getContext()), oldRep.getPLMIdentifier());
					relations = oldRep.getRelations();
					System.out.println("Remove Relations");
				}
				// The second pass runs whether or not relations were removed; it reparses the
				// original contents, and a null result from a parse error leaves the stream
				// untouched.
				String xmiToSave = analyseAndRelpace(relations, createdObjects, true, adapter);
				if (xmiToSave != null) {
					byte[] tab = xmiToSave.getBytes("UTF-8");
					PLMxByteData useStream = new PLMxByteData("data", tab);

					PLMxStreamStorage store = adapter.session.getVPLMAccess().getAssociatedStream(
							oldRep.getPLMIdentifier(), "data");
					store.open("w");
					store.writeStream(useStream, true);
				}
			}
		}
	}

	/**
	 * The type name is cut after its first slash before the dictionary lookup: "ns/Type" becomes
	 * "Type", and a name without a slash is kept whole because indexOf gives -1. Types that are a
	 * kind of RFLVPMLogicalRepReference go to the EEA authoring modeler, others to the functional
	 * one. Returns true only when at least one unused relation was found, which tells save to
	 * flush and reload.
	 */
	private boolean removeUnsed(PLMxRepresentationEntity rep, BasicSwitchAdapter adapter,
			PLMxSemanticRelation[] relations) throws Exception {
		List<PLMxSemanticRelation> result = unsedRelations(relations);
		String typeName = PLMIDAnalyser.getTypeName(rep.getPLMIdentifier());
		typeName = typeName.substring(typeName.indexOf("/") + 1, typeName.length());
		boolean isLogical = new IPLMDictionaryPublicFactory().getDictionary().getClass(adapter.getContext(), typeName)
				.isKindOf(adapter.getContext(), "RFLVPMLogicalRepReference");
		if (!result.isEmpty()) {
			// The modeler is passed the unused relations, with nulls dropped.
			Set<PLMxSemanticRelation> relationsToDelete = new HashSet<>();
			for (PLMxSemanticRelation relation : result) {
				if (null != relation) {
					relationsToDelete.add(relation);
				}
			}
			if (isLogical) {
				IVPLMModificationModeler modifyModeler = (IVPLMModificationModeler) adapter.session.getModeler("com.lanvebex.eea.server.modeler.EEAAuthoringModeler");
				modifyModeler.deleteRelationsOnExistingRepresentation(rep, relationsToDelete.toArray(new PLMxSemanticRelation[0]), adapter.getContext());
			} else {
				IVPLMModificationModeler modifyModeler = (IVPLMModificationModeler) adapter.session.getModeler("com.lanvebex.eea.server.modeler.RFLPLMFunctionalAuthoringModeler");
				modifyModeler.deleteRelationsOnExistingRepresentation(rep, relationsToDelete.toArray(new PLMxSemanticRelation[0]), adapter.getContext());
			}

			return true;
		}
		return false;
	}

	/**
	 * Copies every relation, then removeAll drops each one equal to a recorded relation, so every
	 * duplicate of a used relation goes as well; with nothing recorded, all relations are
	 * returned.
	 */
	protected List<PLMxSemanticRelation> unsedRelations(PLMxSemanticRelation[] relations) {
		List<PLMxSemanticRelation> result = new ArrayList<>();

		for (PLMxSemanticRelation rsm : relations) {
			result.add(rsm);
		}

		result.removeAll(this.usedSemanticRelation);
		return result;

	}

	/**
	 * Each call parses contents afresh, so the replacing pass never sees changes made by the
	 * analysing pass. Parser, SAX and I/O failures are logged through the adapter and give null;
	 * any other exception, such as a missing relation, propagates.
	 */
	private String analyseAndRelpace(PLMxSemanticRelation[] relations, List<EnoviaCreatedObject> createdObjects,
			boolean replace, BasicSwitchAdapter adapter) throws Exception {
		try {
			Set<Node> alreadyAnalyzedNode = new HashSet<>();
			SimpleXMLElement anaylyseData = new SimpleXMLElement(contents);
			analyseElement(anaylyseData.getElement(), relations, alreadyAnalyzedNode, createdObjects, replace);
			return anaylyseData.toXML();
		} catch (ParserConfigurationException parserConfigurationException) {
			adapter.printException(parserConfigurationException, "ERROR 1 analyseAndRelpace");
		} catch (SAXException sAXException) {
			adapter.printException(sAXException, "ERROR 2 analyseAndRelpace");
		} catch (IOException iOException) {
			adapter.printException(iOException, "ERROR 3 analyseAndRelpace");
		}
		return null;
	}

	/**
	 * Walks the DOM depth-first. Nodes without attributes, such as text nodes, are descended into.
	 * Once an element has been analysed, its further href children are descended into instead of
	 * starting a new analysis.
	 */
	public void analyseElement(Node element, PLMxSemanticRelation[] relations, Set<Node> alreadyAnalyzedNode,
			List<EnoviaCreatedObject> createdObjects, boolean replace) throws Exception {
		NodeList childs = element.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			Node n = childs.item(i);

			NamedNodeMap lst = n.getAttributes();

			if (lst != null) {
				Node href = lst.getNamedItem("href");
				// an element is analysed once, on its first child carrying an href
				if (href != null && !alreadyAnalyzedNode.contains(element) ) {
					alreadyAnalyzedNode.add(element);
					// The analyser is built on the href node's parent, which is element itself,
					// with the full XMI text passed alongside.
					SemanticRelationPath analyzer = new SemanticRelationPath(n.getParentNode(), relations,
							createdObjects, contents);
					analyzer.analyseNode(!replace);
					if (replace) {
						analyzer.replace();
					}
					if (!replace) { 
						List<PLMxSemanticRelation> parcours = analyzer.getAssociatedRelation();
						// The error lists the href, this id, the full XMI and the physical ids
						// along every relation path, so a mismatch can be traced to the relation
						// data.
						if (parcours == null || parcours.isEmpty()) {
							String message = "Can 't find Semantic relation for this xml node " + href.getNodeValue();
							message += "\nL id = " + id;
							message += "\nXMI =  " + contents;
							message += "\nAll SRS : ";
							for (PLMxSemanticRelation r : relations) {
								message += "\nSR  : ";
								for (int j = 0; j < r.getPath().length; j++) {
									String pid = PLMIDAnalyser.getPhysicalID(r.getPath()[j].getPLMIdentifier());
									message += " id = " + pid;
								}
							}
							throw new Exception(message);
						} else {
							usedSemanticRelation.addAll(analyzer.getAssociatedRelation());
						}
					}

				} else {
					analyseElement(n, relations, alreadyAnalyzedNode, createdObjects, replace);
				}
			} else {
				analyseElement(n, relations, alreadyAnalyzedNode, createdObjects, replace);
			}
		}
	}

}
