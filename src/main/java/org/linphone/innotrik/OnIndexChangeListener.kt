/*
 * Callbacks for an index letter changing and for the touch ending.
 */
package org.linphone.innotrik

interface OnIndexChangeListener {
    /**
     * 索引变化
     */
    fun onIndexChange(letter: String)

    /**
     * 手指离开屏幕
     */
    fun onFinish()
}
