package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * stringComparer: takes two values and checks if they are equal
 */
@Receptors({
        @Receptor({"string_validator.compareString", "compareString"}),
        @Receptor({"string_validator.toString", "toString"}),
        @Receptor({"string_validator.validate", "validate"}),
        @Receptor({"string_validator.set_value", "setValue"}),
        @Receptor({"string_validator.check", "check"}),
        @Receptor({"string_validator.set_and_check", "setAndCheck"}),
        @Receptor({"string_validator.set_and_validate", "setAndValidate"}),
        @Receptor({"string_validator.set_comparisonString", "setComparisonString"})
})
@Signals({
        @Signal({"string_validator.is_string", "onString"}),
        @Signal({"string_validator.not_string", "onNotString"}),
        @Signal({"string_validator.not_null", "onNotNull"}),
        @Signal({"string_validator.is_null", "onNull"}),
        @Signal({"string_validator.are_equals", "onEquals"}),
        @Signal({"string_validator.not_equals", "onNotEquals"}),
        @Signal({"string_validator.convertedString", "onConvertedString"})
})
public class MIAStringValidatorComponent extends MIABaseComponent {

    // Both fields start as empty strings. comparison_string becomes null only through
    // setComparisonString(null).
    private String comparison_string = "";
    // Holds any Object. setValue stores the string form, but setAndCheck and setAndValidate store
    // the raw input, so validate can report onNotString.
    private Object to_compare_string = "";

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject args = getComponent().optJSONObject("args");
            // optString returns "" for a missing key, so by default the value is compared against
            // the empty string.
            comparison_string = args.optString("comparison_string");
        } catch (Exception e) {
            comparison_string = "";
        }

        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String targetComponentUid, String triggerEvent, Object message) {
        return null;
    }

    /**
     * Sets to_compare_string to the value given by callSiteObjectValue and compares it with the comparison string.
     * @param callSiteObjectValue /string/: A received value to compare with the comparison string.
     */
    private void compareString(Object callSiteObjectValue) {
        // The comparison uses the stored string form, so input 5 matches comparison "5". Two nulls
        // count as equal, and exactly one null counts as not equal.
        setValue(callSiteObjectValue);

        if (comparison_string != null && to_compare_string != null) {
            String signal = comparison_string.equals(to_compare_string.toString()) ? "onEquals" : "onNotEquals";
            fireSignal(signal, to_compare_string);
        } else {
            if (comparison_string == null && to_compare_string == null) {
                fireSignal("onEquals", null);
            } else {
                fireSignal("onNotEquals", to_compare_string);
            }
        }
    }

    /**
     * Emits the current value if it is a string.
     * @param callSiteObjectValue /string/: The input for the receptor.
     */
    private void toString(Object callSiteObjectValue) {
        // Emits nothing when the value is null or is not a String.
        if (to_compare_string != null && to_compare_string instanceof String) {
            fireSignal("onConvertedString", to_compare_string);
        }
    }

    /**
     * Validates the current value. Emits a successful signal if it is a string and another signal if it is not.
     * @param callSiteObjectValue /string/: The input for the receptor.
     */
    private void validate(Object callSiteObjectValue) {
        String signal = (to_compare_string != null && to_compare_string instanceof String) ? "onString" : "onNotString";
        fireSignal(signal, to_compare_string);
    }

    /**
     * Set the current to_compare_string.
     * @param callSiteObjectValue /string/: The new string.
     */
    private void setValue(Object callSiteObjectValue) {
        // Because the string form is stored, validate reports onString after setValue unless the
        // input was null.
        to_compare_string = (callSiteObjectValue != null) ? callSiteObjectValue.toString() : null;
    }

    /**
     * Checks if the current string is null and emits an appropriate signal.
     * @param callSiteObjectValue /string/: The input for the receptor.
     */
    private void check(Object callSiteObjectValue) {
        String signal = (to_compare_string == null) ? "onNull" : "onNotNull";
        fireSignal(signal, to_compare_string);
    }

    /**
     * Sets the current string to the value given by callSiteObjectValue and checks if the current string is null.
     * @param callSiteObjectValue /string/: The new string.
     */
    private void setAndCheck(Object callSiteObjectValue) {
        // The raw object is stored, unlike in setValue. The argument passed to check is not used.
        to_compare_string = callSiteObjectValue;
        check(to_compare_string);
    }

    /**
     * Sets the current to_compare_string to the value given by callSiteObjectValue and validates it.
     * @param callSiteObjectValue /string/: The new string.
     */
    private void setAndValidate(Object callSiteObjectValue) {
        to_compare_string = callSiteObjectValue;
        validate(to_compare_string);
    }

    /**
     * Sets the comparison string to callSiteObjectValue.
     * @param callSiteObjectValue /string/: The comparison string.
     */
    private void setComparisonString(Object callSiteObjectValue) {
        // A null comparison string only counts as equal to a null value.
        comparison_string = (callSiteObjectValue != null) ? callSiteObjectValue.toString() : null;
    }
}
