/*
 * Builds the persistence metadata for one annotated domain class from its JavaBean properties, its
 * @Entity and @Column annotations and static settings such as hasMany, belongsTo, mappedBy and
 * idStrategy. The constructor fixes the order. Static maps are read first. Then
 * configureProperties turns each persistable bean property into a DomainClassProperty. Only after
 * that does configureAssociations walk the stored properties and mark each as one-to-one,
 * many-to-one, one-to-many or many-to-many, using the referenced class's own hasMany and mappedBy
 * settings. The identifier and version are kept in their own fields apart from the property map,
 * and results are served mostly through getters.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.anno.Column;
import com.gd.magic.anno.Entity;
import com.gd.magic.sequence.SequenceStyleGenerator;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

public class DomainClass extends AbstractDomainClass {
    /**
     * Default id generator strategy, the fully qualified name of the sequence-style generator
     * class; a static idStrategy value replaces it in configureProperties.
     */
    public static final String NATIVE_STRATEGY = SequenceStyleGenerator.class.getName();
    /**
     * Used as the identifier's max size when the class declares no static idLength.
     */
    public static final int MAX_ID_LENGTH = 32;// 主键长度
    
    private DomainClassProperty identifier;
    private DomainClassProperty[] properties;
    /**
     * Non-identity, non-version properties keyed by property name; because the identifier and
     * version are not stored here, getPropertyByName throws for them.
     */
    private Map propertyMap;
    
    private Map associationMap; // keys = property names, value = class of assoc
    /**
     * Static mappedBy of this class, mapping a property name to the property on the other side;
     * empty map when absent. Read by configureOneToMany to choose between several candidate
     * back-references.
     */
    private Map mappedByMap;
    /**
     * Classes named by static belongsTo; stays empty when belongsTo is absent.
     */
    private java.util.List owningClasses = new java.util.ArrayList();
    private Set subClasses = new HashSet();
    private String tableName = null;

    /**
     * Topmost non-abstract ancestor below Object; null means this class is itself a root.
     */
    private Class rootClass;  //根类
    /**
     * Nearest non-abstract ancestor; abstract classes in between are skipped.
     */
    private Class superClass; // super or root class
    private Object stubObject;
    DomainClassProperty version; // 版本，乐观锁用
    
    private String idStrategy = NATIVE_STRATEGY;  // 主键生成策略
    /**
     * Stays -1 unless a static idInitValue is given or setIdInitValue is called.
     */
    private long idInitValue = -1;
    String cacheUsage = null;
    int discriminatorLength = 0;
    String discriminatorValue = null;    
    boolean mutable = true;

    public DomainClass(Class clazz) {
        super(clazz, "");
        BeanInfo beanInfo = null;
        try {
            beanInfo = Introspector.getBeanInfo(clazz);
        }
        catch (IntrospectionException e) {
            throw new MagicException(e);
        }
        if (!DomainClassUtils.isDomainClass(clazz)) {
            throw new MagicException(clazz + " is not a domain class");
        }
        // Walk up to Object. Each non-abstract ancestor overwrites rootClass, so rootClass ends as
        // the highest one, while superClass keeps the first, nearest one. Example: C extends
        // abstract B extends A gives superClass A and rootClass A; with B concrete it gives
        // superClass B and rootClass A.
        Class superClass = clazz.getSuperclass();
        while (superClass != Object.class) {
            if (!Modifier.isAbstract(superClass.getModifiers())) {
                rootClass = superClass;
                if (this.superClass == null) {
                    this.superClass = rootClass;
                }
            }
            superClass = superClass.getSuperclass();
        }
        Entity entity = (Entity) clazz.getAnnotation(Entity.class);
        propertyMap = new HashMap();
        associationMap = getAssociationMap();
        if(entity != null) {
            // An empty tableName in the annotation means no explicit table name and is stored as
            // null.
            tableName = entity.tableName().length()>0 ? entity.tableName() : null;
        }
        String ret;
        // discriminator_length is a static String parsed to int; a non-numeric value throws
        // NumberFormatException, and absence leaves 0.
        if( (ret = (String)(this.getStaticPropertyValue(DomainClassProperty.discriminatorLengthKey))) != null ) {
            discriminatorLength = Integer.parseInt(ret);
        }
        discriminatorValue = (String)(this.getStaticPropertyValue(DomainClassProperty.discriminatorValueKey));
        // Classes without @Entity count as mutable.
        mutable = entity == null ? true:entity.mutable();
        if(entity != null) {
            cacheUsage = entity.cacheUsage().length()>0 ? entity.cacheUsage() : null; 
        }
        mappedByMap = (Map)getStaticPropertyValue(DomainClassProperty.mappedByKey);
        if(mappedByMap == null) {
            mappedByMap = Collections.EMPTY_MAP;
        }
        // Order matters. associationMap and mappedByMap must be set before configureProperties,
        // which reads hasMany element types, and before configureOneToMany. propertyMap must be
        // filled before configureAssociations iterates it.
        initOwningClasses();
        configureProperties(beanInfo.getPropertyDescriptors());
        configureAssociations();
        configureConstraints();
    }

    /**
     * Classifies a single-valued domain-class property. It first looks in the referenced class's
     * hasMany for a collection of this class. If this class has exactly one property of the
     * referenced type, that collection is the other side; with several, it is chosen through the
     * referenced class's mappedBy or by the property's name. Example: Book.author of type Author,
     * with Author hasMany [books:Book], records 'books' and becomes a bidirectional many-to-one.
     */
    private void configureAssociation(DomainClassProperty property) {
        Class referencedType = property.getType();
        Map hasManyMap = ConfigurationUtil.getHasManyMap(referencedType);
        Class associatedClass = null;
        if (!hasManyMap.isEmpty()) {
            Map mappingMap = ConfigurationUtil.getMappedByMap(referencedType);

            String associationMapping = findMappedByProperty(property, hasManyMap);
            if (associationMapping != null) {
                String[] properties = DomainClassUtils.getPropertiesOfType(this.getClazz(), property.getType());
                if (properties.length == 1) {
                    // found unidirectional assoc
                    property.setReferencedPropertyName(associationMapping);
                    associatedClass = DomainClassUtils.getPropertyType(referencedType, associationMapping);
                } else if (properties.length > 1) { // found mapping using mappedBy syntax
                    // Find the mappedBy entry on the other side whose value is this property's
                    // name; its key is the collection property that maps back.
                    Iterator i = mappingMap.keySet().iterator();
                    while (i.hasNext()) {
                        String assocProperty = (String) i.next();
                        String mapping = (String) mappingMap.get(assocProperty);
                        if (property.getName().equals(mapping)) {
                            associatedClass = DomainClassUtils.getPropertyType(referencedType, assocProperty);
                            break;
                        }
                    }
    
                    if (associatedClass == null) {
                        // guess based on the naming of the case of the assoications
                        String referencedPropertyName = DomainClassUtils.getPropertyName(referencedType);
                        // Fallback: accept the hasMany collection only when this property carries
                        // the conventional name for the referenced type and no mappedBy entry
                        // claims that collection.
                        if ((property.getName().equals(referencedPropertyName))
                                  && !mappingMap.containsKey(associationMapping)) {
                            associatedClass = DomainClassUtils.getPropertyType(referencedType, associationMapping);
                        }
                    }
                }
            }
        }
        if (associatedClass == null) {
            // No collection on the other side: a single back-reference of this class's type on the
            // referenced class makes the association one-to-one. Zero or several such
            // back-references leave it a unidirectional many-to-one.
            String[] properties = DomainClassUtils.getPropertiesOfType(referencedType, this.getClazz());
            if (properties.length == 1) { 
                associatedClass = getClazz();
            }
        }
        applyAssociationType(property, associatedClass);

    }

    /**
     * Maps the other side to flags. None gives a unidirectional many-to-one, a collection type
     * gives a bidirectional many-to-one, and this class itself gives a bidirectional one-to-one;
     * any other type leaves the flags unset.
     */
    private void applyAssociationType(DomainClassProperty property,
            Class associatedClass) {
        if (associatedClass == null) {
            property.setManyToOne(true);
            property.setBidirectional(false);
        } else {
            if (Collection.class.isAssignableFrom(associatedClass)) {
                property.setManyToOne(true);
                property.setBidirectional(true);
            }

            else if (associatedClass == this.getClazz()) {
                property.setOneToOne(true); // may be override later
                property.setBidirectional(true);
            }
        }
    }

    private void configureManyToManyOwner(DomainClassProperty property,
            Class referencedClass) {
    }

    /**
     * Classifies a collection property using its element class from hasMany. If the element class
     * has a hasMany holding this class, the property becomes many-to-many. Otherwise a single
     * property of this class's type on the element class is taken as the back-reference. Several
     * such properties need this class's mappedBy or one carrying the name getPropertyName returns,
     * else a RuntimeException is thrown. Example: Author.books, where Book has one Author field
     * author, gives a bidirectional one-to-many with referenced name 'author'; with no such field
     * it stays unidirectional.
     */
    private void configureOneToMany(DomainClassProperty property) {
        Class referencedType = property.getReferencedPropertyType();
        Map hasManyMap = ConfigurationUtil.getHasManyMap(referencedType);

        Class associatedClass = null;

        // Self-referencing collections skip the hasMany lookup, so a collection of this same class
        // is never classified as many-to-many.
        boolean hasOtherSideMapping = hasOtherSideMapping(property, referencedType, hasManyMap);

        if (hasOtherSideMapping) {

            // try finding the other side of the relationship based on the name
            // of the
            // domain class being analyzed.
            String otherSidePropertyName = null;
            Iterator i = hasManyMap.keySet().iterator();

            // Loop through the available "toMany" mappings to verify the other
            // side of the
            // relationship.
            while (i.hasNext()) {
                // key is always the String property name, the value being the
                // Class type.
                String key = (String) i.next();

                Class type = (Class) hasManyMap.get(key);
                // Classes are matched by name, not by reference.
                if (type.getName().equals(getClazz().getName())) {
                    otherSidePropertyName = key;
                    break;
                }
            }

            // If one is found.
            if (otherSidePropertyName != null) {
                associatedClass = DomainClassUtils.getPropertyType(referencedType,
                        otherSidePropertyName);
            }
        }

        if (associatedClass == null) {
            String[] properties = DomainClassUtils
                    .getPropertiesOfType(referencedType, this.getClazz());
            if (properties.length == 1) { // found unidirectional assoc
                associatedClass = getClazz();
                property.setReferencedPropertyName(properties[0]);
            } else if (properties.length > 1) {
                // Keyed by this property's name in this class's own mappedBy, unlike
                // configureAssociation, which reads the referenced class's mappedBy.
                String mappingProperty = (String)mappedByMap.get(property.getName());
                if (StringUtils.isBlank(mappingProperty)) {
                    String propertyName = getPropertyName();
                    if (containsName(properties, propertyName)) {
                        associatedClass = getClazz();
                        property.setReferencedPropertyName(propertyName);
                    } else {
                        throw new RuntimeException("Property ["
                                + property.getName() + "] in class ["
                                + getClazz()
                                + "] is a bidirectional one-to-many with two possible properties"
                                + " on the inverse side. Either name one of the properties on other side"
                                + " of the relationship ["
                                + propertyName
                                + "] or use the 'mappedBy' static to define the property that the relationship is mapped with."
                                + " Example: static mappedBy = [" + property.getName()
                                + ":'myprop']");
                    }
                } else {
                    if (containsName(properties, mappingProperty)) {
                        associatedClass = getClazz();
                        property.setReferencedPropertyName(mappingProperty);
                    } else {
                        throw new RuntimeException(
                                "Non-existent mapping property ["
                                        + mappingProperty
                                        + "] specified for property ["
                                        + property.getName() + "] in class ["
                                        + getClazz() + "]");
                    }
                }
            }
        }

        applyOneToManyType(property, associatedClass);

        if (property.isManyToMany()) // Collection inverse side is on.
        {
            configureManyToManyOwner(property, referencedType);
        }
    }

    /**
     * Null means no back-reference, giving a unidirectional one-to-many; a collection on the other
     * side means many-to-many; a domain class means a bidirectional one-to-many.
     */
    private void applyOneToManyType(DomainClassProperty property,
            Class associatedClass) {
        if (associatedClass == null) {
            property.setOneToMany(true);
            property.setBidirectional(false);
        } else if (Collection.class.isAssignableFrom(associatedClass)) {
            property.setManyToMany(true);
            property.setBidirectional(true);
        } else if (DomainClassUtils.isDomainClass(associatedClass)) {
            property.setOneToMany(true);
            property.setBidirectional(true);
        }
    }

    /**
     * belongsTo may be a single Class, which is wrapped in a new one-element list, or a List,
     * which is used as is; any other non-null value fails the List cast.
     */
    private void initOwningClasses() {
        Object belongsTo = getStaticPropertyValue(DomainClassProperty.belongsToKey);
        Class owningClass = belongsTo instanceof Class ? (Class) belongsTo : null;
        if (owningClass == null) {
            java.util.List multipleOwners = (java.util.List) belongsTo;
            if (multipleOwners != null) {
                this.owningClasses = multipleOwners;
            }
        } else {
            this.owningClasses = new java.util.ArrayList();
            this.owningClasses.add(owningClass);
        }
    }

    /**
     * Only collection-typed and domain-class-typed properties are classified; properties of other
     * types keep all association flags false.
     */
    private void configureAssociations() {
        Iterator i = propertyMap.values().iterator();
        while (i.hasNext()) {
            DomainClassProperty property = (DomainClassProperty) i.next();
            Class type = property.getType();
            if (Collection.class.isAssignableFrom(type)) {
                this.configureOneToMany(property);
            } else if (DomainClassUtils.isDomainClass(type)) {
                this.configureAssociation(property);
            }
        }
    }

    private void configureConstraints() {
    }

    /**
     * Returns the first hasMany key, in the map's iteration order, whose element class has this
     * class's name, or null when none does.
     */
    private String findMappedByProperty(DomainClassProperty property, Map hasManyMap) {
        String associationMapping = null;
        Iterator i = hasManyMap.keySet().iterator();
        // Loop through mappings and determines a single unidirectional
        // relationship
        while (i.hasNext()) {
            String key = (String) i.next(); // key is always the String property
                                            // name, the value being the Class
                                            // type.
            Class type = (Class) hasManyMap.get(key);
            if (property.getDomainClass().getClazz().getName().equals(type.getName())) {
                associationMapping = key;
                break;
            }
        }
        return associationMapping;
    }

    private boolean containsName(String[] str, String name) {
        for (int i = 0; i < str.length; i++) {
            String s = str[i];
            if (s.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-reads the static hasMany on each call and replaces the field, returning an empty
     * immutable map when it is absent; values are element classes keyed by property name.
     */
    public Map getAssociationMap() {
        this.associationMap = (Map) this.getStaticPropertyValue(DomainClassProperty.hasManyKey);
        if(this.associationMap == null) {
            this.associationMap = Collections.EMPTY_MAP;
        }
        return associationMap;
    }

    public String getCacheUsage() {
        return this.cacheUsage;
    }

    public int getDiscriminatorLength() {
        return discriminatorLength;
    }
    
    public String getDiscriminatorValue() {
        return discriminatorValue;
    }

    /**
     * Upper-cased property name; throws MagicException for names not in the property map,
     * including the identifier and version.
     */
    public String getFieldName(String propertyName) {
        return getPropertyByName(propertyName).getFieldName();
    }

    public DomainClassProperty getIdentifier() {
        return identifier;
    }
    
    public String getIdStrategy() {
        return idStrategy;
    }
    
    /**
     * Short class name without the package, e.g. 'Book' for a.b.Book.
     */
    @Override
    public String getName() {
        return ClassUtils.getShortClassName(super.getName());
    }
    
    public DomainClassProperty[] getProperties() {
        return properties;
    }

    /**
     * Only properties stored by configureProperties are found; identifier, version, transient and
     * inherited properties are absent and throw.
     */
    public DomainClassProperty getPropertyByName(String name) {
        if (propertyMap.containsKey(name)) {
            return (DomainClassProperty) propertyMap.get(name);
        }
        throw new MagicException("No property found for name [" + name + "]");
    }
    
    /**
     * Element class declared in hasMany for the property, or null when it has no entry.
     */
    public Class getRelatedClassType(String propertyName) {
        return (Class) this.associationMap.get(propertyName);
    }

    public Class getRootClass() {
        return this.rootClass;
    }
    
    /**
     * Created through GroovyService on the first call and reused after that.
     */
    public Object getSingleObject() {
        if(this.stubObject == null) {
            this.stubObject = MagicFactory.getService(GroovyService.class)
                    .createStubForEntity(getClazz());
        }
        return stubObject;
    }

    public Set getSubClasses() {
        return this.subClasses;
    }
    
    public Class getSuperClass() {
        return this.superClass;
    }
    
    public String getTableName() {
        return this.tableName;
    }
    
    public DomainClassProperty getVersion() {
        return this.version;
    }
    
    public boolean isBidirectional(String propertyName) {
        return getPropertyByName(propertyName).isBidirectional();
    }

    public boolean isManyToOne(String propertyName) {
        return getPropertyByName(propertyName).isManyToOne();
    }
    
    public boolean isMutable() {
        return this.mutable;
    }
    
    public boolean isOneToMany(String propertyName) {
        return getPropertyByName(propertyName).isOneToMany();
    }

    /**
     * Membership in the belongsTo list, compared with equals.
     */
    public boolean isOwningClass(Class domainClass) {
        return this.owningClasses.contains(domainClass);
    }
    
    /**
     * True only when the element class has a non-empty hasMany and is not this class itself.
     */
    private boolean hasOtherSideMapping(DomainClassProperty property, Class referencedType, Map hasManyMap) {
        return hasManyMap != null && !hasManyMap.isEmpty() && !referencedType.equals(property.getDomainClass().getClazz());
    }
    
    /**
     * A class is a root when no non-abstract ancestor lies between it and Object.
     */
    public boolean isRoot() {
        if(this.rootClass == null) { return true;}
        return false;
    }
    
    private void configureProperties(PropertyDescriptor[] descriptors) {
        String idProperty = (String)DomainClassUtils.getStaticProp(this.clazz, DomainClassProperty.idPropertyKey);
        // The identity defaults to 'id' unless static idProperty names another property.
        String identity = idProperty == null? DomainClassProperty.defaultIdName : idProperty;
        String versionProperty = (String)DomainClassUtils.getStaticProp(this.clazz, DomainClassProperty.versionPropertyKey);
        
        String strategy = (String)this.getStaticPropertyValue(DomainClassProperty.idStrategyKey);
        if(strategy != null) {
            this.idStrategy = strategy; 
        }
        {
            Integer idLength = (Integer)this.getStaticPropertyValue(DomainClassProperty.idLengthKey);
            if(idLength == null) {
                idLength = MAX_ID_LENGTH;
            }
            Long idInitValue = (Long)this.getStaticPropertyValue(DomainClassProperty.idInitValueKey);
            if(idInitValue != null) {
                this.idInitValue = idInitValue;
            }
            String name = null;
            DomainClassProperty newProperty = null;
            for(int i=0;i<descriptors.length;i++) {
                PropertyDescriptor descriptor = descriptors[i];
                name = descriptor.getName();
                // The identity property is kept even without a setter; other properties need both
                // accessors.
                if (descriptor.getName().equals(identity) || 
                        descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null) {
                    if (name.equals(DomainClassProperty.metaClassKey) || name.equals(DomainClassProperty.classKey)) {
                        continue;
                    }
                } else {
                    continue;
                }
                
                if(DomainClassUtils.isPropertyInherited(this, name)) {
                	continue;
                }
                Class refType = null;
                // For collections the element class comes from hasMany, and the property is
                // dropped unless that class is a domain class.
                if (Collection.class.isAssignableFrom(descriptor.getPropertyType())) {
                    refType = getRelatedClassType(name);
                	if(!DomainClassUtils.isDomainClass(refType)) {
                		continue;
                	}
                }
                newProperty = null;
                if(descriptor.getName().equals(identity)) {
                	// A Serializable identity type is too general, so the public getter's declared
                	// return type is used instead; a missing getter throws MagicException.
                	if(descriptor.getPropertyType() == Serializable.class) {
                		Method m = null;
						try {
							m = clazz.getMethod("get" + StringUtils.capitalize(identity), (Class[])null);
						} catch (NoSuchMethodException e) {
							throw new MagicException("get" + StringUtils.capitalize(identity) + " not found ", e);
						}
						newProperty = new DomainClassProperty(this, identity, m.getReturnType());
                	}
                	else {
                		newProperty = new DomainClassProperty(this, identity, descriptor.getPropertyType());
                	}
                } else {
                	newProperty = new DomainClassProperty(this, descriptor.getName(),
                    		descriptor.getPropertyType());
                }
                newProperty.setReferencedPropertyType(refType);
                newProperty.setIdentity(name.equals(identity));
                // Version is checked before identity, so a name matching both becomes the version;
                // neither one is put into propertyMap.
                if(name.equals(versionProperty)) {
                    newProperty.setNotNull(true);
                	version = newProperty;
                } else if(newProperty.isIdentity()){
                    newProperty.setMaxSize(idLength);
                    identifier = newProperty;
                }
                else {
                    // Ordinary properties need a backing field because @Column is read from it; a
                    // property with accessors but no field fails here.
                    Field f = DomainClassUtils.getField(clazz, name);
                    if(f == null) {
                        throw new MagicException("field not found :" + name + " for " + clazz);
                    }
                    Column column = f.getAnnotation(Column.class);
                    if(column != null) {
                        // Transient columns are skipped before storing, so they never reach
                        // propertyMap or properties.
                        if(column.isTransient() ) {
                            continue;
                        }
                        
                        newProperty.setMaxSize(column.maxSize());
                        newProperty.setSize(column.size());
                        if(column.unique() && column.index()) {
                            throw new MagicException(f.getDeclaringClass().getName() + "."  + f.getName() + ":Column's unique and index cant not be both true");
                        }
                        newProperty.setUnique(column.unique());
                        newProperty.setForeignIndex(column.foriegnIndex());
                        newProperty.setIndex(column.index());
                        // In a root class, a primitive field without a dict is forced not-null
                        // whatever column.notNull() says; otherwise the annotation decides.
                        if(column.dict().length()==0 && this.rootClass == null && f.getType().isPrimitive()) {
                            newProperty.setNotNull(true);
                        }
                        else {
                        	newProperty.setNotNull(column.notNull());
                        }
                        newProperty.setUpdate(column.update());
                        
                        if(column.columnName().length()>0) {
                            newProperty.setColumnName(column.columnName());
                        }
                        if(column.dict().length()>0) {
                            newProperty.setDict(column.dict());
                        }

                    } else {
                        // Without @Column, only primitive fields of a root class become not-null.
                        if(this.rootClass == null && f.getType().isPrimitive()) {
                            newProperty.setNotNull(true);
                        }
                    }
                    propertyMap.put(name, newProperty);
                }
            }
			// Only root classes are checked for an identity property.
			if (isRoot()) {
                if(identifier == null) {
                    throw new RuntimeException(
                            "Identity property not found, but required in root class [" + getFullName() + "]");
                }
            }
            // Snapshot of propertyMap values in the map's iteration order, without the identifier
            // and version.
            properties = (DomainClassProperty[]) propertyMap.values().toArray(new DomainClassProperty[propertyMap.size()]);
        }
    }
    
    public void refreshConstraints() {
        configureConstraints();
    }
    
    @Override
    public String toString() {
        return "DomainClass:" + this.getClazz().getName();
    }
    
    public long getIdInitValue() {
        return this.idInitValue;
    }
    
    /**
     * Overrides the start value read from the static idInitValue.
     */
    public void setIdInitValue(long idFirstValue) {
        this.idInitValue = idFirstValue;
    }
}
