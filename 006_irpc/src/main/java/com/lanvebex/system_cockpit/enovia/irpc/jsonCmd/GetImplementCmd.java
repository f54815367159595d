/*
 * Holds an id, an implemented flag and an EnoviaObject result list, and passes itself to an
 * ISwitch visitor through eval.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

import java.util.List;

public class GetImplementCmd extends AbstractCmd {
    public String id		= null;
    public List<EnoviaObject> result = null ;
    public boolean isImplemented ;

    /**
     * Leaves id and result null and isImplemented false.
     */
    public GetImplementCmd(){
    }
    public GetImplementCmd(String id, boolean isImplemented){
        this.id = id ;
        this.isImplemented = isImplemented ;
    }

    @Override
    public <R> R eval(ISwitch<R> switch_) {
        // The switch chooses the handler, and its R value is returned unchanged.
        return switch_.caseGetImplementCmd(this) ;
    }
}
