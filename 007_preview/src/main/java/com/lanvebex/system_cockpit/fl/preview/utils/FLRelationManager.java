/*
 * Reads semantic relation targets out of a TCL response. The constructor picks one set of
 * selectable keys, either path based or attribute based. extractElement then reads the target at a
 * given level from the fields, using the strategy that matches that choice; getTargetId passes it
 * the Path key. IDRelMap pairs IDRel values with physical IDs by list position.
 */
package com.lanvebex.system_cockpit.fl.preview.utils;

import com.lanvebex.system_cockpit.fl.preview.tcl.TclArray;
import com.lanvebex.system_cockpit.fl.preview.tcl.TclObject;

import java.util.List;

public class FLRelationManager
{
    public String PhysicalId;
    public String Path;
    public String RoleSemantics;
    public String Types;
    public String Kind;
    public String OwnerId;
    public String IDRel;
    public boolean pathEnabled;

    /**
     * Both lists must stay the same length and aligned by index; each lookup returns the partner
     * of the first match, or null when the value is absent.
     */
    public static class IDRelMap
    {
        public List<String> IDRels;
        public List<String> physicalIDs;

        public String getPhysicalID(String idRel)
        {
            int index = IDRels.indexOf(idRel);
            return index >= 0 ? physicalIDs.get(index) : null;
        }

        public String getIDRel(String physicalID)
        {
            int index = physicalIDs.indexOf(physicalID);
            return index >= 0 ? IDRels.get(index) : null;
        }
    }

    /**
     * In attribute mode Kind and IDRel are null, and PhysicalId and Path use the same key, whose
     * value extractElement splits on '|'.
     */
    public FLRelationManager(boolean usePath)
    {
        pathEnabled = usePath;
        this.OwnerId = "to[VPLMrel/PLMConnection/V_Owner].from.id";

        if (usePath) {
            this.PhysicalId = "paths[SemanticRelation].path.element[0].physicalid";
            this.Path = "paths[SemanticRelation].path.element.physicalid";
            this.RoleSemantics = "paths[SemanticRelation].path.attribute[RoleSemantics]";
            this.Types = "paths[SemanticRelation].path.element.type";
            this.Kind = "paths[SemanticRelation].path.element.kind";
            this.IDRel = "paths[SemanticRelation].path.attribute[IDRel]";
        } else {
            this.PhysicalId = "from[VPLMrel/VPMSemanticRelation].attribute[VPLMatt/VPMSemanticRelation/V_TargetPIDs]";
            this.Path = "from[VPLMrel/VPMSemanticRelation].attribute[VPLMatt/VPMSemanticRelation/V_TargetPIDs]";
            this.RoleSemantics = "from[VPLMrel/VPMSemanticRelation].attribute[VPLMatt/VPMSemanticRelation/C_RoleSemantics]";
            this.Types = "from[VPLMrel/VPMSemanticRelation].attribute[VPLMatt/VPMSemanticRelation/V_TargetTypes]";
            this.Kind = null;
            this.IDRel = null;
        }
    }

    /**
     * Level counts from 0 along the path and -1 asks for the last element; a level with no match
     * returns null.
     */
    public String extractElement(TclArray fields, int level, String key)
    {
        if (pathEnabled) {
            TclArray pathGroup = fields.searchGroupNamed(key); // get group for specified path

            // When no group is found for the path, the key
            // paths[SemanticRelation].path.element.physicalid is converted to
            // paths[SemanticRelation].path.element[0].physicalid
            if (pathGroup == null) {

                // Fallback when the response has no group for the key: reads the first path
                // element regardless of level.
                // value of the first path element
                return FLUtils.searchTclValue(fields, key.replace(".element.", ".element[0]."));
            }

            // With level -1 the value comes from the group's last entry only when that entry is an
            // array; otherwise the loop below runs with -1 written into the key.
            if (level == -1 && pathGroup.size() > 0 && pathGroup.get(pathGroup.size() - 1).isArray()) {
                return pathGroup.getArray(pathGroup.size() - 1).getString(1); // value of the last path element
            }

            // For example, paths[SemanticRelation].path.element.physicalid at level 2 becomes
            // paths[SemanticRelation].path..element[2].physicalid, and that exact string is
            // compared with each entry's first item.
            key = key.replace(".element.", ".." + "element[" + level + "].");

            for (TclObject obj : pathGroup) { // For all paths
                if (obj.isArray() && key.equals(((TclArray) obj).getString(0))) { // path corresponds to required Index
                    return ((TclArray) obj).getString(1);
                }
            }
        }

        else { // search value associated to pattern in tclResult, made of target ids separated by '|'
            String attValue = FLUtils.searchTclValue(fields, key);
            if (attValue != null) {
                String[] targetIds = attValue.split("\\|");

                // For a value such as a|b|c, level -1 becomes 2 and returns c, while level 3 or
                // any level below -1 falls through to null.
                if (level == -1) {
                    level = targetIds.length - 1;
                }

                if (level >= 0 && level < targetIds.length)
                    return targetIds[level];
            }
        }

        return null;
    }

    public String getTargetId(TclArray fields, int iteration)
    {
        return extractElement(fields, iteration, this.Path);
    }

    /**
     * Shortcut for the last target along the path.
     */
    public String getTargetId(TclArray fields)
    {
        return getTargetId(fields, -1);
    }
}
