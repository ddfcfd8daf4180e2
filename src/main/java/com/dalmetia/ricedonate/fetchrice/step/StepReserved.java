/*
 * Declares an empty public class with no members.
 */
package com.dalmetia.ricedonate.fetchrice.step;

public class StepReserved {
}
