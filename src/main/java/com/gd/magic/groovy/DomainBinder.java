/*
 * Turns a root DomainClass and its subclass tree into a dom4j hibernate-mapping document, hands it
 * to HbmBinder and then patches the result. bindClass runs the steps in a fixed order. It builds
 * the document, removes collections bound earlier for that root, and binds. It then adds
 * dictionary foreign keys to the bound classes and records the root table and its non-one-to-many
 * collection tables in the caller's set. Properties and subclasses are sorted by name, so the same
 * classes always give the same document. The NamingStrategy taken from the configuration derives
 * the default table and column names.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.sequence.SequenceStyleGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.hibernate.cfg.HbmBinder;
import org.hibernate.cfg.Mappings;
import org.hibernate.cfg.NamingStrategy;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.SimpleValue;

/**
 * 把一个根领域类及其子类绑定到Hibernate的映射中：按DomainClass/DomainClassProperty写出hbm映射文档，
 * 交给Hibernate的HbmBinder绑定(单表继承，鉴别列区分子类)。
 * <ul>
 * <li>表名：@Entity的tableName，否则为tbl_加类名；字典列(@Column的dict)外键指向dict_加字典名的表</li>
 * <li>主键：生成策略为DomainClass.NATIVE_STRATEGY(每表一个序列：表名_seq，初始值idInitValue)、assigned或生成器类名</li>
 * <li>多对一(及一对一)为外键列：属性名_id；一对多为对方多对一列上的inverse集合(单向时为子表中的外键列)；
 * 多对多为连接表：拥有方表名_属性名，不属于(belongsTo)对方的一方为拥有方</li>
 * <li>对方属于(belongsTo)本类时级联；fetchMode为eager的关联用join立即抓取；foreignIndex为false时不建外键约束</li>
 * </ul>
 * 映射文档在log4j的debug级别输出。
 */
public class DomainBinder {
    private static final Logger log = Logger.getLogger(DomainBinder.class);

    static final String TABLE_PREFIX = "tbl_";
    static final String DICT_PREFIX = "dict_";
    static final String FOREIGN_KEY_SUFFIX = "_id";
    static final String SEQUENCE_SUFFIX = "_seq";
    static final String INDEX_PREFIX = "IDX_";
    static final String CASCADE_ALL = "all";
    static final String CASCADE_SAVE_UPDATE = "save-update";

    NamingStrategy namingStrategy;

    private static final Comparator<DomainClassProperty> PROPERTY_ORDER = new Comparator<DomainClassProperty>() {
        public int compare(DomainClassProperty p1, DomainClassProperty p2) {
            return p1.getName().compareTo(p2.getName());
        }
    };

    private static final Comparator<DomainClass> CLASS_ORDER = new Comparator<DomainClass>() {
        public int compare(DomainClass c1, DomainClass c2) {
            return c1.getFullName().compareTo(c2.getFullName());
        }
    };

    public DomainBinder(DynaConfiguration configuration) {
        this.namingStrategy = configuration.getNamingStrategy();
    }

    /**
     * 绑定根领域类及其子类，绑定的表加入done
     */
    public void bindClass(DomainClass root, Mappings mappings, Set done) {
        Document doc = createMappingDocument(root);
        if (log.isDebugEnabled()) {
            log.debug("hibernate mapping of " + root.getFullName() + ":\n" + toXml(doc));
        }
        // Runs before HbmBinder so collections left from an earlier binding of this root do not
        // clash with the roles bound again.
        removeCollections(root, mappings);
        // The empty map is the set of inherited meta attributes that bindRoot takes.
        HbmBinder.bindRoot(doc, mappings, new HashMap());
        // Dictionary keys and table collection both read the PersistentClass and collections that
        // bindRoot created, so they must follow it.
        bindDicts(root, mappings);
        collectTables(root, mappings, done);
    }

