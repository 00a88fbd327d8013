/*
 * Wraps Date.getTime as a one-argument Kotlin function object, so code that takes a Function1 can
 * receive a date-to-milliseconds mapping. The shared INSTANCE means no new object is needed per
 * use.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import java.util.Date;


/**
 * Function object that maps a Date to getTime(). The constructor arguments name that target
 * method.
 */
final class DateMillisReference extends FunctionReferenceImpl implements Function1 {
    public static final DateMillisReference INSTANCE = new DateMillisReference();

    public DateMillisReference() {
        // Arity 1 matches Function1. "getTime()J" is the JVM descriptor of a no-argument method
        // returning long.
        super(1, Date.class, "getTime", "getTime()J", 0);
    }

    public final Long invoke(Date date) {
        // A null date throws here.
        date.getClass();
        return date.getTime();
    }

    @Override
    public Object invoke(Object o) {
        return invoke((Date) o);
    }
}
