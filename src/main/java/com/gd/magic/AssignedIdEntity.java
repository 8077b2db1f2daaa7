package com.gd.magic;

public abstract class AssignedIdEntity extends Entity{
    public static final String versionProperty = "version";
    
    public static final String idStrategy = "assigned";
    
    protected Integer id;
    
    /**
     * -1 marks an unsaved instance.
     */
    protected int version=-1;
    
    public Integer getId() {
        return id;
    }

    public int getVersion(){
        return version;
    }
    
    /**
     * Unlike Entity, this goes by version, so it is true only once version is 0 or more.
     */
    public boolean isPersistant(){
        return version>=0;
    }
    
    public void setId(Integer id) {
        this.id = id;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
