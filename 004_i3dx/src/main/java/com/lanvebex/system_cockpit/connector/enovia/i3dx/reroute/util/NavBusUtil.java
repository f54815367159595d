/*
 * Converts physical ids or oxids into navigation-bus reference objects and connections, and reads
 * the oxid, physical id and type back off any navigation-bus item. The id-based methods turn
 * physical ids into oxids through the identification service and then hand off to the oxid-based
 * methods. Both services are looked up once per instance and reused by every call.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.util;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

public class NavBusUtil {

	final IOxidService idService = IdentificationServicesProvider.getOxidService();
	final INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();

	public NavBusUtil() throws CommonWebException {
	}

	/**
	 * Provides NavBus Objects for the given physical ids.
	 * @param context
	 * @param pids physical ids of the objects
	 * @return one NavBus Object per id, in input order
	 * @throws CommonWebException 
	 * @throws MatrixException 
	 */
	public List<INavBusObject> getNavReferencesFromIds(final Context context, final List<String> pids) throws CommonWebException, MatrixException {
		List<Oxid> oxids = idService.getOxidsFromPids(context, pids);
		return getNavReferencesFromOxids(context, oxids);
	}

	/**
	 * Provides NavBus Objects for the given oxids.
	 * @param context
	 * @param oxids identifiers of the objects
	 * @return one NavBus Object per oxid, in input order
	 * @throws CommonWebException
	 */
	public List<INavBusObject> getNavReferencesFromOxids(final Context context, final List<Oxid> oxids) throws CommonWebException {
		// The array has one slot per oxid and the provider is called once per oxid, so the result
		// lines up index by index with the input; an empty input gives an empty list, and the list
		// is backed by the array with fixed size.
		INavBusObject[] refs = new INavBusObject[oxids.size()];
		for( int ii = 0; ii < refs.length; ii++) {
			refs[ii] = navBusProvider.createNavBusObject(context, oxids.get(ii));
		}
		return Arrays.asList(refs);
	}

	public List<INavBusConnection> getNavInstancesFromIds(final Context context, final List<String> pids) throws CommonWebException, MatrixException {
		List<Oxid> oxids = idService.getOxidsFromPids(context, pids);
		return getNavInstancesFromOxids(context, oxids);
	}

	public List<INavBusConnection> getNavInstancesFromOxids(final Context context, final List<Oxid> oxids) throws CommonWebException {
		// Connections come back from one batch call as a map, and looking each input oxid up in it
		// restores input order, so an oxid missing from the map gives a null entry and a repeated
		// oxid gives the same connection twice.
		Map<Oxid, INavBusConnection> instances = navBusProvider.createNavBusConnections(context, oxids);
		return oxids.stream().map(instances::get).collect(Collectors.toList());
	}

	public Oxid getOxid(final INavBus target) {
		// Gives null for any target without an oxid, including a null target since instanceof is
		// false for null, and getPhysId and getType pass that null through.
		return (target instanceof IOxIdentifiable) ? ((IOxIdentifiable)target).getOxid() : null;
	}

	public String getPhysId(final INavBus target) {
		Oxid oxid = getOxid(target);
		return ( oxid == null)  ? null : oxid.getPhysicalid();
	}

	public String getType(final INavBus target) {
		Oxid oxid = getOxid(target);
		return ( oxid == null)  ? null : oxid.getType();
	}

	public List<String> getPhysIds(final List<? extends INavBus> buses) {
		// One entry per bus in input order, with null where the bus has no oxid.
		return buses.stream().map(this::getPhysId).collect(Collectors.toList());
	}
}
