/*
 * Callbacks for two failure kinds: a general exception and a timeout.
 */
package com.evdatec.screenrecoderlib.listener;

public interface IExceptionDetailsListener {
	public void detailsException();
	public void detailTimeoutException();
}
