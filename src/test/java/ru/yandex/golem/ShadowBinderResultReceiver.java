/*
 * Reroutes ResultReceiver.send under Robolectric. The @Implementation method hands each call to
 * the framework's own send through a reflector marked @Direct, so Android's code runs and delivers
 * the result through the receiver's binder.
 */
package ru.yandex.golem;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own ResultReceiver shadow hands a result to the receiver object it is sent to,
 * so a receiver unparcelled from another's binder (as the account library passes them between
 * processes) never reaches the original. This shadow keeps Android's behaviour: the result goes
 * through the binder.
 */
@Implements(ResultReceiver.class)
public class ShadowBinderResultReceiver {

	@RealObject
	private ResultReceiver realReceiver;

	@Implementation
	protected void send(int resultCode, Bundle resultData) {
		// A plain call to realReceiver.send would land in this shadow again and recurse forever;
		// the @Direct reflector skips shadowing.
		reflector(ResultReceiverReflector.class, realReceiver).send(resultCode, resultData);
	}

	@ForType(ResultReceiver.class)
	interface ResultReceiverReflector {
		@Direct
		void send(int resultCode, Bundle resultData);
	}
}
