/*
 * Holds the shared string and integer constants of the IRPC package: type names, replication and
 * discovery attribute names, filter keys and direction codes. Attribute names such as V_NAME and
 * PLM_EXTERNAL_ID are the keys that EnoviaObject and its subclasses pass to findEnoviaAttribute
 * and setAttribute when reading and writing titles, so changing one of those values changes which
 * attribute a title comes from.
 */
package com.lanvebex.system_cockpit.enovia.irpc;

/**
 * definition of constants used for IRPC
 */
public class IRPCConstants {

	//Type
	public static final String LOGICAL_REFERENCE = "RFLVPMLogicalReference";
	public static final String FUNCTIONAL_REFERENCE = "RFLPLMFunctionalReference";
	public static final String LOGICAL_INSTANCE = "RFLVPMLogicalInstance";
	public static final String FUNCTIONAL_INSTANCE = "RFLPLMFunctionalInstance";
	public static final String LOGICAL_PORT_INSTANCE = "RFLVPMSystemTypeExpositionInstance";
	public static final String FUNCTIONAL_PORT_INSTANCE = "RFLPLMFlowExpositionInstance";
	public static final String LOGICAL_PORT_REFERENCE = "RFLVPMSystemTypeReference";
	public static final String LOGICAL_INTERFACE_SERVICE = "RFLVPMServicesReference";
	public static final String LOGICAL_PORT_SERVICE = "RFLVPMServicesExpositionInstance";
	public static final String LOGICAL_CONNECTION = "RFLVPMLogicalConnection";
	public static final String FUNCTIONAL_PORTT_REFERENCE = "RFLPLMFlowReference";
	public static final String PLM_CORE_REFERENCE = "PLMCoreRepReference";
	public static final String FUNCTIONAL_CONNECTION = "RFLPLMFunctionalConnection";
	public static final String IMPLEMENT_CONNECTION = "RFLPLMImplementConnection";

	//Replication type
	public static final String REP_Discipline = "REPDiscipline";
	public static final String REP_Format = "REPFormat";

	//Replication attributes
	public static final String RESERVED = "reserved";
	public static final String RESERVEDBY = "reservedby";
	public static final String NAME = "name";
	/**
	 * EnoviaInstance and EnoviaPort read their title from this attribute first, while EnoviaObject
	 * checks it only when V_NAME is absent.
	 */
	public static final String PLM_EXTERNAL_ID = "PLM_ExternalID";
	public static final String V_IDENTIFIER = "V_Identifier";
	public static final String V_DESCRIPTION = "V_description";
	public static final String V_DISCIPLINE = "V_discipline";

	//Discovery
	public static final String V_DIRECTION = "V_Direction";
	public static final String V_INTERACTION_TYPE = "V_InteractionType";
	/**
	 * Attribute lookup compares names with String.equals, so the case must match exactly;
	 * EnoviaObject.setTitle stores a null value under this name when given an empty title.
	 */
	public static final String V_NAME = "V_Name";

	public static final String MAINDERIVED = "Main Derived";
	public static final String MAINPRODUCT = "Main Product";

	//Constants for MultiSelect
	public static final String IS_UNKNOWN_LEVEL = "isUnknownLevel";
	public static final String PHYSICAL_ID = "physicalid";


	//Constants for EffectivityFilter
	public static final String V_HAS_CONFIG_EFFECTIVITY = "V_hasConfigEffectivity";
	public static final String COMMAND_SEPARATOR = "|";


	//For Logical Inputs
	// V_Direction
	public static final int	L_V_DIRECTION_CONSUMPTION = 1;
	/**
	 * Logical and functional codes share the values 1 and 2, and EnoviaObject.direction starts at
	 * -1, which matches neither.
	 */
	public static final int	L_V_DIRECTION_EMISSION = 2;
	
	//For Functional Inputs
	// V_Direction
	public static final int	F_V_DIRECTION_CONSUMPTION = 1;
	public static final int	F_V_DIRECTION_EMISSION = 2;
	

	
	public IRPCConstants() {
	}
	
	
	


}
