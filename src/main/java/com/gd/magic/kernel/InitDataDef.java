/*
 * Plain bean pairing an initialization data text with a file name; neither value is checked or
 * defaulted.
 */
package com.gd.magic.kernel;

/**
 * 初始化数据文件的定义
 */
public class InitDataDef {
 private String text;

 private String file;

 public String getText() {
 	return text;
 }

 public void setText(String text) {
 	this.text = text;
 }

 public String getFile() {
 	return file;
 }

 public void setFile(String file) {
 	this.file = file;
 }
}
