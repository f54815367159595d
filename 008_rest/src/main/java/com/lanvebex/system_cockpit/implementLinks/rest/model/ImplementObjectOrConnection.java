package com.lanvebex.system_cockpit.implementLinks.rest.model;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import java.io.Serializable;

/**
 * Entry of an implement list: the physical id plus whether it is a business object or a
 * connection.
 */
public class ImplementObjectOrConnection implements Serializable {

    private static final long serialVersionUID = 4906671565924955664L;
    private static final String KIND_OBJECT = "object";
    private static final String KIND_CONNECTION = "connection";

    /** Indicator that this is a business object or relationship. */
    String kind;

    /** Technical communication link ID
     */
    String id;

    public ImplementObjectOrConnection() {
    }

    /**
     * @param navBusObj navigable businness object
     */
    public ImplementObjectOrConnection(INavBus navBusObj) {
        Oxid oxid = ((IOxIdentifiable) navBusObj).getOxid();
        this.id = oxid.getId();
        // Any other Oxid kind leaves kind null; a null kind throws NullPointerException in the
        // switch.
        switch (oxid.getKind()) {
        // "object" and "connection" are the only values this constructor sets.
        case businessobject:
            this.kind = KIND_OBJECT;
            break;
        case connection:
            this.kind = KIND_CONNECTION;
            break;
        }
    }

    /**
     * @param kind kind
     */
    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * @param id physical id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return kind
     */
    public String getKind() {
        return this.kind;
    }

    /**
     * @return physical id
     */
    public String getId() {
        return this.id;
    }
}
