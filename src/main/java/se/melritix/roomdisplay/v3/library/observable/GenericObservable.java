/*
 * An Observable whose triggerChanged marks it changed and notifies its observers.
 */
package se.melritix.roomdisplay.v3.library.observable;

import java.util.Observable;

public class GenericObservable extends Observable{

	public void triggerChanged(){
		setChanged();
		this.notifyObservers();
	}
	

}
