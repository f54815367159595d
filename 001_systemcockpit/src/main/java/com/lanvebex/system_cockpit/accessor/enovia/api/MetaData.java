package com.lanvebex.system_cockpit.accessor.enovia.api;

import com.lanvebex.system_cockpit.accessor.enovia.mask.Mask;
import com.lanvebex.system_cockpit.accessor.enovia.mask.MaskEntity;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClient;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * MetaData provides a container to hold all the Schema information by type, relationships, & interface information.
 * This class is also responsible to translate the types and relationship lables correctly.
 */
public class MetaData
{
  /**
   * Per-language dictionaries keyed without the language prefix, as "Type.X"; consulted before
   * nlsMap and filled lazily by the prefixed attribute lookup.
   */
  public Map<String, Map<String, String>> dictionaryNLS = new ConcurrentHashMap<>();

  /* NLS stuff */
  public Map<String, String> nlsMap;
  public Set<String> nlsKnownLanguages;

  public Map<String, EnoviaType> typeMap;
  public Map<String, EnoviaType> relationMap;
  public Map<String, EnoviaInterface> interfaceMap;

  /* Masks */
  public Map<String, Map<String, MaskEntity>> maskMap;

  /* Misc */
  public String matrixVersionString;


  //---------------------------------------------------------------------------
  //
  //  Accessors
  //
  //---------------------------------------------------------------------------

  /**
   * Finds the type metadata identified by the given name.
   */
  public EnoviaType getTypeNamed(String typeName)
  {
    return this.typeMap.get(typeName);
  }


  /**
   * Finds the relation metadata identified by the given name.
   */
  public EnoviaType getRelationNamed(String relationName)
  {
    return this.relationMap.get(relationName);
  }


  /**
   * Finds the interface metadata identified by the given name.
   */
  public EnoviaType getInterfaceNamed(String interfaceName)
  {
    return this.interfaceMap.get(interfaceName);
  }


  /**
   * Determines whether the type {@code typeName} derives from the type
   * {@code ancestorName}.
   */
  public boolean isAssignableFromType(String ancestorName, String typeName)
  {
    // Recursion walks superTypeName upward and ends at a type without a parent or an unknown name;
    // a cycle in the supertype chain would recurse without end.
    if (ancestorName.equals(typeName))
      return true;
    else {
      EnoviaType typeSpec = this.getTypeNamed(typeName);
      if (typeSpec != null && typeSpec.superTypeName != null)
        return this.isAssignableFromType(ancestorName, typeSpec.superTypeName);
      else
        return false;
    }
  }


  /**
   * Determines whether the relationship {@code relationName} derives from the
   * relationship {@code ancestorName}.
   */
  public boolean isAssignableFromRelation(String ancestorName, String relationName)
  {
    if (ancestorName.equals(relationName))
      return true;
    else {
      EnoviaType typeSpec = this.getRelationNamed(relationName);
      if (typeSpec != null && typeSpec.superTypeName != null)
        return this.isAssignableFromRelation(ancestorName, typeSpec.superTypeName);
      else
        return false;
    }
  }


  /**
   * Determines the best-matching icon path for the specified typename.
   */
  public String searchIconPath(String typeName)
  {
    // Also ends the recursion when the top of a supertype chain is reached.
    if (typeName == null || typeName.isEmpty())
      return null;

    EnoviaType typeSpec = this.getTypeNamed(typeName);
    if (typeSpec != null) {
      String iconPath = typeSpec.iconPath;
      if (iconPath != null)
        return iconPath;
      else if ("Requirement Specification".equals(typeName))
        return "common/images/iconSmallSoftwareSpecification.gif";
      else
        return this.searchIconPath(typeSpec.superTypeName);
    }

    // Types are checked before relations, so a name present in both maps resolves as a type.
    EnoviaType relationSpec = this.getRelationNamed(typeName);
    if (relationSpec != null) {
      if (relationSpec.iconPath != null)
        return relationSpec.iconPath;
      else
        return this.searchIconPath(relationSpec.superTypeName);
    }

    EnoviaType interfaceSpec = this.getInterfaceNamed(typeName);
    if (interfaceSpec != null) {
      if (interfaceSpec.iconPath != null)
        return interfaceSpec.iconPath;
      else
        return this.searchIconPath(interfaceSpec.superTypeName);
    }

    return null;
  }


