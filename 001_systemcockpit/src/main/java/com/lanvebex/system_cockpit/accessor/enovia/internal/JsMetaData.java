/*
 * Holds schema metadata in public fields: collections of type, relation and interface records,
 * plus a string map, a mask map and a version string of the same types as MetaData's fields.
 */
package com.lanvebex.system_cockpit.accessor.enovia.internal;

import com.lanvebex.system_cockpit.accessor.enovia.api.EnoviaInterface;
import com.lanvebex.system_cockpit.accessor.enovia.api.EnoviaType;
import com.lanvebex.system_cockpit.accessor.enovia.mask.MaskEntity;

import java.util.Collection;
import java.util.Map;

/**
 * JSON metadata format.
 */
public class JsMetaData
{
  public int protocolVersion;

  public Collection<EnoviaType> types;
  public Collection<EnoviaType> relations;
  public Collection<EnoviaInterface> interfaces;

  public Map<String, String> nlsMap;

  /**
   * Same nesting that MetaData.getMask reads: context name first, then type name.
   */
  public Map<String, Map<String, MaskEntity>> maskMap;

  public String matrixVersionString;
}
