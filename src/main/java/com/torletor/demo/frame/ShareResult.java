package com.torletor.demo.frame;

/**
 * How a share ended.
 */
public enum ShareResult {
	RES_OK, RES_ERROR, RES_CANCLE
}
