package com.lanvebex.system_cockpit.enovia.irpc;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a semantic relation.
 *
 */
public class SemanticRelation {
	
	/**
	 * the name of the role
	 */
	public String roleName;
	
	/**
	 * the path elements of the relation
	 */
	public List<EnoviaObject> pathElements = new ArrayList<EnoviaObject>();
	
	@Override
	public boolean equals(Object anObject) {
		// Also false for null.
		if (!(anObject instanceof SemanticRelation)) {
			return false;
		}
		SemanticRelation another = (SemanticRelation)anObject;
		// Only ids along the path are compared; roleName is ignored. Two empty paths are equal.
		if (pathElements.size()==another.pathElements.size()) {
			boolean equal = true;
			for (int i=0; i<pathElements.size(); i++) {
				EnoviaObject object = pathElements.get(i);
				EnoviaObject anotherObject = another.pathElements.get(i);
				// Throws NullPointerException on a null id. hashCode reads the same ids, so equal
				// relations hash alike.
				equal = equal && object.id.equals(anotherObject.id);
			}
			return equal;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		int hash = 1;
		for (EnoviaObject object : pathElements) {
			hash = 31 * hash + object.id.hashCode();
		}
		return hash;
	}
	
}
