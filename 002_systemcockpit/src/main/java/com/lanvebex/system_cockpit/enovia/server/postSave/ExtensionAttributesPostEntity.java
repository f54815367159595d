/*
 * Writes extra attributes onto an existing business object or relationship with one parameterized
 * MQL modify command inside its own transaction. The command is committed on success, aborted on
 * any exception, and the exception is rethrown.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExtensionAttributesPostEntity extends AbstractPostEntity {

	private String id=null;
	private Map<String, String> attrs=null;
	private boolean isRel=false;
	public ExtensionAttributesPostEntity(String id,Map<String, String> attrs, boolean isRel) {
		this.id=id;
		this.attrs = attrs;
		this.isRel=isRel;
	}

	@Override
	protected void save(BasicSwitchAdapter basicSwitchAdapter, List<EnoviaCreatedObject> createdEnoviaObjects)
			throws Throwable {

		// A null id or a null or empty map throws "Invalid Parameter"; if every entry is blank, a
		// bare modify still runs.
		if(id!=null && attrs!=null && !attrs.isEmpty()) {
			ContextUtil.startTransaction(basicSwitchAdapter.getContext(), true);
	    	// isRel selects the relationship form of the modify command.
	    	String type="bus";
	    	if(isRel)
	    		type="connection";
	    	// $1 and $2 are bound to the type and id; each kept attribute then takes the next two
	    	// numbers, so {a=1, b=""} gives "mod $1 $2 $3 $4;" with params [bus, id, a, 1].
	    	String baseMql="mod $1 $2";
	    	int paramNumber=3;
	    	List<String> params=new ArrayList<>();
	    	params.add(type);
	    	params.add(id);
			
			// Each non-empty attribute adds a name/value pair of bound parameters
			for(String key:attrs.keySet())
			{
				String val=attrs.get(key);
				if(val!=null && !val.isEmpty() && key!=null && !key.isEmpty()) {
					baseMql+=" $"+paramNumber;
					params.add(key);
					paramNumber++;
					baseMql+=" $"+paramNumber;
					params.add(val);
					paramNumber++;
				}
			}
			baseMql=baseMql.trim();
			baseMql+=";";
			try {
				System.out.println(baseMql);
				System.out.println(params);
	    		MqlUtil.mqlCommand(basicSwitchAdapter.getContext(), baseMql,params.toArray(new String[0]));
			      ContextUtil.commitTransaction(basicSwitchAdapter.getContext());
			} catch (Exception e) {
				ContextUtil.abortTransaction(basicSwitchAdapter.getContext());
				throw e;
			}
		}else {
			throw  new Exception("Invalid Parameter");
		}
	}
}
