package com.zentetix.miacore.junctions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a receptor of a component: value()[0] is the receptor id used in junction lists, and
 * value()[1] the name of the component method, taking one Object, that a linked signal calls.
 * */
@Retention(RetentionPolicy.RUNTIME)
public @interface Receptor{

    String value()[];

    /**
     * A receptor of a live component, which linked signals call through its Impl.
     * */
    class Runtime {

        private String id;
        private String name;
        private String uid;
        private Impl impl;

        public Runtime(String id, String name, String uid, Impl impl){

            this.id = id;
            this.name = name;
            this.uid = uid;
            this.impl = impl;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * The uid of the component that owns this receptor.
         */
        public String getUid() {
            return uid;
        }

        public Impl getImpl() {
            return impl;
        }

        public interface Impl {
            void call(Object value);
        }
    }
}
