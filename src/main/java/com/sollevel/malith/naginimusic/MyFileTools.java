/*
 * Maps file paths onto storage roots and walks DocumentFile trees by path segments. A path is
 * checked first against primary external storage and then against the given secondary roots, and
 * getDocumentFileFromPath looks up each path segment among the current DocumentFile's children in
 * turn.
 */
package com.sollevel.malith.naginimusic;

import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

public class MyFileTools {
    /**
     * If several roots are prefixes of the path, the last matching one wins, unlike getRootPath,
     * which returns the first.
     */
    public static String getDiskNodeFromPath(String path,String[] storageRoots){
        String rootPath=null;
        if(path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
            rootPath=Environment.getExternalStorageDirectory().getAbsolutePath();
        }else{
            for(String root:storageRoots){
                if(path.startsWith(root)){
                    rootPath=root;
                }
            }
        }
        if(rootPath==null){
            return "";
        }else
        try {
            // index of the separator after the leading one
            int bar=rootPath.indexOf("/",1);
            return rootPath.substring(bar+1);
        }
        catch (Throwable e) {

        }
        return "";
    }
    /**
     * Returns primary storage, else the first matching secondary root, else an empty string.
     */
    public static String getRootPath(String path,String[] storageRoots){
        if(path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }else{
            for(String root:storageRoots){
                if(path.startsWith(root)){
                    return root;
                }
            }
        }
        return "";
    }
    /**
     * The path must be relative to documentFile: a leading "/" yields an empty first segment,
     * which matches no child name, so the lookup returns null.
     */
    public static DocumentFile getDocumentFileFromPath(String path, DocumentFile documentFile){
        DocumentFile next;
        String[] nods=path.split("/");
        next=documentFile;
        for(int i=0;i<nods.length;i++){
            if(next==null)
                break;
            next=getNext(nods[i],next);
        }
        return next;
    }
    /**
     * Matching is exact and case-sensitive on the child name; returns null when no child matches.
     */
    private static DocumentFile getNext(String nodeName,DocumentFile current){
        for(DocumentFile file:current.listFiles()) {
            if (nodeName.equals(file.getName()))
                return file;
        }
        return null;
    }
    /**
     * Checks only the secondary roots, never primary storage.
     */
    public static boolean isFileOnSecondaryStorage(String path, String[] storageRoots){
        for(String root:storageRoots) {
            if (path.startsWith(root)) {
                return true;
            }
        }
        return false;
    }
}
