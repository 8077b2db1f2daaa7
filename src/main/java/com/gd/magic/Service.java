package com.gd.magic;

/**
 * 服务类接口,本接口为标记性接口,不包含任何方法
 */
public interface Service {
}
