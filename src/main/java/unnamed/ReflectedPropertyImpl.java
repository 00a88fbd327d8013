/*
 * A no-argument Kotlin property reference bound to a receiver, whose invoke returns the simple
 * name of the receiver's runtime class.
 */
package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference;
import kotlin.jvm.internal.PropertyReference0Impl;

public final class ReflectedPropertyImpl extends PropertyReference0Impl implements Function0 {
	// The reflected form of this reference is the reference itself.
	@Override
	public final PropertyReference computeReflected() {
		// getClass() is called only so that a null factory throws NullPointerException here.
		Reflection.factory.getClass();
		return this;
	}

	@Override
	public final Object invoke() {
		return this.receiver.getClass().getSimpleName();
	}

	public ReflectedPropertyImpl(Object receiver, Class owner, String name, String signature, int flags) {
		super(receiver, owner, name, signature, flags);
	}

}
