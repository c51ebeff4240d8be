/*
 * Converts Chinese text to lowercase pinyin without tones and derives an index letter from it;
 * getFirstSpell calls getPinyin and reads only the first character of its result.
 */
package org.linphone.innotrik

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination

object PinyinUtils {
    /* 获取全拼 */
    fun getPinyin(inputString: String): String {
        val format = HanyuPinyinOutputFormat()
        format.caseType = HanyuPinyinCaseType.LOWERCASE
        format.toneType = HanyuPinyinToneType.WITHOUT_TONE
        format.vCharType = HanyuPinyinVCharType.WITH_V
        val input: CharArray = inputString.trim().toCharArray()
        var output = ""
        try {
            for (curchar in input) {
                // Only characters in the U+4E00–U+9FA5 range are converted. Letters, digits and
                // spaces pass through unchanged, so "张a1" becomes "zhanga1".
                if (java.lang.Character.toString(curchar).matches("[\\u4E00-\\u9FA5]+".toRegex())) {
                    // For a character with several readings only the first listed one is kept.
                    // WITH_V writes ü as v.
                    val readings = PinyinHelper.toHanyuPinyinStringArray(curchar, format)
                    output += readings[0]
                } else {
                    output += java.lang.Character.toString(curchar)
                }
            }
        } catch (e: BadHanyuPinyinOutputFormatCombination) {
            e.printStackTrace()
        }
        // on failure the part converted so far is returned
        return output
    }

    /* 获取拼音首字母 */
    fun getFirstSpell(chinese: String): String {
        val s: String = getPinyin(chinese)
        if (s.isEmpty()) {
            return "#"
        }
        // The one-character string must match whole. For example "张三" gives "zhangsan" and then
        // "Z", while "1号" gives "#".
        if (Regex("[A-z]").matches(s.get(0).toString())) {
            return s.get(0).toString().toUpperCase()
        }
        return "#"
    }
}
