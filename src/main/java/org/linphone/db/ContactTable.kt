package org.linphone.db

/**
 * 联系人
 * */
object ContactTable {
    val tableName = "Contact"
    /**
     * Keep these names equal to the Contact property names, which are its map keys.
     */
    val id = "_id"   //id
    val userName = Const.USERNAME //名字
    val phoneNumber = Const.PHONE_NUMBER   //电话号码
    val firstSpell = "firstSpell" //全拼首字母
    val pinyin = "pinyin" //全拼
    val company = "company" //公司
    val email = "email" //邮箱
}
