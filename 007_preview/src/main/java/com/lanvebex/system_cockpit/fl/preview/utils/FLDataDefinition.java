package com.lanvebex.system_cockpit.fl.preview.utils;

import com.lanvebex.system_cockpit.fl.preview.PreviewIContentAccess;
import com.lanvebex.system_cockpit.fl.preview.tcl.TclArray;

//-------------------------------------------------------------------------------------------------
/**
 * Defines Typically all the PLM queries attributes on which we rely for the construction
 * This is not exhaustive and not meant to be as it is really dependent of Application needs
 */
public class FLDataDefinition
{
    /**
     * Holder class gives lazy, thread-safe creation of the singleton on the first instance() call.
     */
    private static final class Holder
    {
        private static final FLDataDefinition instance = new FLDataDefinition();
    }

    public static FLDataDefinition instance()
    {
        return Holder.instance;
    }

    /**
     * Fields are public and not final so MappedFLDataDefinition can overwrite them with prefixed
     * names in its constructor.
     */
    public String FunctionalReference = "RFLPLMFunctionalReference";
    public String FlowReference = "RFLPLMFlowReference";
    public String FunctionalPort = "RFLPLMFunctionalConnector";
    public String FunctionalCommunicationReference = "RFLPLMFunctionalCommunicationReference";
    public String FunctionalRepReference = "RFLPLMFunctionalRepReference";

    /**
     * These view names are compared both as types and as discipline values in the isXxx checks
     * below.
     */
    public String FunctionalRepMainView = "Schema";
    public String FunctionalRepAlternativeView = "Schema_Alternative";
    public String FunctionalRepPicture = "Picture";
    public String FunctionalRepSnapshot = "Schema_Snapshot";
    public String FunctionalRepSymbol = "Symbol_Fct";

    public String FunctionalInstance = "RFLPLMFunctionalInstance";
    public String FlowExpositionInstance = "RFLPLMFlowExpositionInstance";
    public String FunctionalCommunicationInstance = "RFLPLMFunctionalCommunicationInstance";
    public String FlowInstance = "RFLPLMFlowInstance";
    public String FunctionalRepInstance = "RFLPLMFunctionalRepInstance";
    public String FunctionalConnection = "RFLPLMFunctionalConnection";

    public String LogicalReference = "RFLVPMLogicalReference";
    public String SystemTypeReference = "RFLVPMSystemTypeReference";
    public String LogicalPort = "RFLVPMLogicalPort";
    public String LogicalCommunicationReference = "RFLVPMLogicalCommunicationReference";
    public String LogicalRepReference = "RFLVPMLogicalRepReference";

    public String LogicalRepMainView = "Schema_Log";
    public String LogicalRepAlternativeView = "Schema_Alternative_Log";
    public String LogicalRepPicture = "Picture_Log";
    public String LogicalRepSnapshot = "Schema_Snapshot_Log";
    public String LogicalRepSymbol = "Symbol_Log";

    public String LogicalInstance = "RFLVPMLogicalInstance";
    public String SystemTypeExpositionInstance = "RFLVPMSystemTypeExpositionInstance";
    public String SystemTypeInstance = "RFLVPMSystemTypeInstance";
    public String LogicalCommunicationInstance = "RFLVPMLogicalCommunicationInstance";
    public String LogicalRepInstance = "RFLVPMLogicalRepInstance";
    public String LogicalConnection = "RFLVPMLogicalConnection";

    /**
     * Relation names use the slash-separated "VPLMrel/..." form even here, unlike the dotted
     * attribute selectables.
     */
    public String PortRelation = "VPLMrel/PLMPort/V_Owner";
    public String ConnectionRelation = "VPLMrel/PLMConnection/V_Owner";

    /**
     * Selectable keys looked up by searchTclValue; they must match the first element of a response
     * group exactly.
     */
    public String PLMTitle = "attribute[PLMEntity.V_Name]";
    public String PLMName = "attribute[PLMEntity.PLM_ExternalID]";
    public String REVISION = "revision";

    public String PLMInstanceTitle = "attribute[PLMInstance.V_Name]";
    public String PLMInstanceName = "attribute[PLMInstance.PLM_ExternalID]";
    public String TO_PLMTitle = "to.attribute[PLMEntity.V_Name]";
    public String TO_REVISION = "to.revision";

    public String PLMTreeOrder = "attribute[PLMInstance.V_TreeOrder]";
    public String PLMCnxTreeOrder = "attribute[PLMConnection.V_CnxTreeOrder]";

    public String PLMStreamDescriptors = "attribute[StreamDescriptors]";

    public String PLMDiscipline = "attribute[PLMEntity.V_discipline]";

    public String FunctionalPortDirection = "attribute[RFLPLMFunctionalConnector.V_Direction]";
    public String FlowCategory = "attribute[RFLPLMFlowReference.V_Category]";
    public String FlowDirection = "attribute[RFLPLMFlowExpositionInstance.V_Direction]";
    public String FunctionalCommunicationType = "attribute[RFLPLMFunctionalCommunicationReference.V_CommunicationType]";

    public String LogicalPortDirection = "attribute[LPAbstractPort.V_Direction]";
    public String SystemTypeDirection = "attribute[RFLVPMSystemTypeExpositionInstance.V_Direction]";
    public String LogicalCommunicationType = "attribute[RFLVPMLogicalCommunicationReference.V_CommunicationType]";

    /**
     * @brief Check if the response corresponds to view type
     * @param previewIContentAdapter The helper allowing to check if one type is derived from the other
     * @param  fields The response fields
     * @return true if responses fields corresponds to a drawing
     */

    public boolean isMainView(PreviewIContentAccess previewIContentAdapter, TclArray fields)
    {
        String type = FLUtils.getReferenceType(fields);
        String discipline = FLUtils.getReferenceAttribute(fields, PLMDiscipline);

        // Any single match is enough: a type check against either the functional or logical main
        // view, or a discipline equal to either name.
        return previewIContentAdapter.checkType(FunctionalRepMainView, type)
                || previewIContentAdapter.checkType(LogicalRepMainView, type)
                || FunctionalRepMainView.equals(discipline) || LogicalRepMainView.equals(discipline);
    }

    /**
     * @brief Check if the response corresponds to view type
     * @param previewIContentAdapter The helper allowing to check if one type is derived from the other
     * @param  fields The response fields
     * @return true if responses fields corresponds to a drawing
     */

    public boolean isAlternativeView(PreviewIContentAccess previewIContentAdapter, TclArray fields)
    {
        String type = FLUtils.getReferenceType(fields);
        String discipline = FLUtils.getReferenceAttribute(fields, PLMDiscipline);

        // Same rule as isMainView, using the alternative view names.
        return previewIContentAdapter.checkType(FunctionalRepAlternativeView, type)
                || previewIContentAdapter.checkType(LogicalRepAlternativeView, type)
                || FunctionalRepAlternativeView.equals(discipline)
                || LogicalRepAlternativeView.equals(discipline);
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

        // Same rule as isMainView, using the picture names.
        return previewIContentAdapter.checkType(FunctionalRepPicture, type)
                || previewIContentAdapter.checkType(LogicalRepPicture, type) || FunctionalRepPicture.equals(discipline)
                || LogicalRepPicture.equals(discipline);
    }
}
