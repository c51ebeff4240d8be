/*
 * Static text helpers: emptiness checks that also count the literal text "null" as empty,
 * character reversal, full-width/half-width conversion and digit/unit splitting. toDBC, toSBC and
 * toDigitalAndUnit test input with isEmpty, so a "null" string is returned unchanged or yields
 * null.
 */
package com.priralio.code.util;

import android.util.Log;

public class StringUtils {

	private StringUtils() {
		
	}
	
	public static boolean isEmpty(CharSequence str){
		return str==null || str.length()==0 || str.equals("null");
	}
	
	//为null、只含空白或为"null"时返回true
	public static boolean isSpace(String str) {
		return (str == null || str.trim().length() == 0) || str.equals("null");
	}
	
	public static int length(CharSequence txt){
		return txt==null?0:txt.length();
	}
	
	/**
	 * 相当于字符串反转
	 * @param txt
	 * @return
	 */
	public static String reverse(String txt){
		int strLen = length(txt);
		if(strLen <= 1){
			return txt;
		}
		// Swaps char i with char len-1-i across the first half, and the middle char of an odd
		// length stays put: "abcde" swaps a↔e and b↔d to give "edcba".
		int half = strLen >> 1;//前后两半对调
		char[] charAry = txt.toCharArray();
		char temp;
		for (int i = 0; i < half; i++) {
			temp = charAry[i];
			charAry[i] = charAry[strLen - i - 1];
			charAry[strLen - i - 1] = temp;
		}
		return new String(charAry);//已经反转了
	}
	
	/**
     * 全角转半角
     * @param str String.
     * @return 半角字符串
     */
    public static String toDBC(String str) {
        if(StringUtils.isEmpty(str)){
        	return str;
        }
        char[] c = str.toCharArray();
        for (int i = 0, len = c.length; i < len; i++) {
            // 12288 is the ideographic space U+3000, and 65281–65374 are the full-width forms of
            // ASCII 33–126. Subtracting 65248 therefore maps, for example, 'Ａ' (65313) to 'A'
            // (65).
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
            else c[i] = c[i];
        }
        return new String(c);
    }
 
    /**
     * 半角转全角
     * @param str String.
     * @return 全角字符串.
     */
    public static String toSBC(String str) {
    	if(StringUtils.isEmpty(str)){
        	return str;
        }
        char[] c = str.toCharArray();
        for (int i = 0, len = c.length; i < len; i++) {
            if (c[i] == 32) {
                c[i] = (char) 12288;
                continue;
            }
            // This is the reverse mapping: ASCII 33–126 plus 65248, and space becomes U+3000;
            // other chars pass through unchanged.
            if (c[i] > 32 && c[i] < 127)
                c[i] = (char) (c[i] + 65248);
            else c[i] = c[i];
        }
        return new String(c);
    }
    
    /**
     * Splits the characters into ASCII digits (48–57) and everything else, keeping order in each
     * part: "12.5kg" gives {"125", ".kg"}, so the decimal point lands in the unit part.
     */
    public static String[] toDigitalAndUnit(String str){
    	Log.i("tag00",String.valueOf(str));
    	if(StringUtils.isEmpty(str)){
        	return null;
        }
    	String[] data={"",""};
    	char[] split=str.toCharArray();
    	Log.i("tag0", split.toString());
    	for(char ch:split){
    		Log.i("tag1", ch+"");
    		if(ch>=48&&ch<=57){
    			data[0]+=ch;
    		}else{
    			data[1]+=ch;
    		}
    	}
        
        return data;
    }
    
}
