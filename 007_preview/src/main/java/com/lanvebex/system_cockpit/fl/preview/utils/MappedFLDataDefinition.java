/*
 * Replaces FLDataDefinition's names with prefixed forms: VPLMtyp/ for types, VPLMrel/ for instance
 * relations, and VPLMatt/ or VPLMsys/ inside attribute selectables. It also keeps a map from TCL
 * attribute names to properties. The view and picture checks here require both the type and the
 * discipline to match. They compare the discipline against the unprefixed names held by the base
 * FLDataDefinition singleton, which this constructor leaves untouched.
 */
package com.lanvebex.system_cockpit.fl.preview.utils;

import com.lanvebex.system_cockpit.fl.preview.PreviewIContentAccess;
import com.lanvebex.system_cockpit.fl.preview.tcl.TclArray;

import java.util.HashMap;
import java.util.Map;

public class MappedFLDataDefinition extends FLDataDefinition
{
    /**
     * The holder delays creating the singleton until instance() first loads the holder class, and
     * JVM class initialization runs that only once, even with concurrent callers.
     */
    private static final class Holder
    {
        private static final MappedFLDataDefinition instance = new MappedFLDataDefinition();
    }

    /**
     * Returns this subclass's own singleton, a separate object from FLDataDefinition.instance(),
     * whose fields keep their unprefixed values.
     */
    public static MappedFLDataDefinition instance()
    {
        return Holder.instance;
    }

    /**
     * Protected and mutable so subclasses can add entries; a repeated key replaces the earlier
     * property.
     */
    protected Map<String, String> _mappedAttributes = new HashMap<>();

    /**
     * The base field initializers have already run when this body starts, so each super.X read
     * still gives the plain name before the same field is overwritten; running an assignment twice
     * would add the prefix twice.
     */
    protected MappedFLDataDefinition()
    {
        // TCL attribute name for the key, SPS corresponding property for the value
        _mappedAttributes.put("V_maturity", "current");
        _mappedAttributes.put("V_version", "revision");
        _mappedAttributes.put("V_user", "owner");
        _mappedAttributes.put("V_organization", "organization");
        _mappedAttributes.put("V_project", "project");
        _mappedAttributes.put("LOCKSTATUS", "reserved");
        _mappedAttributes.put("LOCKUSER", "reservedby");
        _mappedAttributes.put("C_created", "originated");
        _mappedAttributes.put("C_modified", "modified");

        // For example, FunctionalReference becomes VPLMtyp/RFLPLMFunctionalReference.
        this.FunctionalReference = "VPLMtyp/" + super.FunctionalReference;
        this.FlowReference = "VPLMtyp/" + super.FlowReference;
        this.FunctionalPort = "VPLMtyp/" + super.FunctionalPort;
        this.FunctionalCommunicationReference = "VPLMtyp/" + super.FunctionalCommunicationReference;
        this.FunctionalRepReference = "VPLMtyp/" + super.FunctionalRepReference;

        // All five functional rep kinds share one type here, so the type alone cannot tell them
        // apart, and the checks below also test the discipline.
        this.FunctionalRepMainView = "VPLMtyp/RFLPLMFunctionalRepReference";
        this.FunctionalRepAlternativeView = "VPLMtyp/RFLPLMFunctionalRepReference";
        this.FunctionalRepPicture = "VPLMtyp/RFLPLMFunctionalRepReference";
        this.FunctionalRepSnapshot = "VPLMtyp/RFLPLMFunctionalRepReference";
        this.FunctionalRepSymbol = "VPLMtyp/RFLPLMFunctionalRepReference";

        // Instances take the VPLMrel/ prefix, while connections take VPLMtyp/ like references.
        this.FunctionalInstance = "VPLMrel/" + super.FunctionalInstance;
        this.FlowExpositionInstance = "VPLMrel/" + super.FlowExpositionInstance;
        this.FlowInstance = "VPLMrel/" + super.FlowInstance;
        this.FunctionalCommunicationInstance = "VPLMrel/" + super.FunctionalCommunicationInstance;
        this.FunctionalRepInstance = "VPLMrel/" + super.FunctionalRepInstance;
        this.FunctionalConnection = "VPLMtyp/" + super.FunctionalConnection;

        this.LogicalReference = "VPLMtyp/" + super.LogicalReference;
        this.SystemTypeReference = "VPLMtyp/" + super.SystemTypeReference;
        this.LogicalPort = "VPLMtyp/" + super.LogicalPort;
        this.LogicalCommunicationReference = "VPLMtyp/" + super.LogicalCommunicationReference;
        this.LogicalRepReference = "VPLMtyp/" + super.LogicalRepReference;

        // The logical rep kinds share one type in the same way as the functional ones.
        this.LogicalRepMainView = "VPLMtyp/RFLVPMLogicalRepReference";
        this.LogicalRepAlternativeView = "VPLMtyp/RFLVPMLogicalRepReference";
        this.LogicalRepPicture = "VPLMtyp/RFLVPMLogicalRepReference";
        this.LogicalRepSnapshot = "VPLMtyp/RFLVPMLogicalRepReference";
        this.LogicalRepSymbol = "VPLMtyp/RFLVPMLogicalRepReference";

        this.LogicalInstance = "VPLMrel/" + super.LogicalInstance;
        this.SystemTypeExpositionInstance = "VPLMrel/" + super.SystemTypeExpositionInstance;
        this.SystemTypeInstance = "VPLMrel/" + super.SystemTypeInstance;
        this.LogicalCommunicationInstance = "VPLMrel/" + super.LogicalCommunicationInstance;
        this.LogicalRepInstance = "VPLMrel/" + super.LogicalRepInstance;
        this.LogicalConnection = "VPLMtyp/" + super.LogicalConnection;

        // The instance title and name selectables point to the same PLMEntity attributes as the
        // reference ones.
        this.PLMTitle = "attribute[" + "VPLMatt/PLMEntity/V_Name]";
        this.PLMName = "attribute[" + "VPLMatt/PLMEntity/PLM_ExternalID]";

        this.PLMInstanceTitle = "attribute[" + "VPLMatt/PLMEntity/V_Name]";
        this.PLMInstanceName = "attribute[" + "VPLMatt/PLMEntity/PLM_ExternalID]";

        this.PLMTreeOrder = "attribute[" + "VPLMatt/PLMInstance/V_TreeOrder]";
        this.PLMCnxTreeOrder = "attribute[" + "VPLMatt/PLMConnection/V_CnxTreeOrder]";

        // StreamDescriptors is read under the VPLMsys/ namespace instead of VPLMatt/.
        this.PLMStreamDescriptors = "attribute[VPLMsys/" + "StreamDescriptors]";

        this.PLMDiscipline = "attribute[" + "VPLMatt/PLMEntity/V_discipline]";

        this.FunctionalPortDirection = "attribute[" + "VPLMatt/RFLPLMFunctionalConnector/V_Direction]";
        this.FlowCategory = "attribute[" + "VPLMatt/RFLPLMFlowReference/V_Category]";
        this.FlowDirection = "attribute[" + "VPLMatt/RFLPLMFlowExpositionInstance/V_Direction]";
        this.FunctionalCommunicationType = "attribute[" + "VPLMatt/RFLPLMFunctionalCommunicationReference/V_CommunicationType]";

        this.LogicalPortDirection = "attribute[" + "VPLMatt/LPAbstractPort/V_Direction]";
        this.SystemTypeDirection = "attribute[" + "VPLMatt/RFLVPMSystemTypeExpositionInstance/V_Direction]";
        // PortRelation, ConnectionRelation, REVISION, TO_PLMTitle and TO_REVISION are never
        // reassigned here and keep their base values.
        this.LogicalCommunicationType = "attribute[" + "VPLMatt/RFLVPMLogicalCommunicationReference/V_CommunicationType]";
    }

