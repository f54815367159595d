/*
 * Applies incoming changes to a representation reference: attributes are updated through logical
 * or functional attribute services, chosen by the dictionary class of the referenced object, then
 * any stream text is written into the associated stream of the given format. The attribute update
 * commits in its own transaction inside modifyAttributes before the stream is written. The
 * object's stream is cleared at the end whether or not it was written.
 */
package com.lanvebex.system_cockpit.enovia.server.modification;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaRepReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.IPLMModify;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.data.stream.PLMxByteData;
import com.lanvebex.vplm.data.stream.PLMxStreamStorage;
import com.lanvebex.vplm.functionalAuthoring.interfaces.VPLMFunctionalAuthoringProvider;
import com.lanvebex.vplm.logicalAuthoring.interfaces.VPLMLogicalAuthoringProvider;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modelerBaseAuthoring.interfaces.IVPLMAttributesManagement;

/**
 *<pre>
 * The Modifier is mainly marking attributes as modified including extensions 
 *</pre>
 */
public class PLMCoreRepReferenceModifier extends VPLMBasicModifier implements IPLMModify{

	public PLMCoreRepReferenceModifier() {
		super();
	}
	
	/**
	 * Impacts any change on the considered entity: updating attributes, update of the associated stream 
	 * @param adapter
	 * @param object
	 */
	@Override
	public void modify(final BasicSwitchAdapter adapter, final EnoviaObject object) throws Exception {

		// Other object kinds, and rep references without a ref, are ignored without error.
		if(object instanceof EnoviaRepReference == false) {
			return;
		}
		final EnoviaRepReference enoRepRef =  (EnoviaRepReference)object;
		if (null == enoRepRef.ref) {
			return;
		}
		final String id = enoRepRef.ref.id;
		// The referenced object's M1 id is converted to a PLMID so its type name can be read.
		final String sPLMID = adapter.getCoreAccess(adapter.getContext()).convertM1IDinPLMID(new String[] {id})[0];
		String type = PLMIDAnalyser.getTypeName(sPLMID);
		// Keeps the text after the first slash: A/B becomes B; with no slash, indexOf gives -1, so
		// the whole name is kept.
		type = type.substring(type.indexOf("/")+1, type.length());
		final IPLMDictionaryPublicClassItf classItf = 
				new IPLMDictionaryPublicFactory().getDictionary().getClass(adapter.getContext(), type);
		IVPLMAttributesManagement attrMgt = null;

		final boolean isLogicalReference = classItf.isKindOf(adapter.getContext(), "RFLVPMLogicalReference");
		final boolean isLogicalInterfaceRep = classItf.isKindOf(adapter.getContext(), "RFLVPMLogicalInterfaceRepReference");
		// Logical references and logical interface rep references use logical attribute services;
		// every other class uses the functional ones.
		if(isLogicalReference || isLogicalInterfaceRep) {
			attrMgt = new VPLMLogicalAuthoringProvider(adapter.session).getAttributesManagementServices();
		} else {
			attrMgt = new VPLMFunctionalAuthoringProvider(adapter.session).getAttributesManagementServices();
		}
		// update attributes if any
		super.modifyAttributes(attrMgt, adapter, object);
		
		// OK, now consider the associated Stream: get the associated binary format.
		final PLMxEntityDef plMxEntityDef = adapter.getPLMxEntityDef(enoRepRef.id);
		String stream = object.stream;
		if(stream != null) {
			// The stream text is stored as its UTF-8 bytes, not decoded, tagged with the rep
			// reference's format.
			byte[] content =  stream.getBytes("UTF-8");
			PLMxByteData assoc = new PLMxByteData(enoRepRef.format, content);
			PLMxStreamStorage streamStorage = adapter.session.getVPLMAccess()
					.getAssociatedStream(plMxEntityDef.getPLMIdentifier(), enoRepRef.format);
			streamStorage.open("w");
			streamStorage.writeStream(assoc, true);
		}
		// eliminate stream stuff from object.
		object.stream = null;
	}
}
