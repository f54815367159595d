/*
 * Turns the text rows returned by model queries into EnoviaObject, EnoviaInstance, EnoviaReference
 * and EnoviaConnection objects, and fills those objects from modeler entity definitions. The
 * static parsers split the input into records with a regex delimiter, split each record on "|" or
 * "*", and read fields counted from the end of the record, so any extra leading fields are
 * ignored. The instance methods implement IEnoviaTranslator. populateEnoviaObjects fetches entity
 * definitions per type group and passes each one to internalpopulate, which copies names,
 * descriptions and attributes onto the matching object. computeSearchExpression goes the other way
 * and turns an object's attributes into a where clause. The port-to-instance id map filled by
 * getEnoviaInstancesForFPort is read by both getEnoviaObjectForFConnection overloads, so ids are
 * replaced only if that map was filled first.
 */
package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaAttribute;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.vplm.data.PLMQLNULL;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.dictionary.PLMDictionaryServices;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import matrix.db.AttributeType;
import matrix.db.AttributeTypeList;
import matrix.db.BusinessType;
import matrix.db.BusinessTypeList;
import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class EnoviaObjectUtils implements IEnoviaTranslator {

	/**
	 * Selectable names for the lock flag and the lock owner, used both to read lock data in
	 * internalpopulate and as accepted attribute names in computeSearchExpression.
	 */
	private static final String RESERVED = "reserved";
	private static final String RESERVEDBY = "reservedby";
	private static final String PARTIAL_CONF = "Partial Configuration";
	private static final String MAINDERIVED = "Main Derived";
	private static final String MAINPRODUCT = "Main Product";

	/**
	 * Maps a short reference type to a text that isRepAvailable expects inside the
	 * representation's PLM type. getMapForRepresentation hands out this same map, so a caller's
	 * changes affect later checks.
	 */
	private Map<String, String> representationMap = new HashMap<>();
	public EnoviaObjectUtils() {
		representationMap.put("EESystemMapping",  "EESystemMappingRep");
		representationMap.put("EECharacterization",  "EECharacterizationRep");
		representationMap.put("EEClientServerInterface",  "EEClientServerInterfaceRep");
		representationMap.put("EEExecutableEntity",  "EEExecutableEntityRep");
		representationMap.put("EEMatrix",  "EEMatrixRepresentation");


	}
	
	/**
	 * As a split regex this cuts text at every newline followed by "1|", so each token starts just
	 * after that prefix and the prefix is not part of the token.
	 */
	private static String expandDelimiter = "\n1\\|";

	public static String getExpandDelimiter() {
		return expandDelimiter;
	}

	/**
	 * Needs at least four pipe fields per record, read from the end as type, description, name,
	 * id. For example "Part|d1|N1|42" gives type Part, description d1, name N1 and id 42. The type
	 * field is read only when the delimiter contains a newline; otherwise the type argument is
	 * used, and a null argument leaves the type unset. String.split drops trailing empty fields,
	 * so a record with an empty id has one field fewer and may be skipped.
	 */
	public static List<EnoviaObject> getEnoviaObjectswithType(String list, String delimiter, String type) {
		List<EnoviaObject> objectList = new ArrayList<>();
		// Pattern.compile(delimiter).pattern() returns the delimiter unchanged, so split still
		// treats it as a regex, and an invalid pattern throws PatternSyntaxException at the
		// compile call.
		String[] token1 = list.split(Pattern.compile(delimiter).pattern());

		for (int i = 0; i < token1.length; i++) {


			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\|").pattern());
				if (elements.length >= 4) {
					String name = elements[elements.length - 2];
					String id = elements[elements.length - 1];
					String description = elements[elements.length - 3];
					EnoviaObject o = new EnoviaObject();
					if (delimiter.contains("\n")) {
						o.setType(elements[elements.length - 4]);
					} else {
						if (type != null) {
							o.setType(type);

						}
					}
					o.setDescription(description);
					o.setId(id);
					o.setName(name);
					objectList.add(o);
					
					// The object is already in the list, and the flag is added to that same
					// instance, so the added attribute is visible through the returned list.
					if(PARTIAL_CONF.equals(o.type)) {
						o.attributes.add(new EnoviaAttribute("isPartial", "true"));
					}
				}
			}
		}
		return objectList;
	}

	/**
	 * Each record needs at least eight pipe fields. The last eight hold the referenced object as
	 * type, description, id, name and then the instance as type, description, id, name. For
	 * example "RT|rd|r1|RN|IT|id1|i1|IN" gives reference r1 named RN and instance i1 named IN.
	 * Every instance gets the passed reference as its parent, whether or not that reference is
	 * null.
	 */
	public static List<EnoviaInstance> getEnoviaInstanceReference(String list, String delimiter,
			EnoviaReference enoviaReference) {
		List<EnoviaInstance> objectList = new ArrayList<>();
		String[] token1 = list.split(Pattern.compile(delimiter).pattern());

		for (int i = 0; i < token1.length; i++) {

			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\|").pattern());
				if (elements.length >= 8) {
					String refName = elements[elements.length - 5];
					String refId = elements[elements.length - 6];
					String refDescription = elements[elements.length - 7];
					String refType = elements[elements.length - 8];
					EnoviaReference enoviaRef = new EnoviaReference();
					enoviaRef.setType(refType);
					enoviaRef.setDescription(refDescription);
					enoviaRef.setId(refId);
					enoviaRef.setName(refName);

					EnoviaInstance o = new EnoviaInstance();
					o.parentReference = enoviaReference;
					String name = elements[elements.length - 1];
					String id = elements[elements.length - 2];
					String description = elements[elements.length - 3];
					o.setType(elements[elements.length - 4]);
					o.setDescription(description);
					o.setId(id);
					o.setName(name);
					o.ref = enoviaRef;
					objectList.add(o);

				}
			}
		}
		return objectList;

	}
	/**
	 * Works like getEnoviaInstanceReference, but a direction field sits between the reference's
	 * four fields and the instance's four fields, so at least nine fields are required. For
	 * example "RT|rd|r1|RN|2|IT|id1|i1|IN" also sets direction 2 on the instance.
	 */
	public static List<EnoviaInstance> getEnoviaInstanceType(String list, String delimiter,
			EnoviaReference enoviaReference) {
		List<EnoviaInstance> objectList = new ArrayList<>();
		String[] token1 = list.split(Pattern.compile(delimiter).pattern());

		for (int i = 0; i < token1.length; i++) {

			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\|").pattern());
				if (elements.length >= 9) {
					String refName = elements[elements.length - 6];
					String refId = elements[elements.length - 7];
					String refDescription = elements[elements.length - 8];
					String refType = elements[elements.length - 9];
					EnoviaReference enoviaRef = new EnoviaReference();
					enoviaRef.setType(refType);
					enoviaRef.setDescription(refDescription);
					enoviaRef.setId(refId);
					enoviaRef.setName(refName);

					EnoviaInstance o = new EnoviaInstance();
					o.parentReference = enoviaReference;
					String name = elements[elements.length - 1];
					String id = elements[elements.length - 2];
					String description = elements[elements.length - 3];
					String type = elements[elements.length - 4];
					String direction =  elements[elements.length - 5];
					// An empty or non-numeric direction is ignored: the NumberFormatException is
					// swallowed and the instance keeps whatever direction it had.
					if (direction != null && !direction.equals("")) {
						try {
							o.setDirection(new Integer(direction));
						} catch (NumberFormatException e) {
						}
					}
					o.setType(type);
					o.setDescription(description);
					o.setId(id);
					o.setName(name);
					o.ref = enoviaRef;
					objectList.add(o);
				}
			}
		}
		return objectList;

	}


	/**
	 * Returns the selectable used as the display name. The checks run in order and the last match
	 * wins, so a type containing both "Requirement" and "VPLMtyp" gets the external id attribute.
	 * A null rootType throws NullPointerException.
	 */
	public static String getDisplayNameAttribute(String rootType) {
		String nameAttribute = "name";
		if(rootType.contains("Requirement")) {
			nameAttribute = "attribute[Title]";
		}
		if("Products".equals(rootType)) {
			nameAttribute = "name";
		}
		if(rootType.contains("VPLMtyp")) {
			nameAttribute = "attribute[VPLMatt/PLMEntity/PLM_ExternalID]";
		}
		return nameAttribute;
	}

	/**
	 * Returns a regex that callers pass as the split delimiter of the parsers below; any type
	 * other than the two handled here is returned unchanged. For "Requirement Specification" with
	 * one child type "Sub Spec", the result is "(Requirement\sSpecification|Sub\sSpec)". Any
	 * Throwable while reading the type tree makes the result an empty string.
	 */
	public static String getDelimiterForType(String type, BasicSwitchAdapter adapter) {
		String delimiter = type;
		if("Products".equals(type)) {
			// Builds a regex alternation of the type names, with spaces written as \s.
			delimiter = "(Hardware\\sProduct|Software\\sProduct)";
		}
		if("Requirement Specification".equals(type)) {
			//get all children
			String typeAlternation = "(Requirement Specification";
			BusinessType bt = new BusinessType(type, adapter.getContext().getVault());
			try {
				bt.open(adapter.getContext());
				BusinessTypeList btList = bt.getChildren(adapter.getContext());
				for(Iterator iterator = btList.iterator(); iterator.hasNext();) {
					BusinessType childType = (BusinessType) iterator.next();
					typeAlternation += "|"+childType.getName();
				}
				bt.close(adapter.getContext());
				// The replacement string holds a backslash followed by s, which replaceAll writes
				// literally, so each space in the names becomes the regex \s. This is applied
				// after the opening parenthesis and all child names are added.
				delimiter = typeAlternation.replaceAll(" ", "\\\\s") + ")";
			} catch (Throwable e) {
				delimiter = "";
			}
		}
		return delimiter;
	}

	/**
	 * Needs more than three pipe fields, with description, name and id as the last three. If the
	 * name field is empty, the second field is used instead. Unlike getEnoviaObjectswithType, a
	 * non-null type argument takes priority, and the fallback type is the first field rather than
	 * the fourth from the end, read only for newline delimiters.
	 */
	public static List<EnoviaObject> getEnoviaObjects(String list, String delimiter, String type) {
		List<EnoviaObject> objectList = new ArrayList<>();
		String[] token1 = list.split(Pattern.compile(delimiter).pattern());

		for (int i = 0; i < token1.length; i++) {


			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\|").pattern());
				if (elements.length > 3) {
					String name = elements[elements.length - 2];
					if(name.isEmpty()){
						name = elements[1];
					}
					String id = elements[elements.length - 1];
					String description = elements[elements.length - 3];
					EnoviaObject o = new EnoviaObject();
					if (type != null) {
						o.setType(type);

					}else {
						if (delimiter.contains("\n")) {
							o.setType(elements[0]);
						}
					}
					o.setDescription(description);
					o.setId(id);
					o.setName(name);
					objectList.add(o);
					if(PARTIAL_CONF.equals(o.type)) {
						o.attributes.add(new EnoviaAttribute("isPartial", "true"));
					}
				}
			}
		}
		return objectList;
	}


	/**
	 * Same as getEnoviaObjects without a description: more than two fields, with name and id as
	 * the last two. For example "T|x|N|7" with a newline delimiter and no type gives type T, name
	 * N and id 7.
	 */
	public static List<EnoviaObject> getEnoviaObjectsWithoutDescription(String list, String delimiter, String type) {
		List<EnoviaObject> objectList = new ArrayList<>();
		String[] token1 = list.split(Pattern.compile(delimiter).pattern());

		for (int i = 0; i < token1.length; i++) {


			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\|").pattern());
				if (elements.length > 2) {
					String name = elements[elements.length - 2];
					if(name.isEmpty()){
						name = elements[1];
					}
					String id = elements[elements.length - 1];
					EnoviaObject o = new EnoviaObject();
					if (type != null) {
						o.setType(type);

					} else {
						if (delimiter.contains("\n")) {
							o.setType(elements[0]);
						}
					}
					o.setId(id);
					o.setName(name);
					objectList.add(o);
					if(PARTIAL_CONF.equals(o.type)) {
						o.attributes.add(new EnoviaAttribute("isPartial", "true"));
					}
				}
			}
		}
		return objectList;
	}

	/**
	 * The delimiter argument is not used; records are always split on a newline followed by "1*",
	 * and fields on "*". The last field holds pipe-separated types and the one before it holds the
	 * matching pipe-separated ids, paired by position. For example "...*a|b*T1|T2" gives objects
	 * a/T1 and b/T2. Records with fewer than five fields, or with different id and type counts,
	 * add nothing.
	 */
	public static List<EnoviaObject> getEnoviaObjectForConnection(String list, String delimiter) {
		List<EnoviaObject> objectList = new ArrayList<>();
		String[] token1 = list.split(Pattern.compile("\n1\\*").pattern());

		for (int i = 0; i < token1.length ; i++) {
			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\*").pattern());
				if (elements.length > 4) {
					String type = elements[elements.length - 1];
					String id = elements[elements.length - 2];
					String[] typeArray = type.split(Pattern.compile("\\|").pattern());
					String[] idArray = id.split(Pattern.compile("\\|").pattern());
					if(idArray.length == typeArray.length) {
						int j = 0;
						for (String idId : idArray) {
							EnoviaObject o = new EnoviaObject();
							o.setId(idId);
							o.setType(typeArray[j]);
							objectList.add(o);
							j++;
						}
					}
				}
			}
		}


		return objectList;
	}

	/**
	 * Every pipe-separated field becomes an object carrying only an id. Trailing empty fields are
	 * dropped by split.
	 */
	public static List<EnoviaObject> getEnoviaObjectsId(String list) {
		List<EnoviaObject> objectList = new ArrayList<>();
		String[] token1 =list.split(Pattern.compile("\\|").pattern());

		for (String idId : token1) {
			EnoviaObject o = new EnoviaObject();
			o.setId(idId);
			objectList.add(o);
		}


		return objectList;
	}
	/**
	 * Builds one EnoviaConnection per connection id. The id is read from the fourth field from the
	 * start, while the other overload reads the third field from the end. Rows that share a
	 * connection id add their objects to the same connection, one after another.
	 * NbObjectForFirstPath is set only when the connection is created, so it records the object
	 * count of the first row seen for that id. Lookup is a linear scan of the list built so far.
	 */
	public static List<EnoviaConnection> getEnoviaObjectForConnection1(String liaisonList) {
		List<EnoviaConnection> connectionList = new ArrayList<>();
		String[] token1 = liaisonList.split(Pattern.compile("\n1\\*").pattern());

		for (int i = 0; i < token1.length ; i++) {

			String token = token1[i];
			if(!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\*").pattern());
				if(elements.length > 4) {
					String idConnection = elements[3];
					String type = elements[elements.length -1];
					String id = elements[elements.length -2];
					String[] typeArray = type.split(Pattern.compile("\\|").pattern());
					String[] idArray = id.split(Pattern.compile("\\|").pattern());
					if(idArray.length == typeArray.length) {
						EnoviaConnection connection = findEnoviaConnection(connectionList, idConnection);
						if(null == connection) {
							connection = new EnoviaConnection();
							connection.setId(idConnection);
							connection.setNbObjectForFirstPath(idArray.length);
							connectionList.add(connection);
						}
						int j = 0;
						for (String idId : idArray) {
							EnoviaObject o = new EnoviaObject();
							o.setId(idId);
							o.setType(typeArray[j]);
							connection.getConnectionObjects().add(o);
							j++;
						}
					}
				}
			}
		}
		return connectionList;
	}


	/**
	 * Adds to a list the caller owns, so repeated calls with different texts merge into the same
	 * connections. The connection id is the third field from the end. The first-path count is
	 * written only while getNbObjectForFirstPath returns -1, so an earlier count is never
	 * replaced.
	 */
	public static void getEnoviaObjectForConnection1(String list, List<EnoviaConnection> connectionList) {
		String[] token1 = list.split(Pattern.compile("\n1\\*").pattern());

		for (int i = 0; i < token1.length ; i++) {
			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\*").pattern());
				if (elements.length > 4) {
					String idConnection = elements[elements.length - 3];
					String type = elements[elements.length - 1];
					String id = elements[elements.length - 2];
					String[] typeArray = type.split(Pattern.compile("\\|").pattern());
					String[] idArray = id.split(Pattern.compile("\\|").pattern());
					if(idArray.length == typeArray.length) {
						EnoviaConnection connection = findEnoviaConnection(connectionList, idConnection);
						if(null == connection) {
							connection = new EnoviaConnection();
							connection.setId(idConnection);
							connectionList.add(connection);
						}
						if(connection.getNbObjectForFirstPath() == -1)
							connection.setNbObjectForFirstPath(idArray.length);
						int j = 0;
						for (String idId : idArray) {
							EnoviaObject o = new EnoviaObject();
							o.setId(idId);
							o.setType(typeArray[j]);
							connection.getConnectionObjects().add(o);
							j++;
						}
					}
				}
			}
		}
	}
	/**
	 * Puts one entry per record into idConnection: the key is the second-to-last "*" field and the
	 * value is the last. A repeated key keeps the value from the later record.
	 */
	public static void getEnoviaObjectForPort(String list, Map<String, String> idConnection) {
		String[] token1 = list.split(Pattern.compile("\n1\\*").pattern());

		for (int i = 0; i < token1.length ; i++) {
			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\*").pattern());
				if (elements.length > 4) {
					String id1 = elements[elements.length - 1];
					String id0 = elements[elements.length - 2];
					idConnection.put(id0, id1);
				}
			}
		}
	}
	/**
	 * Returns the first connection whose id equals the given id, or null if none matches. A null
	 * id throws NullPointerException.
	 */
	public static EnoviaConnection findEnoviaConnection(List<EnoviaConnection> objectList, String id) {
		for (EnoviaConnection o : objectList) {
			if (id.equals(o.getId())) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Needs more than four pipe fields, read from the end as direction, type, description, id,
	 * name. For example "x|1|T|d|i9|N" gives direction 1. A non-numeric direction is ignored.
	 */
	public static List<EnoviaObject> getEnoviaObjectswithTypeAndDirection(String list, String delimiter) {
		List<EnoviaObject> objectList = new ArrayList<>();
		String[] token1 = list.split(Pattern.compile(delimiter).pattern());
		for (int i = 0; i < token1.length; i++) {
			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\|").pattern());
				if (elements.length > 4) {
					String name = elements[elements.length - 1];
					String id = elements[elements.length - 2];
					String description = elements[elements.length - 3];
					String type = elements[elements.length - 4];
					String direction =  elements[elements.length - 5];

					EnoviaObject o = new EnoviaObject();
					if (direction != null && !direction.equals("")) {
						try {
							o.setDirection(new Integer(direction));
						} catch (NumberFormatException e) {
						}
					}
					o.setType(type);
					o.setDescription(description);
					o.setId(id);
					o.setName(name);
					objectList.add(o);

				}
			}
		}
		return objectList;
	}


	/**
	 * Each newline-separated line is split by the delimiter regex, and only lines with exactly
	 * four fields, in the order type, description, id, name, produce an object. Because split
	 * drops trailing empties, a line whose name is empty has three fields and is skipped.
	 */
	public static List<EnoviaObject> getEnoviaObjectsFromPrint(String list, String delimiter) {
		List<EnoviaObject> objectList = new ArrayList<>();
		
		for (String line : list.split("\n")) {
			String[] elements = line.split(Pattern.compile(delimiter).pattern());
			if (elements.length == 4) {
				EnoviaObject o = new EnoviaObject();
				for (int i = 0; i < elements.length; i++) {
					if (i == 0) {
						o.setType(elements[i]);
					}
					if (i == 1) {
						o.setDescription(elements[i]);
					}
					if (i == 2) {
						o.setId(elements[i]);
					}
					if (i == 3) {
						o.setName(elements[i]);
					}
				}
				objectList.add(o);

			}
		}
		
		return objectList;
	}
	/**
	 * Accepts a list of any EnoviaObject subtype and returns the first element with the given id,
	 * or null. A null id throws NullPointerException.
	 */
	public static EnoviaObject findEnoviaObject(List<? extends EnoviaObject> objectList, String id) {
		for (EnoviaObject o : objectList) {
			if (id.equals(o.getId())) {
				return o;
			}
		}
		return null;
	}


	/**
	 * Same as the list-filling getEnoviaObjectForConnection1 overload, except that each id found
	 * as a key in connexionPortMap is replaced by its mapped value before the object is created.
	 */
	public static void getEnoviaObjectForFConnection(String list, List<EnoviaConnection> connectionList, Map<String, String> connexionPortMap) {
		String[] token1 = list.split(Pattern.compile("\n1\\*").pattern());

		for (int i = 0; i < token1.length ; i++) {
			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\*").pattern());
				if (elements.length > 4) {
					String idConnection = elements[elements.length - 3];
					String type = elements[elements.length - 1];
					String id = elements[elements.length - 2];
					String[] typeArray = type.split(Pattern.compile("\\|").pattern());
					String[] idArray = id.split(Pattern.compile("\\|").pattern());
					if(idArray.length == typeArray.length) {
						EnoviaConnection connection = findEnoviaConnection(connectionList, idConnection);
						if(null == connection) {
							connection = new EnoviaConnection();
							connection.setId(idConnection);
							connectionList.add(connection);
						}
						if(connection.getNbObjectForFirstPath() == -1)
							connection.setNbObjectForFirstPath(idArray.length);
						int j = 0;
						for (String string : idArray) {
							String idId = string;
							EnoviaObject o = new EnoviaObject();
							if(connexionPortMap.containsKey(idId))
								idId = connexionPortMap.get(idId);
							o.setId(idId);
							o.setType(typeArray[j]);
							connection.getConnectionObjects().add(o);
							j++;
						}
					}
				}
			}
		}
	}

	/**
	 * Needs at least six pipe fields: a port id, then direction, type, description, id and name.
	 * Besides returning the instances, it records port id to instance id in connexionPortMap. For
	 * example "p5|1|T|d|i5|N" maps p5 to i5, so the FConnection parsers later replace p5 with i5.
	 */
	public static List<EnoviaInstance> getEnoviaInstancesForFPort(String list, String delimiter, Map<String, String> connexionPortMap) {
		List<EnoviaInstance> objectList = new ArrayList<>();
		String[] token1 = list.split(Pattern.compile(delimiter).pattern());

		for (int i = 0; i < token1.length; i++) {

			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\|").pattern());
				if (elements.length >= 6) {
					String idPort = elements[elements.length - 6] ;
					EnoviaInstance o = new EnoviaInstance();
					String name = elements[elements.length - 1];
					String id = elements[elements.length - 2];
					String description = elements[elements.length - 3];
					String type = elements[elements.length - 4];
					String direction =  elements[elements.length - 5];
					if (direction != null && !direction.equals("")) {
						try {
							o.setDirection(new Integer(direction));
						} catch (NumberFormatException e) {
						}
					}
					o.setType(type);
					o.setDescription(description);
					o.setId(id);
					o.setName(name);
					objectList.add(o);

					connexionPortMap.put(idPort, id);
				}
			}
		}
		return objectList;

	}


	/**
	 * Lines are split on newline only. Each line with at least five pipe fields names an instance
	 * id followed by the type, description, id and name of a reference. That reference is attached
	 * to the instance with that id in flowInstanceMap; ids missing from the map are ignored.
	 */
	public static void computeFLowInstances(String list, Map<String, EnoviaInstance> flowInstanceMap) {
		String[] token1 = list.split("\n");

		for (int i = 0; i < token1.length; i++) {

			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\|").pattern());
				if (elements.length >= 5) {
					String idInstance = elements[elements.length - 5] ;
					EnoviaReference ref = new EnoviaReference();
					String name = elements[elements.length - 1];
					String id = elements[elements.length - 2];
					String description = elements[elements.length - 3];
					ref.setType(elements[elements.length - 4]);
					ref.setDescription(description);
					ref.setId(id);
					ref.setName(name);

					EnoviaInstance eI = flowInstanceMap.get(idInstance);
					if(null!=eI)
						eI.ref = ref;
				}
			}
		}
	}


	/**
	 * Every non-empty record adds a connection to the result, but fields are filled only when the
	 * record has exactly 10 or 12 "*" fields. Other records leave an empty connection in the list.
	 */
	public static List<EnoviaConnection> getEnoviaObjectForFConnection(String list, Map<String, String> connexionPortMap) {
		List<EnoviaConnection> objectList = new ArrayList<>();
		String[] token1 = list.split(Pattern.compile("\n1\\*").pattern());
		String regexEnd = Pattern.compile("\\|").pattern();
		String regex = Pattern.compile("\\*").pattern();
		for (int i = 0; i < token1.length ; i++) {

			String token = token1[i];
			if(!token.isEmpty()) {
				EnoviaConnection connection = new EnoviaConnection();
				String[] res = token.split(regex);
				objectList.add(connection);
				// each path is made of a type field and an id field at the end of the line
				int nbPath = (res.length - 8)/2;
				if(res.length == 10 || res.length == 12) {
					// With 10 fields nbPath is 1, so the name is at 10-2-1=7, the id at 6 and the
					// description at 5. With 12 fields nbPath is 2, so the name is at 12-4-1=7. In
					// both layouts these three fields sit at the same indexes.
					String nameConnection = res[res.length - 2* nbPath-1];
					String idConnection = res[res.length - 2* nbPath-2];
					String descriptionConnection = res[res.length - 2* nbPath-3];
					connection.name = nameConnection;
					connection.id = idConnection;
					connection.description = descriptionConnection;
					for (int j = 0 ; j < nbPath ; j++) {

						// For path j the ids are at length-j-1 and the types nbPath fields earlier.
						// With one path, path 0 reads 9 and 8; with two paths, path 0 reads 11
						// and 9, and path 1 reads 10 and 8.
						String id = res[res.length -j-1];
						String type = res[res.length -j-1-nbPath];
						String[] typeArray = type.split(regexEnd);
						String[] idArray = id.split(regexEnd);
						if(idArray.length == typeArray.length) {
							// Only the first path whose id and type counts match sets the count.
							// Later paths append their objects after it, so this count marks where
							// the first path ends in getConnectionObjects.
							if(connection.getNbObjectForFirstPath() == -1)
								connection.setNbObjectForFirstPath(idArray.length);
							int k = 0;
							for (String string : idArray) {
								String idId = string;
								EnoviaObject o = new EnoviaObject();
								if(connexionPortMap.containsKey(idId))
									idId = connexionPortMap.get(idId);
								o.setId(idId);
								o.setType(typeArray[k]);
								connection.getConnectionObjects().add(o);
								k++;
							}
						}
					}
				}

			}
		}


		return objectList;
	}


	/**
	 * Returns the selectable for the description: the VPLM description attribute for types
	 * containing "VPLMtyp", otherwise the plain description.
	 */
	public static String getDescriptionAttribute(String rootType) {
		String descriptionAttribute = "description";
		if(rootType.contains("VPLMtyp")) {
			descriptionAttribute = "attribute[VPLMatt/PLMEntity/V_description]";
		}
		return descriptionAttribute;
	}

	/**
	 * Throws if obj is null, and does nothing if its id is null or empty. The entity is taken from
	 * the adapter first. If the adapter has none, the id is converted to a PLM id and its
	 * properties are queried, and only the first row is used. An empty result leaves obj
	 * unchanged.
	 */
	@Override
	public void populateEnoviaObject(EnoviaObject obj, PLMCoreModelerSession modelerSession,
			BasicSwitchAdapter adapter) throws Exception {
		if (obj == null) {
			throw new Exception("Enovia Object is NULL"); //$NON-NLS-1$
		}
		if (obj.id != null && !"".equals(obj.id)) { //$NON-NLS-1$
			PLMxEntityDef entity = adapter.getPLMxEntityDef(obj.id);
			if (entity == null) {
				IPLMxCoreAccess conn = modelerSession.getVPLMAccess();
				PLMxJResultSet cursor = conn.getProperties(conn.convertM1IDinPLMID(new String[] { obj.id }));
				
				if (cursor != null && cursor.next()) {
					entity = cursor.extractEntityFromRow();
					internalpopulate(entity, adapter, obj);
				}

			} else {
				internalpopulate(entity, adapter, obj);
			}
		}

	}

	/**
	 * typeIdsMap groups PLM ids by type. Whether a group is fetched as CBP entities or through
	 * getProperties is decided only by the type of its first id. If getProperties returns null,
	 * each id is fetched one by one instead. Every fetched definition is stored in
	 * adapter.plmReferencesMap and sorted by kind. Objects are then filled in the order
	 * references, instances, connections, others. Each returned entity needs an entry in objectMap
	 * under its PLM identifier, because the looked-up object is used without a null check.
	 */
	@Override
	public void populateEnoviaObjects(Map<String, EnoviaObject> objectMap, Map<String, Set<String>> typeIdsMap,
			PLMCoreModelerSession modelerSession, BasicSwitchAdapter adapter) throws Exception {
		Set<String> typeList = typeIdsMap.keySet();
		List<PLMxEntityDef> references = new ArrayList<>();
		List<PLMxEntityDef> referenceInstances = new ArrayList<>();
		List<PLMxEntityDef> connections = new ArrayList<>();
		List<PLMxEntityDef> others = new ArrayList<>();
		for (String type : typeList) {
			Set<String> idsPerType = typeIdsMap.get(type);
			// An empty id group is skipped; the other groups are still populated.
			if (idsPerType.isEmpty()) {
				continue;
			}

			String typeFromPLMId = PLMIDAnalyser.getTypeName(idsPerType.toArray(new String[] {})[0]);
			if (PLMDictionaryServices.isCBPType(typeFromPLMId)) {

				for (String id : idsPerType) {
					PLMxEntityDef def = adapter.getPLMEntityForCBP(id);
					addPLMxEnitityDef(adapter, references, referenceInstances, connections, others, def);

				}
				
			} else {
				PLMxJResultSet cursor;
				// getCusto returns null in this class, so the properties are requested with a null
				// customization unless a subclass overrides it.
				cursor = modelerSession.getVPLMAccess().getProperties(idsPerType.toArray(new String[] {}), getCusto(type, adapter));

				if(cursor!=null) {
					while (cursor.next()) {
						PLMxEntityDef def = cursor.extractEntityFromRow();

						addPLMxEnitityDef(adapter, references, referenceInstances, connections, others, def);
					}

				} else {
					for (String id : idsPerType) {
						// The adapter's session is set before the per-id lookups, so
						// getPLMEntityForCBP and getPLMxEntityDef run against this modeler
						// session.
						adapter.session = modelerSession;
						PLMxEntityDef plMxEntityDef = null;
						if(PLMDictionaryServices.isCBPType(PLMIDAnalyser.getTypeName(id))) {
							plMxEntityDef = adapter.getPLMEntityForCBP(id);

						} else {
							plMxEntityDef = adapter.getPLMxEntityDef(PLMIDAnalyser.getPhysicalID(id));

						}

						addPLMxEnitityDef(adapter, references, referenceInstances, connections, others, plMxEntityDef);
					}	

				}
			}

		}


		// A null definition fails every instanceof test and so ends up in others. Each of these
		// loops skips nulls.
		for (PLMxEntityDef entity : references) {
			if (entity != null) {
				internalpopulate(objectMap, entity, adapter);

			}
		}
		for (PLMxEntityDef entity : referenceInstances) {
			if (entity != null) {
				internalpopulate(objectMap, entity, adapter);

			}
		}
		for (PLMxEntityDef entity : connections) {
			if (entity != null) {
				internalpopulate(objectMap, entity, adapter);

			}
		}
		for (PLMxEntityDef entity : others) {
			if (entity != null) {
				internalpopulate(objectMap, entity, adapter);

			}
		}

	}

	/**
	 * Sorts a definition by its entity class and registers it in adapter.plmReferencesMap, keyed
	 * by physical id. A null def is still appended to others but is not registered.
	 */
	private void addPLMxEnitityDef(BasicSwitchAdapter adapter, List<PLMxEntityDef> references,
			List<PLMxEntityDef> referenceInstances, List<PLMxEntityDef> connections, List<PLMxEntityDef> others,
			PLMxEntityDef def) {

		if(def instanceof PLMxReferenceEntity) {
			references.add(def);
		}else if(def  instanceof PLMxRefInstanceEntity) {
			referenceInstances.add(def);
		}else if(def instanceof PLMxConnectionEntity) {
			connections.add(def);
		}else {
			others.add(def);
		}
		if(def != null) {
			String key = PLMIDAnalyser.getPhysicalID(def.getPLMIdentifier());
			adapter.plmReferencesMap.put(key, def);
		}
	}

	/**
	 * Looks up the target object by the entity's full PLM identifier, which is the key objectMap
	 * has to use.
	 */
	private void internalpopulate(Map<String, EnoviaObject> objectMap, PLMxEntityDef entity, BasicSwitchAdapter adapter) {
		EnoviaObject enoviaObject = objectMap.get(entity.getPLMIdentifier());
		internalpopulate(entity, adapter, enoviaObject);
	}

	/**
	 * The type is the PLM type name after its first "/". For example "Ns/Requirement" gives
	 * "Requirement"; a name without a slash is used whole. A Product under a "RelationClass" type
	 * becomes ModelProductRelationship. Attribute keys lose their "shortType." prefix, and
	 * PLMQLNULL values are skipped. name, V_description, V_Direction and V_InteractionType fill
	 * fields of the object; every other key becomes an EnoviaAttribute. Hashtable iteration order
	 * is not specified, so the order of the added attributes can vary.
	 */
	protected void internalpopulate(PLMxEntityDef entity, BasicSwitchAdapter adapter, EnoviaObject obj) {
		Hashtable attributes = entity.getAttributes();
		String shortTypeNodeHost = PLMIDAnalyser.getTypeName(entity.getPLMIdentifier());
		String shortType1 = shortTypeNodeHost.substring(shortTypeNodeHost.indexOf("/")+1);

		String shortType2= null;
		if(entity instanceof PLMxConnectionEntity) {
			String ownerOfConnection = PLMIDAnalyser.getTypeName(((PLMxConnectionEntity) entity).getOwner());
			shortType2= ownerOfConnection.substring(ownerOfConnection.indexOf("/")+1);
		}
		if(entity instanceof PLMxRefInstanceEntity) {
			String refPLMId = PLMIDAnalyser.getTypeName(((PLMxRefInstanceEntity) entity).getRefPLMIdentifier());
			shortType2 = refPLMId.substring(refPLMId.indexOf("/")+1);
		}
		if("Product".equals(shortType1) && PLMIDAnalyser.getTypeName(entity.getPLMIdentifier()).startsWith("RelationClass")) {
			obj.type = "ModelProductRelationship";
		} else {
			obj.type = shortType1;
		}
		

		if(obj.type == null &&  PLMDictionaryServices.isCBPType(PLMIDAnalyser.getTypeName(entity.getPLMIdentifier()))) {
			obj.type = findType(entity.getPLMType(), adapter, shortType2, !PLMIDAnalyser.getTypeName(entity.getPLMIdentifier()).startsWith("RelationClass"));
		}
		
		if("Requirement".equals(obj.type)) {
			obj.attributes.add(new EnoviaAttribute("requirementType", shortType1));

		}
		if("ProductRelationship".equals(obj.type)) {
			addProductRelationship(obj,shortType1,adapter, shortType2);
		}
		
		if("ModelProductRelationship".equals(obj.type)) {
			addModelProductRelationship(obj,shortType1,adapter, shortType2);
		}
		String nameAttribute = "name";
		String descriptionAttribute = "V_description";
		Iterator iterkeys = attributes.keySet().iterator();

		while (iterkeys.hasNext()) {
			Object key = iterkeys.next();
			Object value = attributes.get(key);

			if (value != null && key != null) {
				if (value instanceof PLMQLNULL) {

				}else {
					if (key instanceof String) {
						// For example, with short type "Requirement" the key
						// "Requirement.V_maturity" becomes "V_maturity". A key without that prefix
						// is kept as it is.
						String a = ((String) key).replace(shortType1 + ".", "");
						if("PLMID".equals(a)) {
							continue;
						}else {

							if(nameAttribute.equals(a)) {
								if(value.toString().isEmpty()) {
									System.out.println("name empty");
								} else {
									obj.name = value.toString();
								}
							}else {
								String stringValue = convertValue(value);
								if(descriptionAttribute.equals(a)) {
									obj.description = stringValue;
								} else {

									// Both keys are parsed into the same direction field. A
									// non-numeric value throws NumberFormatException out of this
									// method.
									if("V_Direction".equals(a) || "V_InteractionType".equals(a)) {
										obj.direction =new Integer(stringValue);
									} else {
										EnoviaAttribute enoviaAttribute = new EnoviaAttribute(a, stringValue);
										obj.attributes.add(enoviaAttribute);
									}
								}
							}
						}
					}
				}
			}
		}
		//PLMID
		EnoviaAttribute plmid = new EnoviaAttribute("PLMID", entity.getPLMIdentifier());
		obj.attributes.add(plmid);
		// For identifiers containing "Class", lock flag, lock owner and revision are read with
		// DomainObject.getInfo using obj.id and stored as LOCKSTATUS, LOCKUSER and V_version.
		// computeSearchExpression maps these names back to reserved, reservedby and majorrevision.
		if(entity.getPLMIdentifier().contains("Class")) {
			StringList strSelectables = new StringList();
			strSelectables.add(RESERVED);
			strSelectables.add(RESERVEDBY);
			strSelectables.add("revision");
			try {
				for(Iterator iterator = DomainObject.getInfo(adapter.getContext(), new String[] {obj.id}, strSelectables).iterator(); iterator.hasNext();) {
					Map map = (Map) iterator.next();
					for(Iterator key = map.keySet().iterator(); key.hasNext();) {
						String keyStr = (String) key.next();
						String attrName = null;
						if(RESERVED.equals(keyStr)) {
							attrName = "LOCKSTATUS";
						}
						if("revision".equals(keyStr)) {
							attrName = "V_version";
						}
						if(RESERVEDBY.equals(keyStr)) {
							attrName = "LOCKUSER";
						}
						if(attrName != null) {
							String value = (String) map.get(keyStr);
							EnoviaAttribute att = new EnoviaAttribute(attrName, value);
							obj.attributes.add(att);
						}
					}
				}
				
			} catch (FrameworkException e) {

				// A FrameworkException is only logged, so obj keeps every attribute added before
				// the failure, including PLMID.
				adapter.printException(e,"ERROR internalpopulate");
			}


		}

	}



	/**
	 * Adds isMain=true when the relationship type is Main Product itself or lists Main Product
	 * among its direct parents. The type is opened only if it was not open yet and closed only in
	 * that case. A MatrixException is printed and no attribute is added.
	 */
	protected void addModelProductRelationship(EnoviaObject obj, String shortType1, BasicSwitchAdapter adapter, String shortType2) {
		boolean containsMain = false;
		if(MAINPRODUCT.equals(shortType1)) {
			containsMain = true;
		} else {
			try {
				RelationshipType rt = new RelationshipType(shortType1);
				boolean opened = rt.isOpen();
				if(!opened)
					rt.open(adapter.getContext());
				StringList parents = rt.getParents(adapter.getContext());
				for(Object parent : parents) {
					if(parent instanceof String && (((String)parent).equals(MAINPRODUCT)) ) {
						containsMain = true;
						break;
					}
				}
				if(!opened)
					rt.close(adapter.getContext());
			} catch (MatrixException e) {
				e.printStackTrace();
			}

		}
		if(containsMain) {
			EnoviaAttribute att = new EnoviaAttribute("isMain", "true");
			obj.attributes.add(att);
		}
	}

	/**
	 * Same check as addModelProductRelationship, but against Main Derived, and it adds
	 * isRevision=true.
	 */
	protected void addProductRelationship(EnoviaObject obj, String shortType1, BasicSwitchAdapter adapter,
			String shortType2) {
		boolean containsDerived = false;
		if(MAINDERIVED.equals(shortType1)) {
			containsDerived = true;
		} else {
			try {
				RelationshipType rt = new RelationshipType(shortType1);
				boolean opened = rt.isOpen();
				if(!opened)
					rt.open(adapter.getContext());
				StringList parents = rt.getParents(adapter.getContext());
				for(Object parent : parents) {
					if(parent instanceof String && (((String)parent).equals(MAINDERIVED)) ) {
						containsDerived = true;
						break;
					}
				}
				if(!opened)
					rt.close(adapter.getContext());
			} catch (MatrixException e) {
				e.printStackTrace();
			}

		}
		if(containsDerived) {
			EnoviaAttribute att = new EnoviaAttribute("isRevision", "true");
			obj.attributes.add(att);
		}
	}

	/**
	 * Strings are returned as they are. String arrays are joined with single spaces and trimmed,
	 * so {"a","b"} gives "a b". Byte arrays become uppercase hex. Any other value, including other
	 * arrays, uses toString. A null value throws NullPointerException; internalpopulate never
	 * passes one.
	 */
	protected String convertValue(Object value) {
		if (value instanceof String) {
			return (String) value;
		}
		if (value.getClass().isArray()) {
			if (value instanceof String[]) {
				String joined = "";
				for (String element : (String[]) value) {
					joined += element + " ";
				}
				return joined.trim();
			}
			Class klass = value.getClass().getComponentType();
			if (klass.isPrimitive()) {
				if (byte.class.isAssignableFrom(klass)) {
					return byteArrayToHexString((byte[]) value);
				}
			}

		}
		return value.toString();

	}

	/**
	 * Each byte is masked with 0xFF to read it as unsigned, and values below 0x10 get a leading
	 * zero so every byte takes two digits. For example {0x0A, (byte)0xFF} gives "0AFF".
	 */
	private String byteArrayToHexString(byte[] values) {
		StringBuffer outputHex = new StringBuffer(2 * values.length);
		for (int i = 0; i < values.length; i++) {
			int value = (values[i]) & 0xFF;
			if (value < 0x10) {
				outputHex.append('0');
			}
			outputHex.append(Integer.toHexString(value));
		}
		return outputHex.toString().toUpperCase();
	}





	/**
	 * Opens the business or relationship type named by type and returns its first parent name that
	 * is a String. It returns null when there is no parent or when opening or reading fails;
	 * failures are logged through the adapter.
	 */
	protected String findType(String type, BasicSwitchAdapter adapter, String originalType,boolean isBusiness) {
		String name = null;
		Context context = adapter.getContext();
		StringList parents = null;
		if(isBusiness) {
			BusinessType bt = new BusinessType(type, context.getVault());
			try {
				bt.open(context);
				parents = bt.getParents(context);
				bt.close(context);
			} catch (MatrixException e) {
				adapter.printException(e,"ERROR 1 findType");
			}
		} else {
			RelationshipType rt = new RelationshipType(type);
			try {
				rt.open(context);
				parents =  rt.getParents(context);
				rt.close(context);
			} catch (MatrixException e) {
				adapter.printException(e,"ERROR 2 findType");
			}
		}

		if(parents != null) {
			for(Object str : parents) {
				if(str instanceof String) {
					String parentName = (String) str;
					if(parentName != null) {
						return parentName;
					}
				}
			}

		}

		return name;
	}



	/**
	 * Needs at least five pipe fields, read from the end as type, description, id, name and a
	 * marker. isDerived is "true" when the marker contains "Derived", otherwise "false". As in
	 * getEnoviaObjectswithType, the type field is read only for newline delimiters.
	 */
	@Deprecated
	public static List<EnoviaObject> getEnoviaObjectswithTypeForRequiement(String list, String delimiter, String type) {
		List<EnoviaObject> objectList = new ArrayList<>();
		String[] token1 = list.split(Pattern.compile(delimiter).pattern());

		for (int i = 0; i < token1.length; i++) {


			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\|").pattern());
				if (elements.length >= 5) {
					String derived = elements[elements.length - 1];
					String name = elements[elements.length - 2];
					String id = elements[elements.length - 3];
					String description = elements[elements.length - 4];
					EnoviaObject o = new EnoviaObject();
					if (delimiter.contains("\n")) {
						o.setType(elements[elements.length - 5]);
					} else {
						if (type != null) {
							o.setType(type);

						}
					}
					o.setDescription(description);
					o.setId(id);
					o.setName(name);
					if (derived.contains("Derived")) {
						o.attributes.add(new EnoviaAttribute("isDerived", "true"));
					} else {
						o.attributes.add(new EnoviaAttribute("isDerived", "false"));
					}
					objectList.add(o);
				}
			}
		}
		return objectList;
	}

	/**
	 * Returns true only when the representation's PLM type contains the mapped text for this short
	 * type. For example "EEMatrix" needs "EEMatrixRepresentation" in it.
	 */
	@Override
	public boolean isRepAvailable(PLMxRepresentationEntity entity, String type, BasicSwitchAdapter adapter) {
		String repType = representationMap.get(type);
		// A type with no mapping has no representation available.
		return repType != null && entity.getPLMType().contains(repType);
	}

	/**
	 * The short type is the text after the last "/" of the reference's PLM type; for example
	 * "a/b/EEMatrix" gives "EEMatrix". That short type is then checked with the other overload.
	 */
	@Override
	public boolean isRepAvailable(PLMxRepresentationEntity entity, PLMxReferenceEntity referenceEntity, BasicSwitchAdapter adapter) {
		String referenceType = referenceEntity.getPLMType();
		String shortType = referenceType.substring(referenceType.lastIndexOf("/")+1);
		boolean toReturn = false;
		if(shortType != null) {
			toReturn = isRepAvailable(entity, shortType, adapter);
		}
		return toReturn;
	}




	/**
	 * Returns the index of the last "." if the text has one, otherwise the index of the last "/",
	 * and -1 if it has neither. For example "ns/attr" gives 2 and "ns/a.b" gives 4.
	 */
	public static int getIndexfromAttribut(String custo) {
		int index= custo.lastIndexOf("/");
		if(custo.contains(".")) {
			index= custo.lastIndexOf(".");
		}
		return index;
	}


	@Override
	public String getCusto(String type, BasicSwitchAdapter adapter) {
		return null;
	}
	
	/**
	 * Collects the candidate attributes first. For a CBP class, the business type's attribute
	 * types are used. Otherwise, the dictionary attributes of the class and of the optional
	 * interface are used. Each object attribute then adds one "( ... ) &&" clause. For example
	 * LOCKSTATUS=Y and owner=u1 give ( reserved ~= "TRUE" ) && ( owner ~= "u1" ). A null classItf
	 * throws.
	 */
	@Override
	public String computeSearchExpression(EnoviaObject obj, IPLMDictionaryPublicClassItf classItf,
			IPLMDictionaryPublicInterfaceItf interfaceItf, BasicSwitchAdapter adapter) throws Exception {
		List<IPLMDictionaryPublicAttributeItf> attrList = new ArrayList<>();
		if(classItf == null) {
			throw new Exception("Invalid Parameter");
		}
		boolean isCBP = "CBPType".equalsIgnoreCase(classItf.getCoreType(adapter.getContext()));
		AttributeTypeList allAttributes = null;
		if(isCBP) {
			BusinessType bt = new BusinessType(classItf.getName(), adapter.getContext().getVault());
			boolean opened = bt.isOpen();
			if(!opened) {
				bt.open(adapter.getContext());
			}
			
			Object invoke = null;
			try {
				// Calls getAttributeTypes(Context, boolean) through reflection with true.
				// getDeclaredMethod sees only methods declared on the object's own class, and any
				// failure falls back to the one-argument getAttributeTypes.
				invoke = bt.getClass().getDeclaredMethod("getAttributeTypes", Context.class, boolean.class).invoke(bt, adapter.getContext(), true);

				if(invoke instanceof AttributeTypeList) {
					allAttributes = (AttributeTypeList)invoke;
				}
				
			} catch (Exception e) {
				allAttributes = bt.getAttributeTypes(adapter.getContext());
			}

			if(!opened) {
				bt.close(adapter.getContext());
			} 
		} else {
			attrList.addAll(classItf.getAttributes(adapter.getContext(), true));
			if(interfaceItf != null) {
				attrList.addAll(interfaceItf.getAttributes(adapter.getContext(), true));
			}
		}
		
		
		String toReturn = "";
		//search criteria

		for(EnoviaAttribute att : obj.attributes) {
			String attrName = att.attributeName;
			// Any name ending with V_user (for example "PLMEntity.V_user") maps to the owner
			// criterion.
			if(attrName.endsWith("V_user") || "owner".equals(attrName)) {
				toReturn += "( owner ~= \""+escapeWhereValue(att.attributeValue)+"\" ) && ";
			} else if("V_maturity".equals(attrName) || "current".equals(attrName)) {
				toReturn += "( current.name == \""+escapeWhereValue(att.attributeValue)+"\" ) && ";
			}else if("LOCKSTATUS".equals(attrName) || RESERVED.equals(attrName)) {
				// Only the exact values "Y" and "TRUE" map to TRUE; anything else, including lower
				// case, maps to FALSE.
				String val = "FALSE";
				if("Y".equals(att.attributeValue) || "TRUE".equals(att.attributeValue) )
					val = "TRUE";
				toReturn += "( reserved ~= \""+val+"\" ) && ";
			}else if("LOCKUSER".equals(attrName) || RESERVEDBY.equals(attrName)) {
				toReturn += "( reservedby ~= \""+escapeWhereValue(att.attributeValue)+"\" ) && ";
			} else if("V_version".equals(attrName) || "majorrevision".equals(attrName)) {
				toReturn += "( majorrevision == \""+escapeWhereValue(att.attributeValue)+"\" ) && ";
			} else if("organization".equals(attrName) || "V_organization".equals(attrName)) {
				toReturn += "( organization == \""+escapeWhereValue(att.attributeValue)+"\" ) && ";
			} else if("project".equals(attrName) || "V_project".equals(attrName)) {
				toReturn += "( project == \""+escapeWhereValue(att.attributeValue)+"\" ) && ";
			} else {

				// Dictionary attributes are compared by short name, or by full name when the
				// adapter needs no prefix. An exact match gives a bare-name clause, and a partial
				// match gives an attribute[...] clause; in both cases the first hit ends the
				// search. For an EESystemMapping category, known values are replaced by fixed
				// codes before comparison, and "undefined" stops the search with no clause.
				String name;
				for(IPLMDictionaryPublicAttributeItf itf : attrList) {
					name =itf.getName(); 
					if(!adapter.isPrefixNeeded()) {
						name =itf.getFullName(adapter.getContext());
					}
					String attvalue= att.attributeValue;
					if("category".equals(attrName) && "EESystemMapping".equals(obj.type)) {
						if(attvalue.equals("System")){
							attvalue="2";
						}else if(attvalue.equals("EESystemMapping")){
							attvalue="1";
						}else if(attvalue.equals("Project")){
							attvalue="3";
						}else if("undefined".equals(attvalue)) {
							break;
						}
					}
					if(name.equals(attrName)) {
						toReturn += "( "+name+" ~= \""+escapeWhereValue(attvalue)+"\" ) && ";
						break;
					} else if(name.contains(attrName)) {
						toReturn += "( attribute["+name+"] ~= \""+escapeWhereValue(attvalue)+"\" ) && ";
						break;
					} 
				}
				// Only one candidate source is ever filled: attrList stays empty for CBP classes,
				// and allAttributes stays null otherwise. So at most one of the two loops adds a
				// clause for an attribute.
				if(allAttributes != null) {
					for(Object a : allAttributes) {
						if(a instanceof AttributeType) {
							name = ((AttributeType)a).getName();
						
							String attvalue= att.attributeValue;
							if(name.contains(attrName)) {
								toReturn += "( attribute["+name+"] ~= \""+escapeWhereValue(attvalue)+"\" ) && ";
								break;
							} 
						}
					}
					
					
				}

			}
		}
		// Cuts the last three characters, "&& ", so the result ends with ")" followed by a space.
		if(!"".equals(toReturn)) {
			toReturn = toReturn.substring(0, toReturn.length() - 3);
		}
		return toReturn;
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	 * not doubled again. For example a"b becomes a\"b. A null value returns null, which then
	 * appears as the text "null" in the clause.
	 */
	private static String escapeWhereValue(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * objectMap and defMap share keys. Keys missing from either map, or with a null value, are
	 * skipped.
	 */
	@Override
	public void populateEnoviaObjectsFromMap(Map<String, EnoviaObject> objectMap, Map<String, PLMxEntityDef> defMap,
			BasicSwitchAdapter adapter) {

		Set<String> typeList = defMap.keySet();

		for (String key : typeList) {
			EnoviaObject obj = objectMap.get(key);
			PLMxEntityDef entity = defMap.get(key);
			if (obj != null && entity != null) {
				internalpopulate(entity, adapter, obj);
			}
		}
	}
	//mapping
	public static List<EnoviaObject> getEnoviaObjectsForMapping(String list, String delimiter, String type, String repType) {
		// Parses like getEnoviaObjectsWithoutDescription and also adds a RepID attribute when
		// findRepId finds the representation type among the fields.
		List<EnoviaObject> objectList = new ArrayList<>();
		String[] token1 = list.split(Pattern.compile(delimiter).pattern());

		for (int i = 0; i < token1.length; i++) {


			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\|").pattern());
				if (elements.length > 2) {
					String name = elements[elements.length - 2];
					if(name.isEmpty()){
						name = elements[1];
					}
					String id = elements[elements.length - 1];
					EnoviaObject o = new EnoviaObject();
					if (type != null) {
						o.setType(type);
					} else if (delimiter.contains("\n")) {
						o.setType(elements[0]);
					}
					String repId = findRepId(elements, repType);
					if(repId != null) {
						o.attributes.add(new EnoviaAttribute("RepID", repId));
					}
					o.setId(id);
					o.setName(name);
					objectList.add(o);
					if (PARTIAL_CONF.equals(o.type)) {
						o.attributes.add(new EnoviaAttribute("isPartial", "true"));
					}
				}
			}
		}
		return objectList;
	}

	/**
	 * Works only when the field count minus five is even. It scans from the third-to-last field
	 * down to index 4 for a field equal to repType, and returns the field half that count earlier.
	 * For example, with nine fields the count is 4, so a match at index 6 returns elements[4]. The
	 * found value is also printed to standard output.
	 */
	private static String findRepId(String[] elements, String repType) {
		int size= elements.length-5;
		// il doit y avoir deux fois plus de rep-Type que de idtype
		boolean pair= false;
		if (  size%2==0) {
			pair= true;
		}
		if(pair) {
			for( int n = elements.length-3; n > 3 ;n--) {
				String type= elements[n];
				if(repType.equals(type)) {
					int typeN= size/2;

					int repR= n-typeN;
					System.out.println(elements[repR]);
					return elements[repR];
				}
			}
		}
		return null;
	}

//expand bom structure
	public static void createHierachy(EnoviaReference rootReference, String structure,
			Map<String, EnoviaObject> rootMap, Map<String, Set<String>> typeList, BasicSwitchAdapter adapter, Map<String, EnoviaObject> enoviaMap, boolean isRep)
					throws PLMxModelerException, Exception {
		// Each line has the form level|...|refType|refId|instType|instId. For example
		// "1|RT|r1|IT|i1" followed by "2|RT|r2|IT|i2" puts i1 under the root and i2 under r1.
		// referenceMap holds the latest reference seen per level, with the root at 0, and an
		// instance's parent is the entry one level up. enoviaMap reuses existing objects by id, so
		// a shared reference is created once. Ids are grouped by type, converted to PLM ids by the
		// adapter, and merged into typeList.
		EnoviaReference refLevel1 = rootReference;
		EnoviaReference refPLMLevel1 = null;
		EnoviaReference refLevelN= null;

		String[] lines = structure.split("\\n");
		int level = 1;
		Map<String, Set<String>> idsMapFromstructure = new HashMap<>();
		Map<Integer, EnoviaReference> referenceMap = new HashMap<Integer, EnoviaReference>();

		referenceMap.put(new Integer(0), rootReference);
		//fill the ids per type and the reference per level
		for (String token : lines) {
			String[] elements = token.split("\\|");
			// The first field must be an integer level, otherwise NumberFormatException ends the
			// whole call.
			Integer currentLevel = Integer.valueOf(elements[0]);
			if (currentLevel > level) {
				refPLMLevel1 = refLevel1;
				refLevel1 = refLevelN;
			}
			if (currentLevel < level) {
				refLevel1 = refPLMLevel1;
			}
			level = currentLevel;
			// instance
			String instanceId = elements[elements.length - 1];
			EnoviaInstance eI = null;
			if (enoviaMap.get(instanceId) == null) {
				eI = new EnoviaInstance();
				eI.id = instanceId;
				eI.type = elements[elements.length - 2];
			} else {
				// An existing entry is cast to EnoviaInstance, so an id already used for another
				// kind of object throws ClassCastException.
				eI = (EnoviaInstance) enoviaMap.get(instanceId);
			}
			enoviaMap.put(eI.id, eI);
			addMap(idsMapFromstructure, eI.type, eI.id, true);

			// reference
			String refId = elements[elements.length - 3];
			EnoviaReference eR = null;
			if (enoviaMap.get(refId) == null) {
				eR = new EnoviaReference();
				eR.id = refId;
				eR.type = elements[elements.length - 4];
			} else
				eR = (EnoviaReference) enoviaMap.get(refId);
			referenceMap.put(new Integer(level), eR);

			eI.ref = eR;
			refLevelN = eR;
			enoviaMap.put(eR.id, eR);
			addMap(idsMapFromstructure, eR.type, eR.id, false);
			// A line whose level is more than one above any level seen so far finds no parent
			// here, and addInstanceInParent then throws NullPointerException.
			EnoviaReference refToLook = referenceMap.get(new Integer(level - 1));
			addInstanceInParent(eI, refToLook);
		}

		// enovia
		for (String type : idsMapFromstructure.keySet()) {
			String[] id = adapter.convertM1IDinPLMID(
					(idsMapFromstructure.get(type)).toArray(new String[] {}), rootMap, enoviaMap, isRep);

			// The whole converted group is filed under the type of its first PLM id, which needs
			// the conversion to return at least one id.
			String typeFromPLMId = PLMIDAnalyser.getTypeName(id[0]);

			if(typeList.containsKey(typeFromPLMId)) {
				typeList.get(typeFromPLMId).addAll(Arrays.asList(id));
			}else {
				Set<String> l = new HashSet<>();
				l.addAll(Arrays.asList(id));
				typeList.put(typeFromPLMId, l);
			}

		}

	}

	/**
	 * Creates the set for a type on first use. Repeated ids collapse because the values are sets.
	 */
	private static void addMap(Map<String, Set<String>> idsToEnrichMap, String type, String id, boolean isInstance) {
		String key = type;
		if (idsToEnrichMap.get(key) == null) {
			idsToEnrichMap.put(key, new HashSet<>());
		}
		idsToEnrichMap.get(key).add(id);

	}

	/**
	 * Creates the instance list on demand and skips an instance already in it, judged by equals.
	 * This lets one instance appear only once even if it occurs on several lines. refToLook must
	 * not be null.
	 */
	public static void addInstanceInParent(EnoviaInstance eI, EnoviaReference refToLook) {
		if (refToLook.instances == null) {
			refToLook.instances = new ArrayList<>();
		}
		if (!refToLook.instances.contains(eI))
			refToLook.instances.add(eI);
	}



	/**
	 * Needs at least two pipe fields: the second-to-last is a reference id and the last is an
	 * instance id. Each record gives an instance linked to a new reference that carries only that
	 * id.
	 */
	public static List<EnoviaObject> getEnoviaObjectsInstance(String list, String delimiter) {
		List<EnoviaObject> objectList = new ArrayList<>();
		String[] token1 = list.split(Pattern.compile(delimiter).pattern());

		for (int i = 0; i < token1.length; i++) {
			String token = token1[i];
			if (!token.isEmpty()) {
				String[] elements = token.split(Pattern.compile("\\|").pattern());
				if (elements.length >= 2) {
					String refId = elements[elements.length - 2];
					EnoviaReference reference= new EnoviaReference();
					reference.setId(refId);
					EnoviaInstance o = new EnoviaInstance();
					o.setId(elements[elements.length - 1]);
					o.ref = reference;
					objectList.add(o);
				}
			}
		}
		return objectList;
	}

	/**
	 * Returns the map itself rather than a copy, so changes made by the caller change what
	 * isRepAvailable checks.
	 */
	@Override
	public Map<String, String> getMapForRepresentation() {
		return this.representationMap;
	}


}
