/*
 * Rewrites the href references in the child elements of one XML node so that they point at
 * semantic relations. analyseNode walks the children and turns TEMP ids into real ids through the
 * created-object list. It files each id under its tag name and can collect the matching relations.
 * computePath joins those tag lists in a fixed order into the path. findRelation matches that path
 * against each relation's full entity path, or matches a single-entry relation path by id. replace
 * then writes "idRel.index#rest" into each href, so analyseNode must fill the lists first; calling
 * it again appends the ids a second time.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxEntityPath;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SemanticRelationPath {
	
	private static final String CONTEXTS = "contexts";
	private static final String PORT = "port";
	private static final String ELEMENT = "element";
	private static final String DATA_ELEMENT = "dataElement";
	private static final String COMMUNICATION_PORT = "communicationPort";
	private static final String OPERATION = "operation";
	private static final String ECU_INSTANCE = "ecuInstance";
	private static final String PORT_PROTOTYPE = "portPrototype";
	private static final String OPERATION_PROTOTYPE = "operationPrototype";
	private static final String ECUPORT = "ecuPort";
	private static final String SUBWIRE = "subWire";
	private static final String SUBPORT = "subPorts";

	private List<String> contexts = new ArrayList<String>();
	private List<String> port = new ArrayList<String>();
	private List<String> element = new ArrayList<String>();
	private List<String> dataElement = new ArrayList<String>();
	private List<String> operation = new ArrayList<String>();
	private List<String> communicationPort = new ArrayList<String>();
	private List<String> ecuInstance = new ArrayList<String>();
	private List<String> portPrototype = new ArrayList<String>();
	private List<String> operationPrototype = new ArrayList<String>();
	private List<String> ecuPort = new ArrayList<String>();
	private List<String> subWire = new ArrayList<String>();
	private List<String> subPort = new ArrayList<String>();

	private List<String> otherTag = new ArrayList<String>();
	

	private Node parentNode;
	private PLMxSemanticRelation relations[];
	private List<String> path = null;
	private Set<String> tagNames;
	private List<PLMxSemanticRelation> associatedRelation = new ArrayList<PLMxSemanticRelation>();
	private List<EnoviaCreatedObject> createdObjects;
	private String contents = null;
	/**
	 * tagNames holds the twelve tags that can take part in a complex path; a reference under any
	 * other tag goes to otherTag and turns on the simple, single-entity lookup.
	 */
	public SemanticRelationPath(Node parent, PLMxSemanticRelation relations[], List<EnoviaCreatedObject> createdObjects, String xmi) {
		parentNode = parent;
		this.relations = relations;
		this.createdObjects = createdObjects;
		contents = xmi;
		tagNames = new HashSet();
		tagNames.add(CONTEXTS);
		tagNames.add(PORT);
		tagNames.add(ELEMENT);
		tagNames.add(DATA_ELEMENT);
		tagNames.add(OPERATION);
		tagNames.add(COMMUNICATION_PORT);
		tagNames.add(ECU_INSTANCE);
		tagNames.add(PORT_PROTOTYPE);
		tagNames.add(OPERATION_PROTOTYPE);
		tagNames.add(ECUPORT);
		tagNames.add(SUBWIRE);
		tagNames.add(SUBPORT);
		
	}
	
	/**
	 * Each href must contain '#', otherwise substring gets -1 and throws. When searchSemanticRel
	 * is set, the path is rebuilt for every reference, so a relation is looked up against only the
	 * ids collected up to that child.
	 */
	public void analyseNode(boolean searchSemanticRel) {
		// recupere li path du semantic relation complexe (si il est deja créé 
		
		NodeList nl = parentNode.getChildNodes();

		for (int i=0; i< nl.getLength(); i++) {
			Node child  = nl.item(i);
			String nodeName = child.getNodeName();
			NamedNodeMap attr = child.getAttributes();
			if (attr != null) {
				Node foundNode = attr.getNamedItem("href");
				if (foundNode != null) { // une referance
					String nodeValue = foundNode.getNodeValue();
					String id = nodeValue.substring(0, nodeValue.indexOf("#"));
					if (id.startsWith("TEMP")) {
						// The id becomes null when no created object has this temporary id, and
						// that null is still filed by addId.
						id = findRealIdFromTemp(id, createdObjects);
					}
					addId(id, nodeName);
					if (searchSemanticRel) {
						getPath();
						boolean isComplexSR = isComplexSR(child.getNodeName(), id);
						PLMxSemanticRelation rel = findRelation(id, isComplexSR);
				
						if (rel != null) {
							associatedRelation.add(rel);
						}
					}
				}
			}
		}
	}

	/**
	 * Linear scan where the first created object whose oldId equals the temporary id wins; returns
	 * null when none matches.
	 */
	private String findRealIdFromTemp(String id, List<EnoviaCreatedObject> createdObjects2) {
		for (EnoviaCreatedObject ecxo : createdObjects2) {
			if (id.equals(ecxo.oldId)) {
				return ecxo.createdObject.id;
			}
		}
		return null;
	}
	
	/**
	 * Matching is by exact tag name, and each id goes into exactly one list. Unknown tags fall
	 * through to otherTag, which the path never includes.
	 */
	private void addId(String id, String nodeName) {
		if (CONTEXTS.equals(nodeName)) {
			addIdin(id, contexts);
			return;
		}
		if (PORT.equals(nodeName)) {
			addIdin(id, port);
			return;
		}
		if (ELEMENT.equals(nodeName)) {
			addIdin(id, element);
			return;
		}
		if (PORT_PROTOTYPE.equals(nodeName)) {
			addIdin(id, portPrototype);
			return;
		}
		
		if (DATA_ELEMENT.equals(nodeName)) {
			addIdin(id, dataElement);
			return;
		}
		if (OPERATION.equals(nodeName)) {
			addIdin(id, operation);
			return;
		}
		if (OPERATION_PROTOTYPE.equals(nodeName)) {
			addIdin(id, operationPrototype);
			return;
		}
		if (COMMUNICATION_PORT.equals(nodeName)) {
			addIdin(id, communicationPort);
			return;
		}
		if (ECU_INSTANCE.equals(nodeName)) {
			addIdin(id, ecuInstance);
			return;
		}
		
		if (ECUPORT.equals(nodeName)) {
			addIdin(id, ecuPort);
			return;
		}
		if (SUBWIRE.equals(nodeName)) {
			addIdin(id, subWire);
			return;
		}
		if (SUBPORT.equals(nodeName)) {
			addIdin(id, subPort);
			return;
		}
		addIdin(id, otherTag);
	}

	private void addIdin(String id, List<String> list) {
		list.add(id);
	}

	/**
	 * Needs analyseNode to have run, or the path is empty, no relation matches and the method
	 * throws. Example: href "X#frag", relation idRel 7, X at position 2 of the path gives
	 * "7.2#frag", and a non-complex reference gives "7.0#frag".
	 */
	public void replace() throws Exception {
		getPath();
		NodeList nl = parentNode.getChildNodes();
		for (int i=0; i< nl.getLength(); i++) {
			Node child  = nl.item(i);
			NamedNodeMap attr = child.getAttributes();
			if (attr != null) {
				Node foundNode = attr.getNamedItem("href");
				if (foundNode != null) { // une referance
					String nodeValue = foundNode.getNodeValue();
					String id = nodeValue.substring(0, nodeValue.indexOf("#"));
					if (id.startsWith("TEMP")) {
						id = findRealIdFromTemp(id, createdObjects);
					}
					boolean computeComplex = isComplexSR(child.getNodeName(), id);
					PLMxSemanticRelation rel = findRelation(id, computeComplex);
										
					if (rel == null) {
						// The exception text carries the whole XMI and the physical ids of every
						// relation's full path to show why nothing matched.
						String message = "Can 't find Semantic relation for this xml node "+ nodeValue + "" ;
						message += "\nXMI =  " + contents;
						message += "\nAll SRS : ";
						for (PLMxSemanticRelation relation : relations) {
							message += "\nSR  : " ;
							PLMxEntityPath path = relation.getEntityPath();
							for (int j = 0; j < path.getFullPathIDs().length; j++) {
								String realID = PLMIDAnalyser.getPhysicalID(path.getFullPathIDs()[j]);
								message += " id = " + realID ;
							}
							
						}
						
						throw new Exception(message);
					}
					// The cut starts at '#', so the fragment keeps its leading '#', which the
					// rewritten value relies on to join "idRel.index" and the fragment.
					String idSR = nodeValue.substring(nodeValue.indexOf("#"));
					int idRel =  rel.getIdRel();
					if (computeComplex) {
						// isComplexSR already required the id to be in the path, so the index is
						// found here; with a duplicate id, indexOf gives the first position.
						int complexIndex = path.indexOf(id);
						if (complexIndex != -1) {
							foundNode.setNodeValue(idRel + "." + complexIndex + idSR);
						}
					} else {
						foundNode.setNodeValue(idRel + "." + 0 + idSR);
					}
				}
			}
		}
	}

	public List<PLMxSemanticRelation> getAssociatedRelation() {
		return associatedRelation;
	}	

	/**
	 * A reference counts as complex only when its tag is a path tag and its id is in the current
	 * path, which getPath must have set beforehand.
	 */
	private boolean isComplexSR(String nodeName, String id) {
		return tagNames.contains(nodeName) && path.contains(id);		
	}

	private boolean haveSimpleSR() {
		return !otherTag.isEmpty();
	}

	/**
	 * Complex step: only relations whose full path has as many ids as this path are compared,
	 * position by position, on physical ids. Example: path [A,B] matches full path [A,B] but not
	 * [A,C], since the mismatch at the second position resets the result to null. The first full
	 * match wins.
	 */
	private PLMxSemanticRelation findRelation(String id, boolean searchSemanticRel) {
		PLMxSemanticRelation result = null;
		// test complexsemantic
		// test path
		if (path.size() >= 1 && searchSemanticRel) {
			for (PLMxSemanticRelation rel : relations) {
				PLMxEntityPath path = rel.getEntityPath();
				int index = 0;
				String[] fullPathIDs = path.getFullPathIDs();
				if (this.path.size() == fullPathIDs.length) {
					for (String sID : this.path) {
						String realID = PLMIDAnalyser.getPhysicalID(fullPathIDs[index]);
						if (realID != null && realID.equals(sID)) {
							result = rel;
							index ++;
						} else {
							result = null;
							break;
						}
					}
					if (result != null) {
						break;
					}
				}
			}
			
		} 
		// Simple step runs only when some reference had a non-path tag and no complex match was
		// found; it returns the first relation with a one-entity path whose physical id equals the
		// given id.
		if (haveSimpleSR() && result == null) {
				for (PLMxSemanticRelation rel : relations) {
					PLMxEntityDef[] relPath = rel.getPath();
					if (relPath.length == 1) {
						String realID = PLMIDAnalyser.getPhysicalID(relPath[0].getPLMIdentifier());
						if (realID != null && realID.equals(id)) {
							return rel;
						}						
					}
					if (result != null) {
						break;
					}
				}
		} 
		return result;
	}

	/**
	 * Stores the result in the path field read by isComplexSR, findRelation and replace; until
	 * this is called, that field is null.
	 */
	public List<String> getPath() {
		path = computePath();
		return path;
	}
	/**
	 * The fixed order runs contexts, ecuInstance, portPrototype, communicationPort, port, element,
	 * operationPrototype, ecuPort, dataElement, operation, subWire, subPort. The order matters
	 * because relation paths are compared position by position and replace writes the position
	 * into the href.
	 */
	private List<String> computePath() {
		List<String> path = new ArrayList<String>();
		if (!contexts.isEmpty()) {
			path.addAll(contexts);
		}
		if (!ecuInstance.isEmpty()) {
			path.addAll(ecuInstance);
		}
		if (!portPrototype.isEmpty()) {
			path.addAll(portPrototype);
		}
		if (!communicationPort.isEmpty()) {
			path.addAll(communicationPort);
		}
		if (!port.isEmpty()) {
			path.addAll(port);
		}
		
		if (!element.isEmpty()) {
			path.addAll(element);
		}
		if (!operationPrototype.isEmpty()) {
			path.addAll(operationPrototype);
		}
		if (!ecuPort.isEmpty()) {
			path.addAll(ecuPort);
		}
				
		if (!dataElement.isEmpty()) {
			path.addAll(dataElement);
		}
		if (!operation.isEmpty()) {
			path.addAll(operation);
		}
		
		if (!subWire.isEmpty()) {
			path.addAll(subWire);
		}
		
		if (!subPort.isEmpty()) {
			path.addAll(subPort);
		}
		return path;
	}
	
}