    /**
     * 生成根领域类(含子类)的hbm映射文档
     */
    Document createMappingDocument(DomainClass root) {
        Document doc = DocumentHelper.createDocument();
        doc.addDocType("hibernate-mapping", "-//Hibernate/Hibernate Mapping DTD 3.0//EN",
                "http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd");
        Element classNode = doc.addElement("hibernate-mapping").addElement("class");
        String table = getTableName(root);
        classNode.addAttribute("name", root.getFullName());
        classNode.addAttribute("table", table);
        if (!root.isMutable()) {
            classNode.addAttribute("mutable", "false");
        }
        // A root counts as polymorphic when it has subclasses or declares a positive discriminator
        // length or a discriminator value. Only then are the discriminator-value attribute and the
        // discriminator column written. Example: a lone root with neither setting gets neither.
        boolean polymorphic = !root.getSubClasses().isEmpty() || root.getDiscriminatorLength() > 0
                || root.getDiscriminatorValue() != null;
        if (polymorphic) {
            classNode.addAttribute("discriminator-value", getDiscriminatorValue(root));
        }
        if (root.getCacheUsage() != null) {
            classNode.addElement("cache").addAttribute("usage", root.getCacheUsage());
        }

        // Child elements are added in the order the hibernate-mapping DTD requires: cache, id,
        // discriminator, version, properties, then subclasses; reordering these calls would give
        // an invalid document.
        bindIdentity(root, table, classNode);
        if (polymorphic) {
            // The discriminator column is always string typed; a length is written only when it is
            // positive.
            Element discriminator = classNode.addElement("discriminator").addAttribute("type", "string");
            if (root.getDiscriminatorLength() > 0) {
                discriminator.addAttribute("length", String.valueOf(root.getDiscriminatorLength()));
            }
        }
        if (root.getVersion() != null) {
            bindVersion(root.getVersion(), classNode);
        }
        bindProperties(root, table, classNode);
        bindSubClasses(root, table, classNode);
        return doc;
    }

    /**
     * 根类的表名(子类的名字用作其多对多连接表的前缀)：@Entity的tableName，否则为tbl_加类名
     */
    String getTableName(DomainClass dc) {
        if (dc.getTableName() != null) {
            return dc.getTableName();
        }
        // The strategy receives the full class name; if it yields book, the table is tbl_book.
        return TABLE_PREFIX + namingStrategy.classToTableName(dc.getFullName());
    }

    /**
     * Falls back to the class's getName when no explicit discriminator value is set.
     */
    private String getDiscriminatorValue(DomainClass dc) {
        return dc.getDiscriminatorValue() != null ? dc.getDiscriminatorValue() : dc.getName();
    }

    private void bindIdentity(DomainClass root, String table, Element classNode) {
        DomainClassProperty identifier = root.getIdentifier();
        Element id = classNode.addElement("id");
        id.addAttribute("name", identifier.getName());
        id.addAttribute("type", identifier.getType().getName());
        // A length attribute is written only for a positive max size.
        if (identifier.getMaxSize() > 0) {
            id.addAttribute("length", String.valueOf(identifier.getMaxSize()));
        }
        String strategy = root.getIdStrategy();
        Element generator = id.addElement("generator").addAttribute("class", strategy);
        // For the native strategy, the sequence is named after the table: table tbl_book gives
        // sequence tbl_book_seq. An initial value of -1 means no initial parameter is written.
        if (DomainClass.NATIVE_STRATEGY.equals(strategy)) {
            addParam(generator, SequenceStyleGenerator.SEQUENCE_PARAM, table + SEQUENCE_SUFFIX);
            if (root.getIdInitValue() != -1) {
                addParam(generator, SequenceStyleGenerator.INITIAL_PARAM, String.valueOf(root.getIdInitValue()));
            }
        }
    }

    private void addParam(Element generator, String name, String value) {
        generator.addElement("param").addAttribute("name", name).setText(value);
    }

    private void bindVersion(DomainClassProperty version, Element classNode) {
        Element node = classNode.addElement("version");
        node.addAttribute("name", version.getName());
        node.addAttribute("type", version.getType().getName());
        // The column attribute is written only for an explicit name; otherwise Hibernate names the
        // column itself.
        if (version.getColumnName() != null) {
            node.addAttribute("column", version.getColumnName());
        }
        // 新实体的版本为负数(如RootEntity的-1)
        node.addAttribute("unsaved-value", "negative");
    }

