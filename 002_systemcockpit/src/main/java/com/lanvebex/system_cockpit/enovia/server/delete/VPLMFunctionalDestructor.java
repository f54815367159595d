/*
 * Deletes a functional reference, instance or connection through the functional authoring service,
 * choosing the delete call by the object's runtime type. The service comes from
 * getFunctionalAutoringServices by reflection when that works, and otherwise from
 * getAutoringServices. Instances with config effectivity have their change and variant expressions
 * cleared before removal. Each completed delete sets hasPLMModification on the adapter.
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
import com.lanvebex.vplm.functionalAuthoring.interfaces.IVPLMFunctionalAuthoring;
import com.lanvebex.vplm.functionalAuthoring.interfaces.VPLMFunctionalAuthoringProvider;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.matrixone.apps.factory.ConfigFilterablesFactory;
import com.matrixone.apps.interfaces.IConfigFilterablesFactory;
import com.matrixone.apps.modeler_integration.IConfigNavFilterable;

import java.util.Hashtable;

public class VPLMFunctionalDestructor implements IDelete
{

    @Override
    public void delete(EnoviaObject obj, BasicSwitchAdapter call) throws Exception
    {
        // With no session, nothing is deleted and no error is raised.
        if (call.session != null)
        {
            VPLMFunctionalAuthoringProvider provider = new VPLMFunctionalAuthoringProvider(call.session);
            IVPLMFunctionalAuthoring service = null;
            boolean exists = false;
            try
            {
                // getDeclaredMethod finds only a no-argument method declared on this provider
                // class; a missing method, an access failure or a failed cast all end in the catch
                // below.
                service = (IVPLMFunctionalAuthoring) VPLMFunctionalAuthoringProvider.class
                        .getDeclaredMethod("getFunctionalAutoringServices").invoke(provider);
                exists = true;
            }
            catch (Exception e)
            {
            }
            // exists is still false whenever the reflective path threw, so the standard getter is
            // used instead.
            if (!exists)
            {
                service = provider.getAutoringServices();
            }
            // Reference is tested before instance and connection; an object of none of these types
            // is ignored and the flag is left as it was.
            if (obj instanceof EnoviaReference)
            {
                PLMxReferenceEntity entityDef = (PLMxReferenceEntity) call.getPLMxEntityDef(obj.id);
                service.deleteReference(entityDef);
                call.hasPLMModification = true;
            }
            else if (obj instanceof EnoviaInstance)
            {
                Hashtable attributes = call.getPLMxEntityDef(obj.id).getAttributes();

                // Cleanup runs only for a String value that Boolean.valueOf reads as true, e.g.
                // "true" or "TRUE"; a missing attribute or "yes" skips it.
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
                    // Expressions of the CFG_DOMAIN_CONFIG_CHANGE_VARIANT domain are removed
                    // through a navigation connection built from the object's id, before the
                    // instance is deleted.
                    filter.unsetExpressions(call.getContext(), new IConfigExpressionServices.CfgDomain[] {
                            IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT });
                }

                service.deleteInstance((PLMxRefInstanceEntity) call.getPLMxEntityDef(obj.id));
                call.hasPLMModification = true;
            }
            else if (obj instanceof EnoviaConnection)
            {
                // The entity is cast to a connection entity, so an id that resolves to another
                // entity kind throws ClassCastException.
                service.deleteConnection((PLMxConnectionEntity) call.getPLMxEntityDef(obj.id));
                call.hasPLMModification = true;
            }
        }
    }

}
