/*
 * Left-pads a string with zeros to 9 characters, then puts a space before every group of 3. For
 * example, "12345" becomes "000012345" and then " 000 012 345", with a leading space.
 */
package org.linphone.dongle.utils;

public class StrUtil {

    public static String spaceString(String originString) {

        StringBuffer sb=new StringBuffer(originString);
        int maxLength=9;
        // Input that is 9 characters or longer gets no padding and is still grouped from the left.
        int dx=maxLength-sb.length();
        if(dx>0){
            for (int i = 0; i < dx ; i++) {
                sb.insert(0,"0");
            }
        }
        StringBuffer sb2=new StringBuffer();
        for(int i=0;i<sb.length();i++){
            if(i%3==0){
                sb2.append(" ");
            }
            sb2.append(sb.charAt(i));
        }
        return sb2.toString();
    }

}