  /**
   * Updates the icon paths of all entries in the Types, Relations and Interfaces tables
   * from the server ("-" means no icon).
   * @throws EnoviaException if something went wrong
   */
  public void updateAllIconPaths(EnoviaClient enoviaClient) throws EnoviaException {
    // The order of this list must match the comma-separated answer from the server, since paths
    // are assigned by position.
    List<EnoviaType> all = new ArrayList<>();
    for (Map.Entry<String, EnoviaInterface> entry : this.interfaceMap.entrySet()) {
      all.add(entry.getValue());
    }
    for (Map.Entry<String, EnoviaType> entry : this.relationMap.entrySet()) {
      all.add(entry.getValue());
    }
    for (Map.Entry<String, EnoviaType> entry : this.typeMap.entrySet()) {
      all.add(entry.getValue());
    }

    // Names containing a comma would shift every following path by one position.
    String params = all.stream().map(t -> t.name).collect(Collectors.joining(","));
    String[] paths = enoviaClient.evalSpecialQuery("getAllIconPaths", params).split(",");
    // A shorter answer leaves the remaining entries untouched rather than failing; "-" clears the
    // icon.
    int size = Math.min(paths.length, all.size());
    for (int i = 0; i < size; i++) {
      String path = paths[i];
      all.get(i).iconPath = "-".equals(path)?null:path;
    }
  }


  //---------------------------------------------------------------------------
  //
  //  Localization
  //
  //---------------------------------------------------------------------------

  /**
   * Finds the localized version of the name of a type.
   *
   * @param typeName the type name
   * @param language the language
   * @return the localized name, the type name with "%20" turned into spaces if no localization
   *         has been found, or null if no NLS map is loaded
   */
  public String localizeType(String typeName, String language)
  {
    Map<String, String> languageMap = dictionaryNLS.get(language);
    if (languageMap != null) {
      String result = languageMap.get("Type." + typeName);
      if (result != null)
        return result;
    }

    if (this.nlsMap == null)
      return null;
    // Dictionary keys use spaces while nlsMap keys use underscores, so "%20" becomes "_" here and
    // " " in the fallback.
    String result = this.nlsMap.get(language + ".Type." + typeName.replace("%20", "_"));
    if (result == null) {
      result = typeName.replace("%20", " ");
    }
    return result;
  }


  /**
   * Finds the localized version of the name of an interface.
   *
   * @param interfaceName the interface name
   * @param language the language
   * @return the localized name, or null if no localization has been found
   */
  public String localizeInterface(String interfaceName, String language)
  {
    Map<String, String> languageMap = dictionaryNLS.get(language);
    if (languageMap != null) {
      String result = languageMap.get("Interface." + interfaceName);
      if (result != null)
        return result;
    }

    if (this.nlsMap == null)
      return null;
    return this.nlsMap.get(language + ".Interface." + interfaceName.replace("%20", "_"));
  }