    /**
     * @brief Check if the response corresponds to view type
     * @param previewIContentAdapter The helper allowing to check if one type is derived from the other
     * @param fields The response fields
     * @return true if responses fields corresponds to a drawing
     */

    public boolean isMainView(PreviewIContentAccess previewIContentAdapter, TclArray fields)
    {
        // PLMDiscipline here is this instance's prefixed selectable. The base check accepts the
        // type or the discipline alone, but this one needs both to match. That means a type
        // accepted by checkType for the functional rep type with discipline Schema, or for the
        // logical rep type with discipline Schema_Log. A functional rep with discipline Picture
        // fails here and passes isPicture.
        String type = FLUtils.getReferenceType(fields);
        String discipline = FLUtils.getReferenceAttribute(fields, PLMDiscipline);

        return (previewIContentAdapter.checkType(this.FunctionalRepMainView, type) && FLDataDefinition.instance().FunctionalRepMainView.equals(discipline))
                || (previewIContentAdapter.checkType(this.LogicalRepMainView, type) && FLDataDefinition.instance().LogicalRepMainView.equals(discipline));
    }

    /**
     * @brief Check if the response corresponds to view type
     * @param previewIContentAdapter The helper allowing to check if one type is derived from the other
     * @param fields The response fields
     * @return true if responses fields corresponds to a drawing
     */

    public boolean isAlternativeView(PreviewIContentAccess previewIContentAdapter, TclArray fields)
    {
        String type = FLUtils.getReferenceType(fields);
        String discipline = FLUtils.getReferenceAttribute(fields, PLMDiscipline);

        // Since && binds tighter than ||, the unbracketed second pair groups the same way as the
        // first.
        return (previewIContentAdapter.checkType(this.FunctionalRepAlternativeView, type)
                && FLDataDefinition.instance().FunctionalRepAlternativeView.equals(discipline))
                || previewIContentAdapter.checkType(this.LogicalRepAlternativeView, type)
                        && FLDataDefinition.instance().LogicalRepAlternativeView.equals(discipline);
    }

    /**
     * @brief Check if the response corresponds to a picture type
     * @param fields The response fields
     * @return true if responses fields corresponds to a picture
     */

    public boolean isPicture(PreviewIContentAccess previewIContentAdapter, TclArray fields)
    {
        String type = FLUtils.getReferenceType(fields);
        String discipline = FLUtils.getReferenceAttribute(fields, PLMDiscipline);

        // Compares the discipline with the base names Picture and Picture_Log.
        return (previewIContentAdapter.checkType(this.FunctionalRepPicture, type) && FLDataDefinition.instance().FunctionalRepPicture.equals(discipline))
                || (previewIContentAdapter.checkType(this.LogicalRepPicture, type) && FLDataDefinition.instance().LogicalRepPicture.equals(discipline));
    }

}
