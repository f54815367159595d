/*
 * Decides whether a class name denotes a logical or a representation-reference type by asking the
 * data-model dictionary, under the adapter's context, whether the class is a kind of certain base
 * types. The factory methods then use that answer to choose which destructor, creator, modifier or
 * loader to instantiate, with the functional variant as the fallback. Each call repeats the
 * dictionary lookup and returns a new handler object, so nothing is cached or shared between
 * calls. getTempPLMId stands apart and only builds random identifiers.
 */
package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.system_cockpit.enovia.server.create.CreateBasicFunctionalAdapter;
import com.lanvebex.system_cockpit.enovia.server.create.CreateBasicLogicalAdapter;
import com.lanvebex.system_cockpit.enovia.server.create.CreatePLMCoreRepReference;
import com.lanvebex.system_cockpit.enovia.server.delete.IDelete;
import com.lanvebex.system_cockpit.enovia.server.delete.VPLMFunctionalDestructor;
import com.lanvebex.system_cockpit.enovia.server.delete.VPLMLogicalDestructor;
import com.lanvebex.system_cockpit.enovia.server.loader.FunctionalReferenceLoader;
import com.lanvebex.system_cockpit.enovia.server.loader.ILoader;
import com.lanvebex.system_cockpit.enovia.server.loader.LogicalReferenceLoader;
import com.lanvebex.system_cockpit.enovia.server.modification.PLMCoreRepReferenceModifier;
import com.lanvebex.system_cockpit.enovia.server.modification.VPLMFunctionalModifier;
import com.lanvebex.system_cockpit.enovia.server.modification.VPLMLogicalModifier;

import java.util.UUID;

public class IRPCUtils {

	/**
	 * @return true : if className is a kind of
	 *         RFLVPMLogicalReference,RFLVPMSystemTypeReference,RFLVPMLogicalInstance,RFLVPMSystemTypeExpositionInstance,
	 *         RFLVPMLogicalConnection,RFLVPMServicesReference,RFLVPMServicesExpositionInstance
	 *         false otherwise
	 */
	public static boolean isLogical(final String className, final BasicSwitchAdapter switchAdapter) throws Exception {
		// The lookup runs again on every call; a class the dictionary does not know yields null,
		// which is treated as not logical.
		final IPLMDictionaryPublicClassItf dictionary = new IPLMDictionaryPublicFactory().getDictionary().getClass(switchAdapter.getContext(),
				className);
		if (dictionary == null) {
			return false;
		}
		// Any single match returns true at once, so the order of these checks changes how many
		// dictionary queries run, not the result.
		if (dictionary.isKindOf(switchAdapter.getContext(), "RFLVPMLogicalReference")) {
			return true;
		}
		if (dictionary.isKindOf(switchAdapter.getContext(), "RFLVPMSystemTypeReference")) {
			return true;
		}
		if (dictionary.isKindOf(switchAdapter.getContext(), "RFLVPMLogicalInstance")) {
			return true;
		}
		if (dictionary.isKindOf(switchAdapter.getContext(), "RFLVPMSystemTypeExpositionInstance")) {
			return true;
		}
		if (dictionary.isKindOf(switchAdapter.getContext(), "RFLVPMLogicalConnection")) {
			return true;
		}
		if (dictionary.isKindOf(switchAdapter.getContext(), "RFLVPMServicesReference")) {
			return true;
		}
		if (dictionary.isKindOf(switchAdapter.getContext(), "RFLVPMServicesExpositionInstance")) {
			return true;
		}
		// Reached for a known class that derives from none of the seven types listed above.
		return false;
	}

	public static boolean isRepReference(final String className, final BasicSwitchAdapter switchAdapter) throws Exception {
		final IPLMDictionaryPublicClassItf dictionary = new IPLMDictionaryPublicFactory().getDictionary().getClass(switchAdapter.getContext(),
				className);
		// The null check short-circuits, so an unknown class name gives false instead of calling
		// isKindOf on null.
		return dictionary != null && dictionary.isKindOf(switchAdapter.getContext(), "PLMCoreRepReference");
	}

	public static String getTempPLMId() {
		// The result is the four characters TEMP followed by the 36-character random UUID text, 40
		// characters in all.
		return "TEMP" + UUID.randomUUID().toString();
	}

	public static IDelete getDestructor(final String className, final BasicSwitchAdapter basicSwitchAdapter) throws Exception {
		if (isLogical(className, basicSwitchAdapter)) {
			return new VPLMLogicalDestructor();
		}
		// Every class that is not logical gets the functional destructor, including representation
		// references and class names the dictionary does not know.
		return new VPLMFunctionalDestructor();
	}

	public static ICreate getCreator(final String className, final BasicSwitchAdapter basicSwitchAdapter) throws Exception {
		// The representation-reference check comes before the logical one, so a class matching
		// both gets the representation-reference creator.
		if (isRepReference(className, basicSwitchAdapter)) {
			return new CreatePLMCoreRepReference();
		}
		if (isLogical(className, basicSwitchAdapter)) {
			return new CreateBasicLogicalAdapter();
		}
		return new CreateBasicFunctionalAdapter();
	}

	public static IModify getModifier(final String className, final BasicSwitchAdapter basicSwitchAdapter) throws Exception {
		// Uses the same precedence as getCreator: representation reference first, then logical,
		// then functional.
		if (isRepReference(className, basicSwitchAdapter)) {
			return new PLMCoreRepReferenceModifier();
		}
		if (isLogical(className, basicSwitchAdapter)) {
			return new VPLMLogicalModifier();
		}
		return new VPLMFunctionalModifier();
	}

	/**
	 * Unlike getCreator and getModifier, this has no representation-reference branch, so such
	 * classes get the functional loader unless they are also logical.
	 */
	public static ILoader getLoader(final String className, final BasicSwitchAdapter basicSwitchAdapter) throws Exception {
		if (isLogical(className, basicSwitchAdapter)) {
			return new LogicalReferenceLoader();
		}
		return new FunctionalReferenceLoader();
	}

}
