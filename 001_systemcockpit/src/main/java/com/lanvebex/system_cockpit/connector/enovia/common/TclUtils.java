package com.lanvebex.system_cockpit.connector.enovia.common;

import java.util.ArrayList;
import java.util.List;

public class TclUtils {

	/**
	 * done is called once per node, after all of its children have been added, and the root is
	 * finished last.
	 */
	public interface TreeNodeFactory<T> {
		/**
		 * This method could do more than select the fields of the node. 
		 * For example, it could create a new PLMType and push it in the stack (LIFO)
		 * @param node
		 * @return
		 */
		T newInstance(TclArray node); 
		void addChild(T parent, T child);	
		void done(T node);
	}

	public interface TreeNodeFactory2<T> {
		/**
		 * This method could do more than select the fields of the node. 
		 * For example, it could create a new PLMType and push it in the stack (LIFO)
		 * @param node
		 * @return
		 */
		T newInstance(TclArray node); 
		void addChild(T parent, TclArray parentNode, T child, TclArray childNode);	
		void done(T node, TclArray nodeNode);
	}
	
	/**
	 * Build a tree from a Tcl array.
	 * @param tclArray
	 * @param root
	 * @param factory
	 */
	public static <T> void buildTree(TclArray tclArray, T root, TreeNodeFactory<T> factory) {
		// A node of level L becomes the child of the node at stack index L-1, or of the top of the
		// stack if the stack is shorter. Example: levels 1,2,2,1 give root→a→(b,c), then root→d. A
		// level of 0 or less pops the root and fails with IndexOutOfBoundsException.
		List<T> stack = new ArrayList<>();
		stack.add(root);
		for (TclObject tclObject : tclArray) {
			if (tclObject instanceof TclArray) {
				TclArray node = (TclArray) tclObject;
				T child = factory.newInstance(node);
				int childLevel = Integer.parseInt(node.getString(0));
				while (childLevel <= stack.size()-1) {
					factory.done(stack.remove(stack.size()-1));
				}
				factory.addChild(stack.get(stack.size()-1), child);
				stack.add(child);
			}
		}
		// Finishes the nodes still open, deepest first, and the root last.
		while (stack.size() > 0) {
			factory.done(stack.remove(stack.size()-1));
		}
	}

	public static <T> void buildTree(TclArray tclArray, T root, TclArray rootNode, TreeNodeFactory2<T> factory) {
		List<T> stack = new ArrayList<>();
		// Kept in step with stack, so every node object is passed to the factory together with its
		// source array.
		List<TclArray> nodeStack = new ArrayList<>();
		stack.add(root);
		nodeStack.add(rootNode);
		for (TclObject tclObject : tclArray) {
			if (tclObject instanceof TclArray) {
				TclArray node = (TclArray) tclObject;
				T child = factory.newInstance(node);
				int childLevel = Integer.parseInt(node.getString(0));
				while (childLevel <= stack.size()-1) {
					factory.done(stack.remove(stack.size()-1), nodeStack.remove(nodeStack.size()-1));
				}
				factory.addChild(stack.get(stack.size()-1), nodeStack.get(nodeStack.size()-1), child, node);
				stack.add(child);
				nodeStack.add(node);
			}
		}
		while (stack.size() > 0) {
			factory.done(stack.remove(stack.size()-1), nodeStack.remove(nodeStack.size()-1));
		}
	}

}
