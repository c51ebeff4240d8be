/*
 * Orders contacts by firstSpell, putting "#" before and "@" after all other values.
 */
package org.linphone.innotrik

import org.linphone.db.Contact

class PinyinComparator : Comparator<Contact> {
    override fun compare(o1: Contact?, o2: Contact?): Int {
        if (o1?.firstSpell == o2?.firstSpell) {
            return 0
        } else if (o1?.firstSpell == "@" || o2?.firstSpell == "#") {
            return 1
        } else if (o1?.firstSpell == "#" || o2?.firstSpell == "@") {
            return -1
        } else {
            // Remaining cases compare the two firstSpell strings lexicographically.
            return o1?.firstSpell!!.compareTo(o2?.firstSpell!!)
        }
    }
}
