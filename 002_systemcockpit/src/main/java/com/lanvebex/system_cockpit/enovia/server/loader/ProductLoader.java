/*
 * Builds a two-level variability tree for a product from four getter queries, without a modeler
 * session or translator pass. Each configuration feature and each product configuration of the id
 * becomes an instance of an unnamed root reference. The feature's options, or the configuration's
 * selected options, become that wrapper reference's instances. Feature instances come first in the
 * list, followed by configuration instances; the follow argument is not used.
 */
package com.lanvebex.system_cockpit.enovia.server.loader;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.get.GetConfigurationFeature;
import com.lanvebex.system_cockpit.enovia.server.get.GetOption;
import com.lanvebex.system_cockpit.enovia.server.get.GetProductConfiguration;
import com.lanvebex.system_cockpit.enovia.server.get.GetSelectedOption;

import java.util.ArrayList;
import java.util.List;

public class ProductLoader implements ILoader {

	@Override
	public EnoviaObject load(String id, String follow, BasicSwitchAdapter adapter) throws Exception {
		List<EnoviaObject> vpmVariabilityTypes = new GetConfigurationFeature().get(id, adapter);
		List<EnoviaObject> vpmVariabilityOccurences = new GetProductConfiguration().get(id, adapter);

		EnoviaReference ref = new EnoviaReference();

		List<EnoviaInstance> instances = new ArrayList<>();

		for (EnoviaObject vt : vpmVariabilityTypes) {
			EnoviaInstance i = new EnoviaInstance();
			// The wrapper reference is built from vt, and its instance list is replaced below.
			EnoviaReference r = new EnoviaReference(vt);
			i.ref = r;
			instances.add(i);
			// One extra query per feature: three features cost three option queries on top of the
			// two initial ones.
			List<EnoviaObject> vpmVariabilityValues = new GetOption().get(vt.id, adapter);
			List<EnoviaInstance> vpmVariabilityValueInstances = new ArrayList<>();
			for (EnoviaObject vv : vpmVariabilityValues) {
				EnoviaInstance vvi = new EnoviaInstance(vv);
				vpmVariabilityValueInstances.add(vvi);
			}
			r.instances = vpmVariabilityValueInstances;
		}

		for (EnoviaObject vo : vpmVariabilityOccurences) {
			EnoviaInstance i = new EnoviaInstance();
			instances.add(i);
			EnoviaReference r = new EnoviaReference(vo);
			i.ref = r;
			List<EnoviaObject> vpmVariabilitySelectedValues = new GetSelectedOption().get(vo.id, adapter);
			List<EnoviaInstance> vpmVariabilitySelectedValueInstances = new ArrayList<>();
			for (EnoviaObject vsv : vpmVariabilitySelectedValues) {
				EnoviaInstance vsvi = new EnoviaInstance(vsv);
				vpmVariabilitySelectedValueInstances.add(vsvi);
			}

			r.instances = vpmVariabilitySelectedValueInstances;
		}

		// The root only gets an instance list; its id, type and name stay unset.
		ref.instances = instances;

		return ref;
	}

	/**
	 * A fixed, comma-separated list of relationship names that load itself never reads.
	 */
	public static String getFollowRelationship() {
		return "Configuration Features,Feature Product Configuration,Configuration Options,Selected Options,Main Derived,Derived";
	}
}
