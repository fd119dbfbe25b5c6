/*
 * Forwards each result the ResultReceiver delivers on its handler's thread to whichever Receiver
 * is set at that moment. Results are dropped when no receiver is set.
 */
package com.velteza.coursecritic.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A {@link ResultReceiver} that hands results on to a {@link Receiver} which can be set and
 * cleared (set to null) as its activity comes and goes.
 * ============================================================================
 */
public class DetachableResultReceiver extends ResultReceiver {

	private Receiver mReceiver;

	public DetachableResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// A result that arrives while no receiver is attached is discarded, not queued.
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}
}
