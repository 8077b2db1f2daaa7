package com.gd.magic;

public abstract class RootEntity extends Entity{
    public static final int idLength = 4;
    
    public static final String versionProperty = "version";

    protected Long id;

    /**
     * -1 marks an unsaved instance. isPersistant follows version, not id.
     */
    protected int version=-1;
    
    public Long getId() {
        return id;
    }

    public int getVersion(){
        return version;
    }
    
    public boolean isPersistant(){
        return version>=0;
    }
    
    public void setId(Long id) {
        this.id = id;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
