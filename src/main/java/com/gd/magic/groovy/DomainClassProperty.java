/*
 * Holds the metadata of one persistable property of a DomainClass. This covers its name and type,
 * its association kind and direction, and column settings such as size, uniqueness, index,
 * nullability, update inclusion, column name and dict. DomainClass creates each instance while
 * configuring properties, then fills the column values from @Column and sets the association flags
 * while classifying associations; the protected flag setters are reachable only from the package
 * or subclasses. The static strings are the keys of the static settings read from a domain class.
 */
package com.gd.magic.groovy;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DomainClassProperty {
    
    static String idStrategyKey = "idStrategy";
    static String idLengthKey = "idLength";
    static String idInitValueKey = "idInitValue";
    static String idPropertyKey = "idProperty";
    static String versionPropertyKey = "versionProperty";
    static String defaultIdName = "id";
    static String versionName = "version";
    static String metaClassKey = "metaClass";
    static String classKey = "class";
    static String mapWithKey = "mapWith";
    static String mappedByKey = "mappedBy";
    static String belongsToKey = "belongsTo";
    static String hasManyKey = "hasMany";
    static String fetchModeKey = "fetchMode";
    static String discriminatorLengthKey = "discriminator_length";
    static String discriminatorValueKey = "discriminator_value";
    /**
     * fetchMode values: 1 when the static fetchMode map marks the property 'eager', 0 otherwise.
     */
    static int fetchEager = 1;
    static int fetchDefault = 0;
    
    
    private DomainClass domainClass;
   private boolean identity;
   private boolean oneToMany;
   private String name;
   private Class type; 
   private boolean manyToMany;
   private boolean manyToOne;
   private boolean oneToOne;
   private boolean bidirectional;
   /**
    * Element class for collection properties, taken from hasMany; setReferencedDomainClass also
    * overwrites it.
    */
   private Class referencedPropertyType;
   private DomainClass referencedDomainClass;
   private DomainClassProperty otherSide;
   private String naturalName;
   private int fetchMode = fetchDefault;
   private boolean owningSide;
   private String referencedPropertyName;
   private int size;
   private int maxSize;
   private boolean unique;
   private boolean index;
   private boolean notNull;
   private boolean foreignIndex = true;  // create foriegn index
   private boolean update = true;  // update include in update SQL, otherwise not include
   
   String columnName; // override default column name
   String dict;
   
   public boolean isNotNull() {
	   return this.notNull;
   }
   public void setNotNull(boolean notNull) {
	   this.notNull = notNull;
   }
   
   public boolean isUpdate() {
       return update;
   }
   
   public void setUpdate(boolean update) {
       this.update = update;
   }
   
   public boolean isUnique() {
       return unique;
   }
   
   public void setUnique(boolean unique) {
       this.unique = unique;
   }
   /**
    * Construct a new domain class property with the given name and type
    *
    * @param name The name of the property
    * @param type The type of the property
    */
   public DomainClassProperty(DomainClass theClass, String name, Class type) {
       // theClass must not be null, because loadFetchMode reads its static settings from it.
       this.domainClass = theClass;
       this.name = name;
       this.naturalName = DomainClassUtils.getNaturalName(name);
       this.type = type;        
       loadFetchMode();
   }

   /**
    * Looks up this property's name in the class's static fetchMode map; only the exact string
    * 'eager' switches to eager, and any other value or a missing entry keeps the default.
    */
   private void loadFetchMode() {
	   Map fetchModeMap =  (Map)domainClass.getStaticPropertyValue(DomainClassProperty.fetchModeKey);
       if(fetchModeMap != null) {
           if(fetchModeMap.containsKey(this.name)) {
               if("eager".equals(fetchModeMap.get(this.name))) {
                   this.fetchMode = fetchEager;
               }
           }
       }
   }

   public boolean isIndex() {
       return index;
   }

   public void setIndex(boolean index) {
       this.index = index;
   }

   public String getColumnName() {
       return columnName;
   }

   public void setColumnName(String columnName) {
       this.columnName = columnName;
   }

   public String getDict() {
       return dict;
   }

   public void setDict(String dict) {
       this.dict = dict;
   }

   /**
    * @return Returns the owning domain class.
    */
   public DomainClass getDomainClass() {
       return domainClass;
   }

   /**
    * @return Returns fetchMode.
    */
   public int getFetchMode() {
       return fetchMode;
   }

   /**
    * Locale.ENGLISH keeps the result independent of the default locale, so 'title' always becomes
    * 'TITLE' and never a dotted form under Turkish rules.
    */
   public String getFieldName() {
       return getName().toUpperCase(Locale.ENGLISH);
   }
   
   /**
    * The max size of the property
    * @return The max size constraint
    */
   public int getMaxSize() {
       return maxSize;
   }
   
   public String getName() {
       return name;
   }
   
   public String getNaturalName() {
       return naturalName;
   }
   
   /**
    * @return Returns the otherSide.
    */
   public DomainClassProperty getOtherSide() {
       return otherSide;
   }
   
   public DomainClass getReferencedDomainClass() {
       return this.referencedDomainClass;
   }
   
   /**
    * Obtains the name of the related association property. For example:
    * 
    * class Book { static belongsTo = Author }
    * 
    * class Author { static hasMany = [books:Book] }
    * 
    * The related property name is 'books'
    * 
    * @return The name of the related property
    */
   public String getReferencedPropertyName() {
       return referencedPropertyName;
   }

   /**
    * For a collection, returns the element class if one was recorded; otherwise, and for every
    * non-collection property, returns the declared type itself.
    */
   public Class getReferencedPropertyType() {
       if(Collection.class.isAssignableFrom(this.type)) {
           if(referencedPropertyType != null) {
               return referencedPropertyType;
           }
       }
       
       return getType();
   }
   
   public int getSize() {
       return size;
   }
   
   public Class getType() {
       return type;
   }
   
   /**
    * If the type is Artist type name is "artist"
    */
   public String getTypePropertyName() {
       String className = ClassUtils.getShortClassName(type);
       return className.substring(0, 1).toLowerCase(Locale.ENGLISH)
               + className.substring(1);
   }

   /**
    * True once DomainClass has set any association flag; plain value properties stay false.
    */
   public boolean isAssociation() {
       return isOneToMany() || isOneToOne() || isManyToOne() || isManyToMany();
   }

   public boolean isBidirectional() {
       return bidirectional;
   }
   
   /**
    * Circular when the other side belongs to the same domain class; false while no other side is
    * set.
    */
   public boolean isCircular() {
       return otherSide != null && otherSide.getDomainClass().equals(domainClass);
   }
   
   public boolean isIdentity() {
       return identity;
   }
   
   public boolean isManyToMany() {
       return manyToMany;
   }
   
   public boolean isManyToOne() {
       return manyToOne;
   }
   
   public boolean isOneToMany() {
       return oneToMany;
   }
   
   public boolean isOneToOne() {
       return oneToOne;
   }
   
   public boolean isOwningSide() {
       return owningSide;
   }
   
   protected void setBidirectional(boolean bidirectional) {
       this.bidirectional = bidirectional;
   }
   
   public void setIdentity(boolean identity) {
       this.identity = identity;
   }
   
   protected void setManyToMany(boolean manyToMany) {
       this.manyToMany = manyToMany;
   }
   
   protected void setManyToOne(boolean manyToOne) {
       this.manyToOne = manyToOne;
   }
   
   public void setMaxSize(int maxSize) {
       this.maxSize = maxSize;
   }
   
   protected void setOneToMany(boolean oneToMany) {
       this.oneToMany = oneToMany;
   }
   
   protected void setOneToOne(boolean oneToOne) {
       this.oneToOne = oneToOne;
   }
   
   public void setOtherSide(DomainClassProperty otherSide) {
       this.otherSide = otherSide;
   }

   public void setOwningSide(boolean owningSide) {
       this.owningSide = owningSide;
   }

   /**
    * Null is ignored and the previous values stay; otherwise the element type is replaced by that
    * class's Java class.
    */
   public void setReferencedDomainClass(DomainClass domainClass) {
       if(domainClass != null) {
           this.referencedDomainClass = domainClass;
           this.referencedPropertyType = domainClass.getClazz();
       }
   }

   protected void setReferencedPropertyType(Class type) {
       this.referencedPropertyType = type;
   }

   public void setReferencedPropertyName(String referencedPropertyName) {
       this.referencedPropertyName = referencedPropertyName;
   }

   public void setSize(int size) {
       this.size = size;
   }

   @Override
   public String toString() {
       // Only one label is reported, with many-to-many taking precedence, then one-to-many,
       // one-to-one and many-to-one; the label is null when no flag is set.
       String associationType = null;
       if(this.isManyToMany()) {
           associationType = "many-to-many";
       }
       else if(this.isOneToMany()) {
           associationType = "one-to-many";
       } else if(isOneToOne()) {
           associationType = "one-to-one";
       } else if(this.isManyToOne()) {
           associationType="many-to-one";
       }

       return new ToStringBuilder(this).append("name", name).append("type", type).append("association", isAssociation()).append("bidirectional", isBidirectional()).append("association-type", associationType).toString();
   }

   public boolean isForeignIndex() {
       return foreignIndex;
   }

   public void setForeignIndex(boolean foreignIndex) {
       this.foreignIndex = foreignIndex;
   }

}
