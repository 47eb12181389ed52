package com.zentetix.miacore.components.form.fields;

/**
 * What the serializer (FormSerializationFactory) and the form's deserialize receptor know of a
 * field: its name, its group and its value.
 */
public interface FormSerializationListener {

    /** The field's "name". */
    String onFieldRequested();

    /** The "name" of the group the field was built in. */
    String onGroupRequested();

    /** The field's value: a String for text, a Boolean for a toggle, null for none (a button). */
    Object onGetValueRequested();

    /** Sets the field's value; null clears it. */
    void onSetValueRequested(Object value);
}
