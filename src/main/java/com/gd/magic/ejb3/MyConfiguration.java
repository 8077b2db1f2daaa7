/*
 * Hibernate Configuration subclass that adds only a serialVersionUID. It is the base type that the
 * dynamic configuration extends.
 */
package com.gd.magic.ejb3;

import org.hibernate.cfg.Configuration;

/**
 * Magic的Hibernate配置基类。DynaConfiguration在其上绑定实体类并(重)建SessionFactory，
 * 直接使用Configuration的受保护成员(classes、collections、secondPasses、namingStrategy、
 * reset()、secondPassCompileForeignKeys(..))。
 */
public class MyConfiguration extends Configuration {
    private static final long serialVersionUID = 1L;
}