  /**
   * Finds a localized basic attribute.
   *
   * @param attributeName the attribute name
   * @param language the language
   * @return the localized name, or null if no localization has been found
   */
  public String localizeBasicAttr(String attributeName, String language)
  {
    String result;

    if (this.nlsMap == null)
      return null;

    // Make lowerCamelCase list of English ToolTip headers uppercase.
    String attributeNameKey = attributeName;
    // Throws on an empty name. For example "modified" is looked up as "Basic.Modified"; the
    // attribute keys below keep the original case.
    if (!Character.isUpperCase(attributeNameKey.charAt(0)))
      attributeNameKey = attributeNameKey.substring(0, 1).toUpperCase() + attributeNameKey.substring(1);

    // Look for List::ToolTip headers
    result = this.nlsMap.get(language + ".Basic." + attributeNameKey);
    if (result != null)
      return result;

    // Look for Attribute Part/General_Class fixed attributes
    result = this.nlsMap.get(language + ".Attribute.Part." + attributeName);
    if (result != null)
      return result;
    result = this.nlsMap.get(language + ".Attribute.General_Class." + attributeName);
    if (result != null)
      return result;

    return null;
  }


  /**
   * Lowercase basic property names that the dictionary lookup in localizeAttribute must not answer
   * for.
   */
  private static Set<String> BASIC_PROPERTIES =
    new HashSet<>(Arrays.asList(new String[] {
      "majorrevision", "project", "description", "locker", "originated",
      "current", "ispublished", "isbestsofar", "reservedby", "modified",
      "locked", "policy", "owner", "minorrevision", "revision",
      "reserved", "organization", "name", "revindex"
    }));

  /**
   * Finds the localized version of an attribute.
   *
   * @param attributeName the attribute name
   * @param language the language
   * @return the name, or null if no localization has been found
   */
  public String localizeAttribute(String attributeName, String language)
  {
    // V_description shares the localized label of the basic description attribute.
    if ("V_description".equals(attributeName))
      return this.localizeBasicAttr("description", language);
    Map<String, String> languageMap = dictionaryNLS.get(language);
    if (languageMap != null) {
      // Basic properties start of "Attribute."
      // Do not interfere with undefined (fixed) ones
      if (BASIC_PROPERTIES.contains(attributeName))
        return null;
      String result = languageMap.get("Attribute." + attributeName);
      if (result != null)
        return result;
    }

    if (this.nlsMap == null)
      return null;
    return this.nlsMap.get(language + ".Attribute." + attributeName.replace(' ', '_'));
  }

  /**
   * Gets the nls for an attribute whose name is prefixed by a relationship.
   * and store the nls of the attribute with no prefix.
   * @param attributeName Attribute.
   * @param prefixes Possible relationship prefixes.
   * @param language Language.
   * */
  public String localizeAttribute(String attributeName, List<String> prefixes, String language)
  {
    // Only the dictionary is searched; the first prefix in list order that matches wins.
    Map<String, String> languageMap = dictionaryNLS.get(language);
    if (languageMap == null)
      return null;

    String result = null;
    for (String prefix : prefixes) {
      result = languageMap.get("Attribute." + prefix + "." + attributeName);
      if (result != null) {
        break;
      }
    }

    // Caches the result under the unprefixed key so the single-argument lookup finds it; an
    // existing entry is kept.
    if (result != null && languageMap.putIfAbsent("Attribute." + attributeName, result) == null) {
      dictionaryNLS.put(language, languageMap);
    }

    return result;
  }


  /**
   * Finds the localized version of a range value.
   *
   * @param rangeName the range name
   * @param enumValue the range value
   * @param language the language
   * @return the name, or null if no localization has been found
   */
  public String localizeEnumValue(String rangeName, String enumValue, String language)
  {
    Map<String, String> languageMap = dictionaryNLS.get(language);
    if (languageMap != null) {
      String result = languageMap.get("Range." + rangeName + "." + enumValue);
      if (result != null)
        return result;
    }

    if (this.nlsMap == null)
      return null;
    return this.nlsMap.get(language + ".Range." + rangeName.replace(' ', '_') + "." + enumValue.replace(' ', '_'));
  }


  /**
   * Finds the localized version of a state name.
   *
   * @param stateName the state name
   * @param policyName the policy
   * @param language the language
   * @return the localized name, or null if no localization has been found
   */
  public String localizeState(String stateName, String policyName, String language)
  {
    if (this.nlsMap == null)
      return null;

    return this.nlsMap.get(language + ".State." + stateName.replace(' ', '_') + "." + policyName.replace(' ', '_'));
  }


