package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;

import java.util.Map;
import java.util.Set;

//This interface describes additional change to control what will be output by the system.
public interface IEnoviaTranslator
{

	/**
	 * Implementations are obtained through AbstractCommandEvaluator.getTranslator; every method
	 * gets the adapter for context access.
	 */
	void populateEnoviaObject(EnoviaObject pObject, PLMCoreModelerSession pmcs, BasicSwitchAdapter pBasicSwitchAdapter) throws Exception ;

	/**
	 * Batch form of populateEnoviaObject; pTypeName2IDs maps each key to a set of ids.
	 */
	void populateEnoviaObjects(Map<String, EnoviaObject> pObjects, Map<String, Set<String>> pTypeName2IDs, PLMCoreModelerSession pmcs, BasicSwitchAdapter pBasicSwitchAdapter) throws Exception ;


	// Tells whether the representation is needed.
	boolean isRepAvailable(PLMxRepresentationEntity pRepresentation, String pType, BasicSwitchAdapter pBasicSwitchAdapter);
	/**
	 * Overload that takes the reference entity instead of a type name.
	 */
	boolean isRepAvailable(PLMxRepresentationEntity pRepresentation, PLMxReferenceEntity pRefEntity, BasicSwitchAdapter pBasicSwitchAdapter);

	/** Computes the search expression for the representation type based on the object requested 
	 * @param pEnoviaObject 
	 * @param pIPLMDictionaryPublicClassItf 
	 * @param pIPLMDictionaryPublicInterfaceItf 
	 * @param pBasicSwitchAdapter 
	 */
	String computeSearchExpression(EnoviaObject pEnoviaObject,  IPLMDictionaryPublicClassItf pIPLMDictionaryPublicClassItf, IPLMDictionaryPublicInterfaceItf pIPLMDictionaryPublicInterfaceItf, BasicSwitchAdapter pBasicSwitchAdapter) throws Exception;
	/** Adds attributes not normally returned to the objects, based on user configuration.
	 */
	void populateEnoviaObjectsFromMap(Map<String, EnoviaObject> pAllEnoviaObject, Map<String , PLMxEntityDef> pEntityDefs, BasicSwitchAdapter pBasicSwitchAdapter);

	String getCusto(String key, BasicSwitchAdapter pBasicSwitchAdapter);
	Map<String, String> getMapForRepresentation();
	
}
