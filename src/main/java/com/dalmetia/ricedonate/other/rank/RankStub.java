/*
 * Declares an empty class with no fields or methods.
 */
package com.dalmetia.ricedonate.other.rank;

public class RankStub {
}