  /**
   * Finds the localized version of a policy name.
   *
   * @param policyName the policy name
   * @param language the language
   * @return the localized name, or null if no localization has been found
   */
  public String localizePolicy(String policyName, String language)
  {
    if (this.nlsMap == null)
      return null;

    return this.nlsMap.get(language + ".Policy." + policyName.replace(' ', '_'));
  }


  /**
   * Removes from nlsMap every entry that the language dictionary now covers, converting keys to
   * the prefixed underscore form. Requires a non-null nlsMap.
   */
  public void purgeNlsMap(String language, Map<String, String> languageMap)
  {
      // The counts are tallied but not returned.
      int purgedCount = 0;
      int missingCount = 0;
      for (String key : languageMap.keySet()) {
          if (key.startsWith("Type.") ||
              key.startsWith("Interface.") ||
              key.startsWith("Attribute.") ||
              key.startsWith("Range.")) {
            String newKey = language + "." + key.replace(' ', '_');
            if (this.nlsMap.remove(newKey) == null) {
                missingCount++;
            }
            else {
                purgedCount++;
            }
          }
      }
  }


  //---------------------------------------------------------------------------
  //
  //  Masks
  //
  //---------------------------------------------------------------------------

  /**
   * Retrieves a specific mask for type identified by type name, mask name and context name.
   *
   * @param typename the type identifier
   * @param maskName the mask identifier
   * @param context the context identifier
   * @return a mask or {@code null} if not found.
   */
  public Mask getTypeMask(String typename, String maskName, String context)
  {
    return this.getMask(this.typeMap, typename, maskName, context);
  }


  /**
   * Retrieves a specific mask for relation identified by name, mask name and context name.
   *
   * @param typename the relation identifier
   * @param maskName the mask identifier
   * @param context the context identifier
   * @return a mask or {@code null} if not found.
   */
  public Mask getRelationMask(String typename, String maskName, String context)
  {
    return this.getMask(this.relationMap, typename, maskName, context);
  }


  /**
   * Retrieves a specific mask for interface identified by name, mask name and context name.
   *
   * @param typename the interface identifier
   * @param maskName the mask identifier
   * @param context the context identifier
   * @return a mask or {@code null} if not found.
   */
  public Mask getInterfaceMask(String typename, String maskName, String context)
  {
        return this.getMask(this.interfaceMap, typename, maskName, context);
  }


  /**
   * Retrieves a specific named mask for the specified type.
   *
   * @param typeIndex the type descriptors by name
   * @param typename the type name
   * @param maskName the mask name
   * @param context the context name, falls back to "DEFAULT" if unknown
   * @return the resolved mask, or null if no such mask
   */
  protected Mask getMask(Map<String, ? extends EnoviaType> typeIndex, String typename, String maskName, String context)
  {
    // A context with no masks falls back to "DEFAULT"; a null or unknown context recurses once to
    // it.
    if (this.maskMap == null)
      return null;
    Map<String, MaskEntity> maskEntityMap = this.maskMap.get(context);
    if (maskEntityMap == null) {
      if (context == null || !context.equals("DEFAULT"))
        return this.getMask(typeIndex, typename, maskName, "DEFAULT");
      else
        return null;
    }
    Mask mask = this.getMask(typeIndex, typename, maskName, maskEntityMap, true);
    // An inherited mask is copied under the requested name and registered, so later lookups hit it
    // directly.
    if (mask != null && !mask.typename.equals(typename)) {
      mask = mask.clone();
      mask.typename = typename;
      this.registerMask(maskEntityMap, typename, maskName, mask);
    }
    return mask;
  }


