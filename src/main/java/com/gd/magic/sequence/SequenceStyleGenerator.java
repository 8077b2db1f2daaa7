package com.gd.magic.sequence;

/**
 * 实体的默认("native")主键生成器(DomainClass.NATIVE_STRATEGY)。
 * 由Hibernate的增强型序列生成器完成：数据库支持序列时用序列，否则用一张序列表
 * (序列名、初始值由DomainBinder以sequence_name、initial_value参数给出)。
 */
public class SequenceStyleGenerator extends org.hibernate.id.enhanced.SequenceStyleGenerator {
}