    /**
     * Recurses so each subclass element nests inside its parent's element, all sharing the root's
     * table as single-table inheritance needs. Sorting a copy leaves the class's own subclass
     * collection unchanged.
     */
    private void bindSubClasses(DomainClass dc, String table, Element parent) {
        List<DomainClass> subClasses = new ArrayList<DomainClass>(dc.getSubClasses());
        Collections.sort(subClasses, CLASS_ORDER);
        for (DomainClass sub : subClasses) {
            Element node = parent.addElement("subclass");
            node.addAttribute("name", sub.getFullName());
            node.addAttribute("discriminator-value", getDiscriminatorValue(sub));
            bindProperties(sub, table, node);
            bindSubClasses(sub, table, node);
        }
    }

    /**
     * Sorting a clone keeps the class's own property array in its order. The kinds are tested in
     * turn: many-to-many, one-to-many, then many-to-one or one-to-one. A property flagged as more
     * than one kind binds as the first match, and anything else becomes a simple column.
     */
    private void bindProperties(DomainClass dc, String table, Element parent) {
        DomainClassProperty[] properties = dc.getProperties().clone();
        Arrays.sort(properties, PROPERTY_ORDER);
        for (DomainClassProperty property : properties) {
            if (property.isManyToMany()) {
                bindManyToMany(dc, property, parent);
            } else if (property.isOneToMany()) {
                bindOneToMany(dc, property, parent);
            } else if (property.isManyToOne() || property.isOneToOne()) {
                bindManyToOne(dc, property, table, parent);
            } else {
                bindSimpleProperty(dc, property, table, parent);
            }
        }
    }

    private void bindSimpleProperty(DomainClass dc, DomainClassProperty property, String table, Element parent) {
        Element node = parent.addElement("property");
        node.addAttribute("name", property.getName());
        node.addAttribute("type", property.getType().getName());
        // Length is the larger of size and maxSize: size 20 with maxSize 0 gives 20, and both 0
        // writes no length.
        int length = Math.max(property.getSize(), property.getMaxSize());
        if (length > 0) {
            node.addAttribute("length", String.valueOf(length));
        }
        // The column name is always computed because the index name in bindColumnConstraints needs
        // it. It is written as an attribute only when given explicitly.
        String column = property.getColumnName() != null ? property.getColumnName()
                : namingStrategy.propertyToColumnName(property.getName());
        if (property.getColumnName() != null) {
            node.addAttribute("column", column);
        }
        bindColumnConstraints(dc, property, table, column, node);
    }

    /**
     * 多对一(及一对一的各方)：本表中引用对方主键的外键列(foreignIndex为false时不建外键约束)
     */
    private void bindManyToOne(DomainClass dc, DomainClassProperty property, String table, Element parent) {
        Element node = parent.addElement("many-to-one");
        node.addAttribute("name", property.getName());
        node.addAttribute("class", property.getReferencedPropertyType().getName());
        // Example: property author with no column name gives column author_id, when the strategy
        // leaves author unchanged.
        String column = getForeignKeyColumn(property);
        node.addAttribute("column", column);
        bindColumnConstraints(dc, property, table, column, node);
        if (!property.isForeignIndex()) {
            node.addAttribute("foreign-key", "none");
        }
        bindFetch(property, node);
        bindCascade(dc, property, CASCADE_ALL, node);
    }

    /**
     * 一对多：双向时为对方多对一外键列上的inverse集合，单向时在子表中加外键列
     */
    private void bindOneToMany(DomainClass dc, DomainClassProperty property, Element parent) {
        DomainClassProperty otherSide = property.getOtherSide();
        // Inverse only when the property is bidirectional and the other side is a single
        // reference. The key is then that reference's foreign key column, so both sides map one
        // column. Otherwise a column is added to the child table from this class's property name
        // and the collection name. Example: class book and property pages give the strategy's form
        // of book_pages plus _id.
        boolean inverse = property.isBidirectional() && otherSide != null
                && (otherSide.isManyToOne() || otherSide.isOneToOne());
        String keyColumn = inverse ? getForeignKeyColumn(otherSide) : namingStrategy.propertyToColumnName(dc
                .getPropertyName() + "_" + property.getName()) + FOREIGN_KEY_SUFFIX;

        Element node = parent.addElement(getCollectionElement(property));
        node.addAttribute("name", property.getName());
        if (inverse) {
            node.addAttribute("inverse", "true");
        }
        bindFetch(property, node);
        bindCascade(dc, property, CASCADE_ALL, node);
        node.addElement("key").addAttribute("column", keyColumn);
        // The element class is the referenced type, not the collection's own Java type.
        node.addElement("one-to-many").addAttribute("class", property.getReferencedPropertyType().getName());
    }

