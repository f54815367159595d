package com.lanvebex.system_cockpit.accessor.enovia.api;

/**
 * generic Matrix objects to record the schema Types & Relationships from the Matrix Server.
 *
 */
public class EnoviaType
{
  /**
   * Key used in the MetaData type, relation and interface maps, and sent to the server for icon
   * lookup.
   */
  public String  name;
  public String  superTypeName;
  public String  packageName;
  public String iconPath;

  @Override
  public String toString()
  {
    // Keeps the default identity string and appends the name for debugging.
    return super.toString()+"("+this.name+")";
  }
}
