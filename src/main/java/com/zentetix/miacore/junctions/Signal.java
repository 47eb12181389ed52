package com.zentetix.miacore.junctions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * Annotazione per classificare i signal di un componente.
 * Tramite l'annotazione classifichiamo un signal come compatibile con altri Receptors di altri componenti, specificando semplicemente l'id del componente in cui è presente.
 *
 * Se viene invocato un signal in un componente, tutti i receptor collegati a quel signal specifico ricevono un evento.
 * Una volta linkato un signal ad uno o più receptor, il flusso resta valido finché il signal non viene scollegato dal rispettivo receptor.
 * Al costruttore passiamo una lista: uno o più componenti riceveranno un aggiornamento, qualora lo desideri.
 * */
@Retention(RetentionPolicy.RUNTIME)
public @interface Signal{

    String value()[]; //Qui specifichiamo l'id del componente a cui collegarti (ad esempio un tabbed_panel che riceve reload)

    /**
     * Conterrà anche i receptor collegati a questo signal
     * */
    class Runtime {

        private String id;
        private String name;
        /**
         * Receptors are kept in link order. Duplicates are allowed because links are stored as a
         * plain list.
         */
        private ArrayList<Receptor.Runtime> receptorsRuntime;

        public Runtime(String id, String name){

            this.id = id;
            this.name = name;
            this.receptorsRuntime = new ArrayList<>();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Package-private, so only code in the junctions package, such as MIAJunctionProcessor,
         * can change the links.
         */
        void addReceptorExpl(Receptor.Runtime receptorRuntime) {

            receptorsRuntime.add(receptorRuntime);
        }

        void removeReceptorExpl(Receptor.Runtime receptorRuntime) {

            receptorsRuntime.remove(receptorRuntime);
        }

        /**
         * Returns the live list, not a copy. A caller that modifies it changes the signal's links.
         */
        public ArrayList<Receptor.Runtime> getReceptorsRuntime() {
            return receptorsRuntime;
        }
    }
}
