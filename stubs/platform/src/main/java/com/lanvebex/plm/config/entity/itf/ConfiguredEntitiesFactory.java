package com.lanvebex.plm.config.entity.itf;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import hoststub.Kernel;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: configured entities on the kernel. A PLM object is attached to a
 * model by a {@value #CONTEXT} connection from the object to the model; its enabled criteria are
 * listed, comma separated, in the attribute of the interface {@value #CRITERIA}, added on first use.
 */
public class ConfiguredEntitiesFactory {

    public static final String CONTEXT = "Configuration Context";
    public static final String CRITERIA = "Configuration Criteria";

    public static ConfiguredEntitiesFactory getConfiguredEntitiesFactory(Context ctx) {
        return new ConfiguredEntitiesFactory();
    }

    public IConfiguredEntity CreateConfiguredEntity(Context ctx, INavBusObject object) throws MatrixException {
        Kernel.Bus bus = Kernel.get().bus(((IOxIdentifiable) object).getOxid().getPhysicalid());
        return new IConfiguredEntity() {
            @Override
            public List<String> getAttachedModels(Context c) {
                List<String> res = new ArrayList<>();
                for (Kernel.Rel r : Kernel.get().relsOf(bus, true)) if (r.type.equals(CONTEXT)) res.add(r.to.physicalId);
                return res;
            }

            @Override
            public void attachModels(Context c, List<String> modelIds) throws MatrixException {
                for (String id : modelIds) Kernel.get().connect(c.getUser(), CONTEXT, bus, Kernel.get().bus(id));
            }

            @Override
            public void detachModels(Context c, List<String> modelIds) throws MatrixException {
                Kernel k = Kernel.get();
                for (String id : modelIds) {
                    Kernel.Bus model = k.bus(id);
                    for (Kernel.Rel r : k.relsOf(bus, true)) if (r.type.equals(CONTEXT) && r.to == model) k.delete(r);
                }
            }

            @Override
            public boolean isCriteriaEnabled(Context c, String criterion) {
                return bus.interfaces.contains(CRITERIA) && List.of(bus.attributes.get(CRITERIA).split(",")).contains(criterion);
            }

            @Override
            public void enableCriterias(Context c, List<String> criteria) throws MatrixException {
                synchronized (Kernel.get()) {
                    Kernel.get().addInterface(bus, CRITERIA);
                    List<String> enabled = new ArrayList<>(List.of(bus.attributes.get(CRITERIA).split(",")));
                    for (String criterion : criteria) if (!enabled.contains(criterion)) enabled.add(criterion);
                    enabled.remove("");
                    Kernel.get().setAttribute(bus, CRITERIA, String.join(",", enabled));
                }
            }
        };
    }
}
