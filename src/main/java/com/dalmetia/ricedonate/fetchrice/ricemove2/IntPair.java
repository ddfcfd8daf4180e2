/*
 * Holds two ints, first and second, set once by the constructor.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove2;

public class IntPair
{
    int first;
    int second;

    public IntPair(int f, int s)
    {
        first = f;
        second = s;
    }

}
