/*
 * Saves effectivity expressed as XML onto an instance. save first rewrites object ids in the XML
 * to the objects' names, then stores the result only when the instance is a PLM object. The
 * rewrite changes the xmlEffectivity field itself, so the getter returns the name form afterwards.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;

import java.util.HashSet;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.util.MatrixException;

public class FilterableEntity extends HasChangeEntity {

	private String instanceid=null;
	private String xmlEffectivity=null;

	public FilterableEntity(String instanceid, String xmlEffectivity) {
		this.instanceid = instanceid;
		this.xmlEffectivity = xmlEffectivity;
	}

	public String getXmlEffectivity() {
		return xmlEffectivity;
	}

    // Replaces the object ids found in Name="..." attributes with the business object names
    private void replaceIdByName( BasicSwitchAdapter basicSwitchAdapter ) throws MatrixException {
      // The set dedups the ids, so each business object is opened once even if referenced many
      // times.
      Set<String> ids = new HashSet<>();
      int start = 0;
      while(start!=-1) {
            start = xmlEffectivity.indexOf("Name=\"",start+1);
            if(start==-1) {
                  break;
            }
            int stop = xmlEffectivity.indexOf("\"",start+"Name=\"".length());
            String id = xmlEffectivity.substring(start+"Name=\"".length(),stop);
            ids.add(id);
            // Moving start to the closing quote makes the next search begin after this value.
            start = stop;
      }
      for(String id : ids) {
            BusinessObject busObj = new BusinessObject(id+"");
            busObj.open(basicSwitchAdapter.getContext());
            String name = busObj.getName();
            // replaceAll substitutes the id everywhere in the XML, not only inside Name
            // attributes.
            xmlEffectivity = xmlEffectivity.replaceAll(id, name);
            busObj.close(basicSwitchAdapter.getContext());
      }
    }

    protected void save(BasicSwitchAdapter adapter) throws Exception {
		if(adapter.session!=null){
			replaceIdByName(adapter);
			
			if (adapter.isPLMObject(instanceid)){
				// hasChange takes whatever SaveDecouplingEffectivity.save reports.
				setHasChange(SaveDecouplingEffectivity.save(adapter, xmlEffectivity, instanceid));
			}
		}
	}




}
