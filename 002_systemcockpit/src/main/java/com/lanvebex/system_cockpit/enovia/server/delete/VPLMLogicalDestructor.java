/*
 * Deletes a logical reference, instance or connection with the logical authoring service, chosen
 * by the object's runtime type. It first tries the provider's getFunctionalAutoringServices by
 * reflection and falls back to getAutoringServices. Instances marked with config effectivity lose
 * their change and variant expressions before deletion. Every completed delete sets
 * hasPLMModification on the adapter.
 */
package com.lanvebex.system_cockpit.enovia.server.delete;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.logicalAuthoring.interfaces.IVPLMLogicalAuthoring;
import com.lanvebex.vplm.logicalAuthoring.interfaces.VPLMLogicalAuthoringProvider;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.matrixone.apps.factory.ConfigFilterablesFactory;
import com.matrixone.apps.interfaces.IConfigFilterablesFactory;
import com.matrixone.apps.modeler_integration.IConfigNavFilterable;

import java.util.Hashtable;

public class VPLMLogicalDestructor implements IDelete
{

    @Override
    public void delete(EnoviaObject obj, BasicSwitchAdapter call) throws Exception
    {
        // A null session makes the call return without deleting anything or reporting an error.
        if (call.session != null)
        {
            VPLMLogicalAuthoringProvider provider = new VPLMLogicalAuthoringProvider(call.session);
            IVPLMLogicalAuthoring service = null;
            boolean exists = false;
            try
            {
                // The lookup, invoke and cast all sit inside the try, so any failure among them,
                // including the method not being declared here, leaves exists false.
                service = (IVPLMLogicalAuthoring) VPLMLogicalAuthoringProvider.class
                        .getDeclaredMethod("getFunctionalAutoringServices").invoke(provider);
                exists = true;
            }
            catch (Exception e)
            {
            }
            // Reached whenever the reflective attempt threw; the provider's regular getter
            // supplies the service.
            if (!exists)
            {
                service = provider.getAutoringServices();
            }
            // Objects that are neither references, instances nor connections pass through
            // untouched and do not set the modification flag.
            if (obj instanceof EnoviaReference)
            {
                PLMxReferenceEntity entityDef = (PLMxReferenceEntity) call.getPLMxEntityDef(obj.id);
                service.deleteReference(entityDef);
                call.hasPLMModification = true;
            }
            else if (obj instanceof EnoviaInstance)
            {
                Hashtable attributes = call.getPLMxEntityDef(obj.id).getAttributes();

                // Boolean.valueOf is case-insensitive, so "True" enables the cleanup, while a
                // non-String or missing value skips it.
                if (attributes.get("V_hasConfigEffectivity") instanceof String
                        && Boolean.valueOf((String) attributes.get("V_hasConfigEffectivity")))
                {
                    IConfigFilterablesFactory fact = ConfigFilterablesFactory
                            .getConfigFilterablesFactory(call.getContext());
                    Oxid oxid = IdentificationServicesProvider.getOxidService()
                            .getOxidFromPid(call.getContext(), obj.id);
                    INavBusConnection connection = NavigationServicesProvider.getNavBusProvider()
                            .createNavBusConnection(call.getContext(), oxid);
                    IConfigNavFilterable filter = fact.createFilterable(call.getContext(), connection);
                    // Clears only the change-variant domain, through a connection navigated from
                    // the object's id, while the instance still exists.
                    filter.unsetExpressions(call.getContext(), new IConfigExpressionServices.CfgDomain[] {
                            IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT });
                }

                // The entity is resolved again by id and cast to an instance entity for the
                // delete.
                service.deleteInstance((PLMxRefInstanceEntity) call.getPLMxEntityDef(obj.id));
                call.hasPLMModification = true;
            }
            else if (obj instanceof EnoviaConnection)
            {
                // A connection id that resolves to another entity kind makes this cast throw
                // ClassCastException.
                service.deleteConnection((PLMxConnectionEntity) call.getPLMxEntityDef(obj.id));
                call.hasPLMModification = true;
            }
        }
    }

}
