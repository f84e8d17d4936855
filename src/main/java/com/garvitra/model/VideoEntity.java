/*
 * Public-field video file description with title, size, path, duration and ID, all set directly by
 * callers.
 */
package com.garvitra.model;

public class VideoEntity {  
    /** 
     * 文件名称 
     */  
    public String title; 
    /** 
     * 文件大小 
     */  
    public int size;  
    /** 
     * 文件路径 
     */  
    public String filePath;  
    /** 
     * 时间长度 
     */  
    public int duration;

	public int ID;  
}
