/*
 * Callbacks telling a view that a start or a stop has finished.
 */
package com.evdatec.screenrecoderlib.listener;

public interface IViewNotification {
	public void startFinish();
	public void stopFinish();
}
