package com.zentetix.miacore.junctions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lists the receptors a component class offers to junctions.
 * */
@Retention(RetentionPolicy.RUNTIME)
public @interface Receptors{

    Receptor[] value();
}
