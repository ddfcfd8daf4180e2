package com.dalmetia.ricedonate.fetchrice.ricemove2;

/**
 * Process-wide mark that the walk screen (MoveActivity2) has been opened.
 */
public class MoveState
{
    private static boolean active = false;

    public static void setActive(boolean isActive)
    {
        active = isActive;
    }
}
