/*
 * Formats numbers with two (or a chosen number of) decimals, and splits a total into percentages
 * that are nudged to sum to 100. getPencentValue relies on the two-argument formateFloat both to
 * round and to read the digit just past the rounding point.
 */
package com.priralio.code.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NumberUtill {
	
	/**
	 * Values between -1 and 1 use the 0.00 pattern so the leading zero stays (0.5 gives "0.50");
	 * other values use #.00 (12.3 gives "12.30"). Unlike the two-argument form, this uses the
	 * default locale's symbols.
	 */
	public static  String formateFloat(float a){
		DecimalFormat df0 = new DecimalFormat("0.00");
		DecimalFormat df1 = new DecimalFormat("#.00");
		
		if(a==0){
			return "0.00";
		}else if(a > 0 && a<1){
			return df0.format(a);
		}else if(a < 0 && a>-1){
			return df0.format(a);
		}else {
			return df1.format(a);
		}
	}
	
	/**
	 * 保留dot位小数，小数点总是"."（getPencentValue再用Float.valueOf读回）；a为0时dot为1返回"0.0"，否则"0.00"
	 * @param a
	 * @param dot
	 * @return 格式化后的字符串
	 */
	public static  String formateFloat(float a,int dot){
		DecimalFormat df0=null;
	    DecimalFormat df1=null;
		if(a==0){
			String format="0.00";
			if(dot==1){
				format="0.0";
			}
			return format;
		}else if((a > 0 && a<1)||(a<0 && a>-1)){
			String format="0.00";
			
			if(dot==1){
				format="0.0";
			}
			df0 = new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US));
			// Setting min and max fraction digits to dot overrides the pattern's digit count, so
			// the pattern only decides the leading zero; dot 3 gives, for example, "0.123".
			df0.setMinimumFractionDigits(dot);
			df0.setMaximumFractionDigits(dot);
			return df0.format(a);
		}else {
			String format="#.00";
			if(dot==1){
				format="#.0";
			}
			df1 = new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US));
			df1.setMinimumFractionDigits(dot);
			df1.setMaximumFractionDigits(dot);
			return df1.format(a);
		}
	}
	
	/**
	 * Same rules as the one-argument formateFloat, applied to a double.
	 */
	public static  String formateMoney(double a){
		DecimalFormat df0 = new DecimalFormat("0.00");
		DecimalFormat df1 = new DecimalFormat("#.00");
		
		if(a==0){
			return "0.00";
		}else if(a > 0 && a<1){
			return df0.format(a);
		}else if(a < 0 && a>-1){
			return df0.format(a);
		}else {
			return df1.format(a);
		}
	}
	
	/**
	 * 把百分比总和最大控制在100%
	 * @param dot  小数点位数
	 * @param data 各数据Map
	 * @param sum  总量
	 * @return 各数据的百分比，data为null或sum为0时返回null
	 */
	public static Map<String,Float> getPencentValue(int dot,Map<String,Float> data,float sum){
		if(data==null||data.size()<0||sum==0){
			return null;
		}
		float total=0;
		
		Map<String,Float> target=new HashMap<String,Float>(data.size());
		Map<String,Float> forward=new HashMap<String,Float>(data.size());
		Map<String,Float> reverse=new HashMap<String,Float>(data.size());
		String forwardKey=null;
		String reverseKey=null;
		for(String key:data.keySet()){
			String  finerText=NumberUtill.formateFloat(data.get(key)/sum*100,dot+1);
			String  roundedText=NumberUtill.formateFloat(data.get(key)/sum*100,dot);
			// The last character of the finer text is that extra digit; for dot ≥ 0 the finer text
			// always ends in a fraction digit.
			if(Integer.valueOf(finerText.substring(finerText.length()-1,finerText.length()))>=5){
				forward.put(key, Float.valueOf(roundedText));
				forwardKey=key;
			}else{
				reverse.put(key, Float.valueOf(roundedText));
				reverseKey=key;
			}
			total+=Float.valueOf(roundedText);
			target.put(key, Float.valueOf(roundedText));
		}
		if(total>100&&forward.size()>0&&forwardKey!=null){
			target.put(forwardKey,Float.valueOf( NumberUtill.formateFloat(forward.get(forwardKey)-(total-100),dot)));
		}else if(total<100&&reverse.size()>0&&reverseKey!=null){
			target.put(reverseKey, Float.valueOf(NumberUtill.formateFloat(reverse.get(reverseKey)+(100-total),dot)));
		}
		return target;
	}
	
}
