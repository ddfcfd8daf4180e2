/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.dalmetia.ricedonate.program.model;

public class PlaceholderBean {
}