  protected Mask getMask(Map<String, ? extends EnoviaType> typeIndex, String typename, String maskName, Map<String, MaskEntity> maskEntityMap, boolean lookAtDerived)
  {
    MaskEntity maskEntity = maskEntityMap.get(typename);
    Mask mask = (maskEntity == null) ? null : maskEntity.masks.get(maskName);
    // Inheriting entities merge in the parent mask one level only; entries of the local mask are
    // added last.
    if (mask != null && maskEntity.inherits) {
      Mask superMask = this.getSuperMask(typeIndex, typename, maskName, maskEntityMap, false); // do not inherit deeper than one level
      if (superMask != null) {
        // Create union of the direct mask and the inherited mask.
        Mask unionMask = new Mask(typename);
        unionMask.addAll(superMask);
        unionMask.addAll(mask);
        return unionMask;
      }
    }
    if (mask != null) {
      // REVIEW: Here's where we could cache subtype partial masks
      // to avoid replicating shared info in type index.
      mask.typename = typename;
      return mask;
    }

    // No local entity; proxy to super mask
    if (maskEntity == null && lookAtDerived)
      return this.getSuperMask(typeIndex, typename, maskName, maskEntityMap, true);
    else
      return null;
  }


  protected Mask getSuperMask(Map<String, ? extends EnoviaType> typeIndex, String typename, String maskName, Map<String, MaskEntity> maskEntityMap, boolean lookAtDerived)
  {
    Mask mask = null;
    EnoviaType descriptor = typeIndex.get(typename);
    if (descriptor != null && descriptor.superTypeName != null)
      mask = this.getMask(typeIndex, descriptor.superTypeName, maskName, maskEntityMap, lookAtDerived);
    return mask;
  }


  protected void registerMask(Map<String, MaskEntity> maskEntityMap, String typename, String maskName, Mask mask)
  {
    if (maskEntityMap != null) {
      MaskEntity maskEntity = maskEntityMap.get(typename);
      if (maskEntity == null) {
        // Created entities do not inherit, so registered copies are returned as stored.
        maskEntity = new MaskEntity(typename, false);
        maskEntityMap.put(typename, maskEntity);
      }
      maskEntity.masks.put(maskName, mask);
    }
  }


  //---------------------------------------------------------------------------
  //
  //  Deprecated
  //
  //---------------------------------------------------------------------------

  /**
   * Finds a type/relationship metadata by name.
   *
   * @deprecated use {@link #getTypeNamed} or {@link #getRelationNamed} instead
   */
  @Deprecated
  public EnoviaType typeForName(String name)
  {
    // Relations win over types when a name is in both maps.
    EnoviaType type = this.relationMap.get(name);
    if (type == null)
      type = this.typeMap.get(name);
    return type;
  }


  /**
   * Determines whether the type {@code childName} derives from the
   * typename {@code refName}, without any specifier if it a type or relationship.
   * <p>
   * The implementation is weak and is only good for general check purposes.
   *
   * @deprecated obsolete
   */
  @Deprecated
  public boolean isAssignableFrom(String refName, String childName)
  {
    if (refName.equals(childName))
      return true;
    else {
      EnoviaType descriptor = this.typeForName(childName);
      if (descriptor != null && descriptor.superTypeName != null)
        return this.isAssignableFrom(refName, descriptor.superTypeName);
      else
        return false;
    }
  }


  /**
   * Import the new NLS from another MetaData instance.
   */
  public void importNewNlsFrom(MetaData otherMd) {
    // Copies the whole other nlsMap, not only the entries for the new language, so keys already
    // present here may be overwritten. Requires this nlsMap and nlsKnownLanguages to be non-null.
    if (otherMd.nlsKnownLanguages == null) {
      return;
    }
    for (String language : otherMd.nlsKnownLanguages) {
      if (!this.nlsKnownLanguages.contains(language)) {
        for (Map.Entry<String, String> entry : otherMd.nlsMap.entrySet()) {
          this.nlsMap.put(entry.getKey(), entry.getValue());
        }
        this.nlsKnownLanguages.add(language);
      }
    }
  }
}
