package com.gd.magic;

/**
 * 标记接口:JSON/XML格式化和解析时作为对象处理的值对象
 */
public interface ViewObject {
}
