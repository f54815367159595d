/*
 * Registers ImplementLinkServices as the single service class of the JAX-RS application mounted at
 * /smm.
 */
package com.lanvebex.system_cockpit.implementLinks.rest;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/smm")
public class ImplementLinkWebServices extends ModelerBase {

	@Override
	public Class<?>[] getServices() {
		return new Class<?>[] { ImplementLinkServices.class };
	}

}
