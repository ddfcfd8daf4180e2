/*
 * Reads the system build.prop file once into a Properties map and answers lookups from it through
 * a single, lazily created instance.
 */
package com.dalmetia.ricedonate.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildProp {

	private static BuildProp instance = null;
	private final Properties props = new Properties();

	/**
	 * 私有构造器
	 *
	 * @throws IOException
	 */
	private BuildProp() throws IOException {
		// 初始化属性
		File file = new File(Environment.getRootDirectory(), "build.prop");
		InputStream is = new FileInputStream(file);
		props.load(is);
	}

	/**
	 * 获取实例
	 *
	 * @return BuildProp
	 * @throws IOException
	 */
	public static BuildProp getInstance() throws IOException {
		// If loading throws IOException, instance stays null, so the next getInstance call tries
		// again.
		if (instance == null) {
			instance = new BuildProp();
		}
		return instance;
	}

	/**
	 * 获取属性
	 */
	public String getProp(String name) {
		// Returns null when the name is absent.
		return props.getProperty(name);
	}

	/**
	 * 检查属性
	 */
	public boolean hasProp(Object name) {
		// Takes an Object because Properties keys are Objects, but load only ever stores String
		// keys.
		return props.containsKey(name);
	}
}