    /**
     * 多对多：连接表(拥有方表名_拥有方属性名)，两列分别引用双方主键；属于(belongsTo)对方的一方为inverse
     */
    private void bindManyToMany(DomainClass dc, DomainClassProperty property, Element parent) {
        DomainClassProperty otherSide = property.getOtherSide();
        DomainClass referenced = otherSide != null ? otherSide.getDomainClass() : property.getReferencedDomainClass();
        // Without another side nothing is inverted, so a one-sided collection always owns its join
        // table.
        boolean inverse = otherSide != null && isInverseSide(dc, referenced);

        // Table and columns are always named from the owner's view, so both sides agree. Example:
        // if book owns authors against author, the table is tbl_book_authors with book_id and
        // author_id. The inverse side swaps which column is its key and which points at elements.
        DomainClass owner = inverse ? referenced : dc;
        DomainClassProperty ownerProperty = inverse ? otherSide : property;
        DomainClass element = inverse ? dc : referenced;
        String ownerColumn = namingStrategy.propertyToColumnName(owner.getPropertyName()) + FOREIGN_KEY_SUFFIX;
        String elementColumn = namingStrategy.propertyToColumnName(element.getPropertyName()) + FOREIGN_KEY_SUFFIX;
        // In a self relation both columns would be the same, for example person_id, so the element
        // column takes the owner property name instead: friends gives friends_id.
        if (ownerColumn.equals(elementColumn)) {
            // 自关联
            elementColumn = namingStrategy.propertyToColumnName(ownerProperty.getName()) + FOREIGN_KEY_SUFFIX;
        }

        Element node = parent.addElement(getCollectionElement(property));
        node.addAttribute("name", property.getName());
        node.addAttribute("table", getTableName(owner) + "_" + ownerProperty.getName());
        if (inverse) {
            node.addAttribute("inverse", "true");
        }
        bindFetch(property, node);
        // Many-to-many cascades only save-update, never delete, so removing one side leaves the
        // shared elements in place.
        bindCascade(dc, property, CASCADE_SAVE_UPDATE, node);
        node.addElement("key").addAttribute("column", inverse ? elementColumn : ownerColumn);
        node.addElement("many-to-many").addAttribute("class", property.getReferencedPropertyType().getName())
                .addAttribute("column", inverse ? ownerColumn : elementColumn);
    }

    /**
     * 多对多中本方是否为inverse：本方属于(belongsTo)对方而对方不属于本方时为inverse，否则按类名决定
     */
    private boolean isInverseSide(DomainClass dc, DomainClass referenced) {
        // Example: Tag belongs to Post and Post not to Tag, so Tag's side is inverse. When both or
        // neither belong, the class with the greater full name is inverse, so two different
        // classes settle on one owner.
        boolean belongs = dc.isOwningClass(referenced.getClazz());
        boolean owned = referenced.isOwningClass(dc.getClazz());
        if (belongs != owned) {
            return belongs;
        }
        return dc.getFullName().compareTo(referenced.getFullName()) > 0;
    }

    private String getCollectionElement(DomainClassProperty property) {
        // Set-typed properties map to set; any other collection type, List included, maps to bag,
        // which keeps no index column.
        return Set.class.isAssignableFrom(property.getType()) ? "set" : "bag";
    }

    private String getForeignKeyColumn(DomainClassProperty property) {
        if (property.getColumnName() != null) {
            return property.getColumnName();
        }
        return namingStrategy.propertyToColumnName(property.getName()) + FOREIGN_KEY_SUFFIX;
    }

