package com.zentetix.miacore.junctions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lists the signals a component class can fire to linked receptors.
 * */
@Retention(RetentionPolicy.RUNTIME)
public @interface Signals{

    Signal[] value();
}
