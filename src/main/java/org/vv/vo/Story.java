/*
 * Serializable value holding one story's display name, text file name, audio name and short tip;
 * each field is set once by the constructor and only read back through its getter.
 */
package org.vv.vo;

import java.io.Serializable;

/**
 * 一个故事：名称、正文文件、音频文件和简介
 */
public class Story implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String txtName;
	private final String mp3;
	private final String tip;

	public Story(String name, String txtName, String mp3, String tip) {
		this.name = name;
		this.txtName = txtName;
		this.mp3 = mp3;
		this.tip = tip;
	}

	public String getName() {
		return name;
	}

	public String getTxtName() {
		return txtName;
	}

	public String getMp3() {
		return mp3;
	}

	public String getTip() {
		return tip;
	}
}
