package com.lanvebex.system_cockpit.implementLinks.rest.model;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable model of one implement connection, holding the objects it implements and the
 * objects implementing it; navBusObj is transient, so it is null after deserialization.
 */
public class ImplementLink implements Serializable {

    private static final long serialVersionUID = 608426604966555278L;
    /** Type de connexion par defaut */
    public static final String DEFAULT_CONNECTION_TYPE = "RFLPLMImplementConnection";
    /** Technical communication link ID */
    public String id;
    /** Name of the connection type */
    public String connectionType;

    /** Navigable object */
    public transient INavBusObject navBusObj;

    /**
     * Constructeur
     * @param navBusObj navigable businness object
     */
    public ImplementLink(INavBusObject navBusObj) {
        // The cast fails with ClassCastException if the navigable object does not also implement
        // IOxIdentifiable.
        Oxid oxid = ((IOxIdentifiable)navBusObj).getOxid();
        this.id = oxid.getId();
        // connectionType comes from the Oxid type of the object itself, not from
        // DEFAULT_CONNECTION_TYPE.
        this.connectionType = oxid.getType();
        this.navBusObj = navBusObj;
    }

    /**
     * Constructeur par defaut
     */
    public ImplementLink() {

    }

    /**
     * List of objects or communication link connecting to objects directly implemented by the object being queried through an implement link
     */
    private List<ImplementObjectOrConnection> implementing = new ArrayList<ImplementObjectOrConnection>();

    /**
     * List of objects or communication link connecting to objects directly implementing the object being queried through an implement link
     */
    private List<ImplementObjectOrConnection> implemented = new ArrayList<ImplementObjectOrConnection>();

    /**
     * Ajoute un objet implementing
     * @param navBusObj navigable business object
     * @return true/false
     */
    public boolean addImplementing(INavBus navBusObj) {
        // The list can be null after setImplementing(null) or deserialization, so it is recreated
        // before adding.
        if (this.implementing == null) {
            this.implementing = new ArrayList<ImplementObjectOrConnection>();
        }
        // Duplicates are kept; the result is whatever List.add returns.
        return this.implementing.add(new ImplementObjectOrConnection(navBusObj));
    }

    /**
     * Ajoute un objet implemented
     * @param navBusObj navigable business object
     * @return true/false
     */
    public boolean addImplemented(INavBus navBusObj) {
        // Same null guard as addImplementing, for the implemented list.
        if (this.implemented == null) {
            this.implemented = new ArrayList<ImplementObjectOrConnection>();
        }
        return this.implemented.add(new ImplementObjectOrConnection(navBusObj));
    }

    /**
     * @param id physical id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return id physical id
     */
    public String getId() {
        return id;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * @return connectionType
     */
    public String getConnectionType() {
        return connectionType;
    }

    /**
     * @return list de ImplementObjectOrConnection
     */
    public List<ImplementObjectOrConnection> getImplementing() {
        // Returns the live list, so callers' changes alter this link.
        return implementing;
    }

    /**
     * @return list de ImplementObjectOrConnection
     */
    public List<ImplementObjectOrConnection> getImplemented() {
        return implemented;
    }

    /**
     * Stores the given list as is; a null here is recovered only by the next addImplemented call.
     */
    public void setImplemented(List<ImplementObjectOrConnection> implemented) {
        this.implemented = implemented;
    }

    public void setImplementing(List<ImplementObjectOrConnection> implementing) {
        this.implementing = implementing;
    }

}
