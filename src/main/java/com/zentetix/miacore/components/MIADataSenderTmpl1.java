package com.zentetix.miacore.components;

import java.util.HashMap;

/**
 * The sender of a form (it targets MIAFormComponent). Only the listener type that the form uses
 * is rebuilt here; the sender component itself is not.
 */
public class MIADataSenderTmpl1 {

    /**
     * Told the form's validation state when the listener is handed over ("onUpdateListenerGiven")
     * and after each change of a field's value.
     */
    public interface UpdateListener {
        /**
         * @param validation "areRequiredFieldsValid" and "areAllFieldsValid"
         */
        void onUpdated(HashMap<String, Boolean> validation);
    }
}
