/*
 * Row holder for the sceneGuide table: an app is matched either by pkg or by className and mapped
 * to a scene type. pkg and className start empty rather than null, since SceneGuideStore binds
 * them as strings; id is only set by the store.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.guide;

/**
 * <p> Description: 数据实体对象 </p>
 */
public class SceneGuideItem {
    private int id;
    private String pkg="";
    private String className="";
    private String type;

    public void setId(int id) {
        this.id = id;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
