/*
 * Holds one mutable int in a public field that anyone sharing the reference can change.
 */
package com.dalmetia.ricedonate.fetchrice.model;

public class ValueHolder {
    public int value;
    public ValueHolder(int value) {
        this.value = value;
    }
}
