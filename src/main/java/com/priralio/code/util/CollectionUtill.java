/*
 * Treats a null list and a list of size zero alike as empty.
 */
package com.priralio.code.util;

import java.util.List;

/**
 * 功能：集合工具类
 */


public class CollectionUtill {
    public static boolean isEmptyList(List list){
        return (list == null || list.size() == 0);
    }
}
