/*
 * Serializable, mutable record for one inspiration entry, which the inspiration adapters read
 * field by field.
 */
package com.dortevex.rishiqing.widget.data

import java.io.Serializable

/*
灵感实体
 */
data class InspirationEntity(var id: String?,var name: String?,var textValue: String?,var color: Int,var note: String?,var cover: String?) : Serializable{
    companion object {
        fun onlyTitle(title: String) = InspirationEntity(null,title,"",1,null,null)
    }
}