    /**
     * 非空(单表继承中只对根类)、唯一、索引、是否参与update
     */
    private void bindColumnConstraints(DomainClass dc, DomainClassProperty property, String table, String column,
            Element node) {
        // not-null is written only for the root class, because subclass columns share the table
        // with rows of other classes that leave them empty.
        if (property.isNotNull() && dc.isRoot()) {
            node.addAttribute("not-null", "true");
        }
        if (property.isUnique()) {
            node.addAttribute("unique", "true");
        }
        // The index name is IDX_ plus the upper-case hex hash of table.column. Example: a hash of
        // 255 gives IDX_FF, and a negative hash gives eight hex digits.
        if (property.isIndex()) {
            node.addAttribute("index", INDEX_PREFIX
                    + Integer.toHexString((table + "." + column).hashCode()).toUpperCase());
        }
        if (!property.isUpdate()) {
            node.addAttribute("update", "false");
        }
    }

    private void bindFetch(DomainClassProperty property, Element node) {
        // Only eager fetch changes the mapping; any other mode keeps Hibernate's defaults.
        if (property.getFetchMode() == DomainClassProperty.fetchEager) {
            node.addAttribute("lazy", "false");
            node.addAttribute("fetch", "join");
        }
    }

    /**
     * 对方属于(belongsTo)本类时级联
     */
    private void bindCascade(DomainClass dc, DomainClassProperty property, String cascade, Element node) {
        // A null referenced domain class, or one that does not belong to this class, gets no
        // cascade.
        DomainClass referenced = property.getReferencedDomainClass();
        if (referenced != null && referenced.isOwningClass(dc.getClazz())) {
            node.addAttribute("cascade", cascade);
        }
    }

    /**
     * 去掉该根类(含已删除的子类)原先绑定的集合，以便重新绑定
     */
    private void removeCollections(DomainClass root, Mappings mappings) {
        for (Iterator iter = mappings.iterateCollections(); iter.hasNext();) {
            Collection collection = (Collection) iter.next();
            // Matching on the owner's root entity name also catches collections of subclasses,
            // including subclasses no longer present.
            if (root.getFullName().equals(collection.getOwner().getRootClass().getEntityName())) {
                iter.remove();
            }
        }
    }

    /**
     * 字典列：外键指向dict_字典名表的主键(foreignIndex为false时不建外键)
     */
    private void bindDicts(DomainClass dc, Mappings mappings) {
        // Reads the PersistentClass that bindRoot created; each subclass is visited recursively
        // with its own class mapping. Associations and properties with foreignIndex false get no
        // key.
        PersistentClass persistentClass = mappings.getClass(dc.getFullName());
        DomainClassProperty[] properties = dc.getProperties();
        for (int i = 0; i < properties.length; i++) {
            DomainClassProperty property = properties[i];
            if (property.getDict() != null && !property.isAssociation() && property.isForeignIndex()) {
                SimpleValue value = (SimpleValue) persistentClass.getProperty(property.getName()).getValue();
                // Creates a foreign key from this column to the primary key of the entity named
                // dict_ plus the dictionary name: dictionary color gives dict_color.
                value.createForeignKeyOfEntity(DICT_PREFIX + property.getDict());
            }
        }
        for (Iterator iter = dc.getSubClasses().iterator(); iter.hasNext();) {
            bindDicts((DomainClass) iter.next(), mappings);
        }
    }

    /**
     * 根类的表及其多对多连接表
     */
    private void collectTables(DomainClass root, Mappings mappings, Set done) {
        // The set receives Table objects. One-to-many collections are skipped because their key
        // lives in the child's table; this root's join tables are added.
        done.add(mappings.getClass(root.getFullName()).getTable());
        for (Iterator iter = mappings.iterateCollections(); iter.hasNext();) {
            Collection collection = (Collection) iter.next();
            if (!collection.isOneToMany()
                    && root.getFullName().equals(collection.getOwner().getRootClass().getEntityName())) {
                done.add(collection.getCollectionTable());
            }
        }
    }

    /**
     * Pretty-printed XML used only for debug logging; XMLWriter declares IOException, which is
     * wrapped here as a MagicException.
     */
    private static String toXml(Document doc) {
        StringWriter out = new StringWriter();
        try {
            XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
            writer.write(doc);
            writer.close();
        } catch (IOException e) {
            throw new MagicException(e);
        }
        return out.toString();
    }
}
