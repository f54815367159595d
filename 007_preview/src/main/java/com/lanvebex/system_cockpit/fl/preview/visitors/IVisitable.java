/*
 * Declares accept, through which a type is handed a Visitor over T.
 */
package com.lanvebex.system_cockpit.fl.preview.visitors;

public interface IVisitable<T>{
	  void accept(Visitor<T> v);
}
