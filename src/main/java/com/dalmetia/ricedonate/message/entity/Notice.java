/*
 * Plain holder for a notice's fields; read starts at 0.
 */
package com.dalmetia.ricedonate.message.entity;

public class Notice {

    public int type;
    public int status;
    public int count;
    public long time;
    public String content;
    public int read = 0;

}
