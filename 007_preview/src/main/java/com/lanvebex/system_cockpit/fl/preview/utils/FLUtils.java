/*
 * Static helpers that read values out of TCL response arrays, where each entry is an array whose
 * first string is a key. searchTclValue and searchTclValues scan those entries. getMqlType and
 * getReferenceType read a fixed header layout, and getReferenceAttribute tries a to.-prefixed key
 * first for connections.
 */
package com.lanvebex.system_cockpit.fl.preview.utils;

import com.lanvebex.system_cockpit.fl.preview.PreviewIDisplayName;
import com.lanvebex.system_cockpit.fl.preview.tcl.TclArray;
import com.lanvebex.system_cockpit.fl.preview.tcl.TclObject;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief A bunch of static functions used by the FlowLogic project
 */
public class FLUtils
{
    public static String searchTclValue(TclArray fields, String key)
    {
        return searchTclValue(fields, key, 1);
    }

    /**
     * Drops everything up to the first slash: VPLMtyp/RFLVPMLogicalPort gives RFLVPMLogicalPort,
     * a/b/c gives b/c, and a name without a slash comes back unchanged.
     */
    public static String getPLMType(String typeName)
    {
        int index = typeName.indexOf('/');
        return (index != -1) ? typeName.substring(index + 1) : typeName;
    }

    /**
     * Two-level lookup that finds the key group, then the subKey group inside it, and returns that
     * group's second element, or null if either group is missing.
     */
    public static String searchTclValue(TclArray fields, String key, String subKey)
    {
        TclArray groupArray = fields.searchGroupNamed(key);

        if (groupArray != null) {
            TclArray subGroupArray = groupArray.searchGroupNamed(subKey);

            if (subGroupArray != null)
                return subGroupArray.getString(1);
        }

        return null;
    }

    /**
     * index is 1-based and counts matching entries only. The post-decrement hands count the
     * current index before lowering it: with index 2 the first match sees 2 and the second match
     * sees 1 and is returned. An index of 0 or less never matches and gives null.
     */
    public static String searchTclValue(TclArray fields, String key, int index)
    {
        String result = null;

        for (TclObject obj : fields) {
            if (obj.isArray() && key.equals(((TclArray) obj).getString(0))) {
                int count = index--;

                if (count == 1) {
                    TclObject value = ((TclArray) obj).get(1);
                    // The value is either a plain string or an array whose second element holds
                    // it.
                    result = value.isString() ? value.asString() : ((TclArray) value).getString(1);
                    break;
                }
            }
        }

        return result;
    }

    public static List<String> searchTclValues(TclArray fields, String key)
    {
        List<String> result = new ArrayList<>();

        for (TclObject obj : fields) {
            if (obj.isArray() && key.equals(((TclArray) obj).getString(0))) {
                TclArray objArray = (TclArray) obj;

                // Collects every element after the key in every matching entry, keeping their
                // order; no match gives an empty list.
                for (int i = 1; i < objArray.size(); i++) {
                    TclObject element = objArray.get(i);

                    String value = element.isString() ? element.asString() : ((TclArray) element).getString(1);

                    result.add(value);
                }
            }
        }

        return result;
    }

    /**
     * FULL gives name - type only when both are non-null, and FLOWTYPE gives the type when it is
     * non-null; any other mode, or a missing value, keeps the name.
     */
    public static String getDisplayNameForMode(PreviewIDisplayName.DisplayNameMode displayMode, String name, String type)
    {
        String displayName = name;

        if (PreviewIDisplayName.DisplayNameMode.FULL.equals(displayMode))
            if ((name != null) && (type != null)) {
                displayName = name + " - " + type;
            }

        if (PreviewIDisplayName.DisplayNameMode.FLOWTYPE.equals(displayMode))
            if ((type != null)) {
                displayName = type;
            }

        return displayName;
    }

    /**
     * @brief Get the type associated to the reference represented by the fields
     * @param fields The response fields
     * @return The reference type
     */

    public static String getReferenceType(TclArray fields)
    {
        // Business object at index 0 puts the type at index 1, and to at index 2 puts it at index
        // 3; with five or fewer entries, or a non-string first entry, the type attribute is looked
        // up instead.
        if (fields.size() > 4 && fields.get(0).isString()) {
            if ("business object".equals(fields.get(0).asString())) {
                return fields.getString(1);
            } else if ("to".equals(fields.get(2).asString())) {
                return fields.getString(3);
            }
        }

        return getReferenceAttribute(fields, "type");
    }

    /**
     * @brief Get an attribute value from the reference represented by the response
     * @param fields The response fields
     * @param attributeName The attribute selectable name
     * @return The attribute value
     */
    public static String getReferenceAttribute(TclArray fields, String attributeName)
    {
        // For connections the to.-prefixed key is tried first, and the plain key is used only when
        // it has no value.
        if ("connection".equals(getMqlType(fields))) {
            String prefixedAttributeValue = searchTclValue(fields, "to." + attributeName);

            if (prefixedAttributeValue != null) {
                return prefixedAttributeValue;
            }
        }

        return searchTclValue(fields, attributeName);
    }

    public static String getMqlType(TclArray fields)
    {
        // A response counts as a connection when its first entry is connection or its third entry
        // is the string to; anything else, including a response with two entries or fewer, is a
        // business object.
        if ((fields.size() > 2) && (fields.get(0).asString().equals("connection") || (fields.get(2).isString() && fields.get(2).asString().equals("to")))) {
            return "connection";
        } else
            return "businessobject";
    }
}
