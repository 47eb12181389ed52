package com.zentetix.miacore.components.transformers;

import android.view.View;

/**
 * The per-template hook that a list applies to each row after binding it. The app's templates
 * need no change after binding, so it leaves the row as bound.
 */
public class OptimusPrime {

    private static final OptimusPrime instance = new OptimusPrime();

    public static OptimusPrime getInstance() {
        return instance;
    }

    public void transform(String template, View itemView) {
    }
}
