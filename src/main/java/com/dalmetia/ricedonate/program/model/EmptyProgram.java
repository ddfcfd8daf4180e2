/*
 * Memberless class; ProgramState keeps one reference of this type, which the shown code only ever
 * sets to null.
 */
package com.dalmetia.ricedonate.program.model;

public class EmptyProgram {

}
